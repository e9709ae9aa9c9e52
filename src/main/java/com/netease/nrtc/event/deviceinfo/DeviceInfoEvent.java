package com.netease.nrtc.event.deviceinfo;

import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.report.ImmediatelyEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's description, reported at once under "deviceinfo". It goes out with the time it was made.
 */
public class DeviceInfoEvent extends AbsEvent {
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
