/*
 * Wraps a Netlib instance as a network session with a lifecycle, and relays that session's
 * callbacks to one NetEngineListener. Calls follow the order init, login, logout, dispose, and
 * each control method checks inited or logined under the shared lock, returning a failure value
 * when the state is wrong. init hands this object to netlib as its net_callback. Most cb_* methods
 * parse their string payload, log it and post a Runnable such as LoginResultTask to the
 * HandlerPoster handler; the Runnable's run calls a notify* method that forwards to the listener.
 * Video frames, audio frames, forced I-frames and dropped frames go to the listener directly on
 * the calling thread instead. A dispose issued while logged in is finished later by a checker
 * thread that has a timeout.
 */
package com.netease.nrtc.net;

import android.os.Handler;
import android.os.HandlerThread;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.HandlerUtils.HandlerPoster;

import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicBoolean;

public class NetEngine implements net_callback {

    /**
     * onVideoRecv, onAudioRecv, onForceIFrame, onVideoDropFrame and onAudioDecSrcSeq are called
     * synchronously from cb_* methods on whatever thread invoked them; the other callbacks are
     * reached through the notify* methods.
     */
    public interface NetEngineListener {

        void onAuthResult(auth_result result);

        void onConnected(rtc_parameter param);

        void onUserJoin(long id, user_info info);

        void onUserLeave(long id, int event);

        void onVideoRecv(byte [] data,long id,int width,int height,int rotation);

        void onAudioRecv(byte [] data,long id,int sampleRate,int channel,int frame,boolean interleaved);

        void onForceIFrame();

        void onVideoDropFrame(int milli, int code);

        void onServerDisconnected(int code);

        void onVoiceDisrecv();

        void onNetLogout();

        void onMediaModeChange(int mode);

        void onNetStateChange(long id, int event, NetTxStats stats);

        void onSendFrequencyChange(int fps);

        void onOtherNetChange(int event);

        void onP2pState(int state);

        void onVideoSendRateChange(int kbps, int fps, float quality);

        void onAudioSendRateChange(int kbps);

        void onAppNotify(byte [] command,long id);

        void onTrafficModeChange(int mode);

        void onPublicIpChange(String ip, boolean isPublic);

        void onAudioArqDelay(long ssrc, long rtt);

        /**
         * Its return value is handed straight back as the result of cb_audio_get_dec_src_seq, so
         * it must be computed synchronously.
         */
        long onAudioDecSrcSeq(long ssrc);
    }

    /**
     * Posts to the shared HandlerPoster handler and makes a second attempt if the first post
     * returns false; the result is false only when both attempts fail, and callers merely log that
     * case, so the event is dropped.
     */
    private boolean postTask(Runnable task) {
        boolean ret = HandlerPoster.getHandler().post(task);
        if (!ret) {
            ret = HandlerPoster.getHandler().post(task);
        }
        return ret;
    }

    /**
     * Guarded by lock; true from a successful netlib.init until dispose reaches netlib.release.
     */
    private boolean inited = false;

    /**
     * Atomic because sendPacket, sendArqPacket and sendCommand read it without the lock, and
     * cb_login and cb_logout_finish_callback write it without the lock.
     */
    private AtomicBoolean logined = new AtomicBoolean(false);
    /**
     * Together with logoutRequested this gates relogin; logoutRequested also ensures logout2 is
     * sent at most once per login.
     */
    private AtomicBoolean loginRequested = new AtomicBoolean(false);
    private AtomicBoolean logoutRequested = new AtomicBoolean(false);

    private Netlib netlib = new Netlib();

    private NetEngineListener listener;
    /**
     * Reused result holders: each stats getter resets and refills the same instance, so an object
     * returned earlier is overwritten by the next call to that getter.
     */
    private NetSessionInfo sessionInfo = new NetSessionInfo();
    private NetTxStats txStats = new NetTxStats();
    private NetRxStats rxStats = new NetRxStats();
    private VideoJitterStats videoJitterStats = new VideoJitterStats();
    private ArqStats arqStats = new ArqStats();
    /**
     * Non-null only while a dispose checker thread is running; startDisposeChecker also uses it as
     * the flag that blocks a second checker.
     */
    private Handler disposeHandler;
    /**
     * Monitor shared by the public control methods, the dispose checker's polling job and
     * handleDisposeTimeout.
     */
    private final Object lock = new Object();

