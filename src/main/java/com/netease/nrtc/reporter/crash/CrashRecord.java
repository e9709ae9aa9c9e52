package com.netease.nrtc.reporter.crash;

/**
 * A crash already reported: the md5 of its stack content and the version that stored it.
 */
class CrashRecord {
    private final String md5;
    private final int version;

    CrashRecord(String md5, int version) {
        this.md5 = md5;
        this.version = version;
    }

    String getMd5() {
        return md5;
    }

    int getVersion() {
        return version;
    }
}
