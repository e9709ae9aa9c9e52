/*
 * Carries a proxy type, address, user name and password. Java code fills them through the setters,
 * and native code reads them through the annotated getters. Each field starts as an empty string,
 * so a getter returns non-null unless a setter was given null.
 */
package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

/**
 * socks5 information
 */
@Keep
public class ClientSocks5Info {
    private String type = "";
    private String socks5Addr = "";
    private String userName = "";
    private String password = "";

    @Keep
    @CalledByNative
    public String getType() {
        return type;
    }

    public void setType(String type) {
        // Only the exact string nrtc_proxy maps to socks10. Any other value, including socks5
        // itself or an empty string, maps to socks5, and null throws NullPointerException because
        // equals is called on it.
        if(type.equals("nrtc_proxy"))
            this.type = "socks10";
        else
            this.type = "socks5";
    }

    @Keep
    @CalledByNative
    public String getSocks5Addr() {
        return socks5Addr;
    }

    public void setSocks5Addr(String socks5Addr) {
        this.socks5Addr = socks5Addr;
    }

    @Keep
    @CalledByNative
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Keep
    @CalledByNative
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        return "ClientSocks5Info{" +
                "type='" + type + '\'' +
                ", socks5Addr='" + socks5Addr + '\'' +
                ", userName='" + userName + '\'' +
                ", password='" + password + '\'' +
                '}';
    }
}