    public NetEngine(NetEngineListener listener) {
        this.listener = listener;
    }

    public boolean init() {
        synchronized (lock) {
            // A repeated call only logs and returns true. The login flags are cleared before
            // netlib.init so that a re-init after dispose starts logged out.
            if (!inited) {
                Trace.open();
                logined.set(false);
                loginRequested.set(false);
                logoutRequested.set(false);
                // Passes this engine to netlib as its net_callback; a return of 0 counts as
                // success, any other value leaves the engine uninitialized.
                inited = (netlib.init(this) == 0);
                Trace.info("NetEngine", "net engine init -> " + inited);
                if (!inited) {
                    // Trace was opened above, so it is closed again here when init fails; this
                    // keeps open and close paired for the next attempt.
                    Trace.close();
                }
            } else {
                Trace.info("NetEngine", "net engine is already init!");
            }
            return inited;
        }
    }

    /**
     * Like the other plain setters, this forwards only when initialized and treats a netlib return
     * of 0 as success.
     */
    public boolean setRtcMode(int mode) {
        synchronized (lock) {
            if (inited) {
                Trace.info("NetEngine", "set rtc mode " + mode);
                return netlib.setMode2(mode) == 0;
            } else {
                Trace.warn("NetEngine", "set rtc mode warning");
                return false;
            }
        }
    }

    public boolean setAudience(boolean audience) {
        synchronized (lock) {
            if (inited) {
                Trace.info("NetEngine", "set audience " + audience);
                return netlib.setAudience2(audience) == 0;
            } else {
                Trace.warn("NetEngine", "set audience warning");
                return false;
            }
        }
    }

    public NetTxStats getTxStats() {
        synchronized (lock) {
            txStats.reset();
            // The logined check short-circuits, so netlib is not queried while logged out and a
            // zero-filled reset object is returned. A nonzero netlib result is only logged and the
            // same object is still returned.
            if (logined.get() && netlib.getTxStats2(txStats) != 0) {
                Trace.warn("NetEngine", "get net stats error");
            }
            return txStats;
        }
    }

    public NetSessionInfo getSessionInfo() {
        synchronized (lock) {
            sessionInfo.reset();
            if (logined.get() && netlib.getSessionInfo(sessionInfo) != 0) {
                Trace.warn("NetEngine", "get net session info error");
            }
            return sessionInfo;
        }
    }

    public NetRxStats getRxStats(long id) {
        synchronized (lock) {
            rxStats.reset();
            if (logined.get() && netlib.getRxStats2(id, rxStats) != 0) {
                Trace.warn("NetEngine", "get net remote stat info error");
            }
            return rxStats;
        }
    }

    public VideoJitterStats getVideoJitterStats(long id) {
        synchronized (lock) {
            videoJitterStats.reset();
            if (logined.get() && netlib.getVideoJitterStats2(id, videoJitterStats) != 0) {
                Trace.warn("NetEngine", "get video jitter stat error");
            }
            return videoJitterStats;
        }
    }

    public ArqStats getArqStats(long ssrc) {
        synchronized (lock) {
            arqStats.reset();
            if (logined.get() && netlib.getArqStats2(ssrc, arqStats) != 0) {
                Trace.warn("NetEngine", "get arq stat error");
            }
            return arqStats;
        }
    }

    /**
     * Logs before taking the lock. Returns false without calling netlib unless logined is set.
     */
    public boolean requestKeyFrame(long id) {
        Trace.info("NetEngine", "request key frame:" + id);
        synchronized (lock) {
            if (logined.get()) {
                return netlib.requestKeyFrame2(id) == 0;
            } else {
                Trace.error("NetEngine", "request key frame error, not logined!");
                return false;
            }
        }
    }

