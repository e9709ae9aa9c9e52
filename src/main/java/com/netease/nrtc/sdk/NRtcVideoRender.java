/*
 * Exposes the engine's video canvas under the SDK package. Each of the four constructors passes
 * its arguments, including n and n2, straight to the matching RtcVideoCanvas constructor and adds
 * nothing else.
 */
package com.netease.nrtc.sdk;

import android.content.Context;
import android.util.AttributeSet;

import com.netease.nrtc.engine.rawapi.RtcVideoCanvas;

public class NRtcVideoRender extends RtcVideoCanvas {
    public NRtcVideoRender(final Context context, final AttributeSet set, final int n) {
        super(context, set, n);
    }

    public NRtcVideoRender(final Context context, final AttributeSet set, final int n, final int n2) {
        super(context, set, n, n2);
    }

    public NRtcVideoRender(final Context context, final AttributeSet set) {
        super(context, set);
    }

    public NRtcVideoRender(final Context context) {
        super(context);
    }
}
