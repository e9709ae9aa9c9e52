/*
 * Groups optional experimental audio and video settings, each in its own small holder class. Every
 * top-level field starts null, so a holder exists only once a caller assigns one.
 */
package com.netease.nrtc.engine.rawapi;

public class ExperimentalConfig {

	public static class ViEResolution {
		public int resolution = 0;
	}

	public static class VoECodec {
		public int codec = 0;
	}

	public static class VoEJitter {
		public static final int WebRTC = 0;
		public static final int PJSIP = 1;
		/**
		 * Defaults to PJSIP (1) rather than WebRTC (0). Only these two jitter values are declared
		 * here.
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
	
	public static class VoEPacketSize {
		public int size = 0;
	}

	/**
	 * The fields below are all null until set.
	 */
	public VoEJitter jitter = null;
	public VoELocalEcho echo = null;
	public VoERecordDump record = null;
	public VoEAPMDump apm = null;
	public VoERenderDump render = null;
	public VoECodec voeCodec = null;
	public ViEResolution resolution = null;
	public VoEPacketSize  packetSize = null;
}
