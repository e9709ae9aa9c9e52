/*
 * Performs blocking HTTP and HTTPS calls with HttpURLConnection and returns the status, body and
 * Last-Modified time as an HttpResponse. post, get and postMultipart all go through request.
 * request calls openConnection to set options, install a TLS socket factory for HTTPS, add headers
 * and send any byte body. It then writes multipart parts if given, reads the status and the
 * matching stream, and disconnects. Failures are printed and yield a null response instead of an
 * exception.
 */
package com.netease.nrtc.base.http;

import com.netease.nrtc.base.ArrayUtils;
import com.netease.nrtc.base.IoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class HttpClient {

    private static final String POST = "POST";

    private static HttpURLConnection openConnection(URL url, String method, Map<String, String> header, byte[] body, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        connection.setRequestMethod(method);
        // The same timeout, in milliseconds, bounds both connecting and each read.
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setUseCaches(false); // 默认为不缓存
        connection.setDoInput(true);
        if (connection != null && connection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
            // Builds a TLS context around DelegatingTrustManager and a verifier that forwards to
            // the default hostname verifier. If this setup throws, the trace is printed and the
            // request continues with the connection's defaults.
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // 构建自定义认证
                DelegatingTrustManager trustManager = new DelegatingTrustManager();
                TrustManager trustTemp[] = { trustManager };
                context.init(null, trustTemp, null);
                // SSL socket factory
                SSLSocketFactory factory = context.getSocketFactory();
                httpsConnection.setSSLSocketFactory(factory);
                // 添加主机名验证
                httpsConnection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Headers are set before getOutputStream below, because request properties cannot change
        // once the connection is open.
        if (header != null) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        // The byte body is sent inside openConnection, so the upload is finished before request
        // calls getResponseCode. Multipart callers pass a null body and write their content later,
        // in request.
        if (!ArrayUtils.isEmpty(body)) {
            connection.setDoOutput(true);
            OutputStream output = connection.getOutputStream();
            // Compression applies only when the header map has Content-Encoding exactly equal to
            // gzip; the body bytes are then compressed on the way out.
            if (header != null && "gzip".equals(header.get("Content-Encoding"))) {
                output = new GZIPOutputStream(new BufferedOutputStream(output));
            }

            output.write(body);
            output.flush();
            IoUtils.closeQuietly(output);
        }
        return connection;
    }

    public static HttpResponse post(String url, Map<String, String> header, byte[] body, int timeout) {
        return request(url, POST, header, body, null, timeout);
    }

    public static HttpResponse get(String url, int timeout) {
        return request(url, "GET", null, null, null, timeout);
    }

    /**
     * Writes a multipart/form-data body: the parts come from the writer, then the closing
     * "--boundary--" line.
     */
    public static HttpResponse postMultipart(String url, final String boundary, final String lineFeed,
                                             Map<String, String> header, final MultipartBody parts) {
        // Uses a fixed 30000 ms timeout and no byte body, so all content comes from the wrapped
        // writer.
        return request(url, POST, header, null, new MultipartBody() {
            @Override
            public void write(PrintWriter writer, OutputStream output) throws IOException {
                parts.write(writer, output);
                writer.append("--").append(boundary).append("--").append(lineFeed);
                writer.flush();
            }
        }, 30000);
    }

    /**
     * write gets a UTF-8 PrintWriter for text and the raw stream for binary data. Text still
     * buffered in the writer must be flushed before writing to output directly, or the bytes come
     * out of order.
     */
    public interface MultipartBody {
        void write(PrintWriter writer, OutputStream output) throws IOException;
    }

    private static HttpResponse request(String url, String method, Map<String, String> header, byte[] body,
                                        MultipartBody parts, int timeout) {
        HttpResponse response = null;
        HttpURLConnection conn = null;
        try {
            URL requstUrl = new URL(url);
            conn = openConnection(requstUrl, method, header, body, timeout);
            if (parts != null) {
                conn.setDoOutput(true);
                OutputStream output = conn.getOutputStream();
                // The writer encodes text as UTF-8 over the same stream the parts receive. Closing
                // it closes that stream before the response is read.
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, "UTF-8"), true);
                parts.write(writer, output);
                writer.close();
            }
            // For a status of 400 or above, getInputStream throws, so the error stream is read
            // instead and the response keeps that code.
            int code = conn.getResponseCode();
            // getLastModified gives 0 when the server sends no Last-Modified header.
            long lastModifyTime = conn.getLastModified();
            String responseBody = readStream(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            response = new HttpResponse();
            response.statusCode = code;
            response.body = responseBody;
            response.lastModified = lastModifyTime;
        } catch (Exception e) {
            // Any failure, including a malformed URL, leaves response null, so callers must check
            // for null.
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }

    private static String readStream(InputStream input) throws IOException {
        // getErrorStream can return null, for example when the server sent no body; that case
        // becomes an empty string.
        if (input == null) {
            return "";
        }
        BufferedInputStream bufferedInput = null;
        try {
            bufferedInput = new BufferedInputStream(input);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len = 0;

            while ((len = bufferedInput.read(buf)) >= 0) {
                output.write(buf, 0, len);
            }
            // The bytes are decoded with the platform default charset.
            return output.toString();
        } finally {
            IoUtils.closeQuietly(bufferedInput);
        }
    }

    public static final class HttpResponse {
        public int statusCode;
        public long lastModified;
        public String body;

        @Override
        public final String toString() {
            return "code:" + statusCode + ", res:" + body;
        }
    }
}
