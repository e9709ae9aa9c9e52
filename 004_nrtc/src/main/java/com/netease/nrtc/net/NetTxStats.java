/*
 * Carries sender-side network statistics as public mutable fields: round trip, loss, bandwidth
 * estimate, send bitrates, frame counters and a seven-slot loss distribution. An instance is
 * either handed to Netlib.getTxStats with the native handle or built by parse() from a text line,
 * and parse() leaves every other field at zero. reset() zeroes all fields in place so the object
 * can be reused, and toString() dumps them all.
 */
package com.netease.nrtc.net;

import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.annotation.KeepAnnotation;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@KeepAnnotation
public class NetTxStats {

    @KeepAnnotation
    public int rtt;

    @KeepAnnotation
    public int audioLostRate;

    @KeepAnnotation
    public int videoLostRate;

    @KeepAnnotation
    public int jitter;

    @KeepAnnotation
    public int uplinkBandwidthKbps;

    @KeepAnnotation
    public long videoDelayNewBitrate;

    @KeepAnnotation
    public long videoRttAndLostNewBitrate;

    @KeepAnnotation
    public long audioSendBitrateKbps;

    @KeepAnnotation
    public long videoSendBitrateKbps;

    @KeepAnnotation
    public long paddingSendBitrateKbps;

    @KeepAnnotation
    public long videoIFrameK;

    @KeepAnnotation
    public long videoIFrameN;

    @KeepAnnotation
    public long videoPFrameK;

    @KeepAnnotation
    public long videoPFrameN;

    @KeepAnnotation
    public long audioK;

    @KeepAnnotation
    public long audioN;

    @KeepAnnotation
    public int bweNetDelayMax;

    @KeepAnnotation
    public int bweNetDelayMin;

    @KeepAnnotation
    public int bweThresholdAdjustMax;

    @KeepAnnotation
    public int bweThresholdAdjustMin;

    @KeepAnnotation
    public int videoRedundancyRate;

    @KeepAnnotation
    public int videoFrameKMin;

    @KeepAnnotation
    public int videoDropFrameNum;

    @KeepAnnotation
    public int videoIFrameNum;

    @KeepAnnotation
    public int videoLongJumpFlag;

    @KeepAnnotation
    public int otherVersion;

    @KeepAnnotation
    public int aRedRate;

    /**
     * The seven slots are allocated once. reset() fills them with zero in place rather than
     * reallocating, so the length stays seven and outside references to the array stay valid.
     */
    @KeepAnnotation
    public int[] lostDistribution = new int[7];

    /**
     * Zeroes all 27 scalar fields and the loss-distribution slots, so a reset instance matches a
     * freshly constructed one.
     */
    @KeepAnnotation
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
        Arrays.fill(lostDistribution, 0);
    }

    // Parses a comma-separated "key=value" list; only rtt and the lost rates are read.
    static NetTxStats parse(String info) {
        // Input that StringUtils.isEmpty rejects yields null rather than an empty stats object, so
        // callers have to check for null.
        if (StringUtils.isEmpty(info)) {
            return null;
        }
        // String.split drops trailing empty pieces. Input such as ",," therefore gives no
        // segments, the map stays empty, and null is returned below.
        String[] values = info.split(",");
        Map<String, String> resultMap = new HashMap<>();
        for (String value : values) {
            if (StringUtils.isNotEmpty(value)) {
                // Each segment splits on every '='. "rtt=120" gives two parts and is kept, while
                // "rtt=" or "rtt" gives one part. "a=b=c" gives three parts and is dropped without
                // notice. A repeated key keeps its last value, because HashMap.put overwrites.
                String[] itemValues = value.split("=");
                if (itemValues.length == 2) {
                    resultMap.put(itemValues[0], itemValues[1]);
                } else if (itemValues.length == 1) {
                    // A key with no value is stored with a single space as its value, so
                    // containsKey still finds it.
                    resultMap.put(itemValues[0], " ");
                }
            }
        }
        // Only the three keys below are converted, but any other key still makes the map
        // non-empty. A string like "jitter=5" therefore returns an object with every field at zero
        // rather than null.
        if (resultMap.size() > 0) {
            NetTxStats txStats = new NetTxStats();
            if (resultMap.containsKey("rtt")) {
                // Integer.parseInt throws NumberFormatException for a value that is not a plain
                // decimal integer, including the single-space value and any surrounding
                // whitespace, and the exception propagates out of parse. For example,
                // "rtt=120,audioLostRate=3" sets rtt to 120 and audioLostRate to 3 and leaves
                // videoLostRate at 0.
                txStats.rtt = Integer.parseInt(resultMap.get("rtt"));
            }
            if (resultMap.containsKey("audioLostRate")) {
                txStats.audioLostRate = Integer.parseInt(resultMap.get("audioLostRate"));
            }
            if (resultMap.containsKey("videoLostRate")) {
                txStats.videoLostRate = Integer.parseInt(resultMap.get("videoLostRate"));
            }
            return txStats;
        } else {
            return null;
        }
    }

    /**
     * Lists every field in declaration order, with the loss distribution expanded by
     * Arrays.toString.
     */
    @Override
    public String toString() {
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
                '}';
    }
}
