package com.netease.nrtc.video.gl;

/**
 * Builds the EglBase that fits a shared context: EGL10 for an EglBase10.Context, else EGL14.
 */
public final class EglBaseFactory {
    private EglBaseFactory() {
    }

    public static EglBase create(EglBase.Context sharedContext) {
        return create(sharedContext, EglBase.CONFIG_PLAIN);
    }

    public static EglBase create(EglBase.Context sharedContext, int[] configAttributes) {
        if (sharedContext instanceof EglBase10.Context) {
            return new EglBase10((EglBase10.Context) sharedContext, configAttributes);
        }
        return new EglBase14((EglBase14.Context) sharedContext, configAttributes);
    }
}
