/*
 * Bundles a canvas, a uid, a mirror flag and a scaling type in public mutable fields that callers
 * read or change directly.
 */
package com.netease.nrtc.engine.rawapi;

public class RtcVideoCanvasConfig {
    public RtcVideoCanvas canvas;
    public long uid;
    public boolean mirror;
    public int scalingType;

    /**
     * Stores the four values as given with no null or range checks, so a null canvas or any
     * scalingType int passes through unchanged.
     */
    public RtcVideoCanvasConfig(final RtcVideoCanvas canvas, final long uid, final boolean mirror, final int scalingType) {
        this.canvas = canvas;
        this.uid = uid;
        this.mirror = mirror;
        this.scalingType = scalingType;
    }

    /**
     * Shorthand constructor with defaults: no mirroring, and scaling type 2.
     */
    public RtcVideoCanvasConfig(final RtcVideoCanvas canvas, final long uid) {
        this(canvas, uid, false, 2);
    }

}
