/*
 * Reference-counts a single native video engine handle. The first acquireRef call with force set
 * creates the engine, and later calls only raise the count. The releaseRef call that brings the
 * count back to zero disposes the engine and clears the handle. Both counter updates run under one
 * ReentrantLock, so creation and disposal never interleave.
 */
package com.netease.nrtc.video;

import com.netease.nrtc.trace.OrcTrace;

import java.util.concurrent.locks.ReentrantLock;

public class VideoEngineNative {

    private int refCount = 0;
    /**
     * Handle returned by create(). Zero means no engine exists, and it is reset to zero after
     * dispose.
     */
    private long nativeVideoEngine;
    private ReentrantLock lock = new ReentrantLock();


    public void releaseRef() {
        try {
            lock.lock();
            --refCount;
            if (refCount == 0) {
                // dispose engine
                long ts = System.currentTimeMillis();
                dispose_();
                nativeVideoEngine = 0;
                OrcTrace.info("VideoEngineNativeNew", "dispose video engine:" + (System.currentTimeMillis() - ts));
            } else if(refCount < 0) {
                refCount = 0;
            }
        } finally {
            lock.unlock();
        }
    }

    public boolean acquireRef(boolean force) {
        try {
            lock.lock();
            ++refCount;
            // This is the first reference, with the count going from 0 to 1. Without force, or if
            // create() returns 0, the count is rolled back to 0 and false is returned.
            if (refCount == 1) {
                if (force) {
                    // create engine
                    OrcTrace.info("VideoEngineNativeNew", "create video engine");
                    nativeVideoEngine = create_();
                    if (nativeVideoEngine != 0) {
                        return true;
                    }
                }
                --refCount;
                OrcTrace.error("VideoEngineNativeNew", "acquire video engine failed");
                return false;
            } else if(refCount > 1) {
                return true;
            }
            OrcTrace.error("VideoEngineNativeNew", "acquire video engine failed");
            return false;
        } finally {
            lock.unlock();
        }
    }


    private long create_() {
        // OrcTrace.acquire here is paired with OrcTrace.release in dispose_, which runs only after
        // the native dispose finishes.
        OrcTrace.acquire();
        OrcTrace.info("VideoEngineNativeNew", "video engine create");
        return create();
    }

    private void dispose_() {
        dispose();
        OrcTrace.info("VideoEngineNativeNew", "video engine dispose");
        OrcTrace.release();
    }

    private native long create();

    private native void dispose();

    public native int init(boolean useBackupEncoder);

    native int remoteFrameToRender(byte[] inBuffer, int in_width, int in_height, byte[] outBuffer, int out_width, int out_height, int renderMode, long timestamp);

    native int localFrameToRender(byte[] inBuffer, int width, int height, int angle, int cropPercent, boolean mirror, byte[] outBuffer);

    native void localFrameToSend(byte[] inBuffer, int in_width, int in_height, int angle, int cropPercent,
                                 boolean isFrontCamera, byte[] outBuffer, int outWidth, int outHeight, int encBitrate, long timestamp, int[] uid);

    native void registerSendCodec(int codec, int width, int height, float fps, int bitrate, int minBitrate, int maxBitrate, String hwCodec);

    native void registerReceiveCodec(int codec);

    native void setRecTransport(long transport);

    native void setSendRate(int bitrate, int fps);

    native int forceIntraFrame();
}
