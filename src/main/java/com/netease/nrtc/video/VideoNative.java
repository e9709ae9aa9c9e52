/*
 * Thin Java wrapper around a native video engine identified by a handle. createEngine creates the
 * engine from a call context, most public methods forward their arguments with the handle to a
 * private native method, and dispose tears it down. createEngine must succeed before the
 * forwarding calls are used. Each createEngine is paired with a dispose so that Trace.acquire and
 * Trace.release stay balanced. Only creation, disposal and the two stats getters are synchronized;
 * the getters check for a zero handle and return an empty stats object instead of calling native
 * code.
 */
package com.netease.nrtc.video;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.stats.DecodeStatInfo;
import com.netease.nrtc.stats.EncodeStatInfo;

public class VideoNative {
    /**
     * Zero means no engine; the value is set by createEngine and cleared by dispose.
     */
    private long nativeHandle;

    public synchronized boolean createEngine(long videoCallContext) {
        Trace.acquire();
        Trace.logInfo("VideoNative", "video engine create");
        nativeHandle = createNative(videoCallContext);
        // A zero handle from native creation is reported as failure.
        return nativeHandle != 0L;
    }

    public synchronized void dispose() {
        disposeNative(nativeHandle);
        // Zeroing the handle after native disposal lets the synchronized stats getters see that no
        // engine exists.
        nativeHandle = 0L;
        Trace.logInfo("VideoNative", "video engine dispose");
        Trace.release();
    }

    public int setSendCodec(int codecType, int width, int height, float frameRate, int minBitrate, int maxBitrate, int targetBitrate, boolean hwEnable, String paramJson, int codecProfile) {
        return registerSendCodec(nativeHandle, codecType, width, height, frameRate, minBitrate, maxBitrate, targetBitrate, hwEnable, paramJson, codecProfile);
    }

    public int setReceiveCodec(int codecType, int width, int height) {
        return registerReceiveCodec(nativeHandle, codecType, width, height);
    }

    public int setTargetBitrate(int kb) {
        return setBitrate(nativeHandle, kb);
    }

    public int setTargetFrameRate(float frameRate) {
        return setFrameRate(nativeHandle, frameRate);
    }

    public int requestKeyFrameNow() {
        return requestKeyFrame(nativeHandle);
    }

    public boolean registerRecording(long recordingPtr) {
        return registerAVRecording(nativeHandle, recordingPtr);
    }

    public int encodeFrame(VideoFrame frame) {
        // Passes the frame's buffer, timestamp, rotation and pixel format as separate arguments.
        // getBuffer is dereferenced for the format, so the frame must have a buffer.
        return onFrameEncode(nativeHandle, frame.getBuffer(), frame.getTimestampMs(), frame.getRotation(), frame.getBuffer().getFormat());
    }

    public void setEncodedCallback(FrameEncodedCallback cb) {
        registerSender(nativeHandle, cb);
    }

    public void setRender(long renderNative) {
        registerRender(nativeHandle, renderNative);
    }

    public int renderRemoteFrame(byte[] data, int len, boolean hasDecodeIndex, int decodeIndex, int encWidth, int encHeight, long ts, boolean lastFrameLost) {
        return onRemoteFrameRending(nativeHandle, data, len, hasDecodeIndex, decodeIndex, encWidth, encHeight, ts, lastFrameLost);
    }

    public void setHwAcceleration(Object object) {
        setVideoHwAcceleration(nativeHandle, object);
    }

    public synchronized EncodeStatInfo getEncodeStats() {
        // Uses the same lock as dispose, so stats are never read from a handle that is being torn
        // down.
        if (nativeHandle == 0)
            return EncodeStatInfo.obtain();
        return getEncodeStat(nativeHandle);
    }

    public synchronized DecodeStatInfo getDecodeStats() {
        if (nativeHandle == 0)
            return DecodeStatInfo.obtain();
        return getDecodeStat(nativeHandle);
    }

    /**
     * Returns the engine handle; createEngine treats 0 as failure.
     */
    private native long createNative(long videoCallContext);

    private native void disposeNative(long nativeHandle);

    private native int registerSendCodec(long xapianVideoCallContextPtr, int codecType, int width, int height, float frameRate, int minBitrate, int maxBitrate, int targetBitrate, boolean hwEnable, String paramJson, int codecProfile);

    private native int registerReceiveCodec(long xapianVideoCallContextPtr, int codecType, int width, int height);

    private native int setBitrate(long xapianVideoCallContextPtr, int kb);

    private native int setFrameRate(long xapianVideoCallContextPtr, float frameRate);

    private native int requestKeyFrame(long xapianVideoCallContextPtr);

    private native boolean registerAVRecording(long xapianVideoCallContextPtr, long xapianAVRecordContextPtr);

    private native int onRemoteFrameRending(long xapianVideoCallContextPtr, byte[] buf, int len, boolean hasDecFrameIndex, int decFrameIndex, int encWidth, int encHeight, long ts, boolean lastFrameLost);

    private native int onFrameEncode(long xapianVideoCallContextPtr, VideoFrame.Buffer wrapper, long timestamp, int angle, int format);

    private native void registerSender(long xapianVideoCallContextPtr, FrameEncodedCallback cb);

    private native void registerRender(long xapianVideoCallContextPtr, long render);

    private native void setVideoHwAcceleration(long xapianVideoCallContextPtr, Object hwAcceleration);

    private native EncodeStatInfo getEncodeStat(long nativeHandle);

    private native DecodeStatInfo getDecodeStat(long nativeHandle);
}
