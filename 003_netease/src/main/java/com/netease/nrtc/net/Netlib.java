/*
 * Declares Java bindings to a native networking library through JNI, with no Java logic of its
 * own. Every method except version and create takes a long handle as its first argument, and
 * create is the only method that returns a long from a callback object. Only version, the three
 * send methods and nativeHandle are public; the rest are package-private, so only classes in this
 * package can reach them.
 */
package com.netease.nrtc.net;

public class Netlib {

    public static native int version();

    /**
     * The long returned here has the same type as the handle parameter taken by the other instance
     * methods.
     */
    native long create(net_callback callback);

    native int login(long handle, net_config config);

    native void logout(long handle, int errno, int net_errno, int other_errno);

    native int relogin(long handle);

    native int setMode(long handle, int async_mode);

    native int dispose(long handle);

    native int setAudioRateAndRttThreshold(long handle, int min_rate, int max_rate, int rtt_min_time, int rtt_max_time);

    native int setVideoRateThreshold(long handle, int min_rate, int max_rate);

    native int setNetType(long handle, int net_type);

    /**
     * The byte count is passed separately from the array, so it may be smaller than data.length.
     */
    public native int sendNotify(long handle, byte[] data, int size, long to);

    public native int sendAudio(long handle, byte[] data, int size, int uid);

    public native int sendVideo(long handle, byte[] data, int size, int uid);

    native int sessionInfo(long handle, NetSessionInfo netSessionInfo);

    native int statsTx(long handle, NetStatInfo netStatInfo);

    native int statsRx(long handle, long to, NetRemoteStatInfo remoteStatInfo);

    native int getAudioJitterBufferSize(long handle);

    native int setVideoRealBitrate(long handle, int bitrate_bps);

    native int getVideoDefaultBitrate(long handle, int width, int height, int fps, int quality);

    native int setQosParams(long handle, int audio_max_bitrate, int audio_min_bitrate, int video_max_bitrate, int video_min_Bitrate, boolean sound_mix, int recv_audio, int recv_video, int volume);

    native int setVideoQuality(long handle, int quality);

    native int setLiveUrl(long handle, String nosUrl);

    native long trafficRx(long handle);

    native long trafficTx(long handle);

    native int setAudience(long handle, boolean audience);

    /**
     * Nothing in this class assigns this field, and because it is public, any code can read or
     * overwrite it.
     */
    public long nativeHandle;


}
