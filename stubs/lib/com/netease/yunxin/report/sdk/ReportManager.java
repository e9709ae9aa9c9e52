// Stands in for the maker's event-report library (com.netease.yunxin.report.sdk): only the members
// the kit calls.
package com.netease.yunxin.report.sdk;

import android.util.Log;

import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.report.CycleEventReporter;
import com.netease.yunxin.report.sdk.report.ImmediatelyEventReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects events and posts them to the component's server: events of ImmediatelyEventReporter at
 * once, the others together every cycle and on release. Each post is multipart/form-data: part
 * "data" holds {"common": {...}, "event": {name: value}}, then one part "file" per file.
 */
public class ReportManager {

    private static final String TAG = "ReportManager";
    private static final String BOUNDARY = "----ReportBoundary7MA4YWxkTrZu0gW";
    private static final long CYCLE_SECONDS = 60;
    private static final Map<String, ReportManager> instances = new HashMap<>();

    private final ReportComponent component;
    private final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1);
    private final CycleEventReporter cycleReporter = new CycleEventReporter(this);
    private final ImmediatelyEventReporter immediatelyReporter = new ImmediatelyEventReporter(this);
    private volatile String sessionId;

    private ReportManager(ReportComponent component) {
        this.component = component;
        executor.scheduleWithFixedDelay(cycleReporter::flush, CYCLE_SECONDS, CYCLE_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * A new instance under a name releases the one it replaces.
     */
    public static ReportManager createInstance(String name, ReportComponent component) {
        ReportManager old;
        ReportManager manager = new ReportManager(component);
        synchronized (instances) {
            old = instances.put(name, manager);
        }
        if (old != null) {
            old.release();
        }
        return manager;
    }

    public void setupImmediatelyEventTrackers(HashMap trackers) {
        immediatelyReporter.setTrackers(trackers);
    }

    public void setupCycleEventTrackers(HashMap trackers) {
        cycleReporter.setTrackers(trackers);
    }

    public void addEvent(AbsEvent event) {
        if (event == null) {
            return;
        }
        if (event.reportClass() == ImmediatelyEventReporter.class) {
            immediatelyReporter.add(event);
        } else {
            cycleReporter.add(event);
        }
    }

    /**
     * Events collected so far leave under the session they were collected in.
     */
    public void setSessionId(String sessionId) {
        final String previous = this.sessionId;
        execute(() -> cycleReporter.flush(previous));
        this.sessionId = sessionId;
    }

    /**
     * Sends what was collected and waits (at most 5 s) for the posts to end.
     */
    public void release() {
        final String session = sessionId;
        execute(() -> cycleReporter.flush(session));
        executor.shutdown();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    public void execute(Runnable task) {
        if (!executor.isShutdown()) {
            executor.execute(task);
        }
    }

    public void log(int level, String msg) {
        component.log(level, TAG, msg);
    }

    /**
     * Posts one report; blocking. True when the server answered 2xx.
     */
    public boolean post(String session, JSONObject event, List<File> files) {
        HttpURLConnection conn = null;
        try {
            JSONObject body = new JSONObject();
            body.put("common", common(session));
            body.put("event", event);
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            conn = (HttpURLConnection) new URL(component.server).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            try (OutputStream out = conn.getOutputStream()) {
                part(out, "name=\"data\"", "application/json");
                out.write(data);
                for (File file : files == null ? Collections.<File>emptyList() : files) {
                    part(out, "name=\"file\"; filename=\"" + file.getName() + "\"", "application/octet-stream");
                    try (InputStream in = new FileInputStream(file)) {
                        byte[] buf = new byte[4096];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                        }
                    }
                }
                out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            log(Log.INFO, "post " + event.names() + " -> " + code);
            return code / 100 == 2;
        } catch (Exception e) {
            log(Log.ERROR, "post " + event.names() + " failed: " + e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void part(OutputStream out, String disposition, String type) throws java.io.IOException {
        out.write(("\r\n--" + BOUNDARY + "\r\nContent-Disposition: form-data; " + disposition
                + "\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject common(String session) throws JSONException {
        JSONObject common = new JSONObject();
        common.put("app_key", component.appKey);
        common.put("sdk_type", component.sdkType);
        common.put("sdk_ver", component.sdkVersion);
        common.put("device_id", component.deviceId);
        common.put("platform", "Android");
        common.put("dev", component.dev);
        common.put("time", System.currentTimeMillis());
        if (session != null) {
            common.put("session_id", session);
        }
        return common;
    }
}
