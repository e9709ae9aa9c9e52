/*
 * Builds and uploads a crash report by overriding `BaseReporter` hooks. `prepare` gathers and zips
 * the log files, `addPrivateFiled` adds the uid and log ids under `crash`, `addFilePart` attaches
 * the zip, `checkResult` accepts only HTTP 200, and `dispose` deletes the logs and the zip. There
 * are two modes. A live crash (thread plus throwable) writes a new crash file only if its md5
 * fingerprint is not yet in the `crash_md5` preference. The startup mode uploads log files that
 * already exist. Fingerprints are kept as a JSON array of `{md5, version}` objects, which
 * `CrashHandler.pruneCrashRecords` trims.
 */
package com.netease.nrtc.reporter.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.nrtc.base.http.HttpClient;
import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.reporter.BaseReporter;
import com.netease.nrtc.utility.zip.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收集崩溃日志并打包上传
 */
public class CrashReporter extends BaseReporter {

    private Thread thread;
    private String crashDir;
    private Throwable throwable;
    private List<File> logFiles;
    private List<String> logNames;
    private File zipFile;

    /**
     * Live-crash mode: the lists start empty and `collectCrashFile` fills them during `prepare`.
     */
    public CrashReporter(Context context, Thread t, String _crashDir, Throwable e) {
        super(context);
        thread = t;
        crashDir = _crashDir;
        throwable = e;
        initLists();
    }

    /**
     * Startup mode: `names` and `files` are copied in order, so entries pair up by position.
     */
    public CrashReporter(Context context, String _crashDir, List<String> names, List<File> files) {
        super(context);
        crashDir = _crashDir;
        initLists();
        logNames.addAll(names);
        logFiles.addAll(files);
    }

    public static void submit(Context context, Thread t, String crashDir, Throwable e) {
        CrashReporter crashReporter = new CrashReporter(context, t, crashDir, e);
        crashReporter.report();
    }

    private void initLists() {
        logNames = new ArrayList<>(1);
        logFiles = new ArrayList<>(1);
    }

    public static void submitLogs(Context context, String crashDir, List<String> logNames, List<File> logFiles) {
        CrashReporter crashReporter = new CrashReporter(context, crashDir, logNames, logFiles);
        crashReporter.report();
    }

    /**
     * Only live-crash mode writes a new file. A repeated crash leaves `logFiles` empty, so nothing
     * is zipped and `zipFile` stays null.
     */
    @Override
    public void prepare() {
        if (throwable != null) {
            collectCrashFile();
        }
        if (logFiles.isEmpty()) {
            return;
        }
        try {
            // The zip sits beside the directory, not inside it, e.g. `/x/crash` gives
            // `/x/crash_crash.zip`. So later `.crashlog` scans of the directory never see it.
            zipFile = new File(crashDir + "_crash.zip");
            if (zipFile != null) {
                List<String> list = new ArrayList<>(logFiles.size());
                for (File file : logFiles) {
                    list.add(file.getAbsolutePath());
                }
                ZipUtil.zip(list, zipFile.getAbsolutePath());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces e.g. `{"crash":{"uid":…,"id":["abc123"]}}`, with one id per log file name.
     */
    @Override
    public void addPrivateFiled(JSONObject jsonObject) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("uid", EngineGlobals.uid);
        JSONArray array = new JSONArray();
        for (String logName : logNames) {
            array.put(logName);
        }
        object.put("id", array);
        jsonObject.put(eventName(), object);
    }

    @Override
    public String eventName() {
        return "crash";
    }

    /**
     * 要尽快上报的情况
     */
    @Override
    public void report() {
        if (thread != null) {
            Thread t = new Thread() {
                @Override
                public void run() {
                    doReport();
                }
            };
            t.start();
            try {
                t.join(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            super.report();
        }
    }

    @Override
    public void addFilePart(PrintWriter writer, OutputStream os) throws IOException {
        writeFile(
                writer,
                os,
                "crash",
                "_crash.zip",
                zipFile
        );
    }

    /**
     * Fingerprints the throwable's content. Empty fingerprints and ones already recorded are
     * skipped, so each distinct crash is saved once.
     */
    private void collectCrashFile() {
        String content = CrashUtils.getContent(throwable);
        String md5 = CrashUtils.md5(content);
        if (TextUtils.isEmpty(md5)) {
            return;
        }
        // The check itself records a new fingerprint, before the crash file is written on the next
        // line.
        if (isAlreadyReported(md5)) {
            return;
        }
        File file = CrashUtils.saveCrashFile(crashDir, content, md5);
        logNames.add(md5);
        logFiles.add(file);
    }

    /**
     * Returns false without recording anything when preferences are unavailable or the JSON is
     * malformed. Otherwise it searches linearly and appends the fingerprint when it is absent. An
     * entry without `md5` throws and also yields false.
     */
    private boolean isAlreadyReported(String md5) {
        SharedPreferences spf = CrashUtils.getPreferences(context);
        if (spf == null) {
            return false;
        }
        String json = spf.getString("crash_md5", "");
        if (TextUtils.isEmpty(json)) {
            JSONArray array = new JSONArray();
            saveMd5(spf, array, md5);
            return false;
        }
        try {
            JSONArray array = new JSONArray(json);
            int len = array.length();
            boolean isFound = false;
            for (int index = 0; index < len; index++) {
                JSONObject object = array.getJSONObject(index);
                String text = object.getString("md5");
                if (TextUtils.equals(text, md5)) {
                    isFound = true;
                    break;
                }
            }
            if (isFound) {
                return true;
            }
            saveMd5(spf, array, md5);
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses `commit`, which writes synchronously, so the fingerprint is stored before control
     * returns toward the crashing process's earlier handler.
     */
    private void saveMd5(SharedPreferences spf, JSONArray array, String md5) {
        try {
            JSONObject object = new JSONObject();
            object.put("md5", md5);
            object.put("version", 2801);
            array.put(object);
            SharedPreferences.Editor editor = spf.edit();
            editor.putString("crash_md5", array.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean checkResult(HttpClient.HttpResponse response) {
        return response != null && response.statusCode == 200;
    }

    /**
     * Deletes every collected log file and the zip, so these logs are not found and uploaded again
     * by a later startup scan.
     */
    @Override
    public void dispose() {
        if (logFiles != null) {
            for (File file : logFiles) {
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        if (zipFile != null && zipFile.exists()) {
            zipFile.delete();
        }
    }
}
