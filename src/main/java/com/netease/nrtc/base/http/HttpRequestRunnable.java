/*
 * Runs one HttpRequest synchronously on the calling thread and reports the outcome through its
 * callback. The URL scheme picks the branch. https uses the TlsContextProvider socket factory and
 * the default hostname verifier. http uses a plain connection with fixed-length streaming. Any
 * other scheme ends with no callback. In both branches a 200 body goes to onSuccess, any other
 * status goes to onError with that code, and timeouts or I/O errors go to onError with 400.
 */
package com.netease.nrtc.base.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public final class HttpRequestRunnable implements Runnable {
    final HttpRequest request;

    public HttpRequestRunnable(HttpRequest request) {
        this.request = request;
    }

    @Override
    public final void run() {
        final HttpRequest request = this.request;
        HttpURLConnection activeConnection = null;
        try {
            // A malformed URL throws MalformedURLException, which is an IOException, so it is
            // reported as onError with 400.
            URL _url = new URL(request.url);
            String protocolHttp = _url.getProtocol();

            if (protocolHttp.equals("https")) {
                // The HTTPS branch takes its socket factory from SslContextHolder and enables
                // output only for a non-GET request with a body.
                HttpsURLConnection connection = (HttpsURLConnection) _url.openConnection();
                activeConnection = connection;
                //设置SSL证书的加载
                connection.setSSLSocketFactory(TlsContextProvider.getSslContext().getSocketFactory());
                //设置连接的超时时间
                connection.setConnectTimeout(request.timeoutMillis);
                connection.setReadTimeout(request.timeoutMillis);
                connection.setDoInput(true);
                connection.setDoOutput(request.body != null && !request.method.equals("GET"));
                //设置请求方法
                connection.setRequestMethod(request.method);
                //设置不进行自动缓存
                connection.setUseCaches(false);
                connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
                // Every request carries an origin header with the value android.
                connection.addRequestProperty("origin", "android");
                // Content-Type is set before the custom headers, and addRequestProperty adds
                // values rather than replacing them. A Content-Type entry in headers is therefore
                // sent as an extra value.
                connection.setRequestProperty("Content-Type", request.contentType);
                //设置头部信息
                if (request.headers != null) {
                    for (Map.Entry<String, String> entry : request.headers.entrySet()) {
                        connection.addRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
                //设置Post的body信息
                if (connection.getDoOutput()) {
                    OutputStream os = connection.getOutputStream();
                    os.write(request.body.getBytes("utf-8"));
                    os.flush();
                    os.close();
                    //释放相关的资源
                }
                int responseCode = connection.getResponseCode();
                // Only exactly 200 counts as success. Codes such as 201 or 204 also go to onError,
                // and their body is not read.
                if (responseCode != 200) {
                    request.callback.onError(responseCode, "Non-200 response to " + request.method + " to URL: " + request.url + " : " + connection.getHeaderField(null));
                    connection.disconnect();
                    return;
                }
                InputStream is = connection.getInputStream();
                String message = HttpRequest.readStream(is);
                is.close();
                connection.disconnect();
                request.callback.onSuccess(message);
                //发送请求结果的回调
                return;
            } else if (!protocolHttp.equals("http")) {
                // Schemes other than http and https return here without calling either callback.
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) _url.openConnection();
            activeConnection = connection;
            // Starts as an empty array, so a null body gives length 0 for the fixed-length mode
            // below.
            byte[] postData = new byte[0];
            if (request.body != null) {
                postData = request.body.getBytes("UTF-8");
            }
            connection.setRequestMethod(request.method);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setConnectTimeout(request.timeoutMillis);
            connection.setReadTimeout(request.timeoutMillis);
            connection.addRequestProperty("origin", "android");

            boolean doOutput = false;
            // POST, and any other non-GET request with a body, enables output. Fixed-length mode
            // must be set before the connection is opened.
            if (request.method.equals("POST") || (request.body != null && !request.method.equals("GET"))) {
                doOutput = true;
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(postData.length);
            }
            connection.setRequestProperty("Content-Type", request.contentType);
            if (request.headers != null) {
                for (Map.Entry<String, String> entry : request.headers.entrySet()) {
                    connection.addRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // An empty body skips the write entirely.
            if (doOutput && postData.length > 0) {
                OutputStream outStream = connection.getOutputStream();
                outStream.write(postData);
                outStream.close();
            }
            // The same status rule as the HTTPS branch applies: only 200 reaches onSuccess.
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                request.callback.onError(responseCode, "Non-200 response to " + request.method + " to URL: " + request.url + " : " + connection.getHeaderField(null));
                connection.disconnect();
                return;
            }
            InputStream responseStream = connection.getInputStream();
            String response = HttpRequest.readStream(responseStream);
            responseStream.close();
            connection.disconnect();
            request.callback.onSuccess(response);
        } catch (SocketTimeoutException e) {
            // A timeout is reported with code 400 and a message naming the method and URL. The
            // message, not the code, tells it apart from a server 400.
            request.callback.onError(400, "HTTP " + request.method + " to " + request.url + " timeout");
        } catch (IOException e) {
            // Other I/O failures also use 400, with the exception message appended.
            request.callback.onError(400, "HTTP " + request.method + " to " + request.url + " error: " + e.getMessage());
        } finally {
            // Disconnects even after a disconnect inside the branch, so early returns and
            // exceptions both release the connection.
            if (activeConnection != null) {
                activeConnection.disconnect();
            }
        }
    }
}
