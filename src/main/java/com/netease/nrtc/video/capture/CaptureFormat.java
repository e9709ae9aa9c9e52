/*
 * Describes one capture mode: frame size, frame-rate range, camera API name, and a pixel format
 * chosen from that name. The frame byte size is computed on first request and cached. Equality and
 * hashing use width, height, fps range and API name. The pixel format is left out of both, but it
 * follows from the API name, so equal formats always share it.
 */
package com.netease.nrtc.video.capture;

import android.graphics.ImageFormat;

public class CaptureFormat {
    /**
     * Rates are stored in thousandths of a frame per second. For example, toString prints min
     * 15000 and max 30000 as "[15.0:30.0]".
     */
    public static class FpsRange {
        public int min;
        public int max;

        public FpsRange(int min, int max) {
            this.min = min;
            this.max = max;
        }

        public String toString() {
            return "[" + (float)this.min / 1000.0F + ":" + (float)this.max / 1000.0F + "]";
        }

        public boolean equals(Object other) {
            if(!(other instanceof CaptureFormat.FpsRange)) {
                return false;
            } else {
                CaptureFormat.FpsRange otherFpsRange = (CaptureFormat.FpsRange)other;
                return this.min == otherFpsRange.min && this.max == otherFpsRange.max;
            }
        }

        public int hashCode() {
            // Int arithmetic may wrap for large values, which only changes the hash and not
            // equality.
            return 1 + 65537 * this.min + this.max;
        }
    }

    public final int width;
    public final int height;
    public final CaptureFormat.FpsRange fpsRange;
    public final int imageFormat;
    public final String cameraApi;
    private int frameSize = 0;

    public CaptureFormat(String cameraApi, int width, int height, int minFramerate, int maxFramerate) {
        this.width = width;
        this.height = height;
        this.fpsRange = new CaptureFormat.FpsRange(minFramerate, maxFramerate);
        this.cameraApi = cameraApi;
        // Only the exact string "Camera2" selects YUV_420_888; any other name gets NV21. A null
        // name throws a NullPointerException here.
        if (cameraApi.equals("Camera2")){
            this.imageFormat = ImageFormat.YUV_420_888;
        }else
            this.imageFormat = ImageFormat.NV21;
    }

    public CaptureFormat(String cameraApi, int width, int height, CaptureFormat.FpsRange fpsRange) {
        this.width = width;
        this.height = height;
        this.fpsRange = fpsRange;
        this.cameraApi = cameraApi;
        if (cameraApi.equals("Camera2")){
            this.imageFormat = ImageFormat.YUV_420_888;
        }else
            this.imageFormat = ImageFormat.NV21;
    }

    /**
     * A cached value of 0 means the size has not been computed yet. For a 0-pixel format the size
     * is recomputed on each call, but the result is still 0.
     */
    public int getFrameSize() {
        if (frameSize == 0){
            frameSize = computeFrameSize(width, height, imageFormat);
        }

        return frameSize;
    }

    public int getImageFormat() {
        return imageFormat;
    }

    private static int computeFrameSize(int width, int height, int imageFormat) {
        // The constructors only ever set these two formats, so the exception cannot be reached
        // through them.
        if ((imageFormat == ImageFormat.NV21 || imageFormat == ImageFormat.YUV_420_888)){
            // NV21 uses 12 bits per pixel, so 640x480 gives 640*480*12/8 = 460800 bytes.
            return width * height * ImageFormat.getBitsPerPixel(imageFormat) / 8;
        }else {
            throw new UnsupportedOperationException("only support NV21 and YUV_420_888,cannot calculate current format size");
        }
    }

    public String toString() {
        return this.width + "x" + this.height + "@" + this.fpsRange + "#" + this.cameraApi;
    }

    public boolean equals(Object other) {
        if(!(other instanceof CaptureFormat)) {
            return false;
        } else {
            CaptureFormat otherFormat = (CaptureFormat)other;
            return this.width == otherFormat.width && this.height == otherFormat.height && this.fpsRange.equals(otherFormat.fpsRange) && this.cameraApi.equals(otherFormat.cameraApi);
        }
    }

    public int hashCode() {
        // The API name is compared in equals but not hashed. This is allowed, because equal
        // formats still produce equal hashes.
        return 1 + (this.width * '\uffd9' + this.height) * 251 + this.fpsRange.hashCode();
    }
}
