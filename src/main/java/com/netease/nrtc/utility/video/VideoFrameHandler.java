/*
 * Records frames into a Y4M file of a fixed, even size. The constructor writes the stream header
 * and starts a render thread and a file thread. writeFrame retains each frame and queues it for
 * handleFrame, which turns it upright, crops it to the output aspect ratio, scales it and converts
 * it to I420. handleI420Frame then writes the result and releases both the buffer and the frame.
 * close passes a task through the render queue and then the file queue, and blocks on a latch that
 * handleCountDown counts down once the file is closed.
 */
package com.netease.nrtc.utility.video;

import android.os.Handler;
import android.os.HandlerThread;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.EglBaseFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * Dumps frames into a Y4M file at a fixed size: each frame is scaled and turned upright on a
 * render thread (with the shared EGL context current, for texture frames) and written as I420 on
 * a file thread.
 */
public class VideoFrameHandler {
    private static final String TAG = "VideoFrameHandler";

    private final HandlerThread renderThread;
    private final Handler renderThreadHandler;
    private final HandlerThread fileThread;
    private final Handler fileThreadHandler;
    private final FileOutputStream videoOutFile;
    private final int outputFileWidth;
    private final int outputFileHeight;
    /**
     * Created and made current by handleEglContext; stays null when no shared context was given or
     * creation failed.
     */
    private EglBase eglBase;
    /**
     * Written by close before it posts to the render handler, and read by handleTask from that
     * queue.
     */
    private CountDownLatch closeLatch;
    /**
     * Counts only frames written without error, for the log line at close.
     */
    private int frames;

    public VideoFrameHandler(String outputFile, int outputFileWidth, int outputFileHeight, int frameRate,
                             EglBase.Context sharedContext) throws IOException {
        if ((outputFileWidth % 2) == 1 || (outputFileHeight % 2) == 1) {
            throw new IllegalArgumentException("Does not support uneven width or height");
        }
        this.outputFileWidth = outputFileWidth;
        this.outputFileHeight = outputFileHeight;
        videoOutFile = new FileOutputStream(outputFile);
        // For example, 640x480 at 15 fps gives the header "YUV4MPEG2 C420 W640 H480 Ip F15:1
        // A1:1": progressive frames with square pixels.
        videoOutFile.write(("YUV4MPEG2 C420 W" + outputFileWidth + " H" + outputFileHeight + " Ip F"
                + frameRate + ":1 A1:1\n").getBytes(StandardCharsets.US_ASCII));
        renderThread = new HandlerThread(TAG + "RenderThread");
        renderThread.start();
        renderThreadHandler = new Handler(renderThread.getLooper());
        fileThread = new HandlerThread(TAG + "FileThread");
        fileThread.start();
        fileThreadHandler = new Handler(fileThread.getLooper());
        if (sharedContext != null) {
            renderThreadHandler.post(new EglContextTask(this, sharedContext));
        }
    }

    void handleEglContext(EglBase.Context context) {
        try {
            eglBase = EglBaseFactory.create(context, EglBase.CONFIG_PIXEL_BUFFER);
            // A pbuffer surface gives the context a surface to be current on without a window.
            eglBase.createPbufferSurface();
            eglBase.makeCurrent();
        } catch (RuntimeException e) {
            Trace.logError(TAG, "no EGL context for texture frames: " + e.getMessage());
            eglBase = null;
        }
    }

    /**
     * Queues the frame; it is retained until written.
     */
    public void writeFrame(VideoFrame frame) {
        // The retain keeps the frame's buffer alive while it waits in both queues; handleI420Frame
        // drops this reference.
        frame.retain();
        renderThreadHandler.post(new VideoFrameTask(this, frame));
    }

    void handleFrame(VideoFrame frame) {
        VideoFrame.Buffer upright = frame.getBuffer().rotate(frame.getRotation());
        // A rotation of 90 or 270 swaps the sides: a 640x480 buffer rotated by 90 is 480x640
        // upright.
        boolean quarter = frame.getRotation() % 180 != 0;
        int width = quarter ? frame.getBuffer().getHeight() : frame.getBuffer().getWidth();
        int height = quarter ? frame.getBuffer().getWidth() : frame.getBuffer().getHeight();
        // Crops to the output aspect ratio before scaling, so the picture is not stretched.
        float outAspect = outputFileWidth / (float) outputFileHeight;
        // Example: upright 480x640 into 640x480 output, so outAspect is about 1.333. cropWidth =
        // min(480, 853) = 480 and cropHeight = min(640, 360) = 360, giving offsets (0, 140). The
        // 480x360 centre is then scaled to 640x480. The & ~1 keeps both crop sides even.
        int cropWidth = Math.min(width, (int) (height * outAspect)) & ~1;
        int cropHeight = Math.min(height, (int) (width / outAspect)) & ~1;
        VideoFrame.Buffer scaled = upright.cropAndScale((width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight, outputFileWidth, outputFileHeight);
        // Each intermediate buffer is released as soon as the next one exists; only the I420 copy
        // and the original frame go to the file side.
        upright.release();
        VideoFrame.I420Buffer i420 = scaled.toI420();
        scaled.release();
        fileThreadHandler.post(new I420FrameTask(this, i420, frame));
    }

    void handleI420Frame(VideoFrame.I420Buffer buffer, VideoFrame frame) {
        try {
            videoOutFile.write("FRAME\n".getBytes(StandardCharsets.US_ASCII));
            // The plane sizes come from the output size, because cropAndScale produced exactly
            // that size.
            writePlane(buffer.getDataY(), buffer.getStrideY(), outputFileWidth, outputFileHeight);
            writePlane(buffer.getDataU(), buffer.getStrideU(), outputFileWidth / 2, outputFileHeight / 2);
            writePlane(buffer.getDataV(), buffer.getStrideV(), outputFileWidth / 2, outputFileHeight / 2);
            frames++;
        } catch (IOException e) {
            Trace.logError(TAG, "Error writing video to disk: " + e);
        } finally {
            // Runs even when a write fails, balancing the retain in writeFrame.
            buffer.release();
            frame.release();
        }
    }

    private void writePlane(ByteBuffer plane, int stride, int width, int height) throws IOException {
        byte[] row = new byte[width];
        for (int r = 0; r < height; r++) {
            // Rows are copied one at a time because the stride can exceed the width, and only
            // width bytes of each row go to the file. For a 640-wide Y plane with stride 672, row
            // 2 starts at byte 1344.
            plane.position(r * stride);
            plane.get(row);
            videoOutFile.write(row);
        }
    }

    /**
     * Writes out every frame already queued, then closes the file and ends both threads.
     */
    public void close() {
        CountDownLatch latch = new CountDownLatch(1);
        closeLatch = latch;
        renderThreadHandler.post(new SimpleTask(this));
        try {
            // Waits until handleCountDown has closed the file. An interrupt ends the wait early
            // and restores the interrupt flag, and the threads are still quit.
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // quit discards messages still queued, so the wait must come first or queued frames would
        // be lost.
        renderThread.quit();
        fileThread.quit();
    }

    void handleTask() {
        // The EGL context is released on the render side before the file is closed.
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
        fileThreadHandler.post(new CountDownTask(this, closeLatch));
    }

    void handleCountDown(CountDownLatch latch) {
        try {
            videoOutFile.close();
            Trace.logInfo(TAG, "Video written to disk, frames: " + frames);
        } catch (IOException e) {
            Trace.logError(TAG, "Error closing output file: " + e);
        }
        // Counted down even when closing fails, so close does not wait forever on an IO error.
        latch.countDown();
    }
}
