/*
 * Mutable set of counters for one remote uid's video jitter buffer, which
 * Netlib.getVideoJitterStats2 passes to the native layer along with the session handle. Every
 * field is a public long that starts at 0, so a new or reset instance reports zeros unless
 * something writes to it. reset zeroes every field, so one instance can be reused across polls.
 * toString prints every field as name=value pairs for logging.
 */
package com.netease.nrtc.net;

import com.netease.yunxin.base.annotation.Keep;

/**
 * Each counter field starts at 0 in its initializer and has a matching line in reset and a
 * matching segment in toString, so adding a field means changing all three places to keep them in
 * step.
 */
@Keep
public class VideoJitterStats {
    /**
     * jitter缓冲区接收到数据的总帧数
     */
    @Keep
    public long inFrames = 0;

    /**
     * jitter缓冲区向外层输出的的总帧数
     */
    @Keep
    public long outFrames = 0;

    /**
     * jitter缓冲区接收到数据的关键帧总帧数
     */
    @Keep
    public long inKeyFrames = 0;

    /**
     * jitter缓冲区向外层输出的关键帧总帧数
     */
    @Keep
    public long outKeyFrames = 0;

    /**
     * 整个解码过程中丢弃的总帧数
     */
    @Keep
    public long inDropFrames = 0;

    /**
     * jitter缓冲区输出层丢弃的总帧数
     */
    @Keep
    public long outDropFrames = 0;

    /**
     * jitter缓冲区输出空帧的总帧数(无效数据，在渲染前过滤)
     */
    @Keep
    public long outNullFrames = 0;

    /**
     * decoder buffer一次性抛弃所有帧的总次数
     */
    @Keep
    public long inClearBufferCount = 0;

    /**
     * 无效帧次数
     */
    @Keep
    public long invalidFrames = 0;

    /**
     * 找到非组连续帧的总次数
     */
    @Keep
    public long hitNextFrameCount = 0;

    /**
     * 找到非组连续帧且为关键帧的总次数
     */
    @Keep
    public long hitNextKeyFrameCount = 0;

    /**
     * 在进帧队列中有组连续帧的总次数
     */
    @Keep
    public long hitGroupNormalCount = 0;

    /**
     * 在低优先级组中命中组连续帧的总次数
     */
    @Keep
    public long hitGroupLayer0Count = 0;

    /**
     * 在高优先级组中命中组连续帧的总次数
     */
    @Keep
    public long hitGroupLayer1Count = 0;

    /**
     * 接收到的关键帧总数
     */
    @Keep
    public long keyFrameCount = 0;

    /**
     * 请求关键帧的总数
     */
    @Keep
    public long requestKeyFrameCount = 0;

    /**
     * 最小接收间隔
     */
    @Keep
    public long minRecvInterval = 0;

    /**
     * 最大接收间隔
     */
    @Keep
    public long maxRecvInterval = 0;

    /**
     * 最小解码间隔
     */
    @Keep
    public long minDecodeInterval = 0;

    /**
     * 最大解码间隔
     */
    @Keep
    public long maxDecodeInterval = 0;

    /**
     * 最大接收大小
     */
    @Keep
    public long recvPacketSize = 0;

    /**
     * 最小帧序号
     */
    @Keep
    public long minFrameId = 0;

    /**
     * 最大帧序号
     */
    @Keep
    public long maxFrameId = 0;

    /**
     * 发包总数
     */
    @Keep
    public long sendPacketCount = 0;

    /*
     * 乱序帧的总数
     */
    @Keep
    public long lostOrderFrameCount = 0;

    /**
     * 视频渲染时间偏差超过低阀值的概率
     */
    @Keep
    public long videoRenderDiffTimeOverLowLevelRation = 0;

    /**
     * 视频渲染时间偏差超过高阀值的概率
     */
    @Keep
    public long videoRenderDiffTimeOverHighLevelRation = 0;

    /**
     * This is the last counter; like the others, reset zeroes it and toString prints it last.
     */
    @Keep
    public long maxCacheTimeInBuffer = 0;

    /**
     * Returns the instance to its constructed state by setting all 28 fields back to 0, the same
     * values their initializers give; it allocates nothing, so callers can reuse one object.
     */
    @Keep
    public void reset() {
        inFrames = 0;
        outFrames = 0;
        inKeyFrames = 0;
        outKeyFrames = 0;
        inDropFrames = 0;
        outDropFrames = 0;
        outNullFrames = 0;
        inClearBufferCount = 0;
        invalidFrames = 0;
        hitNextFrameCount = 0;
        hitNextKeyFrameCount = 0;
        hitGroupNormalCount = 0;
        hitGroupLayer0Count = 0;
        hitGroupLayer1Count = 0;
        keyFrameCount = 0;
        requestKeyFrameCount = 0;
        // The minimum and maximum fields are zeroed too, so after reset a min value of 0 cannot be
        // told apart from no samples having been recorded.
        minRecvInterval = 0;
        maxRecvInterval = 0;
        minDecodeInterval = 0;
        maxDecodeInterval = 0;
        recvPacketSize = 0;
        minFrameId = 0;
        maxFrameId = 0;
        sendPacketCount = 0;
        lostOrderFrameCount = 0;
        videoRenderDiffTimeOverLowLevelRation = 0;
        videoRenderDiffTimeOverHighLevelRation = 0;
        maxCacheTimeInBuffer = 0;
    }

    /**
     * Builds a single line with the fields in declaration order; for example, a reset instance
     * yields VideoJitterStats{inFrames=0, outFrames=0, ... maxCacheTimeInBuffer=0}.
     */
    @Override
    public String toString() {
        // Uses plain string concatenation, so each long prints in decimal with no unit suffix.
        return "VideoJitterStats{" + "inFrames=" + inFrames + ", outFrames=" + outFrames + ", inKeyFrames="
                + inKeyFrames + ", outKeyFrames=" + outKeyFrames + ", inDropFrames=" + inDropFrames + ", outDropFrames="
                + outDropFrames + ", outNullFrames=" + outNullFrames + ", inClearBufferCount=" + inClearBufferCount
                + ", invalidFrames=" + invalidFrames + ", hitNextFrameCount=" + hitNextFrameCount
                + ", hitNextKeyFrameCount=" + hitNextKeyFrameCount + ", hitGroupNormalCount=" + hitGroupNormalCount
                + ", hitGroupLayer0Count=" + hitGroupLayer0Count + ", hitGroupLayer1Count=" + hitGroupLayer1Count
                + ", keyFrameCount=" + keyFrameCount + ", requestKeyFrameCount=" + requestKeyFrameCount
                + ", minRecvInterval=" + minRecvInterval + ", maxRecvInterval=" + maxRecvInterval
                + ", minDecodeInterval=" + minDecodeInterval + ", maxDecodeInterval=" + maxDecodeInterval
                + ", recvPacketSize=" + recvPacketSize + ", minFrameId=" + minFrameId + ", maxFrameId=" + maxFrameId
                + ", sendPacketCount=" + sendPacketCount + ", lostOrderFrameCount=" + lostOrderFrameCount
                + ", videoRenderDiffTimeOverLowLevelRation=" + videoRenderDiffTimeOverLowLevelRation
                + ", videoRenderDiffTimeOverHighLevelRation=" + videoRenderDiffTimeOverHighLevelRation
                + ", maxCacheTimeInBuffer=" + maxCacheTimeInBuffer + '}';
    }
}
