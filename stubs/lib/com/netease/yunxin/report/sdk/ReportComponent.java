// Stands in for the maker's separate event-report library (com.netease.yunxin.report.sdk), which no
// registry serves: only the members the kit calls.
package com.netease.yunxin.report.sdk;

import android.content.Context;

/**
 * Settings of one report manager: who reports (app key, sdk type and version, device id) and the
 * event report server the events are posted to.
 */
public class ReportComponent {

    public static final String SERVER_DEFAULT = "https://statistic.live.example/statics/report/sdk/event";

    final Context context;
    final String appKey;
    final String sdkType;
    final String sdkVersion;
    final String deviceId;
    final String server;
    final boolean dev;
    final LogCallback logCallback;

    private ReportComponent(Builder b) {
        context = b.context;
        appKey = b.appKey;
        sdkType = b.sdkType;
        sdkVersion = b.sdkVersion;
        deviceId = b.deviceId;
        server = b.server;
        dev = b.dev;
        logCallback = b.logCallback;
    }

    void log(int level, String tag, String msg) {
        if (logCallback != null) {
            logCallback.log(level, tag, msg);
        }
    }

    public interface LogCallback {
        void log(int level, String tag, String msg);
    }

    public static class Builder {
        private final Context context;
        private final String appKey;
        private final String sdkType;
        private final String sdkVersion;
        private final String deviceId;
        private String server = SERVER_DEFAULT;
        private boolean dev;
        private LogCallback logCallback;

        public Builder(Context context, String appKey, String sdkType, String sdkVersion, String deviceId) {
            this.context = context;
            this.appKey = appKey;
            this.sdkType = sdkType;
            this.sdkVersion = sdkVersion;
            this.deviceId = deviceId;
        }

        public Builder logCallback(LogCallback logCallback) {
            this.logCallback = logCallback;
            return this;
        }

        public Builder dev(boolean dev) {
            this.dev = dev;
            return this;
        }

        public Builder server(String server) {
            this.server = server;
            return this;
        }

        public ReportComponent build() {
            return new ReportComponent(this);
        }
    }
}
