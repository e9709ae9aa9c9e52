package com.netease.nrtc.event.audiodevice;

import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.report.CycleEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An audio device change, reported with the call's cycle under "audioDevice". It goes out with the time it was made.
 */
public class AudioDeviceEvent extends AbsEvent {
    private final long time = System.currentTimeMillis();

    @Override
    public Class reportClass() {
        return CycleEventReporter.class;
    }

    @Override
    public void extraJson(JSONObject json) throws JSONException {
        json.put("time", time);
    }
}
