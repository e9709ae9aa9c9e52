// Stands in for the maker's event-report library (com.netease.yunxin.report.sdk): only the members
// the kit calls.
package com.netease.yunxin.report.sdk.tracker;

import com.netease.yunxin.report.sdk.event.AbsEvent;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Reports its events as a JSON array under the name it is given.
 */
public class CommonTracker extends AbsEventTracker {
    private final String name;

    public CommonTracker(String name) {
        this.name = name;
    }

    @Override
    public String eventName() {
        return name;
    }

    @Override
    protected Object collectJson(ArrayList<AbsEvent> events) throws JSONException {
        return convertEventToJsonArray(events);
    }
}
