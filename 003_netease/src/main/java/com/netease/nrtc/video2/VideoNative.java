/*
 * Wraps a single native video engine behind a reference count. acquire creates the engine on the
 * first call, and release disposes of it when the last holder lets go; both run under one lock.
 * The handle returned by create is passed into every native call, including codec, render and
 * snapshot setup. Those calls therefore only act on a live engine between a successful acquire and
 * the final release. Trace logging is acquired and released in step with the engine.
 */
package com.netease.nrtc.video2;

import com.netease.nrtc.trace.OrcTrace;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

public class VideoNative {
    /**
     * Zero means no engine exists. It is set by the first successful acquire and cleared by the
     * last release.
     */
    public long engineHandle;    // 视频引擎句柄
    /**
     * Counts successful acquires not yet released, and is only changed while holding lock.
     */
    private int refCount = 0;
    private ReentrantLock lock = new ReentrantLock();

    public final void release() {
        try{
            lock.lock();
            refCount--;
            // Only the last holder disposes: for example, after two acquires, the first release
            // leaves 1 and the second reaches 0 here.
            if (refCount == 0) {
                long start = System.currentTimeMillis();
                dispose(engineHandle);
                OrcTrace.logInfo("VideoNative_J","video engine dispose");
                OrcTrace.release();
                // Cleared so that later calls pass zero instead of the disposed handle.
                engineHandle = 0;
                long spend = System.currentTimeMillis() - start;
                OrcTrace.logInfo("VideoNative_J","dispose video engine:"+spend);
            } else if (refCount < 0) {
                // Extra releases clamp the count at zero rather than letting it go negative.
                refCount = 0;
            }
        }finally {
            lock.unlock();
        }
    }

    public final boolean acquire(final boolean isBasic) {
        try{
            lock.lock();
            refCount++;
            // Only the first holder creates the engine; later acquires just share the existing
            // handle.
            if (refCount == 1) {
                OrcTrace.logInfo("VideoNative_J","create video engine");
                OrcTrace.acquire();
                OrcTrace.logInfo("VideoNative_J","video engine create");
                engineHandle = create();
                if (engineHandle != 0) {
                    return true;
                } else {
                    // Undoing the count lets a later acquire retry creation.
                    refCount--;
                    OrcTrace.logError("VideoNative_J","acquire video engine failed");
                }
            } else if (refCount > 1) {
                return true;
            } else {
                // Reached only when the count was negative before the increment; it is undone and
                // reported as a failure.
                refCount--;
                OrcTrace.logError("VideoNative_J","acquire video engine failed");
            }
        }finally {
            lock.unlock();
        }
        return false;
    }

    public final void setRender(final long render) {
        // Reads engineHandle without the lock, so this should follow a successful acquire.
        registerRender(engineHandle,render);
    }

    public final void setSnapshooter(final Snapshooter snapshaoter){
        registerSnapshooter(engineHandle, snapshaoter);
    }

    public final void takeSnapshot(){
        snapshot(engineHandle);
    }

    private native long create();

    private native void dispose(long handle);

    public native int registerSendCodec(long handle ,int codecType, int width, int height, float fps, int initBitrate, int minBitrate, int maxBitrate, String preferHWEncoderName);

    public native int registerReceiveCodec(long handle ,int codecType, int maxWidth, int maxHeight);

    public native int setBitrate(long handle ,int maxBitrate);

    public native int setFramerate(long handle , int maxFramerate);

    public native int requestKeyFrame(long handle ); // 请求关键帧

    public native void setRecTransport(long handle , long transport);

    public native int onRemoteFrameRending2(long handle , ByteBuffer yuv, int dataLen, boolean isIDR, int rotation, int w, int h);

    public native int onFrameCaptured(long handle , byte[] yuvData, int w, int h, int rotation, int yStride ,int uStride ,int vStride, int format1); //本地采集时用来输入SDK

    public native int encodeCaptureFrame(long handle ,long timeStamp, int key, boolean insertRecFrame ); //采集视频帧后编码

    public native int renderCaptureFrame(long handle ,int insertIDR ,boolean renderCapture); //采集视频帧后渲染

    public native void registerSender(long handle , FrameSender sender);  //该方法用来注册视频发送管线

    private native void registerRender(long handle , long render);

    private native void registerSnapshooter(long handle , Snapshooter snapshooter);

    private native void snapshot(long handle);

    public native void encodeRawData(long handle , boolean encode);

    public native void setVideoHwAcceleration(long handle , Object eglthread);
}
