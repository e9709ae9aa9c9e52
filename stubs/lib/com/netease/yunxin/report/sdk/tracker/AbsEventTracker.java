// Stands in for the maker's event-report library (com.netease.yunxin.report.sdk): only the members
// the kit calls.
package com.netease.yunxin.report.sdk.tracker;

import com.netease.yunxin.report.sdk.event.AbsEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Turns the events of one class into the value reported under eventName.
 */
public abstract class AbsEventTracker {

    public abstract String eventName();

    protected abstract Object collectJson(ArrayList<AbsEvent> events) throws JSONException;

    public Object collect(ArrayList<AbsEvent> events) throws JSONException {
        return collectJson(events);
    }

    protected JSONArray convertEventToJsonArray(ArrayList<AbsEvent> events) throws JSONException {
        JSONArray array = new JSONArray();
        for (AbsEvent event : events) {
            array.put(event.toJson());
        }
        return array;
    }
}
