/*
 * Makes one HTTP call for the NOS code with 10 s connect and read timeouts. A null body leaves the
 * request as a GET; otherwise it POSTs the body with the given content type. Any status other than
 * 200, including other 2xx codes, is logged and gives null, as does any exception. The connection
 * is disconnected in every case.
 */
package com.netease.yunxin.nos.net;

import com.netease.yunxin.nos.util.NosLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The NOS SDK's plain HTTP call: the body of a 200 answer, else null.
 */
public class NosHttp {

    public static String request(String url, String contentType, byte[] body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // contentType is only used here, so it may be null for a GET.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            if (conn.getResponseCode() != 200) {
                NosLog.log("NosHttp", url + " -> " + conn.getResponseCode());
                return null;
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                // The loop ends at end of stream; a non-empty buffer never reads 0 bytes, so > 0
                // stops only at -1.
                for (int n; (n = in.read(buf)) > 0; ) {
                    data.write(buf, 0, n);
                }
            }
            return new String(data.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            NosLog.log("NosHttp", url + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
