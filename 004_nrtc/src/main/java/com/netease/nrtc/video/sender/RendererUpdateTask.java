/*
 * Swaps the native renderer on the worker thread after attachRender has stored a new renderer,
 * then releases the waiting caller through the latch.
 */
package com.netease.nrtc.video.sender;

import com.netease.nrtc.video.render.NativeVideoRenderer;

import java.util.concurrent.CountDownLatch;

final class RendererUpdateTask implements Runnable {
    private final VideoReceiver receiver;
    private final CountDownLatch latch;

    RendererUpdateTask(VideoReceiver receiver, CountDownLatch latch) {
        this.receiver = receiver;
        this.latch = latch;
    }

    @Override
    public final void run() {
        VideoReceiver receiverInstance = this.receiver;
        CountDownLatch latch = this.latch;
        // Holding rendererLock keeps this swap from interleaving with WorkerInitTask; the old
        // wrapper is released before a new one is built for the current renderer.
        synchronized (receiver.rendererLock) {
            if (receiverInstance.nativeRenderer != null) {
                receiverInstance.nativeRenderer.release();
                receiverInstance.nativeRenderer = null;
            }

            if (receiver.renderer != null) {
                receiverInstance.nativeRenderer = new NativeVideoRenderer(receiver.renderer);
                receiverInstance.nativeVideo.setRenderer(receiver.nativeRenderer.handle);
            } else {
                receiverInstance.nativeVideo.setRenderer(0L);
            }
        }
        // Counted down only after the swap, so attachRender returns once native output uses the
        // new renderer.
        latch.countDown();
    }
}
