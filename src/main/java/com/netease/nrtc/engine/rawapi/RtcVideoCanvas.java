package com.netease.nrtc.engine.rawapi;

import android.content.Context;
import android.util.AttributeSet;

import com.netease.nrtc.video2.render2.SurfaceViewRender;

/**
 * Every constructor forwards unchanged to SurfaceViewRender, so this type behaves exactly as its
 * superclass.
 */
public class RtcVideoCanvas extends SurfaceViewRender {
    public RtcVideoCanvas(final Context context, final AttributeSet set, final int n) {
        super(context, set, n);
    }

    public RtcVideoCanvas(final Context context, final AttributeSet set, final int n, final int n2) {
        super(context, set, n, n2);
    }

    public RtcVideoCanvas(final Context context, final AttributeSet set) {
        super(context, set);
    }

    public RtcVideoCanvas(final Context context) {
        super(context);
    }
}
