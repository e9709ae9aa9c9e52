/*
 * Gives the SurfaceViewRender video view its own type in the rawapi package, and
 * RtcVideoCanvasConfig refers to this type to pair a view with a uid.
 */
package com.netease.nrtc.engine.rawapi;

import android.content.Context;
import android.util.AttributeSet;

import com.netease.nrtc.video2.render2.SurfaceViewRender;

/**
 * Every constructor forwards unchanged to SurfaceViewRender, so this type behaves exactly as its
 * superclass.
 */
public class RtcVideoCanvas extends SurfaceViewRender {
    public RtcVideoCanvas(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public RtcVideoCanvas(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Layout inflation calls this two-argument form when the view is declared in an XML layout.
     */
    public RtcVideoCanvas(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Use this form when creating the view in code rather than from XML.
     */
    public RtcVideoCanvas(final Context context) {
        super(context);
    }
}
