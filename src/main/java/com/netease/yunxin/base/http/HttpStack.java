/*
 * Sends a POST with an empty body and returns the status with the body text. doPost opens the
 * connection, closes the unwritten output stream to send the request, reads the status and then
 * the body as UTF-8. The connection is disconnected whether the call succeeds or fails.
 */
package com.netease.yunxin.base.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP POST with an empty body. Any HTTP status comes back in the response with the body
 * the server sent; only a failure to connect or read gives null.
 */
public class HttpStack {
    private static final int DEFAULT_TIMEOUT = 10000;

    public static class HttpStackResponse {
        public int code;
        public String result;
    }

    public static HttpStackResponse doPost(String url) {
        return doPost(url, DEFAULT_TIMEOUT);
    }

    public static HttpStackResponse doPost(String url, int timeoutMs) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            // Closing the stream without writing sends a zero-length body.
            conn.getOutputStream().close();
            HttpStackResponse response = new HttpStackResponse();
            response.code = conn.getResponseCode();
            // HttpURLConnection throws on getInputStream for statuses of 400 and above, so the
            // error stream is read instead; it may be null, which leaves result null with the code
            // set.
            InputStream in = response.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            response.result = in == null ? null : read(in);
            return response;
        } catch (IOException e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // The bytes are collected before decoding, so a multi-byte character split across two
            // 4096-byte reads still decodes correctly.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
