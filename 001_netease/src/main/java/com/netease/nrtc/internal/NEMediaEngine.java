/*
 * Wraps a native media engine behind a Java API in which every public instance method takes one
 * lock and checks the engine state before it forwards to a native call. init creates the native
 * engine and the trace. login, logout and relogin move three atomic flags that decide what the
 * other methods may do. Configuration setters need only initialized, while send, stats, publish
 * and subscribe calls need loggedIn and otherwise return false, -1, null or an empty stats object.
 * dispose while logged in issues a logout and starts a background checker that retries dispose
 * every 50 ms, with a 2-second timeout. Static flags and timestamps are shared by all instances so
 * that a login can wait briefly for an earlier logout.
 */
package com.netease.nrtc.internal;

import android.os.Handler;
import android.os.HandlerThread;

import com.netease.nrtc.TelemetryManager;
import com.netease.nrtc.monitor.StatsMonitor;
import com.netease.nrtc.report.rtcstats.RtcStatsEvent;
import com.netease.nrtc.stats.AVSyncStat;
import com.netease.nrtc.stats.AudioRxInfo;
import com.netease.nrtc.stats.NetStatInfo;
import com.netease.nrtc.stats.RTCStats;
import com.netease.nrtc.stats.RemoteClientStats;
import com.netease.nrtc.stats.VideoJitterStats;
import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;
import com.netease.yunxin.base.annotation.GuardedBy;
import com.netease.yunxin.base.trace.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ****************************** 引擎 ******************************
 */

public class NEMediaEngine {
    /**
     * Java side of the native media engine. Lifecycle: init, login, logout, dispose. initialized
     * is guarded by lock. The login flags are atomics; the send paths read them under lock.
     */
    private static final String TAG = "NEMediaEngine";
    /**
     * Passed to the native engine at creation. Java also calls its onLogoutFinished when logout
     * finds no login, and when the dispose checker times out.
     */
    private NEMediaEngineSink sink;
    /**
     * Opaque handle returned by nativeCreate, where 0 means no engine. It is passed as the first
     * argument of every instance native and reset to 0 after nativeDispose.
     */
    private long nativeHandle;
    @GuardedBy("lock")
    private boolean initialized = false;
    /**
     * True only after nativeLogin returned 0 or setLoggedIn(true) was called. logout does not
     * clear it. dispose uses it to choose between native dispose now and logout followed by
     * polling.
     */
    private AtomicBoolean loggedIn           = new AtomicBoolean(false);
    /**
     * Set on every nativeLogin call, even a failed one, and cleared by logout. It gates relogin
     * and getSessionInfo.
     */
    private AtomicBoolean loginAttempted     = new AtomicBoolean(false);
    /**
     * Set once nativeLogin has been issued, so a second logout while loggedIn is still true makes
     * no native call. login clears it.
     */
    private AtomicBoolean loggedOut          = new AtomicBoolean(false);

    private final Object lock = new Object();

    /**
     * Static, so it works without an instance or an initialized engine.
     */
    public static int getVersion() {
        return nativeVersion();
    }

    /**
     * Shared by all instances. A successful login sets it to false, and the next login waits for
     * it to become true.
     */
    public static volatile boolean logoutFinished = true;
    /**
     * Written by logout from SystemClock.elapsedRealtime(), so it is in milliseconds since boot.
     */
    public static volatile long lastLogoutTime = 0;
    /**
     * login subtracts lastLogoutTime from this value. Nothing in this class assigns it.
     */
    public static volatile long lastLoginTime = 0;
    /**
     * Upper bound, in milliseconds, on how long login spins waiting for logoutFinished.
     */
    private static long logoutWaitMillis = 200;

    /**
     * Non-null while a dispose checker thread is running. startDisposeChecker tests it so that
     * repeated dispose calls start only one checker.
     */
    private Handler disposeHandler;

    public NEMediaEngine(NEMediaEngineSink sink) {
        this.sink = sink;
    }

