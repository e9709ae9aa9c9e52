package com.netease.nrtc.video.render;

import com.netease.nrtc.video.gl.EglBase;

/**
 * The kit's own GL renderers (SurfaceViewRenderer, TextureViewRenderer): set up with a shared
 * EGL context, then laid out by mirror and scaling type.
 */
public interface VideoRenderer extends IVideoRender {
    void init(EglBase.Context sharedContext, RendererEvents rendererEvents);

    void init(EglBase.Context sharedContext, int[] configAttributes, RendererEvents rendererEvents);

    void setEnableHardwareScaler(boolean enabled);

    void setMirror(boolean mirror);

    void setScalingType(RenderCommon.ScalingType scalingType);

    void setScalingType(RenderCommon.ScalingType scalingTypeMatchOrientation,
                        RenderCommon.ScalingType scalingTypeMismatchOrientation);

    void refreshLayout();
}
