/*
 * Holds receive-side audio and video network counters as public fields that other code writes and
 * reads directly. A new object starts with every field zero and a three-slot reorder array. reset
 * returns all sixteen fields to zero so the same object can be reused. toString prints them in
 * declaration order.
 */
package com.netease.nrtc.net;

import com.netease.yunxin.base.annotation.Keep;
import java.util.Arrays;

@Keep
public class NetRxStats {
    @Keep
    public long audioRcvBytes;
    @Keep
    public long videoRcvBytes;
    @Keep
    public int videoFrameNetDelayMax;
    @Keep
    public int videoFrameNetDelayMin;
    @Keep
    public int videoFrameRecoverRatio;
    /**
     * Declared long, unlike the int rate fields beside it, so copying it into an int needs an
     * explicit cast.
     */
    @Keep
    public long videoRedundancyRate;
    @Keep
    public int videoFrameKMin;
    @Keep
    public int videoNotRecoverGapMax;
    @Keep
    public int videoIFrameBeforRecoverSuccessMax;
    @Keep
    public int videoLossRate;
    @Keep
    public int audioLossRate;
    @Keep
    public int[] networkReorderDistribution;
    @Keep
    public int videoRetransmitFailedCount;
    @Keep
    public int videoArqDelay;
    @Keep
    public int audioRetransmitFailedCount;
    @Keep
    public int audioArqDelay;

    /**
     * The reorder distribution always starts as 3 zeroed slots.
     */
    public NetRxStats() {
        networkReorderDistribution = new int[3];
    }

    /**
     * Zeros every scalar field and the array contents while keeping the same object and array, so
     * references held elsewhere stay valid after a reset.
     */
    @Keep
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
        // Fills the existing array rather than allocating a new one, so its length is kept and any
        // caller holding the reference sees zeros. The field is public and non-final: if it is
        // replaced, reset fills whatever array is there, and a null array makes Arrays.fill throw
        // NullPointerException.
        Arrays.fill(networkReorderDistribution, 0);
        videoRetransmitFailedCount = 0;
        videoArqDelay = 0;
        audioRetransmitFailedCount = 0;
        audioArqDelay = 0;
    }

    @Override
    public String toString() {
        // Arrays.toString renders the reorder array inline, giving "[0, 0, 0]" for a fresh object.
        // A null array prints as "null" here instead of throwing as reset would.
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
                ", videoRetransmitFailedCount=" + videoRetransmitFailedCount +
                ", videoArqDelay=" + videoArqDelay +
                ", audioRetransmitFailedCount=" + audioRetransmitFailedCount +
                ", audioArqDelay=" + audioArqDelay +
                '}';
    }
}
