/*
 * Holds an encryption type and key for login: Java code sets them, and native code reads them
 * through the annotated getters.
 */
package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

/**
 * 登录额外配置信息
 */
@Keep
public class LoginExtraConfig {

    private int encryptType;
    /**
     * Defaults to a single space rather than an empty string, while encryptType defaults to zero.
     */
    private String encryptKey = " ";

    @Keep
    @CalledByNative
    public int getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
    }

    @Keep
    @CalledByNative
    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

}
