/*
 * Holds receive-side statistics for one stream as public mutable fields. Netlib.getRxStats takes
 * an instance together with an ssrc and the native handle, so one object can be reused across
 * polls. reset() returns it to all zeros, and toString() renders every field on one line.
 */
package com.netease.nrtc.net;

import com.netease.nrtc.base.annotation.KeepAnnotation;
import java.util.Arrays;

@KeepAnnotation
public class NetRxStats {

    @KeepAnnotation
    public long audioRcvBytes;

    @KeepAnnotation
    public long videoRcvBytes;

    @KeepAnnotation
    public int videoFrameNetDelayMax;

    @KeepAnnotation
    public int videoFrameNetDelayMin;

    @KeepAnnotation
    public int videoFrameRecoverRatio;

    @KeepAnnotation
    public long videoRedundancyRate;

    @KeepAnnotation
    public int videoFrameKMin;

    @KeepAnnotation
    public int videoNotRecoverGapMax;

    @KeepAnnotation
    public int videoIFrameBeforRecoverSuccessMax;

    @KeepAnnotation
    public int videoLossRate;

    @KeepAnnotation
    public int audioLossRate;

    /**
     * The three slots are allocated once. reset() zeroes them in place rather than reallocating,
     * so any reference already held to this array stays valid and keeps its length of three.
     */
    @KeepAnnotation
    public int[] networkReorderDistribution = new int[3];

    /**
     * Zeroes all eleven scalar fields and the reorder slots, which leaves the object in the same
     * state as a freshly constructed one.
     */
    @KeepAnnotation
    public void reset() {
        audioRcvBytes = 0;
        videoRcvBytes = 0;
        videoFrameNetDelayMax = 0;
        videoFrameNetDelayMin = 0;
        videoFrameRecoverRatio = 0;
        videoRedundancyRate = 0;
        videoFrameKMin = 0;
        videoNotRecoverGapMax = 0;
        videoIFrameBeforRecoverSuccessMax = 0;
        videoLossRate = 0;
        audioLossRate = 0;
        Arrays.fill(networkReorderDistribution, 0);
    }

    /**
     * Arrays.toString prints the reorder slots element by element, as in [0, 2, 1], instead of the
     * array's identity hash.
     */
    @Override
    public String toString() {
        return "NetRxStats{" +
                "audioRcvBytes=" + audioRcvBytes +
                ", videoRcvBytes=" + videoRcvBytes +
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
