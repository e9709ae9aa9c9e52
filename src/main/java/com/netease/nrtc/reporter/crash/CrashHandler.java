/*
 * Installs a single process-wide uncaught-exception handler and uses it to turn crashes into
 * uploaded crash reports. The constructor captures the handler that was in place and then installs
 * itself, so a crash runs this class first and is then passed on to that earlier handler. `init`
 * chooses a crash directory, trims the stored crash fingerprints, and uploads any `.crashlog`
 * files left in that directory. At crash time, only crashes whose stack trace text contains
 * `packageName` are handed to `CrashReporter`. `dispose` puts the earlier handler back and clears
 * the singleton.
 */
package com.netease.nrtc.reporter.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.netease.nrtc.base.Trace;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";

    /**
     * Creating this object installs it as the default handler, so a non-null value means it is in
     * place.
     */
    private static CrashHandler instance;

    /**
     * `setup` gets a null `packageName`, so `checkPackageName` always puts back the default.
     * Calling `init` again reuses the same instance and runs `setup` again.
     */
    public static void init(Context context, String crashDir) {
        getInstance().setup(context, crashDir, null);
    }

    private Context context;
    private String crashDir;

    /**
     * Substring searched for in the stack trace text of each uncaught throwable. Only crashes that
     * match are reported.
     */
    private String packageName = "com.netease.nrtc";
    /**
     * The handler that was in place before this one. Every crash is passed on to it after
     * reporting, and `dispose` reinstalls it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * Restores the earlier handler only when one existed. Clearing `instance` makes the next
     * `init` build a new object that captures the current default again.
     */
    public static synchronized void dispose() {
        Trace.logInfo(TAG, "CrashHandler dispose");
        if (instance != null) {
            if (instance.defaultHandler != null) {
                Thread.setDefaultUncaughtExceptionHandler(instance.defaultHandler);
            }
            instance = null;
        }
    }

    private CrashHandler() {
        Trace.logInfo(TAG, "CrashHandler create");
        // Capturing must happen before the replacement on the next line, or `defaultHandler` would
        // point at this object.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 启动
     */
    private void setup(Context context, String crashDir, String packageName) {
        this.context = context;
        this.crashDir = crashDir;
        this.packageName = packageName;
        // The directory must be resolved before `submitCrashLogs` scans it.
        initCrashDir();
        checkPackageName();
        pruneCrashRecords();
        submitCrashLogs();
    }

    private void checkPackageName() {
        if (TextUtils.isEmpty(packageName)) {
            packageName = "com.netease.nrtc";
        }
    }

    /**
     * Gathers plain files whose names contain `.crashlog` and uploads them in one report. It
     * returns early when there is no directory or nothing matches.
     */
    private void submitCrashLogs() {
        if (TextUtils.isEmpty(crashDir)) {
            return;
        }
        List<String> filePathList = new LinkedList<>();
        File[] files = new File(crashDir).listFiles();
        if (files != null && files.length > 0) {
            for (File f : files) {
                if (f.isDirectory()) {
                    continue;
                }
                String fName = f.getName();
                String fPath = f.getAbsolutePath();
                if (fName.contains(".crashlog")) {
                    filePathList.add(fPath);
                }
            }
        }
        if (filePathList.isEmpty()) {
            return;
        }
        List<String> logNames = new ArrayList<>(filePathList.size());
        List<File> logFiles = new ArrayList<>(filePathList.size());
        for (String filePath : filePathList) {
            File file = new File(filePath);
            String fileName = file.getName();
            if (!TextUtils.isEmpty(fileName)) {
                // Every name here passed the `contains` check, so the text before the last
                // `.crashlog` becomes the log name, e.g. `abc123.crashlog` gives `abc123`.
                int dot = fileName.lastIndexOf(".crashlog");
                if (dot >= 0) {
                    logNames.add(fileName.substring(0, dot));
                    logFiles.add(file);
                }
            }
        }
        // Names and files are added in matching order, so `logNames[i]` identifies `logFiles[i]`.
        CrashReporter.submitLogs(context, crashDir, logNames, logFiles);
    }

    /**
     * Prefers the app's external `crash` files directory. If that is unavailable, it falls back to
     * an internal `crash` directory from `getDir`.
     */
    private void initCrashDir() {
        if (TextUtils.isEmpty(crashDir)) {
            File sdCard = context.getExternalFilesDir("crash");
            if (sdCard != null) {
                crashDir = sdCard.getAbsolutePath();
            }
            if (TextUtils.isEmpty(crashDir)) {
                crashDir = context.getDir("crash", Context.MODE_PRIVATE).getAbsolutePath();
            }
            if (TextUtils.isEmpty(crashDir)) {
            }
        }
    }

    /**
     * Rewrites the `crash_md5` preference, keeping only entries whose version is 2801, the value
     * `CrashReporter.saveMd5` writes. If none remain, it stores an empty string.
     */
    private void pruneCrashRecords() {
        SharedPreferences spf = CrashUtils.getPreferences(context);
        if (spf == null) {
            return;
        }
        String json = spf.getString("crash_md5", "");
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONArray array = new JSONArray(json);
            int len = array.length();

            List<CrashRecord> crashRecords = new ArrayList<>(len);
            for (int index = 0; index < len; index++) {
                JSONObject object = array.getJSONObject(index);
                int version = object.getInt("version");
                if (version == 2801) {
                    CrashRecord record = new CrashRecord(object.getString("md5"), version);
                    crashRecords.add(record);
                }
            }

            SharedPreferences.Editor editor = spf.edit();
            String result = "";
            if (crashRecords.size() != 0) {
                JSONArray newArray = new JSONArray();
                for (CrashRecord record : crashRecords) {
                    JSONObject object = new JSONObject();
                    object.put("md5", record.getMd5());
                    object.put("version", record.getVersion());
                    newArray.put(object);
                }
                result = newArray.toString();
            }
            editor.putString("crash_md5", result);
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            String stackTrace = Log.getStackTraceString(e);
            if (stackTrace.contains(packageName)) {
                reportCrash(t, e);
            }
        } catch (Throwable ex) {
            if (ex != null) {
                ex.printStackTrace();
            }
        }

        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }

    /**
     * Passes a non-null thread, which makes `CrashReporter.report` upload on a helper thread with
     * a bounded wait.
     */
    private final void reportCrash(Thread t, Throwable e) {
        CrashReporter.submit(context, t, crashDir, e);
    }
}
