package com.netease.nrtc.sdk;

import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.sdk.video.VideoFrame;

import java.util.Set;

/**
 * 回调接口，创建引擎时通过 {@link com.netease.nrtc.sdk.NRtc#create(android.content.Context, String, String, EngineConfig, NRtcCallback)} 传入
 */
public interface NRtcCallback {
    /**
     * 当前用户加入频道事件回调
     *
     * @param uid         自己的ID
     * @param channelName 频道名称
     * @param info        频道信息
     * @param duration    耗时
     */
    void onJoinedChannel(long uid, String channelName, String info, int duration);

    /**
     * 当前用户离开频道事件回调
     *
     * @param sessionStats 通话统计数据
     */
    void onLeftChannel(SessionStats sessionStats);

    /**
     * 通话错误回调
     *
     * @param code  错误码 {@link NRtcConstants.ErrorCode}
     * @param event 事件类型 {@link NRtcConstants.ErrorEvent}
     */
    void onError(int code, int event);

    /**
     * 设备事件回调
     *
     * @param code    事件码 {@link NRtcConstants.DeviceEvent}
     * @param message 详细描述信息
     */
    void onDeviceEvent(int code, String message);

    /**
     * 外部视频采集启动结果回调。
     *
     * @param success 是否启动成功
     */
    void onVideoCapturerStarted(boolean success);

    /**
     * 外部采集被关闭。
     */
    void onVideoCapturerStopped();

    /**
     * 和服务器连接建立事件回调
     */
    void onCallEstablished();

    /**
     * 其他用户加入频道事件回调
     *
     * @param uid 加入频道的用户ID
     */
    void onUserJoined(long uid);

    /**
     * 其他用户离开频道事件，具体原因见“type”参数
     *
     * @param uid   用户ID
     * @param stats 用户的统计数据
     * @param type see {@link NRtcConstants.UserQuitType}- NRtcConstants.UserQuitType.TIMEOUT,
     *             see {@link NRtcConstants.UserQuitType}- NRtcConstants.UserQuitType.NORMAL
     */
    void onUserLeft(long uid, RtcStats stats, int type);

    /**
     * 网络质量报告事件回调
     *
     * @param uid           用户ID
     * @param quality       网络质量 {@link NRtcConstants.NetworkQuality}
     * @param clientStats 用户的统计数据
     */
    void onNetworkQuality(long uid, int quality, NetStats clientStats);

    /**
     * 用户静音音频事件回调（监听其他用户）
     *
     * @param uid  用户ID
     * @param mute 关闭/打开
     */
    void onUserMuteAudio(long uid, boolean mute);

    /**
     * 用户暂停视频事件回调（监听其他用户）
     *
     * @param uid  用户ID
     * @param mute 关闭/打开
     */
    void onUserMuteVideo(long uid, boolean mute);

    /**
     * 用户使能视频事件回调（监听其他用户）
     *
     * @param uid    用户ID
     * @param enable 使能/非使能
     */
    void onUserEnableVideo(long uid, boolean enable);

    /**
     * 联网状态类型回调
     *
     * @param type {@link NRtcConstants.ConnectionType}
     */
    void onConnectionTypeChanged(int type);

    /**
     * 首次视频解码成功回调
     *
     * @param uid    用户ID
     */
    void onFirstVideoFrameAvailable(long uid);

    /**
     * 视频帧率回调
     *
     * @param uid    用户ID
     * @param fps    帧率
     */
    void onVideoFpsReported(long uid, int fps);

    /**
     * 首次渲染上屏成功回调
     *
     * @param uid 用户ID
     */
    void onFirstVideoFrameRendered(long uid);

    /**
     * 视频分辨率变化回调
     *
     * @param uid      用户ID
     * @param width    视频宽度
     * @param height   视频高度
     * @param rotation 视频旋转角度
     */
    void onVideoFrameResolutionChanged(long uid, int width, int height, int rotation);

    /**
     * 视频帧数据回调
     *
     * @param videoFrame            输入视频帧
     * @param outputFrames          输出视频帧
     * @param videoCaptureParameter 滤镜参数
     */
    boolean onVideoFrameFilter(VideoFrame videoFrame, VideoFrame[] outputFrames, VideoFilterParameter videoCaptureParameter);

