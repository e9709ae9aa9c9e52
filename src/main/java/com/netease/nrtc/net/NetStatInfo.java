/*
 * Holds one network statistics snapshot as public int and long fields plus a seven-slot int array.
 * One instance can be reused: reset zeroes every field in place, and the caller then fills it
 * again. parse builds a fresh instance from a comma-separated key=value string but sets only three
 * of the fields, and toString prints every field for logs.
 */
package com.netease.nrtc.net;

import com.netease.nrtc.base.StringUtils;
import com.netease.yunxin.base.annotation.Keep;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@Keep
public class NetStatInfo {

    /**
     * These three are the only fields parse sets; every other field changes only through direct
     * assignment or reset.
     */
    @Keep public int rtt;
    @Keep public int audioLostRate;
    @Keep public int videoLostRate;
    @Keep public int jitter;

    @Keep public int uplinkBandwidthKbps;
    @Keep public long videoDelayNewBitrate;
    @Keep public long videoRttAndLostNewBitrate;
    @Keep public long audioSendBitrateKbps;
    @Keep public long videoSendBitrateKbps;
    @Keep public long paddingSendBitrateKbps;

    @Keep public long videoIFrameK;
    @Keep public long videoIFrameN;
    @Keep public long videoPFrameK;
    @Keep public long videoPFrameN;
    @Keep public long audioK;
    @Keep public long audioN;

    @Keep public int bweNetDelayMax;
    @Keep public int bweNetDelayMin;
    @Keep public int bweThresholdAdjustMax;
    @Keep public int bweThresholdAdjustMin;

    @Keep public int videoRedundancyRate;
    @Keep public int videoFrameKMin;
    @Keep public int videoDropFrameNum;
    @Keep public int videoIFrameNum;

    @Keep public int videoLongJumpFlag;
    @Keep public int otherVersion;
    @Keep public int aRedRate;

    /**
     * Fixed length of 7. reset() zeroes it in place with Arrays.fill.
     */
    @Keep public int[] lostDistribution = new int[7];

    /**
     * Assigns 0 to each scalar field and clears the array without replacing it. A field added to
     * the class must also be added here and to toString, or it keeps its old value across reuse
     * and is left out of the log line.
     */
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
        // Filling in place keeps the same array object, so a reference to lostDistribution taken
        // before reset sees the zeros; assigning a new array would leave such a reference holding
        // the old counts.
        Arrays.fill(lostDistribution, 0);
    }

    /**
     * Only rtt, audioLostRate and videoLostRate are read. Every other field stays 0. Example:
     * "rtt=120,audioLostRate=5" gives rtt 120, audioLostRate 5, videoLostRate 0. Returns null for
     * empty input.
     */
    static NetStatInfo parse(String stringStat) {
        if (StringUtils.isEmpty(stringStat)) {
            return null;
        }
        // String.split drops trailing empty parts but keeps leading ones, so ",rtt=1,," gives ["",
        // "rtt=1"], and the check below skips the empty first part.
        String[] segments = stringStat.split(",");
        Map<String, String> keyValues = new HashMap<>();
        for (String field : segments) {
            if (StringUtils.isNotEmpty(field)) {
                // A segment with more than one '=', such as "a=b=c", splits into 3 parts and is
                // dropped. "=5" keeps an empty key. A repeated key keeps its last value, because
                // HashMap.put overwrites.
                String[] keys = field.split("=");
                // Keys and values are not trimmed: " rtt=120" is stored under " rtt" and never
                // matched, so rtt stays 0, while "rtt= 120" makes Integer.parseInt throw.
                if (keys.length == 2) {
                    keyValues.put(keys[0], keys[1]);
                } else if (keys.length == 1) {
                    // A bare key such as "rtt", or "rtt=" where split drops the trailing empty
                    // part, maps to a single space. Integer.parseInt then throws
                    // NumberFormatException for that key, and parse does not catch it.
                    keyValues.put(keys[0], " ");
                }
            }
        }
        // Input with no usable segment, such as ",,,", returns null rather than an all-zero
        // object.
        if (keyValues.size() > 0) {
            // The map only has to be non-empty, so "jitter=9" alone yields an instance with every
            // field 0 rather than null; unknown keys are ignored.
            NetStatInfo netStatInfo = new NetStatInfo();
            if (keyValues.containsKey("rtt")) {
                // Integer.parseInt also throws on a value outside int range, such as "3000000000",
                // and the exception reaches the caller.
                netStatInfo.rtt = Integer.parseInt(keyValues.get("rtt"));
            }
            if (keyValues.containsKey("audioLostRate")) {
                netStatInfo.audioLostRate = Integer.parseInt(keyValues.get("audioLostRate"));
            }
            if (keyValues.containsKey("videoLostRate")) {
                netStatInfo.videoLostRate = Integer.parseInt(keyValues.get("videoLostRate"));
            }
            return netStatInfo;
        } else {
            return null;
        }
    }

    /**
     * Prints every field in declaration order and prints the array through Arrays.toString, so a
     * reset instance ends with "lostDistribution=[0, 0, 0, 0, 0, 0, 0]".
     */
    @Override
    public String toString() {
        return "NetStatInfo{" +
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
