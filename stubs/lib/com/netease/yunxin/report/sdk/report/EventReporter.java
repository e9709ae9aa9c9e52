// Stands in for the maker's event-report library (com.netease.yunxin.report.sdk): the common part of
// its two reporters.
package com.netease.yunxin.report.sdk.report;

import android.util.Log;

import com.netease.yunxin.report.sdk.ReportManager;
import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.tracker.AbsEventTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the tracker of each event class; an event of a class without a tracker is dropped.
 */
abstract class EventReporter {
    protected final ReportManager manager;
    private volatile Map<Class, AbsEventTracker> trackers = new HashMap<>();

    EventReporter(ReportManager manager) {
        this.manager = manager;
    }

    public void setTrackers(Map<Class, AbsEventTracker> trackers) {
        this.trackers = new HashMap<>(trackers);
    }

    public abstract void add(AbsEvent event);

    protected AbsEventTracker trackerOf(AbsEvent event) {
        AbsEventTracker tracker = trackers.get(event.getClass());
        if (tracker == null) {
            manager.log(Log.WARN, "no tracker for " + event.getClass().getSimpleName());
        }
        return tracker;
    }

    /**
     * Writes the tracker's value for the events into the report under its name.
     */
    protected static boolean collect(JSONObject report, AbsEventTracker tracker, ArrayList<AbsEvent> events) {
        try {
            report.put(tracker.eventName(), tracker.collect(events));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
