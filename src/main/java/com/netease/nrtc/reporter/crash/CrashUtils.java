/*
 * Static helpers for crash logging: turn a Throwable into its stack-trace text, hash that text,
 * write the text to a file named by the hash, and open the preferences that hold the hashes.
 */
package com.netease.nrtc.reporter.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.netease.nrtc.base.crypto.Md5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Crash logs on disk: "<md5>.crashlog" files in the crash folder, and the preferences that keep
 * the md5s already reported.
 */
final class CrashUtils {

    private CrashUtils() {
    }

    static String getContent(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }

    static String md5(String content) {
        // Null or empty content gives null rather than the hash of an empty string.
        return content == null || content.isEmpty() ? null : Md5Utils.md5(content);
    }

    /**
     * Null when the file cannot be written.
     */
    static File saveCrashFile(String crashDir, String content, String md5) {
        File dir = new File(crashDir);
        // The result of mkdirs is ignored. If the folder cannot be made, the FileOutputStream
        // below throws FileNotFoundException, which is an IOException, and the method returns
        // null.
        dir.mkdirs();
        File file = new File(dir, md5 + ".crashlog");
        // try-with-resources closes the stream even when write fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    static SharedPreferences getPreferences(Context context) {
        return context == null ? null : context.getSharedPreferences("nrtc_crash", Context.MODE_PRIVATE);
    }
}
