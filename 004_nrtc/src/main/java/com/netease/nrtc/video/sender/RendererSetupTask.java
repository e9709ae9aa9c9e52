/*
 * Swaps the renderer the native sender draws to, holding rendererLock so the renderer fields
 * change together. A null argument tears everything down; otherwise the sender's renderer field is
 * wrapped in a new NativeVideoRenderer whose handle goes to the native sender.
 */
package com.netease.nrtc.video.sender;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.video.render.NativeVideoRenderer;

final class RendererSetupTask implements Runnable {
    private final VideoSender sender;
    private final IVideoRender renderer;

    RendererSetupTask(VideoSender videoSender, IVideoRender iVideoRender) {
        this.sender = videoSender;
        this.renderer = iVideoRender;
    }

    @Override // java.lang.Runnable
    public final void run() {
        VideoSender videoSender = this.sender;
        IVideoRender iVideoRender = this.renderer;
        synchronized (videoSender.rendererLock) {
            // Handle 0 detaches the native side before the renderer and wrapper are released, and
            // leaves renderer null so the next block is skipped.
            if (iVideoRender == null) {
                videoSender.nativeSender.setRenderer(0L);
                if (videoSender.renderer != null) {
                    videoSender.renderer.release();
                    videoSender.renderer = null;
                }
                if (videoSender.nativeRenderer != null) {
                    videoSender.nativeRenderer.dispose();
                    videoSender.nativeRenderer = null;
                }
            }
            // The wrapper comes from videoSender.renderer, not the argument; the old wrapper is
            // disposed only after the new handle is installed.
            if (videoSender.renderer != null) {
                NativeVideoRenderer previousNativeRenderer = videoSender.nativeRenderer;
                videoSender.nativeRenderer = new NativeVideoRenderer(videoSender.renderer);
                videoSender.nativeSender.setRenderer(videoSender.nativeRenderer.nativeHandle);
                if (previousNativeRenderer != null) {
                    previousNativeRenderer.dispose();
                }
            }
            Trace.info("VideoSender", videoSender.getChannelId(), "setup renderer on sender thread done");
        }
    }
}
