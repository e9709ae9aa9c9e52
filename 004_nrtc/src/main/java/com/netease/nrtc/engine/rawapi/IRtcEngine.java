package com.netease.nrtc.engine.rawapi;

import android.content.Context;

import com.netease.nrtc.base.PermissionUtils;
import com.netease.nrtc.compat2.CompatManager;
import com.netease.nrtc.engine.core.RtcEngineImpl;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.video.render.IVideoRender;

import java.util.List;

import javax.microedition.khronos.egl.EGLContext;

/**
 * NRTC音视频服务抽象类
 */
public abstract class IRtcEngine {

    /**
     * 创建NRTC音视频服务实例
     * @param context Android Context
     * @param appKey 应用ID
     * @param eventHandler 事件回调接口IRtcEventHandler
     * @param serverSetting 服务器配置参数
     * @return NRTC音视频服务抽象类
     */
    public static IRtcEngine create(Context context,
                                final String appKey,
                                IRtcEventHandler eventHandler,
                                String extra,
                                RtcServerAddresses serverSetting) {
        // Each call builds a new RtcEngineImpl. Nothing here caches or reuses an earlier instance,
        // so two calls give two independent engines.
        return new RtcEngineImpl(context, appKey, eventHandler, extra, serverSetting);
    }

    /**
     * 设置SDK配置项
     * @param parameters 参数集合
     */
    public abstract void setParameters(RtcParameters parameters);

    /**
     * 获取SDK配置项
     */
    public abstract RtcParameters getParameters(RtcParameters op);

    /**
     * 释放信令和音视频引擎
     */
    public abstract int dispose();

    /**
     * 设置频道配置
     * @param profile 频道配置选项
     * @return ErrorCode
     */
    public abstract int setChannelProfile(int profile);

    /**
     * 设置视频画质策略
     * @param mode 画质偏好
     */
    public abstract int setVideoQualityStrategy(int mode);

    /**
     * 开启视频预览
     */
    public abstract int startVideoPreview();

    /**
     * 设置视频捕获
     */
    public abstract int setupVideoCapturer(IVideoCapturer capturer);

    /**
     * 加入频道
     * @param config 频道基本设置
     * @param nrtcUid 用户在频道中的唯一标识符
     */
    public abstract int joinChannel(RtcConfig config, long nrtcUid);

    /**
     * 关闭视频预览
     */
    public abstract int stopVideoPreview();

    /**
     * 离开频道
     */
    public abstract int leaveChannel();

    /**
     * 设置角色
     * @param role 角色
     */
     public abstract int setRole(int role);

    /**
     * 获取角色
     */
    public abstract int getRole();

    /**
     * 开启视频
     */
    public abstract int enableVideo();

    /**
     * 关闭视频
     */
    public abstract int disableVideo();

    /**
     * 静音本地语音流
     */
    public abstract int muteLocalAudioStream(boolean mute);

    /**
     * 本地语音流是否已静音
     */
    public abstract boolean localAudioStreamMuted();

    /**
     * 设置是否禁止接受指定用户的语音流
     * @param userId 本参数表示对方的用户id
     * @param mute 是否静音
     */
    public abstract int muteRemoteAudioStream(long userId, boolean mute);

    /**
     * 指定用户的语音流是否已静音
     */
    public abstract boolean remoteAudioStreamMuted(long userId);

    /**
     * 是否使用扬声器模式
     */
    public abstract boolean isSpeakerphoneOn();

    /**
     * 设置是否使用扬声器
     */
    public abstract int setSpeakerphoneOn(boolean ifOpen);

    /**
     * 设置是否禁麦
     * @param mute 禁麦/取消禁麦
     */
    public abstract int setMicrophoneMute(boolean mute);

    /**
     * 推送外部语音数据
     * @param frame 语音帧数据字节内容
     * @param frameLen 语音帧数据字节数
     * @param srcRate 输入采样率
     * @param channelNum 输入采样通道数
     * @param bitsPerSample 采样位数
     * @param isEnd 输入语音帧是否为尾帧
     */
    public abstract int pushExternalAudioData(byte[] frame, int frameLen, int srcRate, int channelNum, int bitsPerSample, boolean isEnd);

    /**
     * 麦克风静音是否打开
     */
    public abstract boolean isMicrophoneMute();

    /**
     * 获取SDK版本名称
     */
    public static String versionName() {
        // The build metadata methods below return fixed literals. versionName and versionCode are
        // separate values, so changing one does not update the other.
        return "4.1.5";
    }
    /**
     * 获取SDK版本号
     */
    public static int versionCode() {
        return 2003;
    }
    /**
     * 获取构建类型
     */
    public static String buildType() {
        return "release";
    }
    /**
     * 获取构建日期
     */
    public static String buildDate() {
        return "Tue Aug 7 18:39:18 2018";
    }
    /**
     * 获取git仓库版本号
     */
    public static String buildRevision() {
        return "49c441336";
    }

