/*
 * Holds the settings the upload SDK reads: application context, app key, log callback, and the
 * lbs, default upload, token, verify-host and download-format strings. The nested Builder starts
 * each string at its public default constant and copies everything into a new instance in build().
 * The instance's own setters are private, so once built it can only be read through its getters.
 */
package com.netease.yunxin.nos.sdk;

import android.content.Context;

public class NosComponent {

    /**
     * Builder fields start from these values. NosFacade.buildFormatUrl also returns
     * DOWNLOAD_URL_FORMAT_DEFAULT unchanged when no component is set up.
     */
    public static final String LBS_LINK_DEFAULT             = "https://wannos.127.net/lbs";
    public static final String UPLOAD_LINK_DEFAULT          = "https://nosup-hz1.127.net";
    public static final String TOKEN_URL_DEFAULT            = "https://statistic.live.126.net/sdklog/getToken";
    public static final String UPLOAD_VERIFY_HOST_DEFAULT   = "nosup-hz1.127.net";
    public static final String DOWNLOAD_URL_FORMAT_DEFAULT  = "{bucket}.nosdn.127.net/{object}";


    private LogCallback logCallback;
    private Context context;
    private String appKey;

    private String uploadVerifyHost;
    private String uploadDefaultLink;
    private String lbsLink;
    private String tokenURL;
    private String downloadUrlFormat;

    /**
     * A setter that is never called leaves its field at the matching default. Passing null
     * replaces that default with null, because no setter checks its argument.
     */
    public static class Builder {

        private LogCallback     logCallback;
        private Context         context;
        private String          appKey;
        private String          lbsLink                         = LBS_LINK_DEFAULT;
        private String          uploadDefaultLink               = UPLOAD_LINK_DEFAULT;
        private String          tokenURL                        = TOKEN_URL_DEFAULT;
        private String          uploadVerifyHost                = UPLOAD_VERIFY_HOST_DEFAULT;
        private String          downloadUrlFormat               = DOWNLOAD_URL_FORMAT_DEFAULT;


        /**
         * Keeps the application context rather than the one passed in, so a component held in
         * NosFacade's static field does not pin an Activity. A null context throws
         * NullPointerException here.
         */
        public Builder(Context context, String appKey) {
            this.context = context.getApplicationContext();
            this.appKey = appKey;
        }


        /**
         * Optional. If it is never set, the built component's callback is null, and
         * NosFacade.setupOnce copies that null into NosLog.callback.
         */
        public Builder logCallback(LogCallback logCallback) {
            this.logCallback = logCallback;
            return this;
        }

        /**
         * 获取NOS信息的URL
         */
        public Builder tokenURL(String tokenURL) {
            this.tokenURL = tokenURL;
            return this;
        }

        /**
         * NOS上传负载均衡地址
         */
        public Builder lbsLink(String lbsLink) {
            this.lbsLink = lbsLink;
            return this;
        }

        /**
         * NOS上传默认地址
         */
        public Builder uploadDefaultLink(String uploadDefaultLink) {
            this.uploadDefaultLink = uploadDefaultLink;
            return this;
        }


        /**
         * uploadDefaultLink的host
         */
        public Builder uploadVerifyHost(String uploadVerifyHost) {
            this.uploadVerifyHost = uploadVerifyHost;
            return this;
        }

        /**
         * 格式化下载URL。
         */
        public Builder downloadUrlFormat(String downloadUrlFormat) {
            // NosFacade.buildFormatUrl fills {bucket} and {object} from the token. A format
            // without them comes back unchanged.
            this.downloadUrlFormat = downloadUrlFormat;
            return this;
        }


        /**
         * Each call makes a fresh component from the builder's current values, so one builder can
         * produce several components.
         */
        public NosComponent build() {
            return new NosComponent(context, appKey)
                    .lbsLink(lbsLink)
                    .uploadDefaultLink(uploadDefaultLink)
                    .tokenURL(tokenURL)
                    .uploadVerifyHost(uploadVerifyHost)
                    .downloadUrlFormat(downloadUrlFormat)
                    .logCallback(logCallback);
        }

    }




    /**
     * Private, so instances come only from Builder.build(), which has already reduced the context
     * to the application context.
     */
    private NosComponent(Context context, String appKey) {
        this.context = context;
        this.appKey = appKey;
    }

    private NosComponent logCallback(LogCallback logCallback) {
        this.logCallback = logCallback;
        return this;
    }

    private NosComponent lbsLink(String lbsLink) {
        this.lbsLink = lbsLink;
        return this;
    }

    private NosComponent uploadDefaultLink(String uploadDefaultLink) {
        this.uploadDefaultLink = uploadDefaultLink;
        return this;
    }

    private NosComponent tokenURL(String tokenURL) {
        this.tokenURL = tokenURL;
        return this;
    }

    private NosComponent uploadVerifyHost(String uploadVerifyHost) {
        this.uploadVerifyHost = uploadVerifyHost;
        return this;
    }


    private NosComponent downloadUrlFormat(String downloadUrlFormat) {
        this.downloadUrlFormat = downloadUrlFormat;
        return this;
    }




    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public LogCallback getLogCallback() {
        return logCallback;
    }

    public String getLbsLink() {
        return lbsLink;
    }

    public String getUploadDefaultLink() {
        return uploadDefaultLink;
    }

    public String getTokenURL() {
        return tokenURL;
    }

    public String getUploadVerifyHost() {
        return uploadVerifyHost;
    }

    public String getDownloadUrlFormat() {
        return downloadUrlFormat;
    }





    public interface LogCallback {
        /**
         * NosFacade.setupOnce installs this as NosLog.callback.
         */
        void log(int level, String tag, String msg);
    }


}
