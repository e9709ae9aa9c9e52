package com.netease.nrtc.utility;

import android.os.Build;
import android.os.SystemClock;

import com.netease.nrtc.base.DeviceUtils2.ApiLevel;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.nrtc.engine.impl.EngineGlobals;

import java.util.concurrent.TimeUnit;

@Keep
public class TimeUtil {

    /**
     * get elapsed real time with millisecond units
     * @return time, start from instance create
     */
    @Keep
    public static int elapsedRealtime() {
        // The int cast wraps negative once the difference exceeds 2^31 - 1 ms, about 24.8 days.
        return (int) (SystemClock.elapsedRealtime() - EngineGlobals.startTime);
    }

    /**
     * get elapsed real time to millisecond-precision.
     * @return The milliseconds since boot, including time spent in sleep.
     */
    public static long elapsedRealtimeMillis() {
        // elapsedRealtimeNanos exists only from API 17; older devices use the millisecond clock
        // below.
        if (ApiLevel.atLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            return TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos());
        }
        return SystemClock.elapsedRealtime();
    }
}
