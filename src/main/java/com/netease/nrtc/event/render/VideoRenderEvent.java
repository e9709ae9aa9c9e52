package com.netease.nrtc.event.render;

import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.report.CycleEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A remote video's first rendered frame, reported under "videoRender". It goes out with the time it was made.
 */
public class VideoRenderEvent extends AbsEvent {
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
