package com.netease.nrtc.event.audiodump;

import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.report.CycleEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An audio dump taken during the call, reported under "audioDump". It goes out with the time it was made.
 */
public class AudioDumpEvent extends AbsEvent {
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
