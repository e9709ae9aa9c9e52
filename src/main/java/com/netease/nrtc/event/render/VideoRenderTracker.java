/*
 * Names the report section for video render events and shapes its payload: eventName gives the
 * key, and collectJson passes the gathered events to the base class's array converter.
 */
package com.netease.nrtc.event.render;

import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.tracker.AbsEventTracker;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Groups VideoRenderEvent instances into a JSON array reported under "videoRender".
 */
public class VideoRenderTracker extends AbsEventTracker {

    @Override
    public String eventName() {
        return "videoRender";
    }

    @Override
    protected Object collectJson(ArrayList<AbsEvent> events) throws JSONException {
        return convertEventToJsonArray(events);
    }
}
