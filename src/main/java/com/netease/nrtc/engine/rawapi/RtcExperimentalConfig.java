/*
 * Holds experimental audio and video settings as public mutable fields. Each group is a small
 * nested holder that starts as null until a caller assigns one. Only the jitter holder has a
 * non-zero default.
 */
package com.netease.nrtc.engine.rawapi;

/**
 * 实验性质的接口
 *
 */
public class RtcExperimentalConfig {
    /**
     * Every group field below also starts null; a caller sets only the groups it needs by
     * assigning a new holder.
     */
    public VoEJitter jitter = null;
    public VoELocalEcho echo = null;
    public VoERecordDump record = null;
    public VoEAPMDump apm = null;
    public VoERenderDump render = null;
    public VoECodec voeCodec = null;
    public ViEResolution resolution = null;
    public VoEPacketSize packetSize = null;

    public static class VoEJitter {
        public static final int WebRTC = 0;
        public static final int PJSIP = 1;
        /**
         * Defaults to the PJSIP constant, 1; the other named choice is the WebRTC constant, 0.
         */
        public int jitter = PJSIP;
    }

    public static class VoELocalEcho {
        public boolean enable = false;
    }

    public static class VoERecordDump {
        public boolean enable = false;
    }

    public static class VoEAPMDump {
        public boolean enable = false;
    }

    public static class VoERenderDump {
        public boolean enable = false;
    }

    public static class VoECodec {
        public int codec = 0;
    }

    public static class ViEResolution {
        public int resolution = 0;
    }

    public static class VoEPacketSize {
        public int size = 0;
    }
}
