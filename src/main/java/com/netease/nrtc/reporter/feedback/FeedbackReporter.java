/*
 * Sends a user's call rating and description for a channel as a BaseReporter event named feedback,
 * attaching the channel's log directory compressed into one zip. The overrides are hooks of
 * BaseReporter: prepare builds the zip, addPrivateFiled adds uid, cid, rate and description under
 * the event name, addFilePart attaches the zip, and dispose removes the zip and passes the log
 * directory to deleteFile.
 */
package com.netease.nrtc.reporter.feedback;

import android.content.Context;

import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.reporter.BaseReporter;
import com.netease.nrtc.utility.zip.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户反馈
 */
public class FeedbackReporter extends BaseReporter {

    public static final String FEEDBACK_ZIP = "_feedback.zip";

    private int rate;
    private String description;
    private long mChannelId;
    private String logDir;
    private File zipFile;

    public FeedbackReporter(Context context, long channelId, String dir, int rate, String description) {
        super(context);
        this.logDir = dir;
        this.mChannelId = channelId;
        this.rate = checkRate(rate);
        this.description = description;
    }

    /**
     * Clamps the rating into 1 to 5: 0 becomes 1, 9 becomes 5, and 3 stays 3.
     */
    private int checkRate(int rate) {
        if (rate < 1) {
            rate = 1;
        }
        if (rate > 5) {
            rate = 5;
        }
        return rate;
    }

    public static void feedback(Context context, long mChannelId, String dir, int rate, String description) {
        new FeedbackReporter(context, mChannelId, dir, rate, description).report();
    }

    @Override
    public void prepare() {
        try {
            // The zip path is logDir with _feedback.zip appended as text, so a directory /a/logs
            // without a trailing slash yields the sibling file /a/logs_feedback.zip rather than a
            // file inside it.
            zipFile = new File(logDir + FEEDBACK_ZIP);
            if (zipFile != null) {
                ZipUtil.zip(logDir, zipFile.getAbsolutePath());
            }
        } catch (Exception e) {
            // On failure the partial zip is deleted and the field is set to null, so dispose skips
            // it and addFilePart receives null.
            if (zipFile != null) {
                zipFile.delete();
            }
            zipFile = null;
            e.printStackTrace();
        }
    }

    @Override
    public void addPrivateFiled(JSONObject root) throws JSONException {
        JSONObject feedback = new JSONObject();
        feedback.put("uid", EngineGlobals.uid);
        feedback.put("cid", mChannelId);
        feedback.put("rate", rate);
        feedback.put("description", description);
        root.put(eventName(), feedback);
    }

    @Override
    public String eventName() {
        return "feedback";
    }

    @Override
    public void addFilePart(PrintWriter writer, OutputStream outputStream) throws IOException {
        writeFile(writer, outputStream, "feedback", FEEDBACK_ZIP, zipFile);
    }

    @Override
    public void dispose() {
        if (zipFile != null && zipFile.exists()) {
            zipFile.delete();
        }
        deleteFile(logDir);
    }
}
