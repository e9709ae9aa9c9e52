/*
 * Declares the callbacks through which the media engine reports back: login and relogin results,
 * connection and disconnection, people joining and leaving, audio and video statistics, received
 * frames, network quality, and the outcomes of publish and subscribe requests. Every method
 * returns void, so an implementer can only react and hands nothing back to the caller.
 */
package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.Keep;
import com.netease.nrtc.stats.NetStatInfo;

import java.util.ArrayList;
import java.util.Map;

@Keep
public interface NEMediaEngineSink {
    @Keep
    void onLogin(LoginResInfo resInfo);

    @Keep
    void onReLogin(LoginResInfo resInfo);

    @Keep
    void onConnected(ConnectInfo connectInfo);

    @Keep
    void onServerDisconnected(int error);

    @Keep
    void onPeerDisconnected();

    @Keep
    void onPeopleJoined(long uid, PeopleJoinInfo info);

    @Keep
    void onPeopleLeft(long uid, int type);

    @Keep
    void onLogoutFinished();

    /**
     * Receive-side statistics arrive as longs, while onSendAudioSignal uses ints, so code shared
     * between the two must widen the send values.
     */
    @Keep
    void onReceivedAudioSignal(long bps, long lostRate, long jitter, long inRate, long outRate, long lostPacketsInterval, long receivedInterval);

    @Keep
    void onSendAudioSignal(int bps, int sampleRate);

    /**
     * Each frame arrives with its own width, height and rotation, so an implementer should read
     * them on every call rather than keep them from an earlier frame.
     */
    @Keep
    void onReceiveVideo(byte[] buffer, long uid, int width, int height, int rotation, boolean primary);

    @Keep
    void onForceIdrFrame(long uid, int type);

    @Keep
    void onVideoDropFrame(int type, int count, int count2);

    @Keep
    void onNetQualityChange(long uid, int quality, NetStatInfo statInfo);

    @Keep
    void onProtocolIncompatible(int type);

    /**
     * The arguments run value, width, frameRate, height, with a float frameRate between the two
     * dimensions, so an implementer must not assume width and height sit next to each other.
     */
    @Keep
    void onRequestChangeVideoBitrate(int value, int width, float frameRate, int height);

    @Keep
    void onP2PState(int type);

    @Keep
    void onLiveEvent(int reason);

    @Keep
    void onPublicIpChange(String ip, boolean isPublicIp);

    @Keep
    void onPeerNetTypeChange(int value);

    /**
     * The count arrives as a separate size argument, and nothing in this interface ties it to
     * results.size().
     */
    @Keep
    void onPublishVideoResult(Map<Integer, PublishVideoProfile> results, int size);

    @Keep
    void onUnpublishVideoResult(int type);

    @Keep
    void onSubscribeVideoResult(long uid, int value, int type);

    @Keep
    void onUnsubscribeVideoResult(long uid, int value, int type);

    @Keep
    void onRemoteUnpublishVideo(long uid);

    @Keep
    void onRemotePublishVideo(long uid, ArrayList<Integer> streams);

    @Keep
    void onUnsubscribeAudioResult(int code);

    @Keep
    void onSubscribeAudioResult(int code);

    @Keep
    void onRemoteSubscribeCallback(ArrayList<RemoteSubscribeLocalInfo> arrayList);

    @Keep
    void onRemoteUnsubscribeCallback();
}
