// Stands in for the maker's event-report library (com.netease.yunxin.report.sdk): only the members
// the kit calls.
package com.netease.yunxin.report.sdk.report;

import com.netease.yunxin.report.sdk.ReportManager;
import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.event.AbsFileEvent;
import com.netease.yunxin.report.sdk.tracker.AbsEventTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Posts each event on its own as soon as it comes, with its files; once the server took a file
 * event, the event may delete its files.
 */
public class ImmediatelyEventReporter extends EventReporter {

    public ImmediatelyEventReporter(ReportManager manager) {
        super(manager);
    }

    @Override
    public void add(AbsEvent event) {
        final AbsEventTracker tracker = trackerOf(event);
        if (tracker == null) {
            return;
        }
        final String session = manager.getSessionId();
        manager.execute(() -> {
            JSONObject report = new JSONObject();
            if (!collect(report, tracker, new ArrayList<>(Collections.singletonList(event)))) {
                return;
            }
            ArrayList<File> files = new ArrayList<>();
            if (event instanceof AbsFileEvent) {
                for (String path : ((AbsFileEvent) event).getOriginFiles()) {
                    File file = path == null ? null : new File(path);
                    if (file != null && file.isFile()) {
                        files.add(file);
                    }
                }
            }
            if (manager.post(session, report, files) && event instanceof AbsFileEvent) {
                ((AbsFileEvent) event).deleteOriginFile();
            }
        });
    }
}
