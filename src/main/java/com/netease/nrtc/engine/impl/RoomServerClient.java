/*
 * Sends a single room command over HTTP and reports the outcome to an IRtcRoomServerHandler.
 * setRoomServerUrl may replace the base URL, which each send reads. sendRoomCommand appends the
 * channel id to it, sends a JSON body with a Token header, and maps every outcome to
 * handler.onResult(code, message): transport errors pass through, and a JSON reply is judged by
 * its code field.
 */
package com.netease.nrtc.engine.impl;

import android.text.TextUtils;

import com.netease.nrtc.base.http.AsyncHttpRequest;
import com.netease.nrtc.engine.rawapi.IRtcRoomServerHandler;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 向room server发送指令的客户端，通过Http实现
 */
public class RoomServerClient {

    /**
     * Base URL read on each send; it can be replaced only by a value that passes
     * setRoomServerUrl's check.
     */
    private static String roomServerUrl = "https://roomserver.example/v1/sdk/command/rooms";

    /**
     * 设置房间服务地址
     *
     * @param url 服务地址
     */
    public static void setRoomServerUrl(String url) {
        // Rejects null or empty values and any string not starting with "http", which also covers
        // "https". The previous URL is kept.
        if (TextUtils.isEmpty(url) || !url.startsWith("http") && !url.startsWith("https")) {
            return;
        }

        roomServerUrl = url;
    }

    /**
     * 向房间服务发送指令
     *
     * @param targetUid   接收控制指令的用户uid
     * @param cid         音视频通话id
     * @param callerToken 请求使用的token
     * @param suid        指令发送方的roomserver 用户id
     * @param handler     {@link IRtcRoomServerHandler}
     * @throws Exception 构建请求体失败
     */
    public static void sendRoomCommand(long targetUid, long cid, String callerToken, long suid, final IRtcRoomServerHandler handler) throws Exception {
        // Locale.US keeps the digits ASCII; cid 42 yields the base followed by "/42".
        String url = String.format(Locale.US, "%s/%d", roomServerUrl, cid);

        AsyncHttpRequest connect;

        HashMap<String, String> head = new HashMap<>();
        head.put("Token", callerToken);
        JSONObject body = new JSONObject();
        // JSONException from building the body is thrown to the caller before any request is made.
        body.put("suid", suid);
        body.put("cid", cid);
        body.put("uid", targetUid);
        body.put("cmd", 10001);

        connect = new AsyncHttpRequest(
                url,
                body.toString(),
                new AsyncHttpRequest.ResponseCallback() {
                    @Override
                    public void onError(final int code, final String error) {
                        // A null handler is allowed; transport errors are passed on with their
                        // code and text unchanged.
                        if (null != handler) {
                            handler.onResult(code, error);
                        }
                    }

                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject ret = new JSONObject(result);
                            // A reply without code gives -1 and is reported as failure with
                            // errmsg, or "" when that is absent.
                            int code = ret.optInt("code", -1);
                            if (null != handler) {
                                if (code == 200) {
                                    handler.onResult(code, "success");
                                } else {
                                    handler.onResult(code, ret.optString("errmsg"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (null != handler) {
                                // A body that is not JSON is reported as code 400 with the raw
                                // text as message.
                                handler.onResult(400, result);
                            }
                        }
                    }
                });

        connect.setHeaders(head);
        connect.setTimeout(3000);
        connect.execute();
    }
}