    /**
     * 获取构建主机名
     */
    public static String buildHost() {
        return "builder@build-machine.example";
    }

    /**
     * 获取构建分支
     */
    public static String buildBranch() { return "release/4.1.5"; }

    /**
     * 获取服务器环境
     */
    public static String serverEnv() {
        return "rel";
    }

    /**
     * 检查权限
     * @return 缺失的权限列表
     */
    public static List<String> checkPermission(Context ctx) {
        // This is static, so permissions can be checked before any engine is created. The list
        // comes straight from PermissionUtils.
        return PermissionUtils.getMissingPermissions(ctx);
    }

    /**
     * 抓拍某个画面的快照
     * @param accId 需要抓快照用户的accId
     */
    public abstract int takeSnapshot(long accId);

    /**
     * 设置本地视频渲染
     * @param render 渲染视图
     * @param scalingType 显示方式
     * @param hasZOrderOnTop 是否置顶
     */
    public abstract int setupLocalVideoRenderer(IVideoRender render, int scalingType, boolean hasZOrderOnTop);

    /**
     * 设置远端用户视频渲染
     * @param render 渲染视图
     * @param accId 设置远端用户acc
     * @param scalingType 显示方式
     * @param hasZOrderOnTop 是否置顶
     */
    public abstract int setupRemoteVideoRenderer(IVideoRender render, long accId, int scalingType, boolean hasZOrderOnTop);

    /**
     * 是否禁画
     * @param mute 画面是否可见：false is Visible, true is Invisible
     */
    public abstract int muteLocalVideoStream(boolean mute);

    /**
     * 本地视频流是否已禁画
     */
    public abstract boolean localVideoStreamMuted();

    /**
     * 停止对指定用户视频流的接收操作
     * @param mute 画面是否可见：false is Visible, true is Invisible
     */
    public abstract int muteRemoteVideoStream(long accId, boolean mute);

    /**
     * 指定用户的视频流是否已禁画
     */
    public abstract boolean remoteVideoStreamMuted(long accId);

    /**
     * 启动录制
     * @param userId 录制的用户id
     */
    public abstract int startAVRecording(long userId);

    /**
     * 停止录制
     * @param userId 录制的用户id
     */
    public abstract int stopAVRecording(long userId);

    /**
     * 开始录制音频
     */
    public abstract int startAudioRecording();

    /**
     * 停止录制音频
     */
    public abstract int stopAudioRecording();

    /**
     * 开始播放采集的声音
     */
    public abstract int startPlayCapturedAudio();

    /**
     * 停止播放采集的声音
     */
    public abstract int stopPlayCapturedAudio();

    /**
     * 设置采集声音的播放音量
     */
    public abstract int setPlayCapturedAudioVolume(float vol);

    /**
     * 启动混音
     * @param filePath 本地混音文件路径
     * @param cycles  播放次数
     * @param sendVolume 混音再发送的音量
     */
    public abstract int startAudioMixing(String filePath, boolean replace, boolean distinguish, int cycles, float sendVolume);

    /**
     * 设置混音再读回播放的音量
     */
    public abstract int setAudioMixingPlaybackVolume(float volume);

    /**
     * 设置混音的发送的音量
     */
    public abstract int setAudioMixingSendVolume(float volume);

    /**
     * 将混音的播放进度跳到某个时间点
     * @param positionInMs 要到达的时间点
     */
    public abstract int seekAudioMixing(long positionInMs);

    /**
     * 停止混音播放
     */
    public abstract int stopAudioMixing();

    /**
     * 恢复混音播放
     */
    public abstract int resumeAudioMixing();

    /**
     * 暂停混音播放
     */
    public abstract int pauseAudioMixing();

    /**
     * This static setup does not depend on an engine instance. The CompatManager endpoint is fixed
     * here and cannot be passed in by callers.
     */
    public static void initCompat(Context ctx){
        CompatManager.init(ctx, "https://lbs.rtc.example/cc/rtc/v2");
    }

    /**
     * 设置指定用户为大区域
     * @param accId 用户id
     * @param callback 回调
     * */
    public abstract void setAsMainArea(final long accId, IRtcRoomServerHandler callback);

    /**
     * 更新共享的EGL上下文
     * @param eglContext 共享的EGL上下文
     */
    public abstract int updateSharedEGLContext(EGLContext eglContext);
    /**
     * This overload takes the android.opengl context, while the one above takes the
     * javax.microedition.khronos EGL10 context. A bare null argument is ambiguous between the two
     * and fails to compile unless cast to one type.
     */
    public abstract int updateSharedEGLContext(android.opengl.EGLContext eglContext);
}