    /**
     * Idempotent: a second call only logs and returns true. The flags are reset before creation so
     * an engine that was disposed and then re-initialized starts logged out.
     */
    public boolean init() {
        synchronized (lock) {
            if (!initialized) {
                Trace.CreateTrace();
                loggedIn.set(false);
                loginAttempted.set(false);
                loggedOut.set(false);
                initialized = (createNativeEngine(sink) == 0);
                Trace.i("NEMediaEngine", "net engine init -> " + initialized);
                if (!initialized) {
                    // A failed creation releases the trace right away, so each CreateTrace is
                    // paired with one ReturnTrace here or in dispose.
                    Trace.ReturnTrace();
                }
            } else {
                Trace.i(TAG, "net engine is already init!");
            }
            return initialized;
        }
    }

    /**
     * Returns true once the engine is no longer initialized. While logged in it disposes nothing
     * now and returns false. The checker's later dispose calls re-enter this method, and the
     * disposeHandler null check and the loggedOut guard make their repeated startDisposeChecker
     * and logout calls do nothing.
     */
    public boolean dispose() {
        synchronized (lock) {
            if (initialized) {
                if (loggedIn.get()) {
                    startDisposeChecker();
                    logout(0, 0, 0);
                } else {
                    // Native teardown, then the handle is zeroed and the trace opened by init is
                    // released.
                    int status = nativeDispose(nativeHandle);
                    nativeHandle = 0;
                    Trace.i(TAG, "dispose result " + status);
                    Trace.ReturnTrace();
                    initialized = false;
                }
            } else {
                Trace.w(TAG, "dispose warning, not initialized!");
            }
            return !initialized;
        }
    }

