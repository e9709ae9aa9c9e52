/*
 * A mutable holder for receive-side network statistics: byte totals, per-stream packet decode
 * rates, video frame delay and recovery figures, loss rates and a three-element reorder
 * distribution, all held in public fields that callers write directly. reset() zeroes every field,
 * including the array's elements, so one instance can be refilled, and toString() prints all of
 * them on one line in declaration order.
 */
package com.netease.nrtc.net;

import com.netease.yunxin.base.annotation.Keep;

import java.util.Arrays;

@Keep
public class NetRemoteStatInfo {
    /**
     * These are longs, so totals above 2,147,483,647 bytes still fit, where an int would wrap to a
     * negative value.
     */
    @Keep public long audioRcvBytes;
    @Keep public long videoRcvBytes;

    @Keep public int audioSourcePktDecodeRate;
    @Keep public int audioFecPktDecodeRate;
    @Keep public int videoISourcePktDecodeRate;
    @Keep public int videoIFecPktDecodeRate;
    @Keep public int videoPSourcePktDecodeRate;
    @Keep public int videoPFecPktDecodeRate;
    @Keep public int videoFrameNetDelayMax;
    @Keep public int videoFrameNetDelayMin;
    @Keep public int videoFrameRecoverRatio;
    /**
     * This is the only rate field held as a long. reset() and toString() treat it like the others.
     */
    @Keep public long videoRedundancyRate;
    @Keep public int videoFrameKMin;
    @Keep public int videoNotRecoverGapMax;
    @Keep public int videoIFrameBeforRecoverSuccessMax;

    @Keep public int videoLossRate;
    @Keep public int audioLossRate;

    /**
     * Fixed length of 3. reset() zeroes the elements in place and does not reallocate, so any
     * holder of this reference sees the cleared values.
     */
    @Keep public int[] networkReorderDistribution = new int[3];

    /**
     * Returns every field to 0 so one instance can be reused across statsRx calls. A new field
     * needs a line here and in toString(), or it keeps stale values.
     */
    @Keep
    public void reset() {
        audioRcvBytes = 0;
        videoRcvBytes = 0;

        audioSourcePktDecodeRate = 0;
        audioFecPktDecodeRate = 0;
        videoISourcePktDecodeRate = 0;
        videoIFecPktDecodeRate = 0;
        videoPSourcePktDecodeRate = 0;
        videoPFecPktDecodeRate = 0;
        videoFrameNetDelayMax = 0;
        videoFrameNetDelayMin = 0;
        videoFrameRecoverRatio = 0;
        videoRedundancyRate = 0;
        videoFrameKMin = 0;

        videoNotRecoverGapMax = 0;
        videoIFrameBeforRecoverSuccessMax = 0;

        videoLossRate = 0;
        audioLossRate = 0;

        // Arrays.fill clears whatever length the array currently has. Because the field is public
        // and can be reassigned, a null array here would throw NullPointerException.
        Arrays.fill(networkReorderDistribution, 0);
    }

    @Override
    public String toString() {
        // Arrays.toString renders the array's contents, for example "[0, 0, 0]" after reset(), and
        // prints "null" rather than throwing if the field was set to null.
        return "NetRemoteStatInfo{" +
                "audioRcvBytes=" + audioRcvBytes +
                ", videoRcvBytes=" + videoRcvBytes +
                ", audioSourcePktDecodeRate=" + audioSourcePktDecodeRate +
                ", audioFecPktDecodeRate=" + audioFecPktDecodeRate +
                ", videoISourcePktDecodeRate=" + videoISourcePktDecodeRate +
                ", videoIFecPktDecodeRate=" + videoIFecPktDecodeRate +
                ", videoPSourcePktDecodeRate=" + videoPSourcePktDecodeRate +
                ", videoPFecPktDecodeRate=" + videoPFecPktDecodeRate +
                ", videoFrameNetDelayMax=" + videoFrameNetDelayMax +
                ", videoFrameNetDelayMin=" + videoFrameNetDelayMin +
                ", videoFrameRecoverRatio=" + videoFrameRecoverRatio +
                ", videoRedundancyRate=" + videoRedundancyRate +
                ", videoFrameKMin=" + videoFrameKMin +
                ", videoNotRecoverGapMax=" + videoNotRecoverGapMax +
                ", videoIFrameBeforRecoverSuccessMax=" + videoIFrameBeforRecoverSuccessMax +
                ", videoLossRate=" + videoLossRate +
                ", audioLossRate=" + audioLossRate +
                ", networkReorderDistribution=" + Arrays.toString(networkReorderDistribution) +
                '}';
    }
}
