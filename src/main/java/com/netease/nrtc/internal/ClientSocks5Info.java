/*
 * Carries the proxy settings for a client connection: proxy type, proxy address, user name and
 * password. Setters fill it in, and the @Keep getters are the members read back out. Each string
 * starts as "" rather than null, so a getter never returns null unless a setter was given null.
 */
package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.Keep;

@Keep
public class ClientSocks5Info {
    private String type = "";  // socks5 或者 socks10
    private String socks5Addr = "";
    private String userName = "";
    private String password = "";

    @Keep
    public String getType() {
        return type;
    }

    // nrtc_proxy对应socks10，否则为socks5
    public void setType(String type) {
        if (type.equals("nrtc_proxy")) {
            this.type = "socks10";
        } else {
            this.type = "socks5";
        }
    }

    @Keep
    public String getSocks5Addr() {
        return socks5Addr;
    }

    public void setSocks5Addr(String socks5Addr) {
        this.socks5Addr = socks5Addr;
    }

    @Keep
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Keep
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
