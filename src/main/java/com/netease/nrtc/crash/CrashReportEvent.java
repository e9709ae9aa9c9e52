/*
 * Carries crash information to the reporting SDK, built either from a live Throwable or from crash
 * log files already on disk. For a Throwable, recordCrash hashes the stack trace into a crash id
 * and writes the trace into crashDir. Both paths therefore end with ids and log paths in the same
 * two lists, which getOriginFiles, extraJson and deleteOriginFile expose to the base class.
 */
package com.netease.nrtc.crash;

import android.text.TextUtils;

import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.base.FileUtils;
import com.netease.yunxin.report.sdk.event.AbsFileEvent;
import com.netease.yunxin.report.sdk.report.ImmediatelyEventReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashReportEvent extends AbsFileEvent {
    private String appKey;
    private String crashDir;
    private List<String> crashIds = new ArrayList<>(); // 当前崩溃日志的全部id
    private List<String> logFiles = new ArrayList<>(); // 要上报的日志文件
    private Throwable throwable;

    static CrashReportEvent createFromThrowable(String appKey, String crashDir, Throwable throwable) {
        return new CrashReportEvent(appKey, crashDir, throwable);
    }

    static CrashReportEvent createFromFiles(String appKey, String crashDir, List<String> crashIds, List<String> logFiles) {
        return new CrashReportEvent(appKey, crashDir, crashIds, logFiles);
    }

    private CrashReportEvent(String appKey, String crashDir, Throwable throwable) {
        this.appKey = appKey;
        this.crashDir = crashDir;
        this.throwable = throwable;
        recordCrash();
    }

    private CrashReportEvent(String appKey, String crashDir, List<String> crashIds, List<String> logFiles) {
        this.appKey = appKey;
        this.crashDir = crashDir;
        this.crashIds.addAll(crashIds);
        this.logFiles.addAll(logFiles);
        // throwable is null here, so recordCrash returns at once and only the copied lists are
        // used.
        recordCrash();
    }

    @Override
    public List<String> getOriginFiles() {
        List<String> list = new ArrayList<>(logFiles);
        // appKey is appended after the log paths, as the last element.
        list.add(appKey);
        return list;
    }

    @Override
    public void extraJson(JSONObject json) throws JSONException {
        json.put("uid", EngineGlobals.uid);
        JSONArray array = new JSONArray();
        for (String crashId : crashIds) {
            array.put(crashId);
        }
        // Produces a uid field plus an id array, for example "id":["9f2c"] for a single crash.
        json.put("id", array);
    }

    @Override
    public Class reportClass() {
        return ImmediatelyEventReporter.class;
    }

    @Override
    public boolean deleteOriginFile() {
        FileUtils.deleteFiles(logFiles);
        // Deletes every collected log file, then returns false regardless.
        return false;
    }

    private void recordCrash() {
        if (throwable == null) {
            return;
        }
        String crashLog = CrashUtils.getStackTrace(throwable);
        String crashId = CrashUtils.computeHash(crashLog);
        // With an empty hash nothing is recorded. If writing the log fails, the id is still kept
        // but no file path is added.
        if (TextUtils.isEmpty(crashId)) {
            return;
        }
        crashIds.add(crashId);

        // 保存到本地
        File file = CrashUtils.writeCrashLog(crashDir, crashLog, crashId);
        if (file != null) {
            logFiles.add(file.getAbsolutePath());
        }
    }
}
