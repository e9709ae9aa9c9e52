/*
 * Fetches a new server configuration for rejoining a channel and merges it into the caller's
 * RtcConfig. fetchConfig moves the HTTP request onto the shared work thread, and requestConfig
 * checks the response in stages. notifyConfig logs the outcome and delivers the code and config on
 * the UI thread. The rejoin URL is static, so setRejoinUrl affects every later fetch.
 */
package com.netease.nrtc;

import com.netease.nrtc.engine.impl.ConfigResponse;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.utility.CollectionEmptyChecks;
import com.netease.nrtc.utility.ThreadManager;
import com.netease.yunxin.base.http.HttpStack;
import com.netease.nrtc.base.http.UrlEncoder.URIUtils;
import com.netease.nrtc.base.HandlerUtils.ThreadUtils;
import com.netease.nrtc.base.Trace;

class LoginConfigFetcher {

    /**
     * Default endpoint. setRejoinUrl replaces it only with a non-empty value.
     */
    private static String rejoinUrl = "https://nrtc.netease.im/nrtc/rejoin.action";

    /**
     * The instance is created on the first getInstance call, and class initialization makes that
     * creation thread-safe.
     */
    private static class InstanceHolder {
        static final LoginConfigFetcher INSTANCE = new LoginConfigFetcher();
    }

    public static LoginConfigFetcher getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static void setRejoinUrl(String url) {
        if (CollectionEmptyChecks.isNotEmpty(url)) {
            LoginConfigFetcher.rejoinUrl = url;
        }
    }

    interface ConfigCallback {
        void config(int code, RtcConfig config);
    }

    /**
     * Returns immediately; the callback fires later on the UI thread.
     */
    void fetchConfig(String appkey, RtcConfig config, ConfigCallback callback) {
        ThreadUtils.runOnThread(ThreadManager.getInstance().getWorkHandler(), () -> {
            requestConfig(appkey, config, callback);
        });
    }

    private void requestConfig(String appKey, RtcConfig config, ConfigCallback callback) {
        Trace.i("NRtcEngineNewLoginConfigFetcher", "start request");

        String params = "appkey=" + appKey + "&uid=" + config.userId + "&channelId=" + config.channel;
        try {
            // If encoding throws, the error is logged and the unencoded query string is sent as it
            // is.
            params = URIUtils.encodeQuery(params, "UTF-8");
        } catch (Exception e) {
            Trace.e("NRtcEngineNewLoginConfigFetcher", e.getMessage());
        }

        HttpStack.HttpStackResponse response = HttpStack.doPost(rejoinUrl + "?" + params ,5000);
        // Any non-200 status becomes the callback code, and the config is left untouched.
        if (response.code != 200) {
            int code = response.code;
            String desc = "request http err , code : " + code;
            notifyConfig(code, desc, callback, config);
            return;
        }

        ConfigResponse configResponse = null;
        String errorMsg = null;
        try {
            configResponse = new ConfigResponse();
            configResponse.parseResponse(response.result);
        } catch (Exception e) {
            configResponse = null;
            errorMsg = e.getMessage();
        }
        // A parse failure is reported with code 1, the same code used when the reply contains no
        // addresses.
        if (configResponse == null) {
            int code = 1;
            String desc = "parse config exception " + errorMsg;
            notifyConfig(code, "code : " + code + ", exception : " + errorMsg + " , desc : " + desc, callback, config);
            return;
        }

        int code = configResponse.getCode();
        if (code != 200) {
            String desc = "check config err : " + configResponse.getCode() + " # " + configResponse.getDesc();
            notifyConfig(code, "code : " + code + " , desc : " + desc, callback, config);
            return;
        }

        RtcConfig cfg = configResponse.getConfig();
        // A reply that lists no turn, proxy or reproxy addresses counts as a failure with code 1.
        if (CollectionEmptyChecks.isEmpty(cfg.turn)
                && CollectionEmptyChecks.isEmpty(cfg.proxy)
                && CollectionEmptyChecks.isEmpty(cfg.reproxy)) {
            String desc = "parser request config success , but  all empty";
            code = 1;
            notifyConfig(code, "code : " + code + " , desc : " + desc, callback, config);
            return;
        }

        Trace.d("NRtcEngineNewLoginConfigFetcher", "re login new config ret : " + response.result);
        // Only non-empty lists overwrite the caller's fields. For example, a reply with only turn
        // addresses keeps the existing proxy and reproxy lists. The caller's config is changed in
        // place and the same object is passed back with code 200.
        if (!CollectionEmptyChecks.isEmpty(cfg.turn)) {
            config.turn = cfg.turn;
        }

        if (!CollectionEmptyChecks.isEmpty(cfg.proxy)) {
            config.proxy = cfg.proxy;
        }

        if (!CollectionEmptyChecks.isEmpty(cfg.reproxy)) {
            config.reproxy = cfg.reproxy;
        }
        notifyConfig(code, "parse config success ", callback, config);
    }

    /**
     * desc is only logged; the callback receives just the code and config. Code 200 is logged at
     * info level and any other code at error level.
     */
    private void notifyConfig(int code, String desc, ConfigCallback callback, RtcConfig config) {
        if (code == 200) {
            Trace.i("NRtcEngineNewLoginConfigFetcher", desc);
        } else {
            Trace.e("NRtcEngineNewLoginConfigFetcher", desc);
        }
        if (callback != null) {
            ThreadUtils.runOnUiThread(() -> callback.config(code, config));
        }
    }

    private LoginConfigFetcher() {}
}
