// Stands in for the maker's event-report library (com.netease.yunxin.report.sdk): only the members
// the kit calls.
package com.netease.yunxin.report.sdk.report;

import com.netease.yunxin.report.sdk.ReportManager;
import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.tracker.AbsEventTracker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps events until the cycle ends, then posts them all in one report, each tracker's value under
 * its name. A report the server refuses is dropped.
 */
public class CycleEventReporter extends EventReporter {
    private final LinkedHashMap<AbsEventTracker, ArrayList<AbsEvent>> pending = new LinkedHashMap<>();

    public CycleEventReporter(ReportManager manager) {
        super(manager);
    }

    @Override
    public void add(AbsEvent event) {
        AbsEventTracker tracker = trackerOf(event);
        if (tracker == null) {
            return;
        }
        synchronized (pending) {
            ArrayList<AbsEvent> events = pending.get(tracker);
            if (events == null) {
                events = new ArrayList<>();
                pending.put(tracker, events);
            }
            events.add(event);
        }
    }

    public void flush() {
        flush(manager.getSessionId());
    }

    public void flush(String session) {
        JSONObject report = new JSONObject();
        synchronized (pending) {
            for (Map.Entry<AbsEventTracker, ArrayList<AbsEvent>> entry : pending.entrySet()) {
                collect(report, entry.getKey(), entry.getValue());
            }
            pending.clear();
        }
        if (report.length() > 0) {
            manager.post(session, report, null);
        }
    }
}
