/*
 * Holds one snapshot of upload-side network statistics: round-trip time, loss rates, bitrates,
 * frame and packet counters, and a seven-slot loss distribution. Fields are public and written
 * directly. The constructor allocates the distribution array, and reset zeroes every field in
 * place so the object and its array can be reused. fromString builds a new instance from
 * comma-separated key=value text but fills only rtt, audioLostRate and videoLostRate, leaving the
 * rest at 0. toString prints every field.
 */
package com.netease.nrtc.net;

import com.netease.nrtc.base.StringUtils;
import com.netease.yunxin.base.annotation.Keep;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@Keep
public class NetTxStats {

    @Keep
    public int rtt;
    @Keep
    public int audioLostRate;
    @Keep
    public int videoLostRate;
    @Keep
    public int jitter;
    @Keep
    public int uplinkBandwidthKbps;
    @Keep
    public long videoDelayNewBitrate;
    @Keep
    public long videoRttAndLostNewBitrate;
    @Keep
    public long audioSendBitrateKbps;
    @Keep
    public long videoSendBitrateKbps;
    @Keep
    public long paddingSendBitrateKbps;
    @Keep
    public long videoIFrameK;
    @Keep
    public long videoIFrameN;
    @Keep
    public long videoPFrameK;
    @Keep
    public long videoPFrameN;
    @Keep
    public long audioK;
    @Keep
    public long audioN;
    @Keep
    public int bweNetDelayMax;
    @Keep
    public int bweNetDelayMin;
    @Keep
    public int bweThresholdAdjustMax;
    @Keep
    public int bweThresholdAdjustMin;
    @Keep
    public int videoRedundancyRate;
    @Keep
    public int videoFrameKMin;
    @Keep
    public int videoDropFrameNum;
    @Keep
    public int videoIFrameNum;
    @Keep
    public int videoLongJumpFlag;
    @Keep
    public int otherVersion;
    @Keep
    public int aRedRate;
    @Keep
    public int[] lostDistribution;
    /**
     * These packet counters are int here, whereas ArqStats keeps counters of the same names as
     * long.
     */
    @Keep
    public int videoTotalPtks;
    @Keep
    public int videoArqPkts;
    @Keep
    public int videoMaxRespondPkts;
    @Keep
    public int audioTotalPtks;
    @Keep
    public int audioArqPkts;
    @Keep
    public int audioMaxRespondPkts;

    public NetTxStats() {
        // Only the array needs allocating, because every other field already starts at the Java
        // default of 0, which is the same value reset sets.
        lostDistribution = new int[7];
    }

    @Keep
    public void reset() {
        rtt = 0;
        audioLostRate = 0;
        videoLostRate = 0;
        jitter = 0;
        uplinkBandwidthKbps = 0;
        videoDelayNewBitrate = 0;
        videoRttAndLostNewBitrate = 0;
        audioSendBitrateKbps = 0;
        videoSendBitrateKbps = 0;
        paddingSendBitrateKbps = 0;
        videoIFrameK = 0;
        videoIFrameN = 0;
        videoPFrameK = 0;
        videoPFrameN = 0;
        audioK = 0;
        audioN = 0;
        bweNetDelayMax = 0;
        bweNetDelayMin = 0;
        bweThresholdAdjustMax = 0;
        bweThresholdAdjustMin = 0;
        videoRedundancyRate = 0;
        videoFrameKMin = 0;
        videoDropFrameNum = 0;
        videoIFrameNum = 0;
        videoLongJumpFlag = 0;
        otherVersion = 0;
        aRedRate = 0;
        // The existing array is zeroed in place, so its length stays 7 and any code holding the
        // same reference sees the cleared counts.
        Arrays.fill(lostDistribution, 0);
        videoTotalPtks = 0;
        videoArqPkts = 0;
        videoMaxRespondPkts = 0;
        audioTotalPtks = 0;
        audioArqPkts = 0;
        audioMaxRespondPkts = 0;
    }

