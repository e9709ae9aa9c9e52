package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;

import java.util.Set;

/**
 * 事件回调，只有音频功能，视频必须全部实现
 */
public interface IRtcEventHandler {
    /**
     * 加入频道回调
     *
     * @param code         加入频道结果，0为成功，其他为出错，具体参考 RtcSessionStateCode
     * @param sessionId    频道名称
     * @param channelName  房间号
     * @param uid          用户ID
     */
    void onJoinedChannel(int code, String sessionId, String channelName, int uid);

    /**
     * 离开频道回调
     *
     * @param rtcStats  频道信息
     */
    void onLeaveChannel(SessionStats rtcStats);

    /**
     * 用户加入回调
     *
     * @param uid       用户ID
     */
    void onUserJoined(long uid);

    /**
     * 用户离开回调
     *
     * @param uid        用户ID
     * @param stats      用户信息
     * @param rc 原因码，详见{@link NRtcConstants.RtcCallStatus}
     */
    void onUserLeave(long uid, RtcStats stats, int rc);

    /**
     * 协议过旧不兼容通知
     *
     * @param reason  reason，详见{@link RtcConstStringKeyEx.ProtocolIncompatibleCode}
     */
    void onProtocolIncompatible(int reason);

    /**
     * 断开服务器通知回调
     *
     * @param reason    reason，详见{@link RtcConstStringKeyEx.DisconnectServerCode}
     *                  600：服务器重启
     *                  601：服务器内部错误
     *                  -1：服务器登录失败
     */
    void onDisconnectServer(int reason);

    /**
     * 本地和远端流的网络状况评级
     *
     * @param uid    用户ID
     * @param level  质量评级详见{@link RtcNetworkQuality}
     *               0 网络质量未知
     *               1 网络极好
     *               2 质量好，较好的用户感受不到下降
     *               3 用户可感受到轻微不适
     *               4 能沟通但不顺畅
     *               5 非常差，基本不能沟通
     *               6 完全无法沟通
     */
    void onNetworkQuality(long uid, int level, NetStats stats);

    /**
     * 通话建立回调
     */
    void onCallEstablished();


    /**
     * 当设备出现某些错误状态时，会回调此接口。
     * 或者引擎需要提示UI任何发生的特殊情况，均会回调此接口，UI需要在此给出响应提示
     *
     * @param subtype    设备类型,详见{@link RtcEventDevice.RtcDeviceType}
     * @param desc 设备错误原因的描述
     */
    void onDeviceEvent(int subtype, String desc);

    /**
     * video 发送帧率
     *
     * @param videoSendFps 发送帧率
     */
    void onVideoFpsReported(long uid, int videoSendFps);

    /**
     * 视频渲染的第一帧已经渲染，上层需要做相关的延时启动处理，可以在Video模块启动前，跳转界面动画播放一段时间
     */
    void onFirstVideoFrameRendered(long uid);

    /**
     * 视频捕获设备启动回调。当engine关联外部视频捕获设备时，外部设备启动后一启动就会执行此回调。
     *
     * @param startResult true为启动成功，false为启动失败
     */
    void onVideoCapturerStarted(boolean startResult);

    /**
     * 视频捕获设备停止回调。
     */
    void onVideoCapturerStopped();

    /**
     * 视频分辨率发生改变的回调
     *
     * @param width    视频宽度
     * @param height   视频高度
     * @param rotation 旋转角度
     */
    void onVideoFrameResolutionChanged(long uid, int width, int height, int rotation);

    /**
     * 音频禁用/启用通知
     *
     * @param uid      用户ID
     * @param muted true: 禁用，false：启用
     */
    void onUserMuteAudio(long uid, boolean muted);

    /**
     * 视频暂停/启用通知
     *
     * @param uid      用户ID
     * @param mute true: 禁用，false：启用
     */
    void onUserMuteVideo(long uid, boolean mute);


    /**
     * 视频开启/禁用通知
     *
     * @param accountId 用户ID
     * @param mute      true: 禁用，false：启用
     */
    void onUserEnableVideo(long accountId, boolean mute);


    /**
     * 开始音视频录制
     *
     * @param uid  对应uid 的音视频录制回调
     * @param file 录制文件的绝对路径
     */
    void onAVRecordingStart(long uid, String file);

    /**
     * 音频录制开始回调
     *
     * @param file 录制文件的绝对路径
     */
    void onAudioRecordingStart(String file);

    /**
     * 音视频录制完成
     *
     * @param uid  对应uid 的音视频录制回调
     * @param file 录制文件的绝对路径
     */
    void onAVRecordingCompletion(long uid, String file);


    /**
     * 音频录制完成回调
     *
     * @param file 录制文件的绝对路径
     */
    void onAudioRecordingCompletion(String file);


    /**
     * 录制存储空间不足回调
     *
     * @param uid 报告录制空间报警的用户
     */
    void onLowStorageSpaceWarning(long uid);


    /**
     * 本地视频帧采集回调，该回调在采集后立即回调。
     * 注意，如果是本地模式，则需要实现{@link #onVideoFrameFilter(VideoFrame, boolean)} 回调
     */
    void onFirstVideoFrameAvailable(long uid);


    /**
     * 报告当前链路类型回调
     *
     * @param type 链路类型
     */
    void onConnectionTypeChanged(int type);

