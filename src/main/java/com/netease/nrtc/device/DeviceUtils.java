/*
 * Device helpers: native queries for CPU family, features and core count. Alongside them are
 * readers for single numeric sysfs files, colon-separated /proc fields and the Android id.
 * Failures become defaults (0 or an empty string) instead of exceptions.
 */
package com.netease.nrtc.device;

import android.content.Context;
import android.provider.Settings;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.IoUtils.StreamUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class DeviceUtils {

    public static native int getCpuFamily();

    public static native long getCpuFeatures();

    public static native int getCpuCount();
    
	/**
	 * Parses only the first line of the file. A missing file, read error, empty file or
	 * non-numeric text all yield 0.
	 */
	public static long readLongFile(String path) {
        long result = 0;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(path));
            try {
                result = parseLongOrZero(reader.readLine());
            } finally {
                StreamUtils.closeQuietly(reader);
            }
        } catch (FileNotFoundException e) {
            //Ignored.
        } catch (IOException e) {
            //Ignored.
        }
        return result;
    }

    /**
     * A null or non-numeric input makes Long.parseLong throw NumberFormatException, which is
     * logged and turned into 0.
     */
    public static long parseLongOrZero(String input) {
        long ret = 0;
        try {
            ret = Long.parseLong(input);
        } catch (NumberFormatException e) {
            Trace.e("DeviceUtils", "parseLong error." + e);
        }
        return ret;
    }
 
    /**
     * Splits on every colon and needs exactly two parts. "CPU part\t: 0x10" gives "0x10", while a
     * line with no colon, or with a colon in the value, gives an empty string.
     */
    public static String parseFieldValue(String content) {
    	String[] fields = content.split(":");
        if (fields.length != 2) {
            return "";
        }
        return fields[1].trim();
    }

    private static int cachedCpuCount = 0;

    /**
     * Caches the native count. A result of 0 is not remembered, so the native call repeats until
     * it returns nonzero.
     */
    public static int getCachedCpuCount() {
        if (cachedCpuCount == 0) {
            cachedCpuCount = getCpuCount();
        }
        return cachedCpuCount;
    }

    public static String getAndroidId(Context context) {
        // Reads the android_id key through Settings.System with the context's content resolver.
        return Settings.System.getString(context.getContentResolver(), "android_id");
    }

    /**
     * Other names of getAndroidId and readLongFile.
     */
    public static String getDeviceId(Context context) {
        return getAndroidId(context);
    }

    public static long getCpuFreq(String path) {
        return readLongFile(path);
    }
}
