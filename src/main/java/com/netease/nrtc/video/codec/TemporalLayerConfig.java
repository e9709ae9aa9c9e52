/*
 * Holds temporal-layer encoder settings and serializes the four fields into a JSON string under
 * capitalized keys; toJson returns null if building the JSON throws.
 */
package com.netease.nrtc.video.codec;

import org.json.JSONObject;

public final class TemporalLayerConfig {

    public int temporalLayerNum;

    public int intraPeriod;

    public int numRefFrame;

    public boolean frameSkip;

    public final String toJson() {
        try {
            JSONObject ret = new JSONObject();
            ret.put("TemporalLayerNum", this.temporalLayerNum);
            ret.put("IntraPeriod", this.intraPeriod);
            ret.put("NumRefFrame", this.numRefFrame);
            ret.put("FrameSkip", this.frameSkip);
            return ret.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
