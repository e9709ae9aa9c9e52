/*
 * Integer constants naming jitter-buffer pacing strategies, of which only kVideoJBStrategy1 is
 * defined. values() returns a clone, so changing the returned array leaves VALUES untouched.
 */
package com.netease.nrtc.video.engine.jitter;

public final class JitterStrategy {
    public static final int kVideoJBStrategy1;
    private static final int[] VALUES;

    static {
        kVideoJBStrategy1 = 1;
        VALUES = new int[]{kVideoJBStrategy1};
    }

    public static int[] values() {
        return (int[]) VALUES.clone();
    }
}
