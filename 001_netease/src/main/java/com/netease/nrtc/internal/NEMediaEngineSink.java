/*
 * Declares the callback interface through which engine events are delivered. The events cover
 * login and relogin, connection and disconnection, peers joining and leaving, audio and video
 * signal data, network quality changes, and the results of publishing and subscribing video and
 * audio streams. Every method is marked @Keep and @CalledByNative and returns void, so an
 * implementation only receives notifications and passes nothing back through them.
 */
package com.netease.nrtc.internal;

import com.netease.nrtc.stats.NetStatInfo;
import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.util.ArrayList;
import java.util.Map;

@Keep
public interface NEMediaEngineSink {

    /**
     * onLogin and onReLogin both carry a LoginResInfo.
     */
    @Keep
    @CalledByNative
    void onLogin(LoginResInfo loginResInfo);

    @Keep
    @CalledByNative
    void onReLogin(LoginResInfo loginResInfo);

    @Keep
    @CalledByNative
    void onConnected(ConnectInfo connectInfo);

    @Keep
    @CalledByNative
    void onServerDisconnected(int i);

    @Keep
    @CalledByNative
    void onPeerDisconnected();

    /**
     * Join and leave events are keyed by the same long uid, which lets an implementation match an
     * onPeopleLeft call with an earlier onPeopleJoined.
     */
    @Keep
    @CalledByNative
    void onPeopleJoined(long uid, PeopleJoinInfo peopleJoinInfo);

    @Keep
    @CalledByNative
    void onPeopleLeft(long uid, int leaveCode);

    @Keep
    @CalledByNative
    void onLogoutFinished();

    /**
     * Every audio statistic here arrives as a long, including the clock rate and the channel
     * count.
     */
    @Keep
    @CalledByNative
    void onReceivedAudioSignal(long uid,
                               long clockRate,
                               long audioChannels,
                               long rxPackets,
                               long rxLostPackets,
                               long txPackets,
                               long txLostPackets);

    @Keep
    @CalledByNative
    void onSendAudioSignal(int vad, int level);

    /**
     * A frame arrives as a raw byte array together with its uid, width, height, a count and a
     * key-frame flag.
     */
    @Keep
    @CalledByNative
    void onReceiveVideo(byte[] data, long uid, int width, int height, int count, boolean isVideoKeyFrame);

    @Keep
    @CalledByNative
    void onForceIdrFrame(long cid, int requestCount);

    @Keep
    @CalledByNative
    void onVideoDropFrame(int width, int height, int fps);

    /**
     * Network quality is reported per uid, with the figures grouped in a NetStatInfo.
     */
    @Keep
    @CalledByNative
    void onNetQualityChange(long uid, int audioLossPackets, NetStatInfo netStatInfo);

    @Keep
    @CalledByNative
    void onProtocolIncompatible(int status);

    @Keep
    @CalledByNative
    void onRequestChangeVideoBitrate(int width, int height, float x, int y);

    @Keep
    @CalledByNative
    void onP2PState(int audioLossPackets);

    @Keep
    @CalledByNative
    void onLiveEvent(int errorCode);

    @Keep
    @CalledByNative
    void onPublicIpChange(String publicIp, boolean valid);

    @Keep
    @CalledByNative
    void onPeerNetTypeChange(int netType);

    /**
     * 推流质量回调
     * @param publishVideoProfileMap 推流用到的各个流的信息
     * @param publishQualityLevel 本地推流质量统计信息
     */
    @Keep
    @CalledByNative
    void onPublishVideoResult(Map<Integer, PublishVideoProfile> publishVideoProfileMap, int publishQualityLevel);

    /**
     * 停止推流的回调
     */
    @Keep
    @CalledByNative
    void onUnpublishVideoResult(int code);

    /**
     * 订阅回调
     */
    @Keep
    @CalledByNative
    void onSubscribeVideoResult(long uid, int maxStreamType, int videoResolution);

    /**
     * 取消订阅回调
     */
    @Keep
    @CalledByNative
    void onUnsubscribeVideoResult(long uid, int resultCode, int errorCode);

    /**
     * 用户取消推流回调
     */
    @Keep
    @CalledByNative
    void onRemoteUnpublishVideo(long userId);

    /**
     * 用户开启推流回调
     *
     * @param userId 用户id
     * @param streams 用户开启推流的流的类型
     */
    @Keep
    @CalledByNative
    void onRemotePublishVideo(long userId, ArrayList<Integer> streams);

    /**
     * 取消订阅语音的回调
     *
     * @param errorCode 错误码
     */
    @Keep
    @CalledByNative
    void onUnsubscribeAudioResult(int errorCode);

    /**
     * 订阅语音的回调
     *
     * @param errorCode 错误码
     */
    @Keep
    @CalledByNative
    void onSubscribeAudioResult(int errorCode);

    /**
     * 远端订阅回调
     *
     * @param infos 远端订阅结果
     */
    @Keep
    @CalledByNative
    void onRemoteSubscribeCallback(ArrayList<RemoteSubscribeLocalInfo> infos);

    /**
     * 取消订阅回调
     */
    @Keep
    @CalledByNative
    void onRemoteUnsubscribeCallback();
    /**
     * Unlike onReLogin, this callback carries only an int status and no LoginResInfo.
     */
    @Keep
    @CalledByNative
    void onReloginCallback(int status);
}
