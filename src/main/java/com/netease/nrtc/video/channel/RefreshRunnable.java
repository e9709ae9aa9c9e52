/*
 * Task that passes one flag to SenderManager.setAllSendersEnabled; setVideoProfile runs it under
 * the sender cache's read lock.
 */
package com.netease.nrtc.video.channel;

final class RefreshRunnable implements Runnable {
    private final SenderManager manager;
    private final boolean recreateCapture;

    RefreshRunnable(SenderManager manager, boolean capturer) {
        this.manager = manager;
        this.recreateCapture = capturer;
    }

    @Override
    public void run() {
        this.manager.setAllSendersEnabled(this.recreateCapture);
    }
}