    /**
     * Runs only from dispose, under lock. It starts a dedicated HandlerThread whose looper runs
     * both a polling task and a timeout task.
     */
    private void startDisposeChecker() {
        if (disposeHandler == null) {
            Trace.i(TAG, "net engine dispose checker start");
            HandlerThread thread = new HandlerThread("nrtc_check");
            thread.start();

            disposeHandler = new Handler(thread.getLooper());
            // Every 50 ms calls dispose(), which blocks on lock until any call in progress ends.
            // It reposts itself while dispose returns false, that is, while loggedIn stays true.
            // On success it quits the looper, which drops the pending timeout message.
            disposeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!dispose()) {
                        disposeHandler.postDelayed(this, 50);
                    } else {
                        disposeHandler.getLooper().quit();
                        disposeHandler = null;
                    }
                }
            }, 50);

            // Posted to the same looper, so it never runs concurrently with the poller. After 2000
            // ms it notifies the sink, tries dispose once more and stops the thread, which
            // discards the pending poll.
            disposeHandler.postDelayed(() -> {
                Trace.w(TAG, "net dispose timeout!");
                if (sink != null) {
                    sink.onLogoutFinished();
                }
                dispose();

                disposeHandler.getLooper().quit();
                disposeHandler = null;
            }, 2000);
        }
    }

    /**
     * Lets outside code change loggedIn after the fact, but only while initialized. Clearing it is
     * what lets a pending dispose reach its native-dispose branch.
     */
    public void setLoggedIn(boolean logged) {
        synchronized (lock) {
            if (initialized) {
                loggedIn.set(logged);
            }
        }
    }

    /**
     * @return 是否调用成功
     */
    public boolean login(NEMediaEngineConfig config, LoginExtraConfig extraConfig) {
        // Returns true if already logged in, otherwise the result of this login. It returns false
        // when not initialized.
        synchronized (lock) {
            if (initialized) {
                if (loggedIn.get()) {
                    Trace.w(TAG, "login warning, already logined!");
                } else {
                    Trace.d(TAG, "login -> " + config.toString());
                    // Difference of two elapsedRealtime readings, recorded only when positive.
                    // Example: lastLogoutTime 10000 and lastLoginTime 10350 record 350. If
                    // lastLoginTime is still 0 the difference is at most 0, so nothing is
                    // recorded.
                    int reLoginCoast = (int) (lastLoginTime - lastLogoutTime);
                    if (reLoginCoast > 0) {
                        StatsMonitor.record(StatsMonitor.PRE_LOGOUT_COST, reLoginCoast);
                        Trace.i(TAG, "pre login out coast time :  " + reLoginCoast);
                    }

                    // If the previous successful login was not marked finished, spin until
                    // logoutFinished turns true or logoutWaitMillis (200 ms) pass. The flag is
                    // then forced to true either way. The lock is held for the whole wait.
                    if (!logoutFinished) {
                        long time = android.os.SystemClock.elapsedRealtime();
                        // Empty body: this is a busy-wait on the volatile flag, so a write from
                        // another thread becomes visible to the loop.
                        while (android.os.SystemClock.elapsedRealtime() - time < logoutWaitMillis && !logoutFinished) {
                        }
                        long needWaitCoast = android.os.SystemClock.elapsedRealtime() - time;
                        Trace.w(TAG, "login warning, logout may finish , wait time :" + needWaitCoast + " ms , finish : " + logoutFinished);
                        logoutFinished = true;
                    }

                    // The flags are updated whatever code is returned: loginAttempted is set even
                    // on failure, which keeps relogin available.
                    int code = nativeLogin(nativeHandle, config, extraConfig);
                    loggedOut.set(false);
                    loginAttempted.set(true);
                    loggedIn.set(code == 0);
                    // Only a successful login makes the next login wait for logoutFinished.
                    if (code == 0) {
                        logoutFinished = false;
                    }
                }
            } else {
                Trace.e(TAG, "login error, not initialized!");
            }
            return loggedIn.get();
        }
    }

    /**
     * Parameters are forwarded unchanged, and dispose passes zeros. The call does nothing if the
     * engine is not initialized or logout was already issued for this login.
     */
    public void logout(int freezeTime, int relogoutGapTime, int totalTimeout) {
        synchronized (lock) {
            if (initialized) {
                if (loggedIn.get()) {
                    if (!loggedOut.get()) {
                        Trace.i(TAG, "logout, freeze:" + freezeTime + ", gap:" + relogoutGapTime + ", timeout:" + totalTimeout);
                        // Timestamp taken before the native call, and later used by login's
                        // re-login cost.
                        lastLogoutTime = android.os.SystemClock.elapsedRealtime();
                        nativeLogout(nativeHandle, freezeTime, relogoutGapTime, totalTimeout);
                        Trace.i(TAG, "logout -> OK");
                        loggedOut.set(true);
                        // Clearing loginAttempted disables relogin and makes getSessionInfo return
                        // an empty SessionInfo.
                        loginAttempted.set(false);
                    }
                } else {
                    Trace.w(TAG, "logout warning, not logined!");
                    // No native logout is issued on this path, so the sink is told at once that
                    // logout is finished.
                    if (sink != null) {
                        sink.onLogoutFinished();
                    }
                }
            } else {
                Trace.w(TAG, "logout warning, not initialized!");
            }
        }
    }

    /**
     * Needs a login attempt, even a failed one, with no logout since. It returns true when native
     * returns 0 and leaves loggedIn unchanged.
     */
    public boolean relogin() {
        synchronized (lock) {
            if (initialized && loginAttempted.get() && !loggedOut.get()) {
                int code = nativeRelogin(nativeHandle);
                Trace.i(TAG, "relogin -> " + code);
                return code == 0;
            }
            return false;
        }
    }

    /**
     * @return 帧发送结果
     */
    public boolean sendVideo(byte[] data, int len, int width, int height, int degree,
                             int sei) {
        // The hot path takes lock and checks only loggedIn. It does not check initialized.
        synchronized (lock) {
            return loggedIn.get() && nativeSendVideo(nativeHandle, data, len, width, height, degree, sei) == 0;
        }
    }

    public WrappedNativeAudioFrame getAudio(long uid, int limit) {
        // Returns null whenever loggedIn is false.
        synchronized (lock) {
            if (loggedIn.get()) {
                return nativeGetAudio(nativeHandle, uid, limit);
            } else {
                Trace.e(TAG, "get audio err , not login");
            }
            return null;
        }
    }

    /**
     * The && short-circuit means the native send is skipped entirely when not logged in.
     */
    public boolean sendAudio(WrappedNativeAudioFrame buffer) {
        synchronized (lock) {
            return loggedIn.get() && nativeSendAudio(nativeHandle, buffer) == 0;
        }
    }

    /**
     * Returns 0 when not initialized, the same value as a session that has sent nothing.
     */
    public long getSessionTotalSendBytes() {
        synchronized (lock) {
            if (initialized) {
                return nativeGetSessionTotalSendBytes(nativeHandle);
            }
            return 0;
        }
    }

    public long getSessionTotalRecvBytes() {
        synchronized (lock) {
            if (initialized) {
                return nativeGetSessionTotalRecvBytes(nativeHandle);
            }
            return 0;
        }
    }

    /**
     * ****************************** 设置模式 ******************************
     */
    public boolean setRtcMode(boolean callOrChat) {
        // callOrChat true is sent to native as mode 2 and false as mode 1.
        synchronized (lock) {
            if (initialized) {
                Trace.i(TAG, "set rtc mode " + (callOrChat ? 2 : 1));
                return nativeSetMode(nativeHandle, callOrChat ? 2 : 1) == 0;
            } else {
                Trace.w(TAG, "set rtc mode warning");
                return false;
            }
        }
    }

    public boolean setAudience(boolean isAudience) {
        synchronized (lock) {
            if (initialized) {
                Trace.i(TAG, "set audience " + isAudience);
                return nativeSetAudience(nativeHandle, isAudience) == 0;
            } else {
                Trace.w(TAG, "set audience warning");
                return false;
            }
        }
    }

    /**
     * ****************************** 设置网络类型 ******************************
     */
    public boolean setNetType(int type) {
        // The log comes before the lock, so it appears even when the call fails. The platform
        // network type is mapped through NetCodeMapper before it reaches native.
        Trace.i(TAG, "set net type:" + type);
        synchronized (lock) {
            if (initialized) {
                return nativeSetNetType(nativeHandle, NetCodeMapper.mapNetTypeToCode(type)) == 0;
            } else {
                Trace.e(TAG, "set net type error, not initialized!");
            }
            return false;
        }
    }


    public boolean setAudioBitrateRttThreshold(int maxKbps, int minKbps, int rttMax, int rttMin){
        Trace.i(TAG, "set audio bitrate threshold and rtt, max:" + maxKbps + " kbps, min:" + minKbps + " kbps" + ", rtt_max:" + rttMax + ", rtt_min:" + rttMin);
        synchronized (lock) {
            if (initialized) {
                return nativeSetAudioBitrateRttThreshold(nativeHandle, maxKbps, minKbps, rttMax, rttMin) == 0;
            } else {
                Trace.e(TAG, "set audio bitrate and rtt error, not initialized!");
            }
            return false;
        }
    }

    public boolean setVideoBitrateThreshold(int maxKbps, int minKbps){
        Trace.i(TAG, "set video bitrate threshold, max:" + maxKbps + " kbps, min:" + minKbps + " kbps");
        synchronized (lock) {
            if (initialized) {
                return nativeSetVideoBitrateThreshold(nativeHandle, maxKbps, minKbps) == 0;
            } else {
                Trace.e(TAG, "set video bitrate error, not initialized!");
            }
            return false;
        }
    }

    public boolean setEncodeUsageThresholdPercent(int high, int low) {
        synchronized (lock) {
            if (initialized) {
                // Succeeds on any non-negative native result, unlike the other setters here, which
                // need exactly 0.
                return  nativeSetEncodeUsageThresholdPercent(nativeHandle, high, low) >= 0;
            } else {
                Trace.e(TAG, "set setHighEncodeUsageThresholdPercent error, not initialized!");
            }
            return false;
        }
    }


    public boolean setLiveUrl(String liveUrl) {
        synchronized (lock) {
            if (initialized) {
                return nativeSetLiveUrl(nativeHandle, liveUrl) == 0;
            } else {
                Trace.e(TAG, "set live url error, not initialized!");
            }
            return false;
        }
    }

    /**
     * ****************************** 获取会话信息 ******************************
     */
    public SessionInfo getSessionInfo() {
        synchronized (lock) {
            // Gated on initialized and loginAttempted rather than loggedIn. After logout() clears
            // it, an empty SessionInfo is returned.
            if (initialized && loginAttempted.get()) {
                return nativeGetSessionInfo(nativeHandle);
            } else {
                return SessionInfo.obtain();
            }
        }
    }

    /**
     * @return 是否设置成功
     */
    public boolean setQosParams(
            int videoEncoderMode, int videoEncoderCodec, int netType, int audioProfile,
            boolean audioFullBand, int bitrateMode, int minKeepBitrateMode, int
            minKeepAudioMode, boolean audioQosRollback, int videoArqMode, int videoFps) {
        Trace.i(TAG, "set qos, video encode mode：" + videoEncoderMode + ", video encode codec:" + videoEncoderCodec
                + ", net:" + netType +", audio profile:" + audioProfile + ", audio fullBand:" + audioFullBand
                + ", video bitrate mode:" + bitrateMode + ", turn off video: " + minKeepBitrateMode
                + ", min keep audio mode: " + minKeepAudioMode + ", music qos rollback: " + audioQosRollback
                + ", arq mode: " + videoArqMode + ", frame rate: " + videoFps);

        // Rollback forces audioProfile to 0. The flag itself is not passed to native, and the log
        // above shows the profile as given before this change.
        if (audioQosRollback) {
            audioProfile = 0;
        }

        synchronized (lock) {
            if (initialized) {
                return nativeSetQosParams(
                        nativeHandle, videoEncoderMode, videoEncoderCodec, NetCodeMapper.mapNetTypeToCode(netType), audioProfile, audioFullBand,
                        bitrateMode, minKeepBitrateMode, minKeepAudioMode, videoArqMode, videoFps) == 0;
            } else {
                Trace.e(TAG, "set video qos params error, not initialized!");
            }
            return false;
        }
    }

    /**
     * @param profile 分辨率
     * @param netType 网络类型
     * @return 视频默认码率
     */
    public int getVideoDefaultBitrate(PublishVideoProfile profile, int netType) {
        // Falls back to 800 both when native returns 0 or less and when the engine is not
        // initialized.
        synchronized (lock) {
            if (initialized) {
                int bitrate = nativeGetVideoDefaultBitrate(nativeHandle, profile, NetCodeMapper.mapNetTypeToCode(netType));
                if (bitrate <= 0) {
                    Trace.e(TAG, "get video default bitrate internal error!!!!");
                    bitrate = 800;
                }
                return bitrate;
            } else {
                Trace.e(TAG, "get video default bitrate error, not initialized!");
            }
            return 800;
        }
    }

    public int getLowStreamPublishResolutionLevel(int mainStreamWidth) {
        synchronized (lock) {
            if (initialized) {
                // Falls back to level 1 on a native result of 0 or less, and also when not
                // initialized.
                int level = nativeGetLowStreamPublishResolutionLevel(nativeHandle, mainStreamWidth);
                if (level <= 0) {
                    Trace.e(TAG, "get low stream publish internal error!!!!");
                    level = 1;
                }
                return level;
            } else {
                Trace.e(TAG, "get low stream publish error, not initialized!");
            }
            return 1;
        }
    }

    public boolean setVideoRealInfo(int width, int height, int bitrate, int fps) {
        synchronized (lock) {
            if (initialized) {
                // width is an int here and is widened to the long parameter of the native call.
                return nativeSetVideoRealInfo(nativeHandle, width, height, bitrate, fps) == 0;
            } else {
                Trace.e(TAG, "set video real bitrate error, not initialized!");
                return false;
            }
        }
    }

    /**
     * ****************************** 获取状态回调 ******************************
     */
    public RemoteClientStats getUserStats(long uid) {
        // When not logged in, the stats getters from here on return an object from obtain()
        // instead of null.
        synchronized (lock) {
            if (loggedIn.get()) {
                return nativeGetUserStats(nativeHandle, uid);
            } else {
                return RemoteClientStats.obtain();
            }
        }
    }
    public VideoJitterStats getVideoJitterBufferStats(long uid){
        synchronized (lock) {
            if (loggedIn.get()) {
                return nativeGetVideoJitterBufferStats(nativeHandle, uid);
            } else {
                return VideoJitterStats.obtain();
            }
        }
    }

    public NetStatInfo getNetStatInfo() {
        synchronized (lock) {
            if (loggedIn.get()) {
                return nativeGetNetStatInfo(nativeHandle);
            } else {
                return NetStatInfo.obtain();
            }
        }
    }

    public boolean requestKeyFrame(long uid, int mediatype) {
        Trace.i(TAG, "request key frame:" + uid + " , type : " + mediatype);
        synchronized (lock) {
            if (loggedIn.get()) {
                return nativeRequestKeyFrame(nativeHandle, uid, mediatype) == 0;
            } else {
                Trace.e(TAG, "request key frame error, not logined!");
            }
            return false;
        }
    }

    /**
     * When logged in, it takes one transmit snapshot and one receive snapshot, replaces a null one
     * with an empty stats map, wraps both in a single RtcStatsEvent and passes it to
     * TelemetryManager. When not logged in it does nothing.
     */
    public void reportOnceStats(long jid, long uid) {
        synchronized (lock) {
            if (loggedIn.get()) {
                RTCStats txStat = nativeGetOnceNetStatInfo(nativeHandle);
                if(txStat == null){
                    Trace.w(TAG,"get net tx stat error");
                    txStat  = new RTCStats(Collections.emptyMap());
                }
				
                RTCStats rxStat = nativeGetOnceUserStats(nativeHandle);
                if(rxStat == null){
                    Trace.w(TAG,"get net rx stat error");
                    rxStat  = new RTCStats(Collections.emptyMap());
                }
				
                RtcStatsEvent statsEvent = new RtcStatsEvent(jid, uid, txStat);
                statsEvent.addRxStats(rxStat);
                TelemetryManager.addEvent(statsEvent);
            }
        }
    }
	
    public AudioRxInfo getAudioRxInfo(long uid) {
        synchronized (lock) {
            if (loggedIn.get()) {
                return nativeGetAudioRxInfo(nativeHandle, uid);
            } else {
                return AudioRxInfo.obtain();
            }
        }
    }

    public AVSyncStat getAVSyncStat(long uid) {
        synchronized (lock) {
            if (loggedIn.get()) {
                return nativeGetAVSyncStat(nativeHandle, uid);
            } else {
                return AVSyncStat.obtain();
            }
        }
    }

    /**
     * @param codecType 音频编解码格式
     * @return 是否设置成功
     */
    public boolean setAudioCodecType(int codecType) {
        synchronized (lock) {
            if (initialized) {
                return nativeSetAudioCodecType(nativeHandle, codecType) == 0;
            } else {
                Trace.e(TAG, "set audio codec error, not initialized!");
            }
            return false;
        }
    }

    /**
     * @param rate 音频质量（采样率）
     * @return 是否设置成功
     */
    public boolean setAudioQualityMode(int rate) {
        synchronized (lock) {
            if (initialized) {
                // The sample rate is converted to the native code by NetCodeMapper before it is
                // sent.
                return nativeSetAudioQualityMode(nativeHandle, NetCodeMapper.mapSampleRateToCode(rate)) == 0;
            } else {
                Trace.e(TAG, "set audio quality error, not initialized!");
            }
            return false;
        }
    }

    /**
     * @param rate 音频码率
     * @return 是否设置成功
     */
    public boolean setAudioBitrate(int rate) {
        synchronized (lock) {
            if (initialized) {
                return nativeSetAudioBitrate(nativeHandle, rate) == 0;
            } else {
                Trace.e(TAG, "set audio bitrate error, not initialized!");
            }
            return false;
        }
    }

    /**
     * Needs only initialized, not loggedIn. It turns the jitter state off and then on again and
     * ignores both native results.
     */
    public void resetVideoJitter(long uid) {
        Trace.i(TAG, "reset video jitter:" + uid);
        synchronized (lock) {
            if (initialized) {
                nativeSetVideoJitterState(nativeHandle, uid, false);
                nativeSetVideoJitterState(nativeHandle, uid, true);
            }
        }
    }
	
    public boolean stopVideoReceiving(long uid){
        Trace.i(TAG, "stop video receiving:" + uid);
        synchronized (lock) {
            boolean rs = false;
            if(loggedIn.get()){
                // Returns false both when not logged in and when native returns non-zero.
                rs = nativeSetVideoJitterState(nativeHandle, uid, false) == 0;
                Trace.i(TAG, "stop video receiving res:"+rs);
            }else{
                Trace.e(TAG, "stop video receiving error, not logined!");
            }
            return rs;
        }
    }
	
    public boolean startVideoReceiving(long uid) {
        Trace.i(TAG, "start video receiving:" + uid);
        synchronized (lock) {
            boolean rs = false;
            if(loggedIn.get()){
                rs = nativeSetVideoJitterState(nativeHandle, uid, true) == 0;
                Trace.i(TAG, "start video receiving res:"+rs);
            }else{
                Trace.e(TAG, "start video receiving error, not logined!");
            }
            return rs;
        }
    }

    /**
     * Returns the native code as is, and -1 when not logged in. In the publish and subscribe
     * methods the error log also carries code -300000.
     */
    public int publishVideo(ArrayList<PublishVideoProfile> listVideoProfile) {
        synchronized (lock) {
            if (loggedIn.get()) {
                return nativePublishVideo(nativeHandle, listVideoProfile);
            } else {
                Trace.e(TAG, -300000L, "publish video error, not logined!");
            }
            return -1;
        }
    }

    public int unpublishVideo() {
        synchronized (lock) {
            if (loggedIn.get()) {
                return nativeUnpublishVideo(nativeHandle);
            } else {
                Trace.e(TAG, -300000L, "un publish video error, not logined!");
            }
            return -1;
        }
    }

    public int subscribeVideo(long uid, int streamType) {
        synchronized (lock) {
            if (loggedIn.get()) {
                return nativeSubscribeVideo(nativeHandle, uid, streamType);
            } else {
                Trace.e(TAG, -300000L, "subscribe video error, not logined! uid = " + uid);
            }
            return -1;
        }
    }

    public int unsubscribeVideo(long uid) {
        synchronized (lock) {
            if (loggedIn.get()) {
                return nativeUnsubscribeVideo(nativeHandle, uid);
            } else {
                Trace.e(TAG, -300000L, "un subscribe video error, not logined! uid = " + uid);
            }
            return -1;
        }
    }

    public int subscribeActiveAudio() {
        synchronized (lock) {
            if (loggedIn.get()) {
                return nativeSubscribeActiveAudio(nativeHandle);
            } else {
                Trace.e(TAG, -300000L, "subscribe active audio error, not logined!");
            }
            return -1;
        }
    }

    public int unsubscribeActiveAudio() {
        synchronized (lock) {
            if (loggedIn.get()) {
                return nativeUnsubscribeActiveAudio(nativeHandle);
            } else {
                Trace.e(TAG, -300000L, "un subscribe active audio error, not logined!");
            }
            return -1;
        }
    }

    /**
     * The native result is ignored, and nothing happens when the engine is not initialized.
     */
    public void setLogLevel(int level) {
        synchronized (lock) {
            if (initialized) {
                nativeSetLogLevel(nativeHandle, level);
            }
        }
    }

    public void setNewConfig(NEMediaEngineConfig config) {
        synchronized (lock) {
            if (initialized) {
                nativeSetNewConfig(nativeHandle, config);
            }
        }
    }

    /**
     * ****************************** native方法 ******************************
     */
    private int createNativeEngine(NEMediaEngineSink sink) {
        // Stores the handle first, then maps a 0 handle to -1 so init can treat any non-zero
        // result as failure.
        nativeHandle = nativeCreate(sink);
        return nativeHandle == 0 ? -1 : 0;
    }

    /**
     * Receives the sink. The returned handle is what every other instance native takes as its
     * first argument.
     */
    private native long nativeCreate(NEMediaEngineSink sink);

    private native int nativeDispose(long handle);

    private native int nativeLogin(long handle, NEMediaEngineConfig config, LoginExtraConfig extraConfig);

    private native int nativeLogout(long handle, int freezeTime, int relogoutGapTime, int totalTimeout);

    private native int nativeRelogin(long handle);

    private native int nativeSendVideo(long handle, byte[] data, int len, int width, int height,
                                       int degree, int sei);

    private native WrappedNativeAudioFrame nativeGetAudio(long handle, long uid, int limit);

    private native int nativeSendAudio(long handle, WrappedNativeAudioFrame buffer);

    private native long nativeGetSessionTotalSendBytes(long handle);

    private native long nativeGetSessionTotalRecvBytes(long handle);

    private native int nativeSetMode(long handle, int mode);

    private native int nativeSetAudience(long handle, boolean audience);

    private native int nativeSetNetType(long handle, int type);

    private native int nativeSetAudioBitrateRttThreshold(long handle, int maxKbps, int minKbps, int rttMax, int rttMin);

    private native int nativeSetVideoBitrateThreshold(long handle, int maxKbps, int minKbps);

    private native int nativeSetEncodeUsageThresholdPercent(long handle, int high, int low);

    private native int nativeSetLiveUrl(long handle, String liveUrl);

    private native SessionInfo nativeGetSessionInfo(long handle);

    private native int nativeSetQosParams(long handle, int videoEncoderMode, int videoEncoderCodec, int netType,
                                          int audioProfile, boolean audioFullBand, int bitrateMode, int minKeepBitrateMode,
                                          int minKeepAudioMode, int videoArqMode, int videoFps);

    private native int nativeGetVideoDefaultBitrate(long handle, PublishVideoProfile profile, int netType);

    private native int nativeGetLowStreamPublishResolutionLevel(long handle, int mainStreamWidth);

    /**
     * Declares width as long, while the other dimensions are int.
     */
    private native int nativeSetVideoRealInfo(long handle, long width, int height, int bitrate, int fps);

    /**
     * Static native, called without a handle.
     */
    public static native int nativeVersion();

    private native RemoteClientStats nativeGetUserStats(long handle, long uid);

    private native VideoJitterStats nativeGetVideoJitterBufferStats(long handle, long uid);

    private native NetStatInfo nativeGetNetStatInfo(long handle);

    private native int nativeRequestKeyFrame(long handle, long uid, int mediaType);

    /**
     * receiving false stops and true starts the video jitter state for uid.
     */
    private native int nativeSetVideoJitterState(long handle, long uid, boolean receiving);

    private native RTCStats nativeGetOnceNetStatInfo(long handle);

    private native RTCStats nativeGetOnceUserStats(long handle);

    private native AudioRxInfo nativeGetAudioRxInfo(long handle, long uid);

    private native AVSyncStat nativeGetAVSyncStat(long handle, long uid);

    private native int nativeSetAudioCodecType(long handle, int codecType);

    private native int nativeSetAudioQualityMode(long handle, int rate);

    private native int nativeSetAudioBitrate(long handle, int bitrate);

    private native int nativePublishVideo(long handle, ArrayList<PublishVideoProfile> listVideoProfile);

    private native int nativeUnpublishVideo(long handle);

    private native int nativeSubscribeVideo(long handle, long uid, int streamType);

    private native int nativeUnsubscribeVideo(long handle, long uid);

    private native int nativeSubscribeActiveAudio(long handle);

    private native int nativeUnsubscribeActiveAudio(long handle);

    /**
     * Returns an int that setLogLevel discards.
     */
    private native int nativeSetLogLevel(long handle, int level);

    private native void nativeSetNewConfig(long handle, NEMediaEngineConfig config);
}
