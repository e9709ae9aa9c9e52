/*
 * Wraps a list of ReportItems as a BaseReporter whose only payload is a JSON array under the key
 * "action". prepare, addFilePart and dispose do nothing, so the list is used exactly as it was
 * handed in.
 */
package com.netease.nrtc.reporter.batch;

import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.reporter.BaseReporter;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the actions gathered since the last flush, in the order they came, as one array.
 */
class BatchReporter extends BaseReporter {
    private final List<ReportItem> items;

    BatchReporter(List<ReportItem> items) {
        super(EngineGlobals.appContext);
        this.items = items;
    }

    @Override
    public void prepare() {
    }

    @Override
    public void addPrivateFiled(JSONObject json) throws JSONException {
        JSONArray array = new JSONArray();
        // The list is read live, not copied, so the array reflects the list's contents at the
        // moment addPrivateFiled runs.
        for (ReportItem item : items) {
            array.put(item.toJson());
        }
        json.put(eventName(), array);
    }

    @Override
    public void addFilePart(PrintWriter writer, OutputStream outputStream) {
    }

    @Override
    public void dispose() {
    }

    @Override
    public String eventName() {
        return "action";
    }
}
