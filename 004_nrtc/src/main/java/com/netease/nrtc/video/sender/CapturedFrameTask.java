/*
 * Holds one captured frame's size, stride, transform matrix, rotation, pixel format, timestamp and
 * mirror flag, and forwards them to the observer's sender when run, so the frame can be handed off
 * to whichever thread executes the task.
 */
package com.netease.nrtc.video.sender;

final class CapturedFrameTask implements Runnable {
    private final VideoSender.CaptureObserver observer;
    private final int width;
    private final int height;
    private final int stride;
    private final float[] transformMatrix;
    private final int rotation;
    private final int pixelFormat;
    private final long timestamp;
    private final boolean mirrored;

    CapturedFrameTask(VideoSender.CaptureObserver observer, int width, int height, int stride, float[] transformMatrix, int rotation, int pixelFormat, long timestamp, boolean mirrored) {
        this.observer = observer;
        this.width = width;
        this.height = height;
        this.stride = stride;
        this.transformMatrix = transformMatrix;
        this.rotation = rotation;
        this.pixelFormat = pixelFormat;
        this.timestamp = timestamp;
        this.mirrored = mirrored;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Rotation is reduced modulo 360 first: 450 arrives as 90 and 360 as 0, while Java's
        // remainder keeps the sign, so -90 stays -90.
        this.observer.sender.onCapturedFrame(this.width, this.height, this.stride, this.transformMatrix, this.rotation % 360, this.pixelFormat, this.timestamp, this.mirrored);
    }
}
