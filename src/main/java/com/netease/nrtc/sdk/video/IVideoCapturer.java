/*
 * Declares what a video source implements: initialize with a context, a SurfaceTextureHelper and
 * an observer, then start, change format, stop and dispose. The observer receives start and stop
 * results and the captured frames.
 */
package com.netease.nrtc.sdk.video;

import android.content.Context;

import com.netease.nrtc.video.gl.SurfaceTextureHelper;

/**
 * 视频采集器基类
 */
public abstract class IVideoCapturer {

    /**
     * 定义capture 类型
     */
    public enum Type {
        CAMERA1, CAMERA2, EXTERNAL, FILE, SCREEN_CAST
    }

    /**
     * 采集状态与采集帧的回调
     */
    public interface VideoCapturerObserver {
        void onCapturerStarted(boolean success);

        void onCapturerStopped();

        int onFrameCaptured(VideoFrame frame, int skippedFrames, boolean isKeyFrame);
    }

    public abstract void initialize(
            Context applicationContext, SurfaceTextureHelper surfaceTextureHelper,
            VideoCapturerObserver capturerObserver);

    public abstract void startCapture(int width, int height, int framerate);

    public abstract void stopCapture() throws InterruptedException;

    /**
     * The name is the Type constant's name, so a capturer whose getType returns CAMERA2 reports
     * "CAMERA2". A null type throws NullPointerException.
     */
    public String getName() {
        return getType().name();
    }

    public abstract Type getType();

    public abstract void changeCaptureFormat(int width, int height, int framerate);

    public abstract void dispose();
}
