package com.netease.nrtc.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps whether crashes are caught, as the compat config last said, so the next engine can
 * decide before any config is fetched.
 */
public class CrashCatchPrefs {
    private static final String PREFS = "nrtc_crash_catch";
    private static final String KEY = "enable_crash_catch";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * False until a value has been stored.
     */
    public static boolean isCrashCatchEnabled(Context context) {
        return prefs(context).getBoolean(KEY, false);
    }

    public static void setCrashCatchEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY, enabled).apply();
    }
}
