/*
 * Holds encoder tuning values and serialises them as a JSON object string.
 */
package com.netease.nrtc.video.codec;

import org.json.JSONObject;

public final class VideoEncoderParams {
    public int temporalLayerNum;
    public int intraPeriod;
    public int numRefFrame;
    public boolean frameSkip;

    /**
     * Puts the four fields under capitalised keys. If building the object throws, it prints the
     * stack trace and returns null.
     */
    public final String toJsonString() {
        String result = null;
        try {
            JSONObject object = new JSONObject();
            object.put("TemporalLayerNum", temporalLayerNum);
            object.put("IntraPeriod", intraPeriod);
            object.put("NumRefFrame", numRefFrame);
            object.put("FrameSkip", frameSkip);
            result = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
