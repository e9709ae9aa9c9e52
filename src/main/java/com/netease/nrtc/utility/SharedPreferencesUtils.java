package com.netease.nrtc.utility;

/**
 * Another name of CrashCatchPrefs: isCrashCatchEnabled reads the flag the engine stores from the
 * compat config.
 */
public final class SharedPreferencesUtils extends CrashCatchPrefs {
}
