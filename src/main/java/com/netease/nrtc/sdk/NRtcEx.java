package com.netease.nrtc.sdk;

import android.content.Context;

import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.debug.NRtcDebugBridge;
import com.netease.nrtc.engine.rawapi.INetDetectEngine;
import com.netease.nrtc.engine.rawapi.IRtcNetDetectHandler;
import com.netease.nrtc.engine.rawapi.RtcNetDetectResult;
import com.netease.nrtc.utility.DeviceEnvUtils;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Abstract extension of NRtc adding recording, accompaniment mixing, external audio input and
 * network detection. The detection methods are static, so they run without an engine instance.
 */
public abstract class NRtcEx extends NRtc {
    /**
     * 设置网络代理类
     */
    public abstract void setNetworkProxy(NRtcNetworkProxy proxy);

    /**
     * 网络代理类
     */
    public abstract NRtcNetworkProxy getNetworkProxy();

    /**
     * 开始音视频同步录制
     * 音频录制文件格式为PCM格式, 录制声音为线性PCM, 44100HZ采样率,
     * 视频在录制的时候, 视频的宽和高会根据传入的宽和高进行重新计算, 实际录制的宽和高会根据横竖屏以及高清流的状态进0.5-2倍缩放。
     *
     * @param audioRecordId 音频录制文件id, 必须与视频录制文件id相同, 否则无法同步录制
     * @return Success:NRtcErrorCode#ERROR_OK Failed:NRtcStatusCode#ERROR_CODE_NRTC_INVALID_STATE
     */
    public abstract int startAVRecording(long audioRecordId);

    /**
     * 停止音视频同步录制
     *
     * @param audioRecordId 音频录制文件id, 必须和启动音视频同步录制时传入的一致
     * @return Success:NRtcErrorCode#ERROR_OK Failed:NRtcStatusCode#ERROR_CODE_NRTC_INVALID_STATE
     */
    public abstract int stopAVRecording(long audioRecordId);

    /**
     * 开始音频录制
     *
     * @return Success:NRtcErrorCode#ERROR_OK Failed:NRtcStatusCode#ERROR_CODE_NRTC_CALL_FAILED或NRtcStatusCode#ERROR_CODE_NRTC_INVALID_PARAM
     */
    public abstract int startAudioRecording();

    /**
     * 开始音频录制
     *
     * @param mode 录制模式
     * @return Success:NRtcErrorCode#ERROR_OK Failed:NRtcStatusCode#ERROR_CODE_NRTC_CALL_FAILED或NRtcStatusCode#ERROR_CODE_NRTC_INVALID_PARAM
     */
    public abstract int startAudioRecording(int mode);

    /**
     * 停止音频录制
     *
     * @return Success:NRtcErrorCode#ERROR_OK Failed:NRtcStatusCode#ERROR_CODE_NRTC_CALL_FAILED
     */
    public abstract int stopAudioRecording();

    /**
     * 截取远端视频画面快照
     * @param uid 截取哪个账号的视频画面
     */
    public abstract int takeSnapshot(long uid);

    /**
     * 开始播放伴音
     *
     * @param file               需要播放的文件
     * @param replace            是否取代麦克风
     * @param playback           是否只在本地播放， true - 只在本地播放 false - 本地播放同时推流
     * @param replayNumberOfTime 播放次数
     * @param fadeTimeMilliSec   混音时长， 如果拉取结束后需要平滑过渡到对方的伴音淡化时间设为300ms
     * @return Success:NRtcErrorCode#ERROR_OK Failed:NRtcStatusCode#ERROR_CODE_NRTC_CALL_FAILED或NRtcStatusCode#ERROR_CODE_NRTC_ON_CONNECTION
     */
    public abstract int startAudioMixing(String file, boolean replace, boolean playback, int replayNumberOfTime, float fadeTimeMilliSec);

    /**
     * 调整本地播放伴音的音量大小
     *
     * @param volume 伴音的音量大小，范围是 0~2
     * @return Success:NRtcErrorCode#ERROR_OK Failed:NRtcStatusCode#ERROR_CODE_NRTC_CALL_FAILED或NRtcStatusCode#ERROR_CODE_NRTC_ON_CONNECTION
     */
    public abstract int setAudioMixingPlaybackVolume(float volume);

    /**
     * 调整伴音的音量大小
     *
     * @param volume 伴音的音量大小，范围是 0~2
     * @return Success:NRtcErrorCode#ERROR_OK Failed:NRtcStatusCode#ERROR_CODE_NRTC_CALL_FAILED或NRtcStatusCode#ERROR_CODE_NRTC_ON_CONNECTION
     */
    public abstract int setAudioMixingSendVolume(float volume);

    /**
     * 调整伴音播放进度位置
     *
     * @param millisec 进度 单位ms
     * @return Success:NRtcErrorCode#ERROR_OK Failed:NRtcStatusCode#ERROR_CODE_NRTC_CALL_FAILED或NRtcStatusCode#ERROR_CODE_NRTC_ON_CONNECTION
     */
    public abstract int seekAudioMixing(long millisec);

    /**
     * 结束当前伴音文件，关闭伴音
     *
     * @return Success:NRtcErrorCode#ERROR_OK Failed:NRtcStatusCode#ERROR_CODE_NRTC_CALL_FAILED或NRtcStatusCode#ERROR_CODE_NRTC_ON_CONNECTION
     */
    public abstract int stopAudioMixing();

