/*
 * Wraps a native media engine behind one Java object that owns the native handle and checks
 * lifecycle flags before every native call. init creates the engine and acquires Trace. login,
 * logout and relogin move through the session states kept in loggedIn, hasSession and loggedOut.
 * dispose frees the handle directly if not logged in; otherwise it logs out and starts a checker
 * thread that retries dispose every 50 ms, with a timeout path as a backstop. Every public method
 * that passes the handle does so under the single lock, so a flag check and its native call cannot
 * interleave with dispose. Setters need only initialization, while media, stats and subscription
 * calls need a successful login.
 */
package com.netease.nrtc.internal;

import android.os.Handler;
import android.os.HandlerThread;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.reporter.stats.NetStatsEvent;
import com.netease.nrtc.stats.AVSyncStat;
import com.netease.nrtc.stats.AudioRxInfo;
import com.netease.nrtc.stats.NetStatInfo;
import com.netease.nrtc.stats.RTCStats;
import com.netease.nrtc.stats.RemoteClientStats;
import com.netease.nrtc.stats.VideoJitterStats;
import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 音视频层接口对象
 */

public class NEMediaEngine {
    public static native int nativeVersion();

    /**
     * Native engine pointer; zero means there is no engine. Set by nativeCreate during init and
     * reset to zero right after nativeDispose.
     */
    private long engineHandle;
    /**
     * Read and written only inside the lock, which is why a plain boolean is enough here.
     */
    private boolean initialized = false;
    /**
     * True after nativeLogin returned 0 or after setLoggedIn(true). Gates the media, stats and
     * subscription calls, and dispose refuses to free the engine while it is set.
     */
    private AtomicBoolean loggedIn = new AtomicBoolean(false);
    /**
     * Set on every login attempt, even a failed one, and cleared by logout. Gates relogin and
     * getSessionInfo.
     */
    private AtomicBoolean hasSession = new AtomicBoolean(false);
    /**
     * Set once nativeLogout has been issued, so repeated logout calls, including the ones made by
     * the dispose retry loop, do not send it again. Cleared by init and login.
     */
    private AtomicBoolean loggedOut = new AtomicBoolean(false);
    private final Object lock = new Object();
    /**
     * Handed to nativeCreate and also told directly when a logout finishes without a native round
     * trip.
     */
    private NEMediaEngineSink sink;
    /**
     * Non-null only while the dispose checker thread is alive; startDisposeChecker uses it as the
     * "already running" marker.
     */
    private Handler disposeHandler;

    public NEMediaEngine(NEMediaEngineSink service) {
        this.sink = service;
    }

    /**
     * Static, so it needs neither an engine instance nor the lock.
     */
    public static int getVersion() {
        return nativeVersion();
    }

    /**
     * Idempotent: a second call only logs and returns true. All three session flags are reset so
     * that a re-init after dispose starts clean.
     */
    public boolean init() {
        synchronized (lock) {
            if (!initialized) {
                Trace.acquire();
                loggedIn.set(false);
                hasSession.set(false);
                loggedOut.set(false);
                // createNativeEngine returns 0 only when nativeCreate produced a non-zero handle.
                // On failure the Trace reference taken just above is released, so acquire and
                // release stay paired.
                initialized = createNativeEngine(sink) == 0;
                Trace.logInfo("NEMediaEngine", "net engine init -> " + initialized);
                if (!initialized) {
                    Trace.release();
                }
            } else {
                Trace.logInfo("NEMediaEngine", "net engine is already init!");
            }
            return initialized;
        }
    }

    /**
     * Returns true once the engine is gone, or if it was never initialized. Example: while logged
     * in it returns false, issues logout and leaves the freeing to the checker thread.
     */
    public boolean dispose() {
        synchronized (lock) {
            if (initialized) {
                // The engine is not freed while logged in. Logout is requested first, and the
                // checker keeps calling dispose until loggedIn has been cleared, for example by
                // setLoggedIn(false).
                if (loggedIn.get()) {
                    startDisposeChecker();
                    logout(0, 0, 0);
                } else {
                    int res = nativeDispose(engineHandle);
                    // Zeroing the handle right after the free keeps a stale pointer from surviving
                    // in this object.
                    engineHandle = 0;
                    Trace.logInfo("NEMediaEngine", "dispose result " + res);
                    // Balances the Trace.acquire done by a successful init.
                    Trace.release();
                    initialized = false;
                }
            } else {
                Trace.logWarn("NEMediaEngine", "dispose warning, not initialized!");
            }
            return !initialized;
        }
    }

