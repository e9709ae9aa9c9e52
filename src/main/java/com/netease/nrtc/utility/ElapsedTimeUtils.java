/*
 * Milliseconds since the engine start time held in EngineGlobals, truncated to int.
 */
package com.netease.nrtc.utility;

import android.os.SystemClock;

import com.netease.nrtc.engine.impl.EngineGlobals;

public class ElapsedTimeUtils {

    public static int getElapsedMillis() {
        return (int) (SystemClock.elapsedRealtime() - EngineGlobals.startTime);
    }
}
