/*
 * Turns a room-server HTTP reply into a single handler.onResult call. Transport failures pass
 * straight through, a JSON body reports its own code, and a body that is not JSON is reported as
 * 400 with the raw text.
 */
package com.netease.nrtc.engine.core;

import com.netease.nrtc.base.http.HttpUtil;
import com.netease.nrtc.engine.rawapi.IRtcRoomServerHandler;

import org.json.JSONException;
import org.json.JSONObject;

final class RoomServerResponseCallback implements HttpUtil.ResponseCallback {

    final RoomServerClient owner;
    final IRtcRoomServerHandler handler;

    RoomServerResponseCallback(RoomServerClient out, IRtcRoomServerHandler in) {
        owner = out;
        handler = in;
    }

    @Override
    public final void onFailure(int code, String msg) {
        // With a null handler, every outcome is dropped silently.
        if (handler != null) {
            handler.onResult(code, msg);
        }
    }

    @Override
    public final void onSuccess(String resp) {
        try {
            JSONObject json = new JSONObject(resp);
            // A missing code field yields -1, which is not 200, so it is passed on with the errmsg
            // text.
            int code = json.optInt("code", -1);
            if (handler != null) {
                if (code == 200) {
                    handler.onResult(code, "success");
                } else {
                    handler.onResult(code, json.optString("errmsg"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (handler != null) {
                // An unparsable body becomes code 400, with the raw response as the message.
                handler.onResult(400, resp);
            }
        }
    }
}
