/*
 * Sends one room command to the room server as an asynchronous HTTP request and reports the
 * outcome through an IRtcRoomServerHandler. The base URL lives in a static field that
 * setRoomServerUrl may replace; sendRoomCommand builds the per-channel URL from it, puts the
 * operating uid, channel, target uid and a fixed command number in a JSON body, and sends the
 * token as a header. A transport error, a server code or an unparsable reply each ends in one
 * handler.onResult call when a handler is given.
 */
package com.netease.nrtc.engine.impl;

import android.text.TextUtils;

import com.netease.nrtc.engine.rawapi.IRtcRoomServerHandler;
import com.netease.yunxin.base.http.AsyncHttpURLConnection;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomServerClient {
    private static String roomServerUrl = "https://roomserver.example/v1/sdk/command/rooms";

    public static void setRoomServerUrl(String url) {
        // Empty strings and values not starting with "http" are ignored, so the previous URL stays
        // in effect.
        if (TextUtils.isEmpty(url) || !(url.startsWith("http") || url.startsWith("https"))) {
            return;
        }
        roomServerUrl = url;
    }

    public static void sendRoomCommand(long uid, long channelId, String token, long opUid,
                                       final IRtcRoomServerHandler handler) throws Exception {
        // The channel id becomes the last path segment; Locale.US keeps %d as ASCII digits, so
        // channel 123 gives "<base>/123".
        String url = String.format(Locale.US, "%s/%d", roomServerUrl, channelId);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Token", token);
        JSONObject jb = new JSONObject();
        jb.put("suid", opUid);
        jb.put("cid", channelId);
        jb.put("uid", uid);
        jb.put("cmd", 10001);
        AsyncHttpURLConnection connection = new AsyncHttpURLConnection(url, jb.toString(),
                new AsyncHttpURLConnection.AsyncHttpEvents() {
                    @Override
                    public void onHttpError(int code, String error) {
                        if (handler != null) {
                            handler.onResult(code, error);
                        }

                    }

                    @Override
                    public void onHttpComplete(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // A missing "code" defaults to -1, which takes the error branch with
                            // whatever "errmsg" holds (optString yields "" when the key is
                            // absent).
                            int code = json.optInt("code", -1);
                            if (handler != null) {
                                if (code == 200) {
                                    handler.onResult(200, "success");
                                } else {
                                    String desc = json.optString("errmsg");
                                    handler.onResult(code, desc);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (handler != null) {
                                // A reply that is not valid JSON is reported as code 400, with the
                                // raw response body as the message.
                                handler.onResult(400, response);
                            }
                        }
                    }
                });
        // Header and timeout are set before send() so the request goes out with the Token header
        // and a 3000 timeout.
        connection.setHead(headers);
        connection.setTimeOut(3000);
        connection.send();
    }
}
