/*
 * Snapshot callback that forwards each result and file path to the SenderRenderer, which reports
 * it to the receiver config under this controller's session id.
 */
package com.netease.nrtc.video.channel;

import com.netease.nrtc.video.SnapshotSaver;

final class RendererStateListener implements SnapshotSaver.SnapshotCallback {
    private final SenderRenderer renderer;
    private final VideoSenderShared sender;

    RendererStateListener(SenderRenderer renderer, VideoSenderShared sender) {
        this.renderer = renderer;
        this.sender = sender;
    }

    @Override
    public void onResult(boolean success, String filePath) {
        this.renderer.notifyEvent(this.sender, success, filePath);
    }
}