    /**
     * Returns null when StringUtils.isEmpty reports the input empty or when no token is kept, and
     * a new instance otherwise. For example, "rtt=120,audioLostRate=3,x" yields rtt 120,
     * audioLostRate 3 and videoLostRate 0.
     */
    static NetTxStats fromString(String jsonString) {
        if (StringUtils.isEmpty(jsonString)) {
            return null;
        }

        // Tokens are not trimmed, so in "rtt=1, videoLostRate=2" the second key is stored as "
        // videoLostRate" and is never matched.
        String[] keyValues = jsonString.split(",");
        Map<String, String> map = new HashMap<>();
        for (String kv : keyValues) {
            if (StringUtils.isNotEmpty(kv)) {
                // A token with two or more '=' signs splits into three or more items and is
                // dropped. A bare key, or "rtt=" (String.split drops trailing empty strings),
                // gives one item and is stored with a single space as its value.
                String[] items = kv.split("=");
                if (items.length == 2) {
                    map.put(items[0], items[1]);
                } else if (items.length == 1) {
                    map.put(items[0], " ");
                }
            }
        }

        NetTxStats txStats = null;
        // Input such as ",,," splits into no tokens and leaves the map empty, so the method
        // returns null.
        if (map.size() > 0) {
            txStats = new NetTxStats();
            if (map.containsKey("rtt")) {
                // Integer.parseInt throws NumberFormatException for any non-numeric value,
                // including the single space stored for a bare key, and that exception propagates
                // out of fromString.
                txStats.rtt = Integer.parseInt(map.get("rtt"));
            }
            if (map.containsKey("audioLostRate")) {
                txStats.audioLostRate = Integer.parseInt(map.get("audioLostRate"));
            }
            if (map.containsKey("videoLostRate")) {
                txStats.videoLostRate = Integer.parseInt(map.get("videoLostRate"));
            }
        }
        return txStats;
    }

    @Override
    public String toString() {
        // lostDistribution goes through Arrays.toString because concatenating the array directly
        // would print its type and hash code instead of its counts.
        return "NetTxStats{" +
                "rtt=" + rtt +
                ", audioLostRate=" + audioLostRate +
                ", videoLostRate=" + videoLostRate +
                ", jitter=" + jitter +
                ", uplinkBandwidthKbps=" + uplinkBandwidthKbps +
                ", videoDelayNewBitrate=" + videoDelayNewBitrate +
                ", videoRttAndLostNewBitrate=" + videoRttAndLostNewBitrate +
                ", audioSendBitrateKbps=" + audioSendBitrateKbps +
                ", videoSendBitrateKbps=" + videoSendBitrateKbps +
                ", paddingSendBitrateKbps=" + paddingSendBitrateKbps +
                ", videoIFrameK=" + videoIFrameK +
                ", videoIFrameN=" + videoIFrameN +
                ", videoPFrameK=" + videoPFrameK +
                ", videoPFrameN=" + videoPFrameN +
                ", audioK=" + audioK +
                ", audioN=" + audioN +
                ", bweNetDelayMax=" + bweNetDelayMax +
                ", bweNetDelayMin=" + bweNetDelayMin +
                ", bweThresholdAdjustMax=" + bweThresholdAdjustMax +
                ", bweThresholdAdjustMin=" + bweThresholdAdjustMin +
                ", videoRedundancyRate=" + videoRedundancyRate +
                ", videoFrameKMin=" + videoFrameKMin +
                ", videoDropFrameNum=" + videoDropFrameNum +
                ", videoIFrameNum=" + videoIFrameNum +
                ", videoLongJumpFlag=" + videoLongJumpFlag +
                ", otherVersion=" + otherVersion +
                ", aRedRate=" + aRedRate +
                ", lostDistribution=" + Arrays.toString(lostDistribution) +
                ", videoTotalPtks=" + videoTotalPtks +
                ", videoArqPkts=" + videoArqPkts +
                ", videoMaxRespondPkts=" + videoMaxRespondPkts +
                ", audioTotalPtks=" + audioTotalPtks +
                ", audioArqPkts=" + audioArqPkts +
                ", audioMaxRespondPkts=" + audioMaxRespondPkts +
                '}';
    }
}
