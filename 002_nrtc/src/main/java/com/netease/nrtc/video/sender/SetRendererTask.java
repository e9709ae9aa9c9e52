/*
 * Runnable that calls VideoSender.setRender with the IVideoRender captured at construction; a null
 * renderer is passed through unchanged.
 */
package com.netease.nrtc.video.sender;

import com.netease.nrtc.video.render.IVideoRender;

final class SetRendererTask implements Runnable {

    private final VideoSender sender;
    private final IVideoRender render;

    SetRendererTask(VideoSender sender, IVideoRender renderer) {
        this.sender = sender;
        this.render = renderer;
    }

    @Override
    public void run() {
        sender.setRender(render);
    }
}
