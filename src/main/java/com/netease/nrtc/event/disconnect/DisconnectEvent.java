package com.netease.nrtc.event.disconnect;

import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.report.ImmediatelyEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lost connection, reported at once under "disconnect". It goes out with the time it was made.
 */
public class DisconnectEvent extends AbsEvent {
    private final long time = System.currentTimeMillis();

    @Override
    public Class reportClass() {
        return ImmediatelyEventReporter.class;
    }

    @Override
    public void extraJson(JSONObject json) throws JSONException {
        json.put("time", time);
    }
}
