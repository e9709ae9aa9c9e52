/*
 * Blocking HTTP helpers that send a request, optionally through a SOCKS proxy, and collect the
 * status code, body text and Last-Modified time into an HttpResult. Every public method funnels
 * into postViaProxy. That method opens the connection with prepareConnection, configures it and
 * writes the body in sendRequest, then reads the reply. Every request goes out as POST, even from
 * get. Any exception is printed and yields a null result, and a connection that was opened is
 * disconnected in all cases.
 */
package com.netease.nrtc.base.http;

import android.util.Base64;

import com.netease.nrtc.base.ArrayUtils;
import com.netease.nrtc.base.IoUtils;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.sdk.NRtcNetworkProxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpUtil {

    public static class HttpResult {
        public int code; // result code
        public String res;
        /**
         * Taken from getLastModified, which gives 0 when the response has no Last-Modified header.
         */
        public long lastModified;

        @Override
        public String toString() {
            return "code:"+code+", res:"+res;
        }
    }

    /**
     * Opens the connection directly or through a SOCKS proxy at proxy.host and proxy.port, and
     * adds Basic proxy credentials only when both the user name and the password are non-empty.
     */
    private static HttpURLConnection prepareConnection(URL url, NRtcNetworkProxy proxy) throws IOException {
        Proxy useProxy = null;
        if (proxy != null)
            useProxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxy.host, proxy.port));
        HttpURLConnection c;
        if (useProxy == null)
            c = (HttpURLConnection) url.openConnection();
        else
            c = (HttpURLConnection) url.openConnection(useProxy);
        if (proxy != null && StringUtils.isNotEmpty(proxy.userName) && StringUtils.isNotEmpty(proxy.userPassword)) {
            String proxyUserPass = proxy.userName + ":" + proxy.userPassword;
            // For example, user "u" and password "p" are joined as "u:p", Base64-encoded, and
            // prefixed with "Basic ".
            String header = "Basic " + Base64.encodeToString(proxyUserPass.getBytes(), Base64.DEFAULT);
            c.setRequestProperty("Proxy-Authorization", header);
        }
        // Copies the JVM-wide follow-redirects setting onto this connection.
        c.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        return c;
    }

    private static HttpURLConnection sendRequest(URL url, String method, Map<String, String> headers,
                                                 byte[] content, NRtcNetworkProxy proxy, int timeout) throws IOException {
        HttpURLConnection c = prepareConnection(url, proxy);
        c.setRequestMethod(method);
        c.setConnectTimeout(timeout);
        c.setReadTimeout(timeout);
        c.setUseCaches(false);
        c.setDoInput(true);
        // Gives HTTPS connections a freshly built TLS socket factory; plain HTTP connections pass
        // through unchanged.
        trustAllHosts(c);

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                c.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        // A null or empty body leaves output disabled, so nothing is written.
        if (!ArrayUtils.isEmpty(content)) {
            c.setDoOutput(true);
            OutputStream os = c.getOutputStream();
            // When the caller's headers declare gzip content encoding, the body is compressed on
            // the way out; closing the stream writes the gzip trailer, so the close after the
            // flush is needed.
            if (headers != null && "gzip".equals(headers.get("Content-Encoding"))) {
                os = new GZIPOutputStream(new BufferedOutputStream(os));
            }
            os.write(content);
            os.flush();
            IoUtils.closeQuietly(os);
        }

        return c;
    }

    /**
     * Sends a POST with no body and a 3000 ms timeout; the method name does not change the HTTP
     * method.
     */
    public static HttpResult get(String url) {
        return post(url, null, null, 3000);
    }

    public static HttpResult getWithTimeout(String url, int timeoutMs) {
        return post(url, null, null, timeoutMs);
    }

    public static HttpResult post(String url, Map<String, String> headers, byte[] content, int timeout) {
        return postViaProxy(url, headers, content, timeout, null);
    }

    /**
     * The shown callers always pass a null proxy, because post supplies null.
     */
    private static HttpResult postViaProxy(String url, Map<String, String> headers, byte[] content, int timeout, NRtcNetworkProxy proxy) {
        HttpURLConnection conn = null;
        HttpResult httpResult = null;
        try {
            URL u = new URL(url);
            conn = sendRequest(u, "POST", headers, content, proxy, timeout);
            // getResponseCode sends the request if it has not gone yet and blocks up to the read
            // timeout.
            int code = conn.getResponseCode();
            long lastModified = conn.getLastModified();
            // HttpURLConnection.getInputStream throws for error statuses such as 404, so those
            // land in the catch and the method returns null rather than a result with that code.
            String result = HttpUtil.readString(conn.getInputStream());
            httpResult = new HttpResult();
            httpResult.code = code;
            httpResult.res = result;
            httpResult.lastModified = lastModified;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return httpResult;
    }


    /**
     * Reads to the end of the stream in 1024-byte chunks and closes it even on failure; a null
     * stream gives "".
     */
    private static String readString(InputStream is) throws IOException {
        if (is == null)
            return "";
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(is);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            int len = -1;
            while ((len = bis.read(buff)) >= 0) {
                baos.write(buff, 0, len);
            }
            // Decodes with the platform default charset.
            return baos.toString();
        } finally {
            IoUtils.closeQuietly(bis);
        }
    }

    /**
     * Installs a newly built TLS context that uses the default key and trust managers, together
     * with the default hostname verifier; a failure is printed and leaves the connection's own
     * settings in place.
     */
    private static void trustAllHosts(final HttpURLConnection connection) {
        if (connection == null) {
            return;
        }

        if (connection instanceof HttpsURLConnection) {
            final HttpsURLConnection conn = (HttpsURLConnection) connection;

            try {
                final SSLContext sslContext = SSLContext.getInstance("TLS");

                sslContext.init(null, null, null);

                conn.setSSLSocketFactory(sslContext.getSocketFactory());

                conn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
