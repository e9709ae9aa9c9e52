package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.sdk.common.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;

import java.util.Set;

/**
 * 视频通讯消息回调通知接口
 */
@SuppressWarnings("unused")
public interface IRtcEventHandler {
    /**
     * 本地用户加入频道
     *
     * @param elapse 耗时
     */
    void onJoinedChannel(int cid, String gid, String uid, int elapse);

    /**
     * 本地用户离开房间
     *
     * @param stats 会话相关的统计信息
     */
    void onLeaveChannel(SessionStats stats);

    /**
     * 有其他用户进入房间
     *
     * @param uid 用户ID
     */
    void onUserJoined(long uid);

    /**
     * 有其他用户离开房间
     *
     * @param uid         用户ID
     * @param userStats   与用户相关的统计信息
     * @param reason      离开原因
     */
    void onUserLeave(long uid, RtcStats userStats, int reason);

    /**
     * 协议不兼容通知
     */
    void onProtocolIncompatible(int target);

    /**
     * 断开与服务器连接的回调通知
     */
    void onDisconnectServer(int elapse);

    /**
     * 网络质量报告
     * @param uid 用户ID
     * @param txQuality 网络质量
     * @param netStats 网络统计信息
     */
    void onNetworkQuality(long uid, int txQuality, NetStats netStats);

    /**
     * 通话建立
     */
    void onCallEstablished();

    /**
     * 设备事件通知
     *
     * @param event 事件
     * @param info 附带信息
     */
    void onDeviceEvent(int event, String info);

    /**
     *
     * @param uid 用户ID
     * @param fps 帧率
     */
    void onVideoFpsReported(long uid , int fps);


    /**
     * 用户第一帧视频渲染回调
     *
     * @param uid 用户ID
     */
    void onFirstVideoFrameRendered(long uid);

    /**
     * 视频采集是否正常启动
     *
     * @param success true 采集开启成功; false 开启失败
     */
    void onVideoCapturerStarted(boolean success);

    /**
     * 视频采集停止
     */
    void onVideoCapturerStopped();

    /**
     * 视频分辨率发生改变回调
     *
     * @param uid      用户ID
     * @param width    视频宽
     * @param height   视频高
     * @param rotation 旋转角度
     */
    void onVideoFrameResolutionChanged(long uid, int width, int height, int rotation);

    /**
     * 用户音频 mute 回调
     * @param peerId    其他用户id
     * @param mute      true 静音，false 解除静音
     */
    void onUserMuteAudio(long peerId, boolean mute);

    /**
     * 用户视频 mute 回调
     * @param peerId 其他用户id
     * @param mute   true 关闭，false 开启
     */
    void onUserMuteVideo(long peerId, boolean mute);

    /**
     * 用户开启/关闭视频回调
     * @param peerId 对方用户id
     * @param on true 开启，false 关闭
     */
    void onUserEnableVideo(long peerId, boolean on);

    /**
     * 音视频录制结束通知
     * @param uid 用户id
     */
    void onAVRecordingCompletion(long uid, String reason);

    /**
     * 音频录制结束通知
     */
    void onAudioRecordingCompletion(String reason);

    /**
     * 存储空间不足时回调
     * @param availableSpace 可用空间
     */
    void onLowStorageSpaceWarning(long availableSpace);

    /**
     * 第一帧视频数据到达回调
     */
    void onFirstVideoFrameAvailable(long info);

    /**
     * 网络类型更改通知
     * @param type 网络类型
     */
    void onConnectionTypeChanged(int type);

    /**
     * 截图后的回调
     * @param arg1 用户id
     * @param result 是否成功
     * @param path 截图结果信息
     */
    void onTakeSnapshotResult(long arg1 , boolean result, String path);

    /**
     * 视频数据回调给上层，可以进行美颜等处理
     * @param frame 视频帧
     * @param originMirror 是否镜像
     */
    boolean onVideoFrameFilter(VideoFrame frame, boolean originMirror);

    /**
     * 音频帧回调
     * @param audioFrame 音频帧
     */
    boolean onAudioFrameFilter(AudioFrame audioFrame);

    /**
     * 音频设备改变回调
     * @param type  当前设备
     * @param subType 可用设备集合
     */
    void onAudioDeviceChanged(int type, Set<Integer> subType);

    /**
     * 说话者音量报告
     * @param volume 对应用户的音量
     */
    void onReportSpeaker(int num, long[] item, int[] volume, int cancel_gain);



    /**
     * 混音事件通知
     */
    void onAudioMixingEvent(int param);

    /**
     * 混音播放进度更新通知
     * @param current 当前播放进度，单位为ms
     * @param total 总时长，单位为ms
     */
    void onAudioMixingProgressUpdated(long current, long total);

    /**
     * 统计音视频质量信息
     * @param sessionStats 质量信息
     */
    void onSessionStats(SessionStats sessionStats);

    /**
     * 直播事件通知
     */
    void onLiveEvent(int param);
}
