/*
 * Lazily builds one TLS SSLContext with default managers and hands that instance to every HTTPS
 * request in AsyncHttpRequest.
 */
package com.netease.nrtc.base.http;

import javax.net.ssl.SSLContext;

public class TlsContextProvider {

    private static SSLContext sslContext = null;

    private static SSLContext createSslContext() {
        SSLContext ctx = null;
        try {
            ctx = SSLContext.getInstance("TLS");
            ctx.init(null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            ctx = null;
        }

        return ctx;
    }

    public static SSLContext getSslContext() {
        // A failed build leaves this null, so the next call tries again.
        if (sslContext == null) {
            sslContext = createSslContext();
        }
        return sslContext;
    }
}
