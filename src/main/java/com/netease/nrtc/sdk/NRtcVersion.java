/*
 * Holds the SDK's version and build details in public fields, and toString joins them on one line
 * with the version name first.
 */
package com.netease.nrtc.sdk;

/**
 * SDK版本信息
 */
public class NRtcVersion {
    /** 版本号 */
    public int versionCode;
    /** 版本名称 */
    public String versionName;
    /** 构建修订号 */
    public String buildRevision;
    /** 构建日期 */
    public String buildDate;
    /** 构建类型 */
    public String buildType;
    /** 构建主机 */
    public String buildHost;
    /** 服务器环境 */
    public String serverEnv;
    /** 构建分支 */
    public String buildBranch;

    @Override
    public String toString() {
        // Concatenation prints any unset string field as null instead of failing.
        return versionName + " (" + versionCode + ", " + buildType + ", " + buildRevision + ", "
                + buildBranch + ", " + buildDate + ", " + buildHost + ", " + serverEnv + ")";
    }
}
