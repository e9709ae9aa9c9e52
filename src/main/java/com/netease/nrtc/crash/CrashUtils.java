package com.netease.nrtc.crash;

import android.util.Log;

import com.netease.nrtc.base.crypto.Md5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Crash logs on disk, named "<crashId>_v3310_crash.log" as CrashHandler looks for them; the id is
 * the md5 of the stack trace.
 */
final class CrashUtils {

    private CrashUtils() {
    }

    static String getStackTrace(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }

    static String computeHash(String crashLog) {
        return crashLog == null || crashLog.isEmpty() ? null : Md5Utils.md5(crashLog);
    }

    /**
     * Null when the file cannot be written.
     */
    static File writeCrashLog(String crashDir, String crashLog, String crashId) {
        File file = new File(crashDir, crashId + "_v3310_crash.log");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(crashLog.getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
