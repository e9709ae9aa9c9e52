/*
 * Holds one native session handle and forwards each call to a matching private native method,
 * passing that handle as the first argument. init must run first: it stores whatever create
 * returns for the given callback, and every wrapper reads that field afterwards, so calls made
 * before init or after release pass 0. release hands the handle to dispose and then clears the
 * field. The statistics methods pass caller-supplied objects such as NetTxStats or
 * VideoJitterStats to the native side along with the handle. version is static and needs no
 * session.
 */
package com.netease.nrtc.net;

public class Netlib {
    /**
     * Native session identifier; 0 means there is no session, both before a successful init and
     * after release.
     */
    private long handle;

    /**
     * Returns -1 when create yields 0 and 0 otherwise; the field is overwritten with create's
     * result either way, so a failed init leaves handle at 0.
     */
    int init(net_callback callback) {
        handle = create(callback);
        return handle == 0 ? -1 : 0;
    }

    /**
     * The dispose result is returned unchanged, and handle is zeroed even when dispose reports a
     * failure, so later wrappers pass 0.
     */
    int release() {
        int ret = dispose(handle);
        handle = 0;
        return ret;
    }

    int login2(net_config config) {
        return login(handle, config);
    }

    int sendAudio2(byte[] data, int offset, int len) {
        return sendAudio(handle, data, offset, len);
    }

    /**
     * Unlike the other wrappers this returns nothing, so a native failure cannot be seen from the
     * Java side.
     */
    void logout2(int nreason, int nnet, int reason) {
        logout(handle, nreason, nnet, reason);
    }

    int setMode2(int mode) {
        return setMode(handle, mode);
    }

    int relogin2() {
        return relogin(handle);
    }

    int setAudioRateAndRttThreshold2(int high_rxrate, int high_txrate, int low_rtt, int high_rtt) {
        return setAudioRateAndRttThreshold(handle, high_rxrate, high_txrate, low_rtt, high_rtt);
    }

    int setNetType2(int netType) {
        return setNetType(handle, netType);
    }

    int setVideoRateThreshold2(int high_rxrate, int high_txrate) {
        return setVideoRateThreshold(handle, high_rxrate, high_txrate);
    }

    /**
     * Takes no offset, unlike sendAudio2 and sendVideo2, so the native side receives the array
     * with only len and the target uid.
     */
    int sendNotify2(byte[] data, int len, long uid) {
        return sendNotify(handle, data, len, uid);
    }

    int sendVideo2(byte[] data, int offset, int len) {
        return sendVideo(handle, data, offset, len);
    }

    int setVideoQuality2(int quality) {
        return setVideoQuality(handle, quality);
    }

    int setLiveUrl2(String url) {
        return setLiveUrl(handle, url);
    }

    long getTrafficRx() {
        return trafficRx(handle);
    }

    long getTrafficTx() {
        return trafficTx(handle);
    }

    int getTxStats2(NetTxStats stats) {
        return getTxStats(handle, stats);
    }

    int getSessionInfo(NetSessionInfo info) {
        return sessionInfo(handle, info);
    }

    int getRxStats2(long uid, NetRxStats stats) {
        return getRxStats(handle, uid, stats);
    }

    int setAudience2(boolean audience) {
        return setAudience(handle, audience);
    }

    int setQosParams2(int realVideoBitrateKbps, int minBitrateKbps, int maxBitrateKbps, int minVideoBitrate,
            boolean isSnapshot, int width, int height, int vcodecId, int acodecId) {
        return setQosParams(handle, realVideoBitrateKbps, minBitrateKbps, maxBitrateKbps, minVideoBitrate,
                isSnapshot, width, height, vcodecId, acodecId);
    }

    int setVideoRealBitrate2(int videoRealBitrateKbps) {
        return setVideoRealBitrate(handle, videoRealBitrateKbps);
    }

    int getVideoDefaultBitrate2(int width, int height, int fps, int quality) {
        return getVideoDefaultBitrate(handle, width, height, fps, quality);
    }

    int getAudioJitterBufferSize2() {
        return getAudioJitterBufferSize(handle);
    }

    int getVideoJitterStats2(long uid, VideoJitterStats stats) {
        return getVideoJitterStats(handle, uid, stats);
    }

    int getArqStats2(long uid, ArqStats stats) {
        return getArqStats(handle, uid, stats);
    }

    int requestKeyFrame2(long uid) {
        return requestKeyFrame(handle, uid);
    }

    /**
     * disableVideoJitter and enableVideoJitter share one native call and differ only in the
     * boolean passed for the given uid.
     */
    int disableVideoJitter(long uid) {
        return setVideoJitterState(handle, uid, false);
    }

    int enableVideoJitter(long uid) {
        return setVideoJitterState(handle, uid, true);
    }

    /**
     * Receives the callback object once, at init; the returned long is the only link kept between
     * this Java object and the native session.
     */
    private native long create(net_callback notify);

    private native int dispose(long handle);

    private native int login(long handle, net_config config);

    private native int sendAudio(long handle, byte[] data, int offset, int len);

    private native void logout(long handle, int nreason, int nnet, int reason);

    private native int setMode(long handle, int mode);

    private native int relogin(long handle);

    private native int setAudioRateAndRttThreshold(long handle, int high_rxrate, int high_txrate, int low_rtt,
            int high_rtt);

    private native int setNetType(long handle, int netType);

    private native int setVideoRateThreshold(long handle, int high_rxrate, int high_txrate);

    private native int sendNotify(long handle, byte[] data, int len, long peerId);

    private native int sendVideo(long handle, byte[] data, int offset, int len);

    /**
     * Static, so it can be called without init and takes no handle.
     */
    public static native int version();

    private native int setVideoQuality(long handle, int quality);

    private native int setLiveUrl(long handle, String url);

    private native long trafficRx(long handle);

    private native long trafficTx(long handle);

    private native int sessionInfo(long handle, NetSessionInfo sess);

    private native int setQosParams(long handle, int realVideoBitrateKbps, int minBitrateKbps, int maxBitrateKbps,
            int minVideoBitrate, boolean isSnapshot, int width, int height, int vcodecId, int acodecId);

    private native int setVideoRealBitrate(long handle, int videoRealBitrateKbps);

    private native int getVideoDefaultBitrate(long handle, int width, int height, int fps, int realVideoBitrateKbps);

    private native int getAudioJitterBufferSize(long handle);

    private native int setAudience(long handle, boolean audience);

    private native int getTxStats(long handle, NetTxStats stats);

    private native int getRxStats(long handle, long uid, NetRxStats stats);

    private native int getVideoJitterStats(long handle, long uid, VideoJitterStats stats);

    private native int getArqStats(long handle, long uid, ArqStats stats);

    private native int requestKeyFrame(long handle, long uid);

    private native int setVideoJitterState(long handle, long handleUid, boolean enable);
}
