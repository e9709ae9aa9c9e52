package com.netease.nrtc.reporter.apm;

import android.content.Context;

import com.netease.nrtc.reporter.BaseReporter;
import com.netease.nrtc.stats.ApmStats;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts one audio-processing snapshot (VoiceEngine.reportApmStats) to the statistics server. The
 * snapshot goes back to ApmStats' pool once the report is sent.
 */
public class ApmStatsReporter extends BaseReporter {

    private final ApmStats stats;

    public ApmStatsReporter(Context context, ApmStats stats) {
        super(context);
        this.stats = stats;
    }

    @Override
    public void prepare() {
        // nothing to gather
    }

    @Override
    public void addPrivateFiled(JSONObject root) throws JSONException {
        JSONObject apm = new JSONObject();
        stats.writeTo(context, apm);
        root.put(eventName(), apm);
    }

    @Override
    public void addFilePart(PrintWriter writer, OutputStream outputStream) throws IOException {
        // no file part
    }

    @Override
    public void dispose() {
        stats.recycle();
    }

    @Override
    public String eventName() {
        return "apm";
    }
}
