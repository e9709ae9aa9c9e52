/*
 * Describes one HTTP call for HttpRequestRunnable: URL, optional body, method (POST unless
 * changed), content type, extra headers, timeout, and the callback that receives the outcome.
 */
package com.netease.nrtc.base.http;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Scanner;

public final class HttpRequest {

    //请求的URL地址
    final String url;
    //设置回调来接收请求的结果
    final HttpCallback callback;
    //请求方法，默认POST
    String method = "POST";
    //请求内容类型，默认json的格式
    String contentType = "application/json;charset=utf-8";
    //body为请求中的主体，可为null
    final String body;
    //附加的请求头
    public HashMap<String, String> headers;
    // 超时时间（毫秒）
    public int timeoutMillis = 3000;

    /**
     * The body may be null. Method, content type, headers and timeout are changed afterwards
     * through the fields.
     */
    public HttpRequest(String url, String body, HttpCallback callback) {
        this.url = url;
        this.body = body;
        this.callback = callback;
    }

    //请求回调接口设置
    public interface HttpCallback {
        void onSuccess(String result);

        void onError(int code, String errorInfo);
    }

    //读取结果流
    static String readStream(InputStream is) {
        //以输入开头“\\A”为分隔符，一次读取全部内容
        Scanner scanner = new Scanner(is).useDelimiter("\\A");
        // An empty stream yields an empty string; text is decoded with the platform default
        // charset.
        return scanner.hasNext() ? scanner.next() : "";
    }
}