    /**
     * 恢复之前暂停的伴音播放
     *
     * @return Success:NRtcErrorCode#ERROR_OK Failed:NRtcStatusCode#ERROR_CODE_NRTC_CALL_FAILED或NRtcStatusCode#ERROR_CODE_NRTC_ON_CONNECTION
     */
    public abstract int resumeAudioMixing();

    /**
     * 暂停伴音, 可调用resume恢复
     *
     * @return Success:NRtcErrorCode#ERROR_OK Failed:NRtcStatusCode#ERROR_CODE_NRTC_CALL_FAILED或NRtcStatusCode#ERROR_CODE_NRTC_ON_CONNECTION
     */
    public abstract int pauseAudioMixing();

    /**
     * 外部更新EGLContext，比如外部切换到后台时调用
     */
    public abstract int updateSharedEGLContext(EGLContext sharedContext);

    /**
     * Overload for the EGL14 context type from android.opengl. The one above takes the EGL10
     * context from javax.microedition.khronos.egl.
     */
    public abstract int updateSharedEGLContext(android.opengl.EGLContext sharedContext);

    /**
     * 开始网络检测
     *
     * @param ip     服务器地址，可以是域名
     * @param logDir 日志存放目录
     * @param port   服务器端口
     * @return 返回检测任务ID
     */
    public static String startNetDetect(Context context, String ip, String logDir, int port, final NRtcNetDetectCallback callback) {
        String logFile = logDir;

        // An empty log directory falls back to the device log directory from DeviceEnvUtils.
        // logFile only holds the incoming value for this check, and logDir is what is passed on.
        if (StringUtils.isEmpty((CharSequence) logFile)) {
            logDir = DeviceEnvUtils.getLogDir(context);
        }

        // A port of -1 sends 0 as the fourth argument and any other port sends 5. The port itself
        // is forwarded unchanged either way. The returned string is the task ID that stopNetDetect
        // expects.
        return INetDetectEngine.startNetDetect(
            context,
            ip,
            logDir,
            port == -1 ? 0 : 5,
            port,
            new IRtcNetDetectHandler() {
                @Override
                public void onDetectResult(int resultCode, RtcNetDetectResult result) {
                    // A null callback is allowed. Detection still starts, and the result is
                    // dropped.
                    if (callback != null) {
                        callback.onNetDetectResult(result.uuid, resultCode, result.loss, result.rttMax, result.rttMin, result.rttAvg, result.rttMdev, result.detailInfo);
                    }
                }
            }
        );
    }

    /**
     * Same as the overload above, except the log directory is always the device default. The same
     * -1 port rule applies.
     */
    public static String startNetDetect(Context context, String ip, int port, final NRtcNetDetectCallback callback) {
        return INetDetectEngine.startNetDetect(
            context,
            ip,
            DeviceEnvUtils.getLogDir(context),
            port == -1 ? 0 : 5,
            port,
            new IRtcNetDetectHandler() {
                @Override
                public void onDetectResult(int resultCode, RtcNetDetectResult result) {
                    if (callback != null) {
                        callback.onNetDetectResult(result.uuid, resultCode, result.loss, result.rttMax, result.rttMin, result.rttAvg, result.rttMdev, result.detailInfo);
                    }
                }
            }
        );
    }

    /**
     * 停止网络检测
     *
     * @param uuid 检测任务ID
     */
    public static void stopNetDetect(String uuid) {
        // Takes the ID returned by startNetDetect.
        INetDetectEngine.stopNetDetect(uuid);
    }

    /**
     * 设置外部音源 ,设置为true会使用外部数据建立通话
     */
    public abstract int setExternalAudioSource(boolean enable);

    /**
     * 推送外部音频数据
     *
     * @param data         音频数据，不支持16位以上采样精度
     * @param offset       音频数据起始偏移（字节）
     * @param length       音频数据长度 < data.length - offset
     * @param sampleRate   数据采样率，不能超过48000
     * @param channelCount 数据声道数，单声道或双声道
     * @param bigEndian    字节序，true：大端序，false：小端序
     */
    public abstract int pushExternalAudioData(byte[] data, int offset, int length, int sampleRate, int channelCount, boolean bigEndian)
        throws NullPointerException, IllegalArgumentException;

    /**
     * 开启采集音频数据回调，开启回调前请确保存储权限（录制使用），混音启用后采集将无效，同时会自动停止
     */
    public abstract int startPlayCapturedAudio();

    /**
     * 关闭采集音频数据回调
     */
    public abstract int stopPlayCapturedAudio();

    public abstract int setPlayCapturedAudioVolume(float scale);

    /**
     * 设置音视频混合的流
     */
    public abstract int setExternalAudioMixingStream(boolean need, boolean audioOnly, boolean isMixedBroad);

    /**
     * 推送混合的音频数据
     */
    public abstract int pushExternalAudioMixingStream(byte[] data, int offset, int length, int trueTime);

    /**
     * 获取DebugBridge实例，用于命令行调试
     *
     * @return 返回DebugBridge实例
     */
    public abstract NRtcDebugBridge getDebugBridge();
}
