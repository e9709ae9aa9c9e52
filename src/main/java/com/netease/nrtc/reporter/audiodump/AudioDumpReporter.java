/*
 * Zips an audio dump directory and uploads it as an "audioDump" event through the BaseReporter
 * hooks it overrides. prepare builds the zip and stores it in zipFile, which isCommit, addFilePart
 * and dispose all read, so prepare has to run before them. The JSON part adds the engine uid and
 * the call id, and dispose deletes the zip and, while the engine is initialized, the dump
 * directory.
 */
package com.netease.nrtc.reporter.audiodump;

import android.content.Context;
import android.text.TextUtils;

import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.reporter.BaseReporter;
import com.netease.nrtc.utility.zip.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioDumpReporter extends BaseReporter {

    private String audioDumpDir;
    private long callId;
    /**
     * Stays null until prepare builds a zip and is reset to null on any failure, so its null state
     * alone decides whether an upload happens.
     */
    private File zipFile;

    public AudioDumpReporter(Context context, String audioDumpDir, long callId) {
        super(context);
        this.audioDumpDir = audioDumpDir;
        this.callId = callId;
    }

    public static void reportAudioDump(Context context, String audioDumpDir, long callId) {
        AudioDumpReporter audioDumpReporter = new AudioDumpReporter(context, audioDumpDir, callId);
        audioDumpReporter.report();
    }

    @Override
    public void prepare() {
        // A null or empty path skips all work and leaves zipFile null.
        if (TextUtils.isEmpty(audioDumpDir)) {
            return;
        }
        try {
            File[] files = new File(audioDumpDir).listFiles();
            // A missing or empty directory leaves zipFile null, so isCommit returns false.
            if (files == null || files.length == 0) {
                return;
            }

            // The zip sits beside the dump directory: "/a/dump" gives "/a/dump_audioDump.zip".
            zipFile = new File(audioDumpDir + "_audioDump.zip");
            if (zipFile != null) {
               ZipUtil.zip(audioDumpDir, zipFile.getAbsolutePath());
            }
        } catch (IOException e) {
            // A failed zip deletes the partly written file and clears zipFile, so no broken
            // archive is attached.
            if (zipFile != null) {
                zipFile.delete();
            }
            zipFile = null;
            e.printStackTrace();
        } catch (Exception e) {
            if (zipFile != null) {
                zipFile.delete();
            }
            zipFile = null;
            e.printStackTrace();
        }
    }

    @Override
    protected boolean isCommit() {
        return zipFile != null;
    }

    @Override
    public void addPrivateFiled(JSONObject jsonObject) throws JSONException {
        JSONObject object = new JSONObject();
        // The uid is read from EngineGlobals when the JSON is built, not when the reporter is
        // constructed.
        object.put("uid", EngineGlobals.uid);
        object.put("cid", callId);
        jsonObject.put(eventName(), object);
    }

    @Override
    public String eventName() {
        return "audioDump";
    }

    @Override
    public void addFilePart(PrintWriter writer, OutputStream os) throws IOException {
        writeFile(
                writer,
                os,
                "audioDump",
                "_audioDump.zip",
                zipFile
        );
    }

    @Override
    public void dispose() {
        // The dump directory is removed only while EngineGlobals.initialized is true; the zip is
        // removed in every case.
        if (EngineGlobals.initialized) {
            deleteFile(audioDumpDir);
        }
        if (zipFile != null && zipFile.exists()) {
            zipFile.delete();
        }
    }
}