    /**
     * Runs under the lock, called from dispose. The null check keeps a single checker thread, so
     * repeated dispose calls do not spawn more threads.
     */
    private void startDisposeChecker() {
        if (disposeHandler == null) {
            Trace.logInfo("NEMediaEngine", "net engine dispose checker start");
            HandlerThread checkThread = new HandlerThread("nrtc_check");
            checkThread.start();
            disposeHandler = new Handler(checkThread.getLooper());
            // Two tasks go to the checker looper: a retry of dispose every 50 ms, and one task
            // after 2000 ms for the case where the logout callback never arrives.
            disposeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // dispose re-enters from the checker thread and takes the lock again. Its call
                    // to startDisposeChecker does nothing because disposeHandler is already set,
                    // and logout does nothing because loggedOut is already true.
                    if (!dispose()) {
                        //继续执行，直到释放成功
                        disposeHandler.postDelayed(this, 50);
                    } else {
                        // Quitting the looper ends the HandlerThread. Clearing the handler lets a
                        // later dispose start a fresh checker.
                        disposeHandler.getLooper().quit();
                        disposeHandler = null;
                    }
                }
            }, 50);

            //超时导致没有回调上来
            disposeHandler.postDelayed(new EngineTask(this), 2000);
        }
    }

    /**
     * Timeout path of the dispose checker. The sink is told the logout finished, since no native
     * callback did it, and dispose is then called once more.
     */
    final void onDisposeTimeout() {
        Trace.logWarn("NEMediaEngine", "net dispose timeout!");
        if (sink != null) {
            sink.onLogoutFinished();
        }
        //强制dispose
        dispose();
        // Stops the checker thread and clears the handler, so a later dispose can start a new
        // checker.
        disposeHandler.getLooper().quit();
        disposeHandler = null;
    }

    /**
     * Ignored before init. This is how outside code changes the login state that dispose and the
     * media calls depend on.
     */
    public void setLoggedIn(boolean isLoggedIn) {
        synchronized (lock) {
            if (initialized) {
                loggedIn.set(isLoggedIn);
            }
        }
    }

    /**
     * Returns the resulting login state. When already logged in it returns true without calling
     * native code. When not initialized it returns false.
     */
    public boolean login(NEMediaEngineConfig config, LoginExtraConfig extraConfig) {
        synchronized (lock) {
            if (initialized) {
                if (loggedIn.get()) {
                    Trace.logWarn("NEMediaEngine", "login warning, already logined!");
                } else {
                    Trace.logDebug("NEMediaEngine", "login -> " + config.toString());
                    int res = nativeLogin(engineHandle, config, extraConfig);
                    // loggedOut is cleared and hasSession set before the result is known. A failed
                    // native login therefore still leaves a session that relogin and
                    // getSessionInfo accept.
                    loggedOut.set(false);
                    hasSession.set(true);
                    loggedIn.set(res == 0);
                }
            } else {
                Trace.logError("NEMediaEngine", "login error, not initialized!");
            }
            return loggedIn.get();
        }
    }

    /**
     * The three arguments are passed straight to nativeLogout. They are logged under the labels
     * freeze, gap and timeout.
     */
    public void logout(int saveSession, int saveInterval, int saveScope) {
        synchronized (lock) {
            if (initialized) {
                if (loggedIn.get()) {
                    // Only the first call per login reaches native code. loggedIn is left
                    // unchanged here, so the logged-in calls keep working until
                    // setLoggedIn(false).
                    if (!loggedOut.get()) {
                        Trace.logInfo("NEMediaEngine", "logout, freeze:" + saveSession + ", gap:" + saveInterval + ", timeout:" + saveScope);
                        nativeLogout(engineHandle, saveSession, saveInterval, saveScope);
                        Trace.logInfo("NEMediaEngine", "logout -> OK");
                        loggedOut.set(true);
                        hasSession.set(false);
                    }
                } else {
                    Trace.logWarn("NEMediaEngine", "logout warning, not logined!");
                    // When there is no login to end, the sink is notified at once, so anyone
                    // waiting for a logout completion still hears back.
                    if (sink != null) {
                        sink.onLogoutFinished();
                    }
                }
            } else {
                Trace.logWarn("NEMediaEngine", "logout warning, not initialized!");
            }
        }
    }

    /**
     * Works only for a session that exists and was not logged out. It does not change any flag; it
     * reports whether the native call returned 0.
     */
    public boolean relogin() {
        synchronized (lock) {
            if (initialized && hasSession.get() && !loggedOut.get()) {
                int res = nativeRelogin(engineHandle);
                Trace.logInfo("NEMediaEngine", "relogin -> " + res);
                return res == 0;
            } else {
                return false;
            }
        }
    }

    /**
     * Frame paths take the lock, so dispose cannot free the native engine between the flag check
     * and the native call.
     */
    public boolean sendVideo(byte[] data, int width, int height, int size, int rotation, int fromType) {
        synchronized (lock) {
            return loggedIn.get() && nativeSendVideo(engineHandle, data, width, height, size, rotation, fromType) == 0;
        }
    }

    /**
     * Returns null, not an empty frame, when not logged in, so callers must handle null.
     */
    public WrappedNativeAudioFrame getAudio(long rollbackTimestamp, int sampleRate) {
        synchronized (lock) {
            return loggedIn.get() ? nativeGetAudio(engineHandle, rollbackTimestamp, sampleRate) : null;
        }
    }

    /**
     * False both when not logged in and when the native send fails; the two cases cannot be told
     * apart from the result.
     */
    public boolean sendAudio(WrappedNativeAudioFrame frame) {
        synchronized (lock) {
            return loggedIn.get() && nativeSendAudio(engineHandle, frame) == 0;
        }
    }

    /**
     * Reports 0 when the engine is not initialized.
     */
    public long getSessionTotalSendBytes() {
        synchronized (lock) {
            return initialized ? nativeGetSessionTotalSendBytes(engineHandle) : 0;
        }
    }

    public long getSessionTotalRecvBytes() {
        synchronized (lock) {
            return initialized ? nativeGetSessionTotalRecvBytes(engineHandle) : 0;
        }
    }

    /**
     * The boolean is mapped to a native mode code: true sends 2, false sends 1.
     */
    public boolean setRtcMode(boolean rtc) {
        synchronized (lock) {
            if (initialized) {
                Trace.logInfo("NEMediaEngine", "set rtc mode " + (rtc ? 2 : 1));
                return nativeSetMode(engineHandle, rtc ? 2 : 1) == 0;
            } else {
                Trace.logWarn("NEMediaEngine", "set rtc mode warning");
                return false;
            }
        }
    }

    public boolean setAudience(boolean audience) {
        synchronized (lock) {
            if (initialized) {
                Trace.logInfo("NEMediaEngine", "set audience " + audience);
                return nativeSetAudience(engineHandle, audience) == 0;
            } else {
                Trace.logWarn("NEMediaEngine", "set audience warning");
                return false;
            }
        }
    }

    /**
     * The value is logged before the lock is taken, then translated through EngineCodeMapper
     * before it reaches native code.
     */
    public boolean setNetType(int netType) {
        Trace.logInfo("NEMediaEngine", "set net type:" + netType);
        synchronized (lock) {
            if (initialized) {
                return nativeSetNetType(engineHandle, EngineCodeMapper.toEngineNetType(netType)) == 0;
            } else {
                Trace.logError("NEMediaEngine", "set net type error, not initialized!");
                return false;
            }
        }
    }

    /**
     * 设置码率运行时范围， 不能超过默认码率的范围
     * @param maxBitrateValue   码率最大值
     * @param minBitrateValue   码率最小值
     * @param maxRttValue    rtt 状态的上限
     * @param minRttValue    rtt 状态的下限
     * @return  是否设置成功，只有为0的时候才是成功的
     */
    public boolean setAudioBitrateRttThreshold(int maxBitrateValue, int minBitrateValue,int maxRttValue, int minRttValue) {
        Trace.logInfo("NEMediaEngine", "set audio bitrate threshold and rtt, max:" + maxBitrateValue
                + " kbps, min:" + minBitrateValue
                + " kbps, rtt_max:" + maxRttValue
                + ", rtt_min:" + minRttValue);
        synchronized (lock) {
            if (initialized) {
                return nativeSetAudioBitrateRttThreshold(engineHandle, maxBitrateValue, minBitrateValue, maxRttValue, minRttValue) == 0;
            } else {
                Trace.logError("NEMediaEngine", "set audio bitrate and rtt error, not initialized!");
                return false;
            }
        }
    }

    /**
     * 设置视频运行时动态码率范围
     * @param maxBitrateValue   最大范围
     * @param minBitrateValue   最小范围
     * @return  是否设置成功
     */
    public boolean setVideoBitrateThreshold(int maxBitrateValue, int minBitrateValue) {
        Trace.logInfo("NEMediaEngine", "set video bitrate threshold, max:" + maxBitrateValue
                + " kbps"
                + ", min:"
                + minBitrateValue
                + " kbps");
        synchronized (lock) {
            if (initialized) {
                return nativeSetVideoBitrateThreshold(engineHandle, maxBitrateValue, minBitrateValue) == 0;
            } else {
                Trace.logError("NEMediaEngine", "set video bitrate error, not initialized!");
                return false;
            }
        }
    }

    /**
     * 设置最大使用率
     * @return  是否设置成功
     */
    public boolean setHighEncodeUsageThresholdPercent(int value) {
        synchronized (lock) {
            if (initialized) {
                return nativeSetHighEncodeUsageThresholdPercent(engineHandle, value) >= 0;
            } else {
                Trace.logError("NEMediaEngine", "set setHighEncodeUsageThresholdPercent error, not initialized!");
                return false;
            }
        }
    }

    public boolean setLiveUrl(String liveUrl) {
        synchronized (lock) {
            if (initialized) {
                return nativeSetLiveUrl(engineHandle, liveUrl) == 0;
            } else {
                Trace.logError("NEMediaEngine", "set live url error, not initialized!");
                return false;
            }
        }
    }

    /**
     * When the gate fails, the caller gets a fresh object from SessionInfo.obtain() instead of
     * null.
     */
    public SessionInfo getSessionInfo() {
        synchronized (lock) {
            // Gated on initialized and hasSession. Info is available after a failed login but not
            // after logout or dispose.
            return initialized && hasSession.get() ? nativeGetSessionInfo(engineHandle) : SessionInfo.obtain();
        }
    }

    /**
     * The integer netType is translated through EngineCodeMapper, like in setNetType.
     */
    public boolean setQosParams(int mode, int codec, int netType, int profile, boolean fullband, int bitrateMod, int offVideo, int keepAudioMode, boolean rollback, int videoArqMode, int frameRate) {
        Trace.logInfo("NEMediaEngine", "set qos, video encode mode：" + mode + ", video encode codec:" + codec + ", net:" + netType
                + ", audio profile:" + profile
                + ", audio fullBand:" + fullband
                + ", video bitrate mode:" + bitrateMod
                + ", turn off video: " + offVideo
                + ", min keep audio mode: " + keepAudioMode
                + ", music qos rollback: " + rollback
                + ", arq mode: " + videoArqMode
                + ", frame rate: " + frameRate);
        // rollback affects the native call only by zeroing profile. Example: rollback=true,
        // profile=3 sends 0. The log above still shows 3 because it runs before this reset.
        if (rollback) { //音乐策略回退
            profile = 0;
        }
        synchronized (lock) {
            if (initialized) {
                return nativeSetQosParams(engineHandle, mode, codec, EngineCodeMapper.toEngineNetType(netType), profile, fullband, bitrateMod, offVideo, keepAudioMode, videoArqMode, frameRate) == 0;
            } else {
                Trace.logError("NEMediaEngine", "set video qos params error, not initialized!");
                return false;
            }
        }
    }

    /**
     * Falls back to 800 when the engine is not initialized or the native result is not positive.
     * Example: a native result of -1 returns 800, and 1200 is returned unchanged.
     */
    public int getVideoDefaultBitrate(PublishVideoProfile profile, int netType) {
        synchronized (lock) {
            if (initialized) {
                int bitrate = nativeGetVideoDefaultBitrate(engineHandle, profile, EngineCodeMapper.toEngineNetType(netType));
                if(bitrate <= 0){
                    Trace.logError("NEMediaEngine", "get video default bitrate internal error!!!!");
                    return 800;
                }
                return bitrate;
            } else {
                Trace.logError("NEMediaEngine", "get video default bitrate error, not initialized!");
                return 800;
            }
        }
    }

    /**
     * Needs only initialization, not login.
     */
    public boolean setVideoRealInfo(int videoMode, int codec, int width, int height) {
        synchronized (lock) {
            if (initialized) {
                return nativeSetVideoRealInfo(engineHandle, videoMode, codec, width, height) == 0;
            } else {
                Trace.logError("NEMediaEngine", "set video real bitrate error, not initialized!");
                return false;
            }
        }
    }

    /**
     * This and the following stats getters return an object from the type's obtain() when not
     * logged in, instead of calling native code.
     */
    public RemoteClientStats getUserStats(long nsTimeStamp) {
        synchronized (lock) {
            return loggedIn.get() ? nativeGetUserStats(engineHandle, nsTimeStamp) : RemoteClientStats.obtain();
        }
    }

    public VideoJitterStats getVideoJitterBufferStats(long nsTimeStamp) {
        synchronized (lock) {
            return loggedIn.get() ? nativeGetVideoJitterBufferStats(engineHandle, nsTimeStamp) : VideoJitterStats.obtain();
        }
    }

    public NetStatInfo getNetStatInfo() {
        synchronized (lock) {
            return loggedIn.get() ? nativeGetNetStatInfo(engineHandle) : NetStatInfo.obtain();
        }
    }

    /**
     * rotation is logged under the label "type" and passed through unchanged.
     */
    public boolean requestKeyFrame(long nsTimeStamp, int rotation) {
        Trace.logInfo("NEMediaEngine", "request key frame:" + nsTimeStamp + " , type : " + rotation);
        synchronized (lock) {
            if (loggedIn.get()) {
                return nativeRequestKeyFrame(engineHandle, nsTimeStamp, rotation) == 0;
            } else {
                Trace.logError("NEMediaEngine", "request key frame error, not logined!");
                return false;
            }
        }
    }

    /**
     * Builds one report from a transmit snapshot and a receive snapshot. It does nothing unless
     * logged in, and the report is sent while the lock is held.
     */
    public void reportNetStats(long sessionSn, long reportTimeInMills) {
        synchronized (lock) {
            if (loggedIn.get()) {
                RTCStats txStats = nativeGetOnceNetStatInfo(engineHandle);
                // A missing snapshot is replaced by one with an empty map, so the report is still
                // sent with whichever side is available.
                if (txStats == null) {
                    Trace.logWarn("NEMediaEngine", "get net tx stat error");
                    txStats = new RTCStats(Collections.emptyMap());
                }
                RTCStats rxStats = nativeGetOnceUserStats(engineHandle);
                if (rxStats == null) {
                    Trace.logWarn("NEMediaEngine", "get net rx stat error");
                    rxStats = new RTCStats(Collections.emptyMap());
                }
                // Uses EngineGlobals.appContext together with the caller's session serial number
                // and report time.
                NetStatsEvent stat = new NetStatsEvent(EngineGlobals.appContext, sessionSn, reportTimeInMills);
                stat.setTxStats(txStats);
                stat.setRxStats(rxStats);
                stat.report();
            }
        }
    }

    public AudioRxInfo getAudioRxInfo(long engineSn) {
        synchronized (lock) {
            return loggedIn.get() ? nativeGetAudioRxInfo(engineHandle, engineSn) : AudioRxInfo.obtain();
        }
    }

    public AVSyncStat getAVSyncStat(long engineSn) {
        synchronized (lock) {
            return loggedIn.get() ? nativeGetAVSyncStat(engineHandle, engineSn) : AVSyncStat.obtain();
        }
    }

    public boolean setAudioCodecType(int codec) {
        synchronized (lock) {
            if (initialized) {
                return nativeSetAudioCodecType(engineHandle, codec) == 0;
            } else {
                Trace.logError("NEMediaEngine", "set audio codec error, not initialized!");
                return false;
            }
        }
    }

    /**
     * The quality value is translated to an engine sample-rate code before the native call.
     */
    public boolean setAudioQualityMode(int quality) {
        synchronized (lock) {
            if (initialized) {
                return nativeSetAudioQualityMode(engineHandle, EngineCodeMapper.toEngineSampleRateCode(quality)) == 0;
            } else {
                Trace.logError("NEMediaEngine", "set audio quality error, not initialized!");
                return false;
            }
        }
    }

    public boolean setAudioBitrate(int bitrate) {
        synchronized (lock) {
            if (initialized) {
                return nativeSetAudioBitrate(engineHandle, bitrate) == 0;
            } else {
                Trace.logError("NEMediaEngine", "set audio bitrate error, not initialized!");
                return false;
            }
        }
    }

    /**
     * Turns the receiver for uid off and then on again. It needs only initialization, unlike start
     * and stop, which need login, and both native results are discarded.
     */
    public void resetVideoJitter(long uid) {
        Trace.logInfo("NEMediaEngine", "reset video jitter:" + uid);
        synchronized (lock) {
            if (initialized) {
                nativeSetVideoJitterState(engineHandle, uid, false);
                nativeSetVideoJitterState(engineHandle, uid, true);
            }
        }
    }

    /**
     * Returns false when not logged in, without calling native code; otherwise true only if the
     * native result is 0.
     */
    public boolean stopVideoReceiving(long uid) {
        Trace.logInfo("NEMediaEngine", "stop video receiving:" + uid);
        synchronized (lock) {
            boolean res = false;
            if (loggedIn.get()) {
                res = nativeSetVideoJitterState(engineHandle, uid, false) == 0;
                Trace.logInfo("NEMediaEngine", "stop video receiving res:" + res);
            } else {
                Trace.logError("NEMediaEngine", "stop video receiving error, not logined!");
            }
            return res;
        }
    }

    public boolean startVideoReceiving(long uid) {
        Trace.logInfo("NEMediaEngine", "start video receiving:" + uid);
        synchronized (lock) {
            boolean res = false;
            if (loggedIn.get()) {
                res = nativeSetVideoJitterState(engineHandle, uid, true) == 0;
                Trace.logInfo("NEMediaEngine", "start video receiving res:" + res);
            } else {
                Trace.logError("NEMediaEngine", "start video receiving error, not logined!");
            }
            return res;
        }
    }


    /**
     * Hands a changed login config (a new token, new addresses) to the running native engine.
     */
    public void setNewConfig(NEMediaEngineConfig config) {
        synchronized (lock) {
            if (initialized) {
                nativeSetNewConfig(engineHandle, config);
            }
        }
    }

    /**
     * This and the following publish and subscribe calls return the native result unchanged, or -1
     * after logging an error when not logged in.
     */
    public int publishVideo(ArrayList<PublishVideoProfile> profileArrayList) {
        synchronized (lock) {
            if (loggedIn.get()) {
                return nativePublishVideo(engineHandle, profileArrayList);
            }
            Trace.logError("NEMediaEngine",-300000L, "publish video error, not logined!");
            return -1;
        }
    }

    public int unpublishVideo() {
        synchronized (lock) {
            if (loggedIn.get()) {
                return nativeUnpublishVideo(engineHandle);
            }
            Trace.logError("NEMediaEngine",-300000L, "un publish video error, not logined!");
            return -1;
        }
    }

    /**
     * profile is passed to native code untouched; the uid is included in the error log.
     */
    public int subscribeVideo(long uid,int profile) {
        synchronized (lock) {
            if (loggedIn.get()) {
                return nativeSubscribeVideo(engineHandle, uid, profile);
            }
            Trace.logError("NEMediaEngine",-300000L, "subscribe video error, not logined! uid = " + uid);
            return -1;
        }
    }

    public int unsubscribeVideo(long uid) {
        synchronized (lock) {
            if (loggedIn.get()) {
                return nativeUnsubscribeVideo(engineHandle, uid);
            }
            Trace.logError("NEMediaEngine",-300000L, "un subscribe video error, not logined! uid = " + uid);
            return -1;
        }
    }

    public int subscribeActiveAudio() {
        synchronized (lock) {
            if (loggedIn.get()) {
                return nativeSubscribeActiveAudio(engineHandle);
            }
            Trace.logError("NEMediaEngine",-300000L, "subscribe active audio error, not logined!");
            return -1;
        }
    }

    public int unsubscribeActiveAudio() {
        synchronized (lock) {
            if (loggedIn.get()) {
                return nativeUnsubscribeActiveAudio(engineHandle);
            }
            Trace.logError("NEMediaEngine",-300000L, "un subscribe active audio error, not logined!");
            return -1;
        }
    }

    /**
     * As a side effect, stores the new handle in engineHandle; a zero handle maps to -1 and any
     * other value to 0.
     */
    private int createNativeEngine(NEMediaEngineSink service) {
        engineHandle = nativeCreate(service);
        if (engineHandle == 0) {
            return -1;
        } else {
            return 0;
        }
    }

    private native void nativeSetNewConfig(long handle, NEMediaEngineConfig config);

    private native long nativeCreate(NEMediaEngineSink aosSink);

    private native int nativeDispose(long handle);

    private native int nativeLogin(long handle, NEMediaEngineConfig config, LoginExtraConfig extConf);

    private native int nativeLogout(long handle, int saveSession, int saveInterval, int saveScope);

    private native int nativeRelogin(long handle);

    private native int nativeSendVideo(long handle, byte[] msg, int msgSize, int width, int height, int rotation, int encoding);

    private native WrappedNativeAudioFrame nativeGetAudio(long handle, long rollbackTimestamp, int outSampleRate);

    private native int nativeSendAudio(long handle, WrappedNativeAudioFrame frame);

    private native long nativeGetSessionTotalSendBytes(long handle);

    private native long nativeGetSessionTotalRecvBytes(long handle);

    private native int nativeSetMode(long handle, int mode);

    private native int nativeSetAudience(long handle, boolean audience);

    private native int nativeSetNetType(long handle, int netType);

    private native int nativeSetAudioBitrateRttThreshold(long handle, int max, int min, int rttMax, int rttMin);

    private native int nativeSetVideoBitrateThreshold(long handle, int max, int min);

    private native int nativeSetLiveUrl(long handle, String url);

    private native SessionInfo nativeGetSessionInfo(long handle);

    private native int nativeSetQosParams(long handle, int mode, int codec, int netType, int audioProfile, boolean audioFullband, int bitrateMod, int offVideo, int keepAudioMode, int videoArqMode, int frameRate);

    private native int nativeGetVideoDefaultBitrate(long handle, PublishVideoProfile profile, int netType);

    private native int nativeSetVideoRealInfo(long handle, long videoMode, int codec, int width, int height);

    private native RemoteClientStats nativeGetUserStats(long handle, long nsTimeStamp);

    private native VideoJitterStats nativeGetVideoJitterBufferStats(long handle, long nsTimeStamp);

    private native NetStatInfo nativeGetNetStatInfo(long handle);

    private native int nativeRequestKeyFrame(long handle, long nsTimeStamp, int rotation);

    /**
     * The start, stop and reset callers pass true to start receiving for uid and false to stop it.
     */
    private native int nativeSetVideoJitterState(long handle, long uid, boolean isPublish);

    private native RTCStats nativeGetOnceNetStatInfo(long handle);

    private native RTCStats nativeGetOnceUserStats(long handle);

    private native AudioRxInfo nativeGetAudioRxInfo(long handle, long engineSn);

    private native AVSyncStat nativeGetAVSyncStat(long handle, long engineSn);

    private native int nativeSetAudioCodecType(long handle, int codec);

    private native int nativeSetAudioQualityMode(long handle, int quality);

    private native int nativeSetAudioBitrate(long handle, int bitrate);

    private native int nativePublishVideo(long handle, ArrayList<PublishVideoProfile> profileArrayList);

    private native int nativeUnpublishVideo(long handle);

    private native int nativeSubscribeVideo(long handle, long uid, int profile);

    private native int nativeUnsubscribeVideo(long handle, long uid);

    private native int nativeSubscribeActiveAudio(long handle);

    private native int nativeUnsubscribeActiveAudio(long handle);

    private native int nativeSetHighEncodeUsageThresholdPercent(long handle, int value);
}
