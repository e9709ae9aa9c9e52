/*
 * Declares the JNI bridge to a native networking library. create() takes a net_callback and
 * returns a long handle, and every native method other than create and the static version() takes
 * a handle as its first argument. Those methods cover login and logout, sending audio, video and
 * notify payloads, and tuning QoS, bitrate and threshold settings. They also pass caller-supplied
 * NetSessionInfo, NetTxStats, NetRxStats and VideoJitterStats objects to native code.
 */
package com.netease.nrtc.net;

public class Netlib {
    public static native int version();

    /**
     * Only enableVideoJitter and disableVideoJitter read this field. It stays 0 until something
     * assigns it, because create() returns its handle instead of storing it here.
     */
    public long nativeHandle;

    native long create(net_callback callback);

    native int dispose(long nativeHandle);

    native int login(long nativeHandle, net_config config);

    native void logout(long nativeHandle, int reason, int wait_ms, int relogin);

    public native int sendNotify(long nativeHandle, byte[] data, int data_len, long fwd);

    public native int sendVideo(long nativeHandle, byte[] data, int data_len, int ts);

    public native int sendAudio(long nativeHandle, byte[] data, int data_len, int ts);

    native int setQosParams(long nativeHandle, int jitterDelay, int jitterIncStep, int jitterDecStep, int audioHighBrate, boolean videoBrateDropMode, int nadmMode, int nadmMaxBitrate, int nadmMinBitrate);

    native int setNetType(long nativeHandle, int netType);

    native int setAudience(long nativeHandle, boolean is_audience);

    native int setMode(long nativeHandle, int tcp_mode);

    native int setVideoQuality(long nativeHandle, int video_quality);

    native int setVideoRealBitrate(long nativeHandle, int bitrate);

    native int setLiveUrl(long nativeHandle, String liveUrl);

    native int setAudioRateAndRttThreshold(long nativeHandle, int netType, int newBitrateKb, int newRtt, int newLostRate);

    native int setVideoRateThreshold(long nativeHandle, int newRtt, int newLostRate);

    native int getVideoDefaultBitrate(long nativeHandle, int netType, int paddingKbps, int rateKbps, int fecSpaceMode);

    native int getAudioJitterBufferSize(long nativeHandle);

    native int relogin(long nativeHandle);

    native long trafficTx(long nativeHandle);

    native long trafficRx(long nativeHandle);

    native int sessionInfo(long nativeHandle, NetSessionInfo info);

    native int getTxStats(long nativeHandle, NetTxStats stats);

    native int getRxStats(long nativeHandle, long ssrc, NetRxStats stats);

    native int requestKeyFrame(long nativeHandle, long ssrc);

    native int getVideoJitterStats(long nativeHandle, long ssrc, VideoJitterStats stats);

    /**
     * Being private, this method can be reached from outside the class only through the two
     * wrappers below, and they always supply the stored nativeHandle.
     */
    private native int setVideoJitterState(long nativeHandle, long ssrc, boolean control);


    /**
     * Unlike the other methods, these two take no handle argument. They pass whatever the
     * nativeHandle field currently holds and return the native int result unchanged.
     */
    public final int enableVideoJitter(long ssrc) {
        return setVideoJitterState(nativeHandle, ssrc, true);
    }

    public final int disableVideoJitter(long ssrc) {
        return setVideoJitterState(nativeHandle, ssrc, false);
    }
}
