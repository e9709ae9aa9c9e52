/*
 * Sends one HTTP or HTTPS request with a UTF-8 body on a new background thread and reports the
 * outcome through a ResponseCallback. Callers build the request, may set a timeout and extra
 * headers, then call execute. doRequest picks a branch by URL scheme, writes the body, and turns a
 * 200 into onSuccess with the whole response text and any other status into onError. Transport
 * failures, timeouts included, reach onError with code 400, so the callback sees the results, and
 * it runs on the worker thread rather than the caller's.
 */
package com.netease.nrtc.base.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class AsyncHttpRequest {
    private final String    url;
    private final String    body;
    private final ResponseCallback callback;

    /**
     * Sent as the Content-Type header on both branches; no member changes it.
     */
    private String contentType = "application/json;charset=utf-8";
    /**
     * Extra headers, added after origin and Content-Type; null means none are added.
     */
    private HashMap<String, String> headers;

    /**
     * Applied as both the connect and the read timeout in milliseconds, so each phase may wait
     * this long before the timeout path reports an error.
     */
    private int timeoutMs = 3000;
    /**
     * Used as the request method and in error messages; no member assigns another value, so
     * requests go out as POST.
     */
    private String method = "POST";

    public AsyncHttpRequest(String url, String content, ResponseCallback callback) {
        this.url = url;
        this.body = content;
        this.callback = callback;
    }

    /**
     * Only takes effect if called before execute, because the worker thread reads timeoutMs when
     * it builds the connection.
     */
    public void setTimeout(int timeout) {
        timeoutMs = timeout;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Each call starts its own thread and its own request, so calling it twice sends the request
     * twice and calls back twice.
     */
    public void execute() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                doRequest();
            }
        };

        new Thread(runnable).start();
    }

    private void doRequest() {
        try {
            URL urlinstance = new URL(url);
            String proToUse = urlinstance.getProtocol();

            if (proToUse.equals("https")) {
                HttpsURLConnection connection = (HttpsURLConnection) urlinstance.openConnection();
                // Uses the TLS context shared through TlsContextProvider instead of building one
                // per request.
                connection.setSSLSocketFactory(TlsContextProvider.getSslContext().getSocketFactory());
                connection.setConnectTimeout(timeoutMs);
                connection.setReadTimeout(timeoutMs);
                connection.setDoInput(true);
                // Output is enabled here even without a body, while the http branch enables it
                // only for POST.
                connection.setDoOutput(true);
                connection.setRequestMethod(method);
                connection.setUseCaches(false);
                connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
                connection.addRequestProperty("origin","android");
                connection.setRequestProperty("Content-Type", contentType);

                if (headers != null) {
                    Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
                    while(it.hasNext()) {
                        Map.Entry<String, String> entry = it.next();
                        connection.addRequestProperty(entry.getKey(), entry.getValue());
                    }
                }

                // The inner try disconnects the connection on any I/O failure and then rethrows,
                // so the outer handlers still report the error.
                try {
                if (body != null) {
                    OutputStream output = connection.getOutputStream();
                    output.write(body.getBytes("utf-8"));
                    output.flush();
                    output.close();
                }

                int response = connection.getResponseCode();

                // Only exactly 200 counts as success: for example, a 201 or 204 goes to onError
                // with that code and the status line returned by getHeaderField(null).
                if (response != 200) {
                    callback.onError(response, "Non-200 response to " + method + " to URL: "
                            + url + " : "
                            + connection.getHeaderField(null));

                    connection.disconnect();
                    return ;
                }

                InputStream stream = connection.getInputStream();
                String responseContent = readStream(stream);
                stream.close();
                connection.disconnect();

                callback.onSuccess(responseContent);
                } catch (IOException e) {
                    connection.disconnect();
                    throw e;
                }

            } else if(proToUse.equals("http")) {
                HttpURLConnection connection = (HttpURLConnection) urlinstance.openConnection();
                // A null body leaves this empty, so a fixed length of 0 is declared and nothing is
                // written.
                byte[] postData = new byte[0];

                if (body != null) {
                    postData = body.getBytes("UTF-8");
                }

                connection.setRequestMethod(method);
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setConnectTimeout(timeoutMs);
                connection.setReadTimeout(timeoutMs);
                connection.addRequestProperty("origin","android");

                boolean doOutPut = false;
                if (method.equals("POST")) {
                    doOutPut = true;
                    connection.setDoOutput(true);
                    // Fixed-length mode streams the body without buffering it and sends a
                    // Content-Length equal to the byte count, for example 12 for a 12-byte UTF-8
                    // body.
                    connection.setFixedLengthStreamingMode(postData.length);
                }

                connection.setRequestProperty("Content-Type", contentType);

                if (headers != null) {
                    Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
                    while(it.hasNext()) {
                        Map.Entry<String, String> entry = it.next();
                        connection.addRequestProperty(entry.getKey(), entry.getValue());
                    }
                }

                try {
                // Skips opening the output stream for an empty body, so a null body still sends a
                // POST with Content-Length 0.
                if (doOutPut && postData.length > 0) {
                    OutputStream out = connection.getOutputStream();
                    out.write(postData);
                    out.close();
                }

                int response = connection.getResponseCode();
                if (response == 200) {
                    // 200 OK有返回内容
                    InputStream in = connection.getInputStream();
                    String responseContent = readStream(in);
                    in.close();
                    connection.disconnect();

                    callback.onSuccess(responseContent);

                } else {
                    callback.onError(response, "Non-200 response to " + method + " to URL: "
                            + url + " : "
                            + connection.getHeaderField(null));
                    connection.disconnect();
                }
                } catch (IOException e) {
                    connection.disconnect();
                    throw e;
                }
            }
        } catch (SocketTimeoutException e) {
            callback.onError(400, "HTTP " + method + " to " + url
                    + " timeout");

        } catch (IOException e) {
            callback.onError(400, "HTTP " + method + " to " + url
                    + " error: " + e.getMessage());
        }

    }

    private static String readStream(InputStream inputStream) {
        @SuppressWarnings("resource")
        java.util.Scanner s = new java.util.Scanner(inputStream).useDelimiter("\\A");
        // An empty response body has no token, so the result is "".
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Implemented by callers; its methods run on the thread that execute starts, and one request
     * calls at most one of them once.
     */
    public interface ResponseCallback {
        /**
         * Result, body is the content of the response.
         */
        void onSuccess(final String body);

        /**
         * An error occurred.
         */
        void onError(final int code, final String message);
    }
}
