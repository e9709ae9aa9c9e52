/*
 * Holds one native handle for sender-side recording and forwards calls to native code. create must
 * succeed first: it stores the handle and runs nativeInit. getRec, setRecording and
 * registerAVRecording return 0 or false while the handle is zero. dispose releases the handle and
 * zeroes it.
 */
package com.netease.nrtc.video.channel;

import com.netease.nrtc.base.Trace;
import com.netease.yunxin.base.annotation.Keep;

@Keep
public class VideoSenderRec {
    private long nativeHandle;
    private SenderManager.VideoType recordingConfig;

    public boolean create() {
        Trace.logInfo("VideoSenderRec", "Sender Rec create");
        this.nativeHandle = nativeCreate();
        // Zero means native creation failed, so nativeInit is skipped and false is returned.
        if (this.nativeHandle == 0) {
            return false;
        }
        nativeInit(this.nativeHandle);
        return true;
    }

    public void dispose() {
        nativeDispose(this.nativeHandle);
        // Zeroing the handle sends later calls down their early-return path instead of using the
        // released handle.
        this.nativeHandle = 0;
        Trace.logInfo("VideoSenderRec", "Sender Rec dispose");
    }

    long getRec(SenderManager.VideoType recConfig) {
        if (this.nativeHandle == 0) {
            return 0;
        }
        return nativeGetRec(this.nativeHandle, recConfig.videoType());
    }

    boolean setRecording(SenderManager.VideoType newConfig, VideoChannel2 channel) {
        if (this.nativeHandle == 0) {
            return false;
        }
        // Compared by reference; recordingConfig starts null, so the first call with any VideoType
        // always reaches nativeSetRecording, while a repeat of the same value skips both the
        // native call and the flush.
        if (this.recordingConfig == newConfig) {
            return true;
        }
        this.recordingConfig = newConfig;
        nativeSetRecording(this.nativeHandle, newConfig.videoType());
        if (channel != null) {
            channel.flush();
        }
        return true;
    }

    public boolean registerAVRecording(long avRecording) {
        if (this.nativeHandle == 0) {
            return false;
        }
        nativeRegisterAVRecording(this.nativeHandle, avRecording);
        return true;
    }


    @Keep
    private static native long nativeCreate();

    @Keep
    private static native void nativeDispose(long nativeHandle);

    @Keep
    private static native void nativeInit(long nativeHandle);

    @Keep
    private static native long nativeGetRec(long nativeHandle, int videoType);

    @Keep
    private static native void nativeRegisterAVRecording(long nativeHandle, long avRecording);

    @Keep
    private static native void nativeSetRecording(long nativeHandle, int videoType);
}
