/*
 * Abstract video send channel whose factory createSender builds a VideoSendChannel. Callers push
 * frames with encodeFrame, feed network feedback through onQosUpdate and onEncodeControl, mark the
 * crop for recomputation, read back the applied encode size and encoder stats, and must call
 * dispose when finished with the channel.
 */
package com.netease.nrtc.video.channel;

import android.content.Context;

import com.netease.nrtc.engine.impl.AudioFrameHandler;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.stats.EncodeStatInfo;
import com.netease.nrtc.video.codecpolicy.VideoFormat;
import com.netease.nrtc.video.process.FrameContext;

/**
 *
 * 图像发送管理类
 *
 * 负责应用 QOS 调整
 *
 * 负责向编码器送入输入源
 *
 *
 */
public abstract class VideoChannel2 {

    public static VideoChannel2 createSender(Context context, SenderManager.VideoType type, VideoSenderShared shared, AudioFrameHandler transport, int fps) {
        return VideoSendChannel.create(context, type, shared, transport, fps);
    }

    public abstract void flush();

    public abstract void resetCodec();

    public abstract void dispose();

    public abstract boolean isHardwareEncoding();

    public abstract VideoFormat getEncodeParams(CaptureManager filter);

    public abstract void onQosUpdate(int br, int frameRate, float qos);

    public abstract void onEncodeControl(int isKeyframe, int factor);

    public abstract int encodeFrame(CaptureManager filter, SenderRenderer presenter, FrameContext frameInfo, VideoFrame videoFrame, int sei);

    public abstract void setCropDirty(boolean cropDirty);

    public abstract EncodeStatInfo getEncodeStats();

    public abstract boolean isTextureMode();
}