    /**
     * Disables and then re-enables jitter for the ssrc. There is no inited or logined check here,
     * and both netlib results are ignored.
     */
    public void resetVideoJitter(long ssrc) {
        Trace.info("NetEngine", "reset video jitter:" + ssrc);
        synchronized (lock) {
            netlib.disableVideoJitter(ssrc);
            netlib.enableVideoJitter(ssrc);
        }
    }

    /**
     * Maps to netlib.disableVideoJitter; returns false when not logged in, or when netlib returns
     * nonzero.
     */
    public boolean stopVideoReceiving(long id) {
        Trace.info("NetEngine", "stop video receiving:" + id);
        boolean ret = false;
        synchronized (lock) {
            if (logined.get()) {
                ret = netlib.disableVideoJitter(id) == 0;
                Trace.info("NetEngine", "stop video receiving res:" + ret);
            } else {
                Trace.error("NetEngine", "stop video receiving error, not logined!");
            }
        }
        return ret;
    }

    /**
     * Maps to netlib.enableVideoJitter; returns false when not logged in, or when netlib returns
     * nonzero.
     */
    public boolean startVideoReceiving(long id) {
        Trace.info("NetEngine", "start video receiving:" + id);
        boolean ret = false;
        synchronized (lock) {
            if (logined.get()) {
                ret = netlib.enableVideoJitter(id) == 0;
                Trace.info("NetEngine", "start video receiving res:" + ret);
            } else {
                Trace.error("NetEngine", "start video receiving error, not logined!");
            }
        }
        return ret;
    }

    /**
     * Returns true once the engine is no longer initialized. While logged in it cannot release
     * yet: it starts the checker, requests logout and returns false. The checker then calls
     * dispose again every 50 ms until cb_logout_finish_callback clears logined, and at that point
     * the else-branch releases netlib and closes Trace.
     */
    public boolean dispose() {
        synchronized (lock) {
            if (inited) {
                if (logined.get()) {
                    startDisposeChecker();
                    // logout does nothing once logoutRequested is set, so the repeated dispose
                    // calls made by the checker send logout2 only once.
                    logout(0, 0, 0);
                } else {
                    int ret = netlib.release();
                    Trace.info("NetEngine", "dispose result " + ret);
                    Trace.close();
                    inited = false;
                }
            } else {
                Trace.warn("NetEngine", "dispose warning, not initialized!");
            }
            return !inited;
        }
    }

