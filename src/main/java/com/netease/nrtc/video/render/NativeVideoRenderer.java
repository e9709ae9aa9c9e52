/*
 * Wraps a Java IVideoRender in a native renderer and keeps the returned native handle until
 * dispose frees it.
 */
package com.netease.nrtc.video.render;

import com.netease.yunxin.base.annotation.Keep;

@Keep
public class NativeVideoRenderer {
    public long nativeVideoRenderer;

    public NativeVideoRenderer(IVideoRender renderer) {
        nativeVideoRenderer = nativeWrapVideoRenderer(renderer);
    }

    public void dispose() {
        // A zero handle means already freed, so repeated dispose calls free it once.
        if (nativeVideoRenderer != 0) {
            freeWrappedVideoRenderer(nativeVideoRenderer);
            nativeVideoRenderer = 0;
        }
    }

    private static native long nativeWrapVideoRenderer(IVideoRender renderer);

    private static native void freeWrappedVideoRenderer(long nativeRenderer);
}
