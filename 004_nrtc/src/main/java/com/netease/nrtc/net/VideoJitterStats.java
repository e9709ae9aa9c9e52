/*
 * Collects video jitter-buffer counters for one stream as public long fields.
 * Netlib.getVideoJitterStats receives an instance together with the native handle and an ssrc.
 * Every field starts at 0, and reset() sets them all back to 0 so one instance can be reused
 * between polls. toString() prints each field in declaration order as name=value.
 */
package com.netease.nrtc.net;

import com.netease.nrtc.base.annotation.KeepAnnotation;

@KeepAnnotation
public class VideoJitterStats {

    /**
     * The in and out counters for frames, key frames and dropped frames are all cleared together
     * by reset(), so they always cover the same span since the last reset.
     */
    @KeepAnnotation
    public long inFrames = 0;
    @KeepAnnotation
    public long outFrames = 0;
    @KeepAnnotation
    public long inKeyFrames = 0;
    @KeepAnnotation
    public long outKeyFrames = 0;
    @KeepAnnotation
    public long inDropFrames = 0;
    @KeepAnnotation
    public long outDropFrames = 0;
    @KeepAnnotation
    public long outNullFrames = 0;
    @KeepAnnotation
    public long inClearBufferCount = 0;
    @KeepAnnotation
    public long invalidFrames = 0;
    /**
     * These hit counters, like every field here, are only stored, cleared and printed by this
     * class; no arithmetic or bounds checks are applied to them.
     */
    @KeepAnnotation
    public long hitNextFrameCount = 0;
    @KeepAnnotation
    public long hitNextKeyFrameCount = 0;
    @KeepAnnotation
    public long hitGroupNormalCount = 0;
    @KeepAnnotation
    public long hitGroupLayer0Count = 0;
    @KeepAnnotation
    public long hitGroupLayer1Count = 0;
    @KeepAnnotation
    public long keyFrameCount = 0;
    @KeepAnnotation
    public long requestKeyFrameCount = 0;
    /**
     * reset() sets both ends of each min and max pair to 0, so a minimum reads 0 rather than a
     * large starting value until new data is written into it.
     */
    @KeepAnnotation
    public long minRecvInterval = 0;
    @KeepAnnotation
    public long maxRecvInterval = 0;
    @KeepAnnotation
    public long minDecodeInterval = 0;
    @KeepAnnotation
    public long maxDecodeInterval = 0;
    @KeepAnnotation
    public long recvPacketSize = 0;
    /**
     * The frame id bounds are also 0 both at construction and after reset().
     */
    @KeepAnnotation
    public long minFrameId = 0;
    @KeepAnnotation
    public long maxFrameId = 0;
    @KeepAnnotation
    public long sendPacketCount = 0;
    @KeepAnnotation
    public long lostOrderFrameCount = 0;
    @KeepAnnotation
    public long videoRenderDiffTimeOverLowLevelRation = 0;
    @KeepAnnotation
    public long videoRenderDiffTimeOverHighLevelRation = 0;

    /**
     * Assigns 0 to all 27 fields, matching the initializer values, so a reset instance cannot be
     * told apart from a new one. A new field left out of this list would keep its old value after
     * reset().
     */
    @KeepAnnotation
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
    }

    /**
     * Builds a single-line, brace-wrapped dump of all 27 fields as comma-separated name=value
     * pairs, such as VideoJitterStats{inFrames=0, outFrames=0, ...}.
     */
    @Override
    public String toString() {
        return "VideoJitterStats{" +
                "inFrames=" + inFrames +
                ", outFrames=" + outFrames +
                ", inKeyFrames=" + inKeyFrames +
                ", outKeyFrames=" + outKeyFrames +
                ", inDropFrames=" + inDropFrames +
                ", outDropFrames=" + outDropFrames +
                ", outNullFrames=" + outNullFrames +
                ", inClearBufferCount=" + inClearBufferCount +
                ", invalidFrames=" + invalidFrames +
                ", hitNextFrameCount=" + hitNextFrameCount +
                ", hitNextKeyFrameCount=" + hitNextKeyFrameCount +
                ", hitGroupNormalCount=" + hitGroupNormalCount +
                ", hitGroupLayer0Count=" + hitGroupLayer0Count +
                ", hitGroupLayer1Count=" + hitGroupLayer1Count +
                ", keyFrameCount=" + keyFrameCount +
                ", requestKeyFrameCount=" + requestKeyFrameCount +
                ", minRecvInterval=" + minRecvInterval +
                ", maxRecvInterval=" + maxRecvInterval +
                ", minDecodeInterval=" + minDecodeInterval +
                ", maxDecodeInterval=" + maxDecodeInterval +
                ", recvPacketSize=" + recvPacketSize +
                ", minFrameId=" + minFrameId +
                ", maxFrameId=" + maxFrameId +
                ", sendPacketCount=" + sendPacketCount +
                ", lostOrderFrameCount=" + lostOrderFrameCount +
                ", videoRenderDiffTimeOverLowLevelRation=" + videoRenderDiffTimeOverLowLevelRation +
                ", videoRenderDiffTimeOverHighLevelRation=" + videoRenderDiffTimeOverHighLevelRation +
                '}';
    }
}
