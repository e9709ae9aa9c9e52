package com.netease.nrtc.monitor;

/**
 * The function server that reports go to: the engine sets it from the app's server addresses;
 * until then the default stands.
 */
public final class FunctionServer {
    private static final String DEFAULT_URL = "https://reports.example/statics/report/common/form";
    private static volatile String serverUrl = DEFAULT_URL;

    private FunctionServer() {
    }

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static String getServerUrl() {
        return serverUrl;
    }
}
