/*
 * Carries an EGL context into a Runnable; when run, it passes that context to the handler's
 * handleEglContext on the executing thread.
 */
package com.netease.nrtc.utility.video;

import com.netease.nrtc.video.gl.EglBase;

final class EglContextTask implements Runnable {

    private final VideoFrameHandler handler;
    private final EglBase.Context context;

    EglContextTask(VideoFrameHandler handler, EglBase.Context context) {
        this.handler = handler;
        this.context = context;
    }

    @Override
    public void run() {
        handler.handleEglContext(context);
    }
}
