package com.netease.nrtc.account;

/**
 * com.netease.nrtc.config.AccountInfo under the name the device info report imports.
 */
public class AccountInfo extends com.netease.nrtc.config.AccountInfo {

    private AccountInfo() {
        super(null);
    }
}
