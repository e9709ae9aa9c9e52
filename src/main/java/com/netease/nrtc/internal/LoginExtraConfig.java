/*
 * Holds an encryption type and key pair that callers read through @Keep getters; encryptType
 * starts at 0 and the key starts as a single space until the setters run.
 */
package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.Keep;

@Keep
public class LoginExtraConfig {
    private int encryptType;
    private String encryptKey = " ";

    @Keep
    public int getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
    }

    @Keep
    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }
}
