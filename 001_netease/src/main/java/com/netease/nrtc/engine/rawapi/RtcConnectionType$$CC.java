/*
 * Static string form of an integer network type, produced by delegation.
 */
package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.b.c.c;

public abstract class RtcConnectionType$$CC {
    public static String toString$$STATIC$$(int netWorkType) {
        // The result is returned unchanged.
        return c.a(netWorkType);
    }
}
