/*
 * Names the report section for audio device events and shapes its payload: eventName supplies the
 * key, and collectJson hands the gathered events to the base class's array converter unchanged.
 */
package com.netease.nrtc.event.audiodevice;

import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.tracker.AbsEventTracker;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Groups AudioDeviceEvent instances into a JSON array reported under "audioDevice".
 */
public class AudioDeviceTracker extends AbsEventTracker {

    @Override
    public String eventName() {
        return "audioDevice";
    }

    @Override
    protected Object collectJson(ArrayList<AbsEvent> events) throws JSONException {
        return convertEventToJsonArray(events);
    }
}
