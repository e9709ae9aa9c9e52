/*
 * Adds no behaviour: each of the four constructors passes its arguments unchanged to the matching
 * SurfaceViewRenderer constructor, so this class acts exactly as its parent under another name.
 */
package com.netease.nrtc.video2.render2;

import android.content.Context;
import android.util.AttributeSet;

import com.netease.nrtc.video.render.SurfaceViewRenderer;

/**
 * The SurfaceViewRenderer under the name that RtcVideoCanvas extends.
 */
public class SurfaceViewRender extends SurfaceViewRenderer {
    public SurfaceViewRender(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SurfaceViewRender(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public SurfaceViewRender(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SurfaceViewRender(Context context) {
        super(context);
    }
}
