/*
 * Tracker for changeStream events, which turns each batch of events into a JSON array through the
 * base class's convertEventToJsonArray.
 */
package com.netease.nrtc.report.streamlevel;

import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.tracker.AbsEventTracker;

import java.util.ArrayList;

import org.json.JSONException;

public class StreamLevelTracker extends AbsEventTracker {

    @Override
    public String eventName() {
        return "changeStream";
    }

    @Override
    protected Object collectJson(ArrayList<AbsEvent> events) throws JSONException {
        return convertEventToJsonArray(events);
    }
}