    /**
     * Called with lock held. It starts a dedicated HandlerThread whose looper runs two jobs: a
     * poll every 50 ms that retries dispose, and a one-shot NetDisposeTimeoutTask at 2000 ms. If
     * logout finishes first, the poll quits the looper; otherwise the timeout forces completion
     * after about 40 polls.
     */
    private void startDisposeChecker() {
        if (null == disposeHandler) {
            Trace.info("NetEngine", "net engine dispose checker start");
            HandlerThread thread = new HandlerThread("nrtc_check");
            thread.start();
            disposeHandler = new Handler(thread.getLooper());
            disposeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // dispose re-enters the same monitor, which Java allows. Because
                    // disposeHandler is already set, the nested call does not start another
                    // checker.
                    synchronized (lock) {
                        if (!dispose()) {
                            disposeHandler.postDelayed(this, 50);
                        } else {
                            // Quitting the looper discards the still-pending timeout message, so
                            // handleDisposeTimeout does not run after a successful dispose.
                            disposeHandler.getLooper().quit();
                            disposeHandler = null;
                        }
                    }
                }
            }, 50);
            disposeHandler.postDelayed(new NetDisposeTimeoutTask(this), 2000);
        }
    }

    /**
     * Only acts after init and while not logged in; if the engine is already logged in, it returns
     * true without calling netlib. logined is first set from login2's immediate result (0 =
     * accepted) and is later overwritten by cb_login according to the server's auth code.
     */
    public boolean login(net_config conf) {
        synchronized (lock) {
            if (inited) {
                if (logined.get()) {
                    Trace.warn("NetEngine", "login warning, already logined!");
                } else {
                    int result = netlib.login2(conf);
                    for (String e : conf.toLog()) Trace.info("NetEngine", e);
                    Trace.info("NetEngine", "login -> " + result);
                    // These flags are set even when login2 fails, so relogin is still permitted
                    // after a rejected attempt, and a later logout can send logout2 again.
                    logoutRequested.set(false);
                    loginRequested.set(true);
                    logined.set(result == 0);
                }
            } else {
                Trace.error("NetEngine", "login error, not initialized!");
            }
            return logined.get();
        }
    }

    public boolean relogin() {
        synchronized (lock) {
            // Allowed only between login and logout, e.g. after login followed by logout,
            // logoutRequested is true and relogin returns false without calling netlib. It does
            // not check logined.
            if (inited && loginRequested.get() && !logoutRequested.get()) {
                int result = netlib.relogin2();
                Trace.info("NetEngine", "relogin -> " + result);
                return result == 0;
            } else {
                return false;
            }
        }
    }

    /**
     * The send paths skip the lock and rely only on the atomic logined flag, so they can run
     * concurrently with control calls. sendPacket forwards to sendAudio2, and sendArqPacket
     * forwards to sendVideo2.
     */
    public boolean sendPacket(byte[] data, int codec, int frame_time_ms) {
        return logined.get() && (netlib.sendAudio2(data, codec, frame_time_ms) == 0);
    }

    public boolean sendArqPacket(byte[] data, int codec, int ts_ms) {
        return logined.get() && (netlib.sendVideo2(data, codec, ts_ms) == 0);
    }

    public boolean sendCommand(String command, long to) {
        if (logined.get()) {
            // The length passed is the UTF-8 byte count, not the character count; for example,
            // three characters that include one two-byte character send 4 bytes.
            byte[] buffer = command.getBytes(Charset.forName("UTF-8"));
            return netlib.sendNotify2(buffer, buffer.length, to) == 0;
        } else {
            Trace.error("NetEngine", "set command error, not logined!");
            return false;
        }
    }

    /**
     * Allowed whenever initialized, even before login.
     */
    public boolean setLiveUrl(String url) {
        synchronized (lock) {
            if (inited) {
                return netlib.setLiveUrl2(url) == 0;
            } else {
                Trace.error("NetEngine", "set live url error, not initialized!");
                return false;
            }
        }
    }

    /**
     * Three cases. When uninitialized it only logs. When logged in it sends logout2 once and flips
     * the request flags, and completion arrives later through cb_logout_finish_callback. When not
     * logged in it calls cb_logout_finish_callback directly, so IdleTask is still posted and
     * logined stays false.
     */
    public void logout(int freeze, int gap, int flag) {
        Trace.info("NetEngine", "logout, freeze:" + freeze + ", gap:" + gap + ", timeout:" + flag);
        synchronized (lock) {
            if (inited) {
                if (logined.get()) {
                    if (!logoutRequested.get()) {
                        netlib.logout2(freeze, gap, flag);
                        Trace.info("NetEngine", "logout -> OK");
                        logoutRequested.set(true);
                        loginRequested.set(false);
                    }
                } else {
                    Trace.warn("NetEngine", "logout warning, not logined!");
                    cb_logout_finish_callback();
                }
            } else {
                Trace.warn("NetEngine", "logout warning, not initialized!");
            }
        }
    }

    /**
     * Returns 0 when not initialized, without calling netlib.
     */
    public long getSyncTime() {
        synchronized (lock) {
            return inited ? netlib.getTrafficRx() : 0;
        }
    }

    /**
     * Returns 0 when not initialized, without calling netlib.
     */
    public long getSyncOffset() {
        synchronized (lock) {
            return inited ? netlib.getTrafficTx() : 0;
        }
    }

    public boolean setNetType(int type) {
        Trace.info("NetEngine", "set net type:" + type);
        synchronized (lock) {
            if (inited) {
                return netlib.setNetType2(type) == 0;
            } else {
                Trace.error("NetEngine", "set net type error, not initialized!");
                return false;
            }
        }
    }

    public boolean setAudioBitrateAndRtt(int maxBr, int minBr, int maxRtt, int minRtt) {
        Trace.info("NetEngine", "set audio bitrate threshold and rtt, max:" + maxBr + " kbps, min:" + minBr + " kbps"
                + ", rtt_max:" + maxRtt + ", rtt_min:" + minRtt);
        synchronized (lock) {
            if (inited) {
                return netlib.setAudioRateAndRttThreshold2(maxBr, minBr, maxRtt, minRtt) == 0;
            } else {
                Trace.error("NetEngine", "set audio bitrate and rtt error, not initialized!");
                return false;
            }
        }
    }

    public boolean setVideoBitrateThreshold(int maxBr, int minBr) {
        Trace.info("NetEngine", "set video bitrate threshold, max:" + maxBr + " kbps, min:" + minBr + " kbps");
        synchronized (lock) {
            if (inited) {
                return netlib.setVideoRateThreshold2(maxBr, minBr) == 0;
            } else {
                Trace.error("NetEngine", "set video bitrate error, not initialized!");
                return false;
            }
        }
    }

    /**
     * Unlike the other setters, any non-negative netlib result counts as success, not only 0.
     */
    public boolean setVideoQuality(int quality) {
        Trace.info("NetEngine", "set video quality:" + quality);
        synchronized (lock) {
            if (inited) {
                return netlib.setVideoQuality2(quality) >= 0;
            } else {
                Trace.error("NetEngine", "set video quality error, not initialized!");
                return false;
            }
        }
    }

    public boolean setVideoQosParams(int codec, int bitrate, int auido, int profile, boolean fullband
            , int br_mode, int trunoff_video, int keep_audio, boolean rollback, int arq_mode) {
        Trace.info("NetEngine", "set qos, video encode mode：" + codec + ", video encode codec:" + bitrate
                + ", net:" + auido + ", audio profile:" + profile + ", audio fullBand:" + fullband
                + ", video bitrate mode:" + br_mode + ", turn off video: " + trunoff_video
                + ", min keep audio mode: " + keep_audio + ", music qos rollback: " + rollback
                + ", arq mode: " + arq_mode);
        // When rollback is set, the audio profile is forced to 0 before forwarding. The rollback
        // flag itself is not passed to netlib.
        if (rollback) {
            profile = 0;
        }
        synchronized (lock) {
            if (inited) {
                return netlib.setQosParams2(codec, bitrate, auido, profile, fullband
                        , br_mode, trunoff_video, keep_audio, arq_mode) == 0;
            } else {
                Trace.error("NetEngine", "set video qos params error, not initialized!");
                return false;
            }
        }
    }

    public boolean setVideoRealBitrate(int real_bitrate) {
        synchronized (lock) {
            if (inited) {
                return netlib.setVideoRealBitrate2(real_bitrate) == 0;
            } else {
                Trace.error("NetEngine", "set video real bitrate error, not initialized!");
                return false;
            }
        }
    }

    /**
     * Falls back to 800 both when uninitialized and when netlib returns 0 or a negative value;
     * e.g. a result of -1 becomes 800, while 1200 is returned unchanged.
     */
    public int getVideoDefaultBitrate(int width, int height, int fps, int level) {
        synchronized (lock) {
            if (inited) {
                int ret = netlib.getVideoDefaultBitrate2(width, height, fps, level);
                if (ret <= 0) {
                    Trace.error("NetEngine", "get video default bitrate internal error!!!!");
                    ret = 800;
                }
                return ret;
            } else {
                Trace.error("NetEngine", "get video default bitrate error, not initialized!");
                return 800;
            }
        }
    }

    /**
     * Returns 1 as the fallback size when not initialized.
     */
    public int getAudioJitterSize() {
        synchronized (lock) {
            if (inited) {
                return netlib.getAudioJitterBufferSize2();
            } else {
                Trace.error("NetEngine", "get audio jitter size error, not initialized!");
                return 1;
            }
        }
    }

    /**
     * logined is true only when the payload parses and its code is 200: 'code=200' gives true,
     * while 'code=403' or an unparsable payload gives false. This overrides the value login set
     * from login2. The result is posted even when it is null, so the listener always hears about
     * the attempt.
     */
    @Override
    public int cb_login(String login) {
        Trace.info("NetEngine", "cb_login");
        auth_result result = auth_result.unflatten(login);
        if (result != null && result.code == 200) {
            logined.set(true);
        } else {
            logined.set(false);
        }
        if (!postTask(new LoginResultTask(this, result))) {
            Trace.error("NetEngine", "cb_login post failed!!");
        }
        return 0;
    }

    /**
     * Like the other posting callbacks, this logs, wraps its arguments in a task and posts it, so
     * listener delivery happens on the HandlerPoster handler. A failed post is only logged and the
     * event is lost, and 0 is returned either way.
     */
    @Override
    public int cb_live(int live) {
        Trace.info("NetEngine", "cb_live: " + live);
        if (!postTask(new TrafficModeTask(this, live))) {
            Trace.error("NetEngine", "cb_live post failed!!");
        }
        return 0;
    }

    @Override
    public int cb_connected(String param_str) {
        Trace.info("NetEngine", "cb_connected");
        rtc_parameter param = rtc_parameter.unflatten(param_str);
        if (!postTask(new ParamTask(this, param))) {
            Trace.error("NetEngine", "cb_connected post failed!!");
        }
        return 0;
    }

    @Override
    public int cb_user_join(long id, String user_info_str) {
        Trace.info("NetEngine", "cb_user_join: id " + id + " , info " + user_info_str);
        user_info info = user_info.unflatten(user_info_str);
        if (!postTask(new UserInfoTask(this, id, info))) {
            Trace.error("NetEngine", "cb_user_join post failed!!");
        }
        return 0;
    }

    @Override
    public int cb_user_leave(long id, int type) {
        Trace.info("NetEngine", "cb_user_leave: id " + id + " , event " + type);
        if (!postTask(new IdCountTask(this, id, type))) {
            Trace.error("NetEngine", "cb_user_leave post failed!!");
        }
        return 0;
    }

    @Override
    public int cb_p2p_state(int p2p) {
        Trace.info("NetEngine", "cb_p2p_state: " + p2p);
        if (!postTask(new P2pStateTask(this, p2p))) {
            Trace.error("NetEngine", "cb_p2p_state post failed!!");
        }
        return 0;
    }

    /**
     * Delivered synchronously, with no posting and no copying, so the listener runs on the
     * callback's thread and any work it does delays the return to the caller.
     */
    @Override
    public int cb_video_recv(byte[] buffer, long ssrc, int type, int codec, int keyframe) {
        if (listener != null) {
            listener.onVideoRecv(buffer, ssrc, type, codec, keyframe);
        }
        return 0;
    }

    @Override
    public int cb_request_I_frame(long ssrc) {
        return 0;
    }

    @Override
    public int cb_force_I_frame() {
        if (listener != null) {
            listener.onForceIFrame();
        }
        return 0;
    }

    @Override
    public int cb_video_drop_frame(int milli, int code) {
        if (listener != null) {
            listener.onVideoDropFrame(milli, code);
        }
        return 0;
    }

    /**
     * Same direct, uncopied delivery as video frames.
     */
    @Override
    public int cb_audio_recv(byte[] buffer, long ssrc, int type, int code, int keyframe, boolean silence) {
        if (listener != null) {
            listener.onAudioRecv(buffer, ssrc, type, code, keyframe, silence);
        }
        return 0;
    }

    @Override
    public int cb_server_disconnected(int code) {
        Trace.info("NetEngine", "cb_server_disconnected: " + code);
        if (!postTask(new ServerDisconnectTask(this, code))) {
            Trace.error("NetEngine", "cb_server_disconnected post failed!!");
        }
        return 0;
    }

    @Override
    public int cb_peer_disconnected() {
        Trace.info("NetEngine", "cb_peer_disconnected");
        if (!postTask(new JoinIdleTask(this))) {
            Trace.error("NetEngine", "cb_peer_disconnected post failed!!");
        }
        return 0;
    }

    @Override
    public int cb_voice_disrecv_callback() {
        return 0;
    }

    @Override
    public int cb_mode_change(int net_mode) {
        return 0;
    }

    /**
     * The stats string is parsed here on the callback thread; only the resulting NetTxStats is
     * posted.
     */
    @Override
    public int cb_netstate_change(long id, int event, String stats_string) {
        NetTxStats stats = NetTxStats.fromString(stats_string);
        if (!postTask(new NetStateTask(this, id, event, stats))) {
            Trace.error("NetEngine", "cb_netstate_change post failed!!");
        }
        return 0;
    }

    @Override
    public int cb_audio_key_change(long id, int num) {
        return 0;
    }

    @Override
    public int cb_video_key_change(long id, int num) {
        return 0;
    }

    @Override
    public int cb_protocal_incompatible(int event) {
        Trace.info("NetEngine", "cb_protocal_incompatible: " + event);
        if (!postTask(new ProtocolIncompatibleTask(this, event))) {
            Trace.error("NetEngine", "cb_protocal_incompatible post failed!!");
        }
        return 0;
    }

    /**
     * Posts the same ProtocolIncompatibleTask as cb_protocal_incompatible, so both events reach
     * the listener through notifyOtherNetChange.
     */
    @Override
    public int cb_other_net_change(int event) {
        Trace.info("NetEngine", "cb_other_net_change: " + event);
        if (!postTask(new ProtocolIncompatibleTask(this, event))) {
            Trace.error("NetEngine", "cb_other_net_change post failed!!");
        }
        return 0;
    }

    @Override
    public int cb_send_frequency_change_callback(int fps) {
        Trace.info("NetEngine", "cb_send_frequency_change_callback: " + fps);
        if (!postTask(new SendFrequencyTask(this, fps))) {
            Trace.error("NetEngine", "cb_send_frequency_change_callback post failed!!");
        }
        return 0;
    }

    @Override
    public int cb_video_sendrate_change(int kbps, int fps, float scale) {
        Trace.debug("NetEngine", "cb_video_sendrate_change: " + kbps + "kbps, fps " + fps + ",scale " + scale);
        if (!postTask(new VideoSendRateTask(this, kbps, fps, scale))) {
            Trace.error("NetEngine", "cb_video_sendrate_change post failed!!");
        }
        return 0;
    }

    /**
     * Clearing logined is what lets a pending dispose poll take the release branch. Besides
     * netlib, this is also called directly by logout when not logged in and by
     * handleDisposeTimeout.
     */
    @Override
    public int cb_logout_finish_callback() {
        Trace.info("NetEngine", "cb_logout_finish_callback");
        logined.set(false);
        if (!postTask(new IdleTask(this))) {
            Trace.error("NetEngine", "cb_logout_finish_callback post failed!!");
        }
        return 0;
    }

    @Override
    public int cb_app_notify_recv(byte[] buffer, long ssrc) {
        // The copy gives the later-running ByteTask its own bytes, independent of any change to
        // buffer after this callback returns.
        byte[] data = new byte[buffer.length];
        System.arraycopy(buffer, 0, data, 0, data.length);
        if (!postTask(new ByteTask(this, data, ssrc))) {
            Trace.error("NetEngine", "cb_app_notify_recv post failed!!");
        }
        return 0;
    }

    @Override
    public int cb_audio_sendrate_change(int kbps) {
        Trace.info("NetEngine", "cb_audio_sendrate_change: " + kbps + " kbps");
        if (!postTask(new AudioSendRateTask(this, kbps))) {
            Trace.error("NetEngine", "cb_audio_sendrate_change post failed!!");
        }
        return 0;
    }

    @Override
    public int cb_net_log(int type, String log) {
        // Maps the numeric level to Trace: 0–3 go to error, 4 to warn, 5–6 to info, and 7 or any
        // other value to debug; e.g. type 6 logs at info.
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
                Trace.error("[VOIP]", log);
                break;
            case 4:
                Trace.warn("[VOIP]", log);
                break;
            case 5:
            case 6:
                Trace.info("[VOIP]", log);
                break;
            case 7:
            default:
                Trace.debug("[VOIP]", log);
                break;
        }
        return 0;
    }

    /**
     * Returns nothing, unlike the int-returning callbacks, and uses the same post-and-log pattern.
     */
    @Override
    public void cb_net_public_ip_change(String ip, boolean isPublic) {
        Trace.info("NetEngine", "cb_net_public_ip_change: " + ip + "@" + isPublic);
        if (!postTask(new NamedFlagTask(this, ip, isPublic))) {
            Trace.error("NetEngine", "cb_net_public_ip_change post failed!!");
        }
    }

    @Override
    public int cb_audio_set_arq_delay(long ssrc, long rtt) {
        Trace.info("NetEngine", "cb_audio_set_arq_delay: user= " + ssrc + ",arq_delay= " + rtt);
        if (!postTask(new RangeTask(this, ssrc, rtt))) {
            Trace.error("NetEngine", "cb_audio_set_arq_delay failed!!");
        }
        return 0;
    }

    /**
     * Answered synchronously from the listener because the value must be returned to the caller,
     * so this one cannot be posted.
     */
    @Override
    public long cb_audio_get_dec_src_seq(long ssrc) {
        return listener.onAudioDecSrcSeq(ssrc);
    }

    /**
     * Package-level entry points that the posted tasks call on the handler thread; each forwards
     * to the listener only when one is set.
     */
    final void notifyAudioArqDelay(long ssrc, long rtt) {
        if (listener != null) {
            listener.onAudioArqDelay(ssrc, rtt);
        }
    }

    final void notifyPublicIpChange(String ip, boolean isPublic) {
        if (listener != null) {
            listener.onPublicIpChange(ip, isPublic);
        }
    }

    final void notifyMediaModeChange(int mode) {
        if (listener != null) {
            listener.onMediaModeChange(mode);
        }
    }

    final void notifyAppNotify(byte[] data, long id) {
        if (listener != null) {
            listener.onAppNotify(data, id);
        }
    }

    final void notifyVoiceDisrecv() {
        if (listener != null) {
            listener.onVoiceDisrecv();
        }
    }

    final void notifyVideoSendRate(int kbps, int fps, float quality) {
        if (listener != null) {
            listener.onVideoSendRateChange(kbps, fps, quality);
        }
    }

    final void notifyP2pState(int p2pState) {
        if (listener != null) {
            listener.onP2pState(p2pState);
        }
    }

    final void notifySendFrequency(int fps) {
        if (listener != null) {
            listener.onSendFrequencyChange(fps);
        }
    }

    final void notifyOtherNetChange(int event) {
        if (listener != null) {
            listener.onOtherNetChange(event);
        }
    }

    final void notifyNetState(long id, int event, NetTxStats stats) {
        if (listener != null) {
            listener.onNetStateChange(id, event, stats);
        }
    }

    final void notifyNetLogout() {
        if (listener != null) {
            listener.onNetLogout();
        }
    }

    final void notifyServerDisconnected(int code) {
        if (listener != null) {
            listener.onServerDisconnected(code);
        }
    }

    final void notifyAudioSendRate(int kbps) {
        if (listener != null) {
            listener.onAudioSendRateChange(kbps);
        }
    }

    final void notifyUserLeave(long id, int event) {
        if (listener != null) {
            listener.onUserLeave(id, event);
        }
    }

    final void notifyUserJoin(long id, user_info info) {
        if (listener != null) {
            listener.onUserJoin(id, info);
        }
    }

    final void notifyConnected(rtc_parameter param) {
        if (listener != null) {
            listener.onConnected(param);
        }
    }

    final void notifyTrafficMode(int mode) {
        if (listener != null) {
            listener.onTrafficModeChange(mode);
        }
    }

    final void notifyAuthResult(auth_result authResult) {
        if (listener != null) {
            listener.onAuthResult(authResult);
        }
    }

    /**
     * Runs on the checker thread 2000 ms after the checker started, if logout has not completed by
     * then. It simulates logout completion so that logined is false and dispose takes the release
     * branch, then stops the checker looper and clears disposeHandler.
     */
    final void handleDisposeTimeout() {
        Trace.warn("NetEngine", "net dispose timeout!");
        cb_logout_finish_callback();
        synchronized (lock) {
            dispose();
            disposeHandler.getLooper().quit();
            disposeHandler = null;
        }
    }
}
