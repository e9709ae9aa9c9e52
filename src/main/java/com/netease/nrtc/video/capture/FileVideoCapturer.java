/*
 * Plays a video file as a capture source. Frames are read from a FileVideoReader and pushed to the
 * observer at a fixed rate, on a Handler that runs on the SurfaceTextureHelper's looper. The
 * constructor opens the reader, and initialize supplies the observer and the handler and reopens
 * the reader if dispose closed it. startCapture sets the rate and posts the first tick; each tick
 * reschedules itself while isRunning is true. stopCapture removes pending ticks, and dispose also
 * closes the reader and drops the handler.
 */
package com.netease.nrtc.video.capture;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.utility.video.FileVideoReader;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;

import java.io.IOException;

/**
 * A video capturer that takes a file as input.
 */
public class FileVideoCapturer extends IVideoCapturer{
    private final static String TAG = "GenericFileVideoCapturer";
    private final String inputFile;
    private VideoCapturerObserver observer;
    private volatile Handler mHandler;
    /**
     * Defaults of 15 fps and 66 ms (about 1000/15) apply until startCapture replaces both.
     */
    private int mFrameRate = 15;
    private int delayTime = 66;
    /**
     * Uptime in milliseconds at which the current tick was scheduled; 0 until the first
     * reschedule.
     */
    private long nextFrameTime;
    private volatile boolean isRunning = false;

    private VideoReader videoReader;

    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            if(isRunning) {
                tick();
                // The handler is copied to a local because dispose can set mHandler to null from
                // another thread.
                final Handler handler = mHandler;
                if(handler != null){
                    // The time is read after tick() returns, so it includes the time spent reading
                    // and delivering the frame.
                    long currentTime = SystemClock.uptimeMillis();
                    long delay = 0;
                    if (nextFrameTime > 0) {
                        // Lateness is clamped at 0. Example: scheduled at 1000, measured at 1010,
                        // delayTime 66 gives the next tick at 1010+66-10 = 1066, which keeps the
                        // cadence at 66 ms.
                        delay = Math.max(currentTime - nextFrameTime, 0);
                    }
                    // schedule the next frame, compensating for the delay of this one
                    nextFrameTime = (currentTime + delayTime - delay);
                    handler.postAtTime(tickTask, nextFrameTime);
                }
            }
        }
    };

    public FileVideoCapturer(String inputFile) throws IOException {
        this.inputFile = inputFile;
        videoReader = create(inputFile);
    }

    /**
     * Logs the failure before rethrowing, so the constructor's IOException carries a trace entry.
     */
    private  FileVideoReader create(String fileName) throws IOException {
        final FileVideoReader videoReader;
        try {
            videoReader = new FileVideoReader(fileName);
        }
        catch (IOException e) {
            Trace.logError(TAG, "Could not open video file: " + fileName);
            throw e;
        }
        return videoReader;
    }

    /**
     * Does nothing after dispose has cleared the reader. If a read throws, it is logged and the
     * tick skips that frame. The frame is released right after the observer call returns.
     */
    private void tick() {
        if (videoReader== null)
            return;
        final VideoFrame nextFrame;
        try {
            nextFrame = videoReader.getNextFrame();
        } catch (Exception e) {
            Trace.logError(TAG,"getNextFrame exception " + e);
            return;
        }
        if (observer != null)
            observer.onFrameCaptured(nextFrame,mFrameRate,false);
        nextFrame.release();
    }

    @Override
    public Type getType() {
        return Type.FILE;
    }

    @Override
    public void initialize(Context context, SurfaceTextureHelper surfaceTextureHelper, VideoCapturerObserver capturerObserver) {
        this.observer = capturerObserver;
        if(mHandler == null) {
            mHandler = new Handler(surfaceTextureHelper.getHandler().getLooper());
        }
        if (videoReader == null) {
            try {
                videoReader = create(inputFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (isRunning) {
            Trace.logWarn(TAG, "startCapture , already is running");
            return;
        }
        isRunning = true;
        mFrameRate = framerate;
        delayTime = 1000/framerate;
        if (mHandler != null)
            mHandler.post(tickTask);
    }

    @Override
    public void stopCapture() throws InterruptedException {
        if (!isRunning) {
            Trace.logWarn(TAG, "stopCapture , already stopped");
            return;
        }
        // The flag is cleared before removing callbacks, so a tick that is already running will
        // not reschedule itself.
        isRunning = false;
        if (mHandler != null)
            mHandler.removeCallbacks(tickTask);
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {

    }

    @Override
    public void dispose() {
        isRunning = false;
        if(mHandler != null){
            mHandler.removeCallbacks(tickTask);
            mHandler = null;
        }
        if(videoReader != null) {
            videoReader.close();
            videoReader = null;
        }
    }
}