    /**
     * 视频帧数据回调
     *
     * @param frame             视频帧
     * @param videoCaptureParam 采集参数标识
     */
    boolean onVideoFrameFilter(com.netease.nrtc.sdk.common.VideoFrame frame, boolean videoCaptureParam);

    /**
     * 音频帧数据回调
     *
     * @param audio 音频帧
     */
    boolean onAudioFrameFilter(AudioFrame audio);

    /**
     * 音频设备变化回调
     *
     * @param availableDevice  当前设备
     * @param availableDevices 可用的设备
     * @param stickyToFore     附加标识
     */
    void onAudioDeviceChanged(int availableDevice, Set<Integer> availableDevices, boolean stickyToFore);

    /**
     * 谁在说话的报告回调
     *
     * @param speakerCount     说话者数量
     * @param speakers         用户ID集合
     * @param energies         各用户的音量
     * @param totalEnergy      总音量
     */
    void onReportSpeaker(int speakerCount, long[] speakers, int[] energies, int totalEnergy);

    /**
     * SDK 状态回调
     *
     * @param sessionStats 当前通话的统计值
     */
    void onSessionStats(SessionStats sessionStats);

    /**
     * 直播旁路事件回调
     *
     * @param code 参见{@link NRtcConstants.LiveEventCode}
     */
    void onLiveEvent(int code);

    /**
     * 播放背景音乐文件的时间戳回调
     *
     * @param timestamp 当前背景音乐播放的时间戳
     * @param duration  当前背景音乐的时长
     */
    void onAudioMixingProgressUpdated(long timestamp, long duration);

    /**
     * 预加载音效文件结束后的回调
     *
     * @param effectId 音效ID
     * @param result see{@link NRtcConstants.AudioEffect}- NRtcConstants.AudioEffect.AUDIO_EFFECT_PRELOAD_SUCCESS,
     *               see{@link NRtcConstants.AudioEffect}- NRtcConstants.AudioEffect.AUDIO_EFFECT_PRELOAD_COUNT_LIMIT,
     *               see{@link NRtcConstants.AudioEffect}- NRtcConstants.AudioEffect.AUDIO_EFFECT_PRELOAD_TOO_LONG,
     *               see{@link NRtcConstants.AudioEffect}- NRtcConstants.AudioEffect.AUDIO_EFFECT_PRELOAD_FAILED,
     */
    void onAudioEffectPreload(int effectId, int result);

    /**
     * 音效文件播放事件回调
     *
     * @param effectId ID
     * @param result   see{@link NRtcConstants.AudioEffect}- NRtcConstants.AudioEffect.AUDIO_EFFECT_PLAY_COMPLETE,
     */
    void onAudioEffectPlayEvent(int effectId, int result);


    /**
     * 启动推流视频的结果。
     *
     * @param result 结果码
     */
    void onPublishVideoResult(int result);


    /**
     * 停止推流视频的结果。
     *
     * @param result 结果码
     */
    void onUnpublishVideoResult(int result);

    /**
     * 订阅其他用户视频流的结果。
     *
     * @param accId     远端用户ID
     * @param videoType 视频流类型
     * @param result    结果码
     */
    void onSubscribeVideoResult(long accId, int videoType, int result);

    /**
     * 取消订阅其他用户视频流的结果。
     *
     * @param accId     远端用户ID
     * @param videoType 视频流类型
     * @param result    结果码
     */
    void onUnsubscribeVideoResult(long accId, int videoType, int result);

    /**
     * 远端用户停止推流视频流的提示。
     *
     * @param accId         远端用户的 id
     */
    void onRemoteUnpublishVideo(long accId);

    /**
     * Remote user publish video notify.
     *
     * @param userId     远端用户的 id
     * @param videoTypes 远端发布的视频流类型，参见 {@link NRtcConstants.Subscribe}
     */
    void onRemotePublishVideo(long userId, int[] videoTypes);

    /**
     * Subscribe audio result.
     *
     * @param result 结果码
     */
    void onSubscribeAudioResult(int result);

    /**
     * Unsubscribe audio result.
     *
     * @param result 结果码
     */
    void onUnsubscribeAudioResult(int result);
}