    /**
     * 视频快照结果
     *
     * @param uid  快照视频流的用户id
     * @param took true表示截取成功，否则为失败
     * @param file 截取得到的文件的绝对路径
     */
    void onTakeSnapshotResult(long uid, boolean took, String file);


    /**
     * 视频帧数据处理回调
     *
     * @param videoFrame 视频帧数据
     * @param isLocalFrame true为加入之前的数据回调，false为加入之后的数据回调
     * @return 返回值为false，则该帧会被丢弃
     */
    boolean onVideoFrameFilter(VideoFrame videoFrame, boolean isLocalFrame);


    /**
     * 视频帧数据处理回调
     *
     * @param videoFrame 视频帧数据
     * @param bufferArray 纹理信息
     * @param videoFilterParameter 视频帧信息，包含宽、高等
     * @return 返回值为false，则该帧会被丢弃
     */
    boolean onVideoFrameFilter(com.netease.nrtc.sdk.video.VideoFrame videoFrame, com.netease.nrtc.sdk.video.VideoFrame[] bufferArray, VideoFilterParameter videoFilterParameter);

    /**
     * 音频帧数据处理回调
     *
     * @param audioFrame 音频帧数据
     * @return 返回值为false，则该帧会被丢弃
     */
    boolean onAudioFrameFilter(AudioFrame audioFrame);

    /**
     * 音频设备变化回调，只能设置设备状态{@link IRtcEngine#selectAudioDevice(int)}，其他需要相应UI做调整
     *
     * @param selected     选择的类型
     * @param availableSet 可用的列表
     * @param changed      已修改
     *
     * @see RtcAudioDevice
     */
    void onAudioDeviceChanged(int selected, Set<Integer> availableSet, boolean changed);

    /**
     * 通话音频音量大小，同时说话的用户数，音量大小和是否有用户似乎通话
     * @param rawAudioVolume 音量大小
     * @param speakerNumber 同时说话的用户数
     * @param uidAmp [speakerNumber * 2]，当speakerNumber大于0时，每2个数字代表一个用户的uid和对应音量
     * @param localAudioVolume 自己说话音量大小，不需要上层处理
     */
    void onReportSpeaker(int rawAudioVolume, long[] speakerNumber, int[] uidAmp, int localAudioVolume);

    /**
     * 混音事件变化回调
     *
     * @param event 状态变化，
     *              0:混音开始
     *              1:混音结束
     *              2:混音出错
     */
    void onAudioMixingEvent(int event);

    /**
     * 混音播放进度更新回调（间隔一秒回调1次）
     *
     * @param current 当前播放位置，单位： ms
     * @param total   文件总长度，单位： ms
     */
    void onAudioMixingProgressUpdated(long current, long total);

    /**
     * 预加载音效结果回调
     *
     * @param soundId 音效ID
     * @param errorCode 错误码，0：成功；其他：失败
     */
    void onAudioEffectPreload(int soundId, int errorCode);

    /**
     * 音效播放事件回调
     *
     * @param soundId 音效ID
     * @param event 播放事件，0：播放结束；其他：出错
     */
    void onAudioEffectPlayEvent(int soundId, int event);

    /**
     * 通话会话信息回调
     * 频道结束后回调
     *
     * @param sessionStats session信息
     */
    void onSessionStats(SessionStats sessionStats);

    /**
     * RoomServer通知命令的回调
     * @param cmd 命令
     * @see NrtcTeamConferenceConst
     */
    void onLiveEvent(int cmd);

    /**
     * 发布视频结果回调
     *
     * @param code 错误码
     * @see RtcSessionOperationCode
     */
    void onPublishVideoResult(int code);

    /**
     * 取消发布视频结果回调
     *
     * @param code 错误码
     * @see RtcSessionOperationCode
     */
    void onUnpublishVideoResult(int code);

    /**
     * 订阅视频结果回调
     *
     * @param uid     用户id
     * @param code    错误码
     * @param stream  高清流
     * @see RtcSessionOperationCode
     */
    void onSubscribeVideoResult(long uid, int code, int stream);

    /**
     * 取消订阅视频结果回调
     *
     * @param uid     用户id
     * @param code    错误码
     * @param stream  高清流
     * @see RtcSessionOperationCode
     */
    void onUnsubscribeVideoResult(long uid, int code, int stream);

    /**
     * 远端发布视频
     *
     * @param uid   用户id
     * @param stream  高清流
     */
    void onRemotePublishVideo(long uid, int[] stream);

    /**
     * 远端取消发布视频
     *
     * @param uid   用户id
     */
    void onRemoteUnpublishVideo(long uid);

    /**
     * 订阅音频结果回调
     *
     * @param code    错误码
     *
     * @see RtcSessionOperationCode
     */
    void onSubscribeAudioResult(int code);

    /**
     * 停止订阅音频结果回调
     *
     * @param code    错误码
     *
     * @see RtcSessionOperationCode
     */
    void onUnsubscribeAudioResult(int code);

    /**
     * 重新登陆回调
     *
     * @param code           结果
     * @param newLoginConfig 当前的登录机信息
     * @see NRtcConstants.LoginResultCode
     */
    void onReloginCallback(int code, RtcConfig newLoginConfig);
}
