package com.netease.nrtc.engine.core;

import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.LongSparseArray;

import com.netease.nrtc.base.PermissionUtils;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.thread.ThreadUtils;
import com.netease.nrtc.compat2.CompatManager;
import com.netease.nrtc.compat2.ConfigKeys;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.VideoRxStatistics;
import com.netease.nrtc.engine.rawapi.VoiceRxStatistics;
import com.netease.nrtc.monitor.MonitorHolder;
import com.netease.nrtc.monitor.statistics.ConnectTimes;
import com.netease.nrtc.net.NetConnection;
import com.netease.nrtc.net.Netlib;
import com.netease.nrtc.net.auth_result;
import com.netease.nrtc.net.rtc_parameter;
import com.netease.nrtc.net.user_info;
import com.netease.nrtc.rec.RecordManager;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.utility.ReceiverUtils;
import com.netease.nrtc.utility.event.EventListener;
import com.netease.nrtc.utility.network.ConnectivityMonitor;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoEventListener;
import com.netease.nrtc.video.engine.VideoLevelHelper;
import com.netease.nrtc.video.gl.EglBase10;
import com.netease.nrtc.video.gl.EglBase14;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.VoiceEngineNative;
import com.netease.nrtc.voice.VoiceEventListener;
import com.netease.nrtc.voice.helper.VoiceCodecHelper;
import com.netease.nrtc.voice.device.AudioDeviceUtil;
import com.netease.nrtc.voice.device.manager.AudioDevice;
import com.netease.nrtc.voice.device.manager.AudioDeviceParams;
import com.netease.nrtc.voice.device.manager.AudioFocusListener;
import com.netease.nrtc.voice.device.manager.BluetoothManager;
import com.netease.nrtc.voice.device.manager.CallProximityManager;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLContext;

public final class RtcEngineImpl extends IRtcEngine
        implements RtcSignalling.SignallingListener, EngineCallback, NetConnection.NetCallback,
        RecordManager.RecordListener, RecordManager.RecListener, ConnectivityMonitor.ConnectivityListener,
        EventListener, VideoEventListener, VoiceEventListener, AudioDevice.AudioDeviceListener {

    private static final String TAG = "RtcEngineImpl";
    /**
     * Written in onCallEstablished as the lower of the local and remote protocol versions.
     */
    private static volatile int protocolVersion;
    private IRtcEventHandler eventHandler;
    private String logDir;
    private RtcConfig config;
    private final String appKey;
    private Map<Long, PeerSession> remoteUsers;
    NetConnection netClient;
    private RecordManager recorder;
    private VoiceEngine voiceEngine;
    private int[] scaleFactor;
    private AudioDevice audioDevice;
    private VideoEngine videoEngine;
    private int minBitrate;
    private int bitrateLimit;
    private int videoCodec;
    private int audioCodec;
    private boolean highProfileEnabled;
    private int encodeResolution;
    private int remoteDecodeResolution;
    private Handler handler;
    private RtcSignalling signalling;
    /**
     * Callbacks act only while the value is 3; any other state makes them log and return.
     */
    AtomicInteger state = new AtomicInteger(1);
    /**
     * Set once by onCallEstablished. Until then, onUserJoin queues users in pendingUsers.
     */
    private AtomicBoolean active = new AtomicBoolean(false);
    private AtomicBoolean joinPending = new AtomicBoolean(false);
    private AtomicBoolean reloginPending = new AtomicBoolean(false);
    private AtomicInteger reloginCount = new AtomicInteger(0);
    private boolean useEarpiece = false;
    private boolean p2pConnected = false;
    private int connectState;
    private String publicIp = "";
    private final MonitorHolder monitor;
    volatile int callMode = 0;
    int audioDefaultMode = 2;
    int audioProfile = 1;
    private int jitterSize = 1;
    int videoProfile = 3;
    final Object lock = new Object();
    /**
     * Holds users who joined before the call was established. They are replayed and cleared in
     * onCallEstablished.
     */
    private LongSparseArray<user_info> pendingUsers = new LongSparseArray<>();
    private boolean audioCallProximity;
    private boolean bMultiMode;
    boolean audioHighQuality;
    private int callTimeout;

    /**
     * A task built with a null handler dispatches nothing when run.
     */
    static abstract class EventTask
            implements Runnable
    {
        private IRtcEventHandler handler;

        public EventTask(IRtcEventHandler eventHandler) {
            this.handler = eventHandler;
        }

        public void run() {
            if (this.handler != null) {
                dispatch(this.handler);
            }
        }

        abstract void dispatch(IRtcEventHandler paramIRtcEventHandler);
    }

    /**
     * Returns -1 with no video engine, -2 if it is not initialized, and 0 once the capturer and
     * renderer share the context. A null context clears the shared context on both.
     */
    @Override
    public final int updateSharedEGLContext(EGLContext sharedContext) {
        if (videoEngine == null) {
            Trace.e(TAG, "updateSharedEGL10Context error, vie is null");
            return -1;
        }
        Trace.i(TAG, "updateSharedEGL10Context:" + sharedContext);
        VideoEngine engine = this.videoEngine;
        Trace.i("VideoEngine", "update shared egl context");
        boolean updated;
        if (!engine.isInitialized()) {
            updated = false;
        } else {
            EglBase10.Context eglContext = null;
            if (sharedContext != null) {
                eglContext = new EglBase10.Context(sharedContext);
            }
            engine.capturer.setSharedContext(eglContext);
            engine.renderer.setSharedContext(eglContext);
            updated = true;
        }
        if (updated) {
            return 0;
        }
        return -2;
    }

    /**
     * Same contract as the EGL10 overload: -1 with no engine, -2 if not initialized, and 0 on
     * success; null clears the shared context.
     */
    @Override
    public final int updateSharedEGLContext(android.opengl.EGLContext sharedContext) {
        if (videoEngine == null) {
            Trace.e(TAG, "updateSharedEGL14Context error, vie is null");
            return -1;
        }
        Trace.i(TAG, "updateSharedEGL14Context:" + sharedContext);
        VideoEngine engine = this.videoEngine;
        Trace.i("VideoEngine", "update shared egl context");
        boolean updated;
        if (!engine.isInitialized()) {
            updated = false;
        } else {
            EglBase14.Context eglContext = null;
            if (sharedContext != null) {
                eglContext = new EglBase14.Context(sharedContext);
            }
            engine.capturer.setSharedContext(eglContext);
            engine.renderer.setSharedContext(eglContext);
            updated = true;
        }
        if (updated) {
            return 0;
        }
        return -2;
    }

    @Override
    public final void onConnectedServer(final auth_result authResult) {
        // Both pending flags are consumed atomically, so only the first auth result after a join
        // or relogin request reports to the application. Later results only refresh connectState,
        // publicIp and the monitor timestamps.
        boolean isJoin = this.joinPending.compareAndSet(true, false);
        boolean isRelogin = this.reloginPending.compareAndSet(true, false);
        this.connectState = authResult.code;
        // An empty public IP keeps the previously known one.
        if (StringUtils.isNotEmpty(authResult.publicIp)) {
            this.publicIp = authResult.publicIp;
        }
        switch (this.connectState) {

        case 200:
            ConnectTimes connectTimes = monitor.connectTimes;
            connectTimes.connectedTime = SystemClock.elapsedRealtime();
            connectTimes.connected = true;
            Trace.i(TAG, "onConnectedServer, signalElapsed->" + monitor.connectTimes.getSignalElapsed()
                    + ", connectElapsed->" + monitor.connectTimes.getConnectElapsed());
            break;

        case 101:
            monitor.onLoginTimeout();
            break;
        default:
            break;
        }

        if ((isJoin) || (isRelogin)) {
            Trace.i(TAG, "onConnectedServer->" + authResult.toString());

            // The monitor timestamps and connectState above are recorded even when the engine is
            // not running.
            if (this.state.get() != 3) {
                Trace.i(TAG, "status not running");
                return;
            }
            boolean legal = false;
            // High-quality audio survives only if it was requested, the server allows it and the
            // native engine reports device support. If acquire fails, or any check fails, it
            // becomes false and stays false for later logins.
            if ((this.audioHighQuality) && (authResult.audioQualityLegal)) {
                VoiceEngine voice = this.voiceEngine;
                if (voice.nativeEngine.acquire(false)) {
                    VoiceEngineNative nativeEngine = voice.nativeEngine;
                    legal = nativeEngine.isDeviceHighQualityAudioSupported(nativeEngine.nativeHandle);
                    voice.nativeEngine.release();
                }
            }
            this.audioHighQuality = legal;
            // A join reports onJoinedChannel with whatever code arrived, including failures.
            if (isJoin) {
                sendEvent(this.handler, new EventTask(this.eventHandler) {
                    void dispatch(IRtcEventHandler eventHandler) {
                        eventHandler.onJoinedChannel(authResult.code, authResult.audioFileName, authResult.videoFileName, RtcEngineImpl.this.monitor.connectTimes.getTotalTime());
                    }
                });
            } else if (this.connectState == 200) {

                // A successful relogin resets the retry count.
                this.reloginCount.set(0);
            } else {
                int count = this.reloginCount.get();
                // A relogin timeout (101) seen while the count is exactly 1 bumps the count to 2
                // and retries through updateNetworkReady, so a later failure falls through to the
                // disconnect branch. The count is never raised past 2 here.
                if ((this.connectState == 101) && (count == 1)) {
                    Trace.i(TAG, "relogin timeout, try again!");
                    this.reloginCount.incrementAndGet();
                    updateNetworkReady();
                    return;
                }
                // A failure with a nonzero count posts onDisconnectServer(1). A failure with count
                // 0 is reported through onJoinedChannel, carrying the failing code.
                if (count != 0) {
                    postEvent(this.handler, new EventTask(this.eventHandler) {
                        void dispatch(IRtcEventHandler handler) {
                            handler.onDisconnectServer(1);
                        }
                    });
                } else {
                    sendEvent(this.handler, new EventTask(this.eventHandler) {
                        void dispatch(IRtcEventHandler handler) {
                            handler.onJoinedChannel(authResult.code, authResult.audioFileName, authResult.videoFileName, RtcEngineImpl.this.monitor.connectTimes.getTotalTime());
                        }
                    });
                }
            }
            // Multi mode has no peer negotiation here, so local parameters are built. Both
            // protocol versions are Netlib.version(), so the negotiated version equals the local
            // one.
            if ((this.connectState == 200) && (this.bMultiMode)) {
                rtc_parameter parameter = new rtc_parameter();
                parameter.audio_parameter = VoiceCodecHelper.selectPayloadType(this.bMultiMode);
                parameter.video_parameter = 5;
                parameter.video_resolution = VideoLevelHelper.getMaxLevel(this.bMultiMode);
                parameter.my_protocal_version = Netlib.version();
                parameter.other_protocal_version = Netlib.version();
                parameter.other_screen_resolution = 0;
                parameter.other_net_type = toNetType(10);
                onCallEstablished(parameter);
            }
        }
    }

    /**
     * Converts milliseconds to whole seconds, truncating, for example 45500 to 45. A zero or
     * negative timeout is passed as -1.
     */
    private void applyCallTimeout() {
        int waitTimeout = -1;
        if (callTimeout > 0) {
            waitTimeout = callTimeout / 1000;
        }
        netClient.setCallTimeout(waitTimeout);
    }

    @Override
    public final synchronized void onCallEstablished(rtc_parameter parameter) {
        Trace.i(TAG, "onCallEstablished");
        Trace.i(TAG, parameter.toString());

        if (this.state.get() != 3) {
            Trace.i(TAG, "status not running");
            return;
        }
        // The channel setup below runs only on the first establishment. Later calls, such as after
        // a reconnect, only log, so codecs, resolutions and the audio device keep their first
        // values.
        if (this.active.compareAndSet(false, true)) {
            // The negotiated version is the lower of the two sides. Below 24, high-quality audio
            // is turned off; at 39 or above, high profile video is turned on outside multi mode.
            // For example, local 40 with remote 30 gives 30: no high profile, and high-quality
            // audio is kept.
            protocolVersion = Math.min(parameter.my_protocal_version, parameter.other_protocal_version);
            Trace.i(TAG, "my protocol version -> " + parameter.my_protocal_version);
            Trace.i(TAG, "remote protocol version -> " + parameter.other_protocal_version);
            PeerSession user = new PeerSession();
            user.uid = config.userId;
            user.netVersion = protocolVersion;

            // The local user is stored in remoteUsers under its own uid, so the map's size
            // includes self.
            remoteUsers.put(config.userId, user);
            MonitorHolder holder = this.monitor;
            long selfUid = config.userId;
            synchronized (holder.lock) {
                holder.localStats.uid = selfUid;
                holder.localStats.joinedTimestamp = SystemClock.elapsedRealtime();
            }
            this.audioCodec = parameter.audio_parameter;
            Trace.i(TAG, "audio codec index -> " + this.audioCodec);
            this.videoCodec = parameter.video_parameter;
            Trace.i(TAG, "video codec index -> " + this.videoCodec);
            Trace.i(TAG, "video other decode resolution index -> " + parameter.video_resolution);
            this.remoteDecodeResolution = parameter.video_resolution;

            // The encode resolution is capped by what the remote side can decode. For example, a
            // local 4 with a remote 2 encodes at 2.
            this.encodeResolution = Math.min(this.encodeResolution, this.remoteDecodeResolution);
            Trace.i(TAG, "video encode resolution index -> " + this.encodeResolution);
            this.jitterSize = netClient.getJitterSize();
            Trace.i(TAG, "jitter size -> " + this.jitterSize);
            if (protocolVersion < 24) {
                Trace.i(TAG, "disable audio high quality");
                this.audioHighQuality = false;
            }
            if ((protocolVersion >= 39) && (!this.bMultiMode)) {
                Trace.i(TAG, "video use high profile!");
                this.highProfileEnabled = true;
            }
            sendEvent(this.handler, new EventTask(this.eventHandler) {
                void dispatch(IRtcEventHandler handler) {
                    handler.onCallEstablished();
                }
            });

            AudioDevice audio = this.audioDevice;
            int defaultDevice = this.useEarpiece ? 0 : 2;
            isMusicMode();
            Preconditions.checkNotNull(Integer.valueOf(defaultDevice),
                    "RtcAudioDeviceManager start error, default audio device is null");
            Preconditions.checkNotNull(this, "RtcAudioDeviceManager start error, event callback is null");
            // Start the audio manager: save the system audio state, take audio focus and begin device tracking
            Trace.i("RtcAudioManager", "start");
            // Audio and Bluetooth start must run on the main thread.
            ThreadUtils.checkIsOnMainThread();
            // A second start is skipped, so the saved system mode, speaker and mute values below
            // are not overwritten with the ones this class sets.
            if (audio.state == AudioDevice.State.RUNNING) {
                Trace.e("RtcAudioManager", "AudioManager is already active");
            } else {
                Trace.d("RtcAudioManager", "AudioManager starts...");
                audio.listener = this;
                audio.state = AudioDevice.State.RUNNING;
                // These values are read before any audio setting is changed below, so they hold
                // the system's settings rather than this engine's.
                audio.savedAudioMode = audio.audioManager.getMode();
                audio.savedSpeakerphoneOn = audio.audioManager.isSpeakerphoneOn();
                audio.savedMicrophoneMute = audio.audioManager.isMicrophoneMute();
                Trace.i("RtcAudioManager", "save system audio state[audio mode:"
                        + AudioDeviceUtil.modeToString(audio.savedAudioMode) + ", microphone mute:"
                        + audio.savedMicrophoneMute + ", speakerphone on:" + audio.savedSpeakerphoneOn + "]");
                audio.hasWiredHeadset = audio.audioManager.isWiredHeadsetOn();
                audio.audioFocusListener = AudioFocusListener.INSTANCE;
                int streamType = AudioDeviceParams.getStreamType();
                int audioSource = AudioDeviceParams.getAudioSource();
                // 2 is AUDIOFOCUS_GAIN_TRANSIENT and 1 is AUDIOFOCUS_REQUEST_GRANTED. A refused
                // focus request is only logged, and the start continues.
                if (audio.audioManager.requestAudioFocus(audio.audioFocusListener, streamType, 2) == 1) {
                    Trace.i("RtcAudioManager",
                            "Audio focus request granted for " + AudioDeviceUtil.streamTypeToString(streamType));
                } else {
                    Trace.e("RtcAudioManager", "Audio focus request failed");
                }
                // Scene type 1 uses MODE_NORMAL (0); otherwise MODE_IN_COMMUNICATION (3) is used.
                // A compat entry, when present, overrides either value.
                int audioMode = EngineGlobals.sceneType == 1 ? 0 : 3;
                if (CompatManager.contains(ConfigKeys.AUDIO_MODE)) {
                    audioMode = CompatManager.getInt(ConfigKeys.AUDIO_MODE, audioMode);
                    Trace.i("AudioDeviceCompat", "audio mode compat: " + audioMode);
                }
                Trace.i("RtcAudioManager", "set audio mode: " + AudioDeviceUtil.modeToString(audioMode));
                audio.audioManager.setMode(audioMode);
                AudioDevice.VolumeLogger volumeLogger = audio.volumeLogger;
                // Logs the ring, voice-call and music stream volumes every 5 s, starting after 5
                // s.
                volumeLogger.timer = new Timer("VolumeLogger");
                volumeLogger.timer.schedule(volumeLogger.new LogVolumeTask(volumeLogger.audioManager.getStreamMaxVolume(2),
                        volumeLogger.audioManager.getStreamMaxVolume(0),
                        volumeLogger.audioManager.getStreamMaxVolume(3)), 5000L, 5000L);
                audio.setMicrophoneMute(false);
                // The current and user selections are reset on every start. The default device is
                // filled only when unset, so an earlier setting is kept.
                audio.selectedAudioDevice = -1;
                audio.userSelectedAudioDevice = -1;
                if (audio.defaultAudioDevice == -1) {
                    audio.defaultAudioDevice = defaultDevice;
                }
                audio.audioDevices.clear();

                // Bluetooth headset tracking
                BluetoothManager bluetooth = audio.bluetoothManager;
                ThreadUtils.checkIsOnMainThread();
                Trace.d("BluetoothManager", "start");
                // Each failed Bluetooth precondition is only logged. Audio start then continues
                // without headset tracking, and the Bluetooth state stays as it was.
                if (!PermissionUtils.hasBluetoothPermission(bluetooth.context)) {
                    Trace.e("BluetoothManager", "Missing permission android.permission.BLUETOOTH");
                } else if (!bluetooth.audioManager.isBluetoothScoAvailableOffCall()) {
                    Trace.e("BluetoothManager", "Bluetooth is not available off call");
                } else if (bluetooth.bluetoothState != BluetoothManager.State.UNINITIALIZED) {
                    Trace.e("BluetoothManager", "Invalid BT state");
                } else {
                    bluetooth.bluetoothHeadset = null;
                    bluetooth.bluetoothDevice = null;
                    bluetooth.scoConnectionAttempts = 0;
                    bluetooth.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetooth.bluetoothAdapter == null) {
                        Trace.e("BluetoothManager", "Bluetooth is not supported  on this hardware platform");
                    } else {
                        BluetoothManager.logBluetoothAdapterInfo(bluetooth.bluetoothAdapter);
                        // Profile 1 is BluetoothProfile.HEADSET. The receiver is registered only
                        // after the proxy request succeeds. The state then waits in
                        // HEADSET_UNAVAILABLE until a headset connects.
                        if (!bluetooth.bluetoothAdapter.getProfileProxy(bluetooth.context,
                                bluetooth.bluetoothServiceListener, 1)) {
                            Trace.e("BluetoothManager", "BluetoothAdapter.getProfileProxy(HEADSET) failed");
                        } else {
                            IntentFilter filter = new IntentFilter();
                            filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
                            filter.addAction("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");
                            filter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
                            ReceiverUtils.registerReceiver(bluetooth.context, bluetooth.bluetoothHeadsetReceiver, filter);
                            Trace.d("BluetoothManager", "HEADSET profile state: "
                                    + BluetoothManager.stateToString(bluetooth.bluetoothAdapter.getProfileConnectionState(1)));
                            Trace.d("BluetoothManager", "Bluetooth proxy for headset profile has started");
                            bluetooth.bluetoothState = BluetoothManager.State.HEADSET_UNAVAILABLE;
                            Trace.d("BluetoothManager", "start done: BT state=" + bluetooth.bluetoothState);
                        }
                    }
                }
                audio.updateAudioDeviceState();
                ReceiverUtils.registerReceiver(audio.context, audio.wiredHeadsetReceiver,
                        new IntentFilter("android.intent.action.HEADSET_PLUG"));

                // Proximity tracking
                CallProximityManager proximity = audio.proximityManager;
                Trace.i("CallProximityManager", "start tracking");
                // The sensor is registered only once, at delay 3 (SENSOR_DELAY_NORMAL). The
                // proximity lock is likewise activated only once.
                if (proximity.proximitySensor != null && !proximity.sensorRegistered) {
                    proximity.tracking = true;
                    Log.d("CallProximityManager", "Register sensor");
                    proximity.sensorManager.registerListener(proximity, proximity.proximitySensor, 3);
                    proximity.sensorRegistered = true;
                }
                if (!proximity.lockActive) {
                    proximity.proximityLock.setActive(true);
                    proximity.lockActive = true;
                }
                if (proximity.displayObserver != null) {
                    CallProximityManager.DisplayObserver observer = proximity.displayObserver;
                    observer.displayManager.registerDisplayListener(observer, null);
                }
                Trace.d("RtcAudioManager", "AudioManager started");
                AudioDevice.logAudioConfig(audioMode, streamType, audioSource);
                AudioDeviceUtil.logAudioState("RtcAudioManager");
            }
            // The proximity sensor is used only when the earpiece is not the default and the
            // option is on.
            boolean audioCallSensor = !this.useEarpiece && this.audioCallProximity;
            this.audioDevice.setProximityEnabled(audioCallSensor);

            ConnectivityMonitor connectivityMonitor = ConnectivityMonitor.getInstance();
            int netLimit;
            // The limit depends on the peer's network type, and unknown types give 0. Multi mode
            // always uses 0.
            if (this.bMultiMode) {
                netLimit = 0;
            } else {
                switch (parameter.other_net_type) {
                    case 1:
                        netLimit = 40;
                        break;
                    case 2:
                        netLimit = 20;
                        break;
                    case 11:
                        netLimit = 50;
                        break;
                    case 12:
                        netLimit = 30;
                        break;
                    default:
                        netLimit = 0;
                        break;
                }
            }
            connectivityMonitor.setNetLimit(netLimit);
            // The audience role sends nothing. A failed voice send posts device event 3002, but
            // video sending is still started.
            if (isAudience()) {
                Trace.i(TAG, "role is audience");
            } else {
                if (!startVoiceSend()) {
                    postEvent(this.handler, new EventTask(this.eventHandler) {
                        void dispatch(IRtcEventHandler handler) {
                            handler.onDeviceEvent(3002, "start voice send error");
                        }
                    });
                }

                startVideoSend();
            }
            // Users who joined before the call was established are replayed here. active is
            // already true, so onUserJoin handles them fully. The re-entrant call holds the same
            // monitor.
            int count = this.pendingUsers.size();

            for (int i = 0; i < count; i++) {
                long userID = this.pendingUsers.keyAt(i);
                onUserJoin(userID, this.pendingUsers.get(userID));
            }
            this.pendingUsers.clear();
        } else {
            Trace.i(TAG, "reConnecting");
        }
    }

    @Override
    public final void onP2PState(int p2pState) {
        Trace.i(TAG, "onP2PState->" + p2pState);
        // Only state 4 counts as a P2P connection; any other value clears it.
        this.p2pConnected = (p2pState == 4);
    }

    @Override
    public final synchronized void onUserJoin(final long userId, user_info userInfo) {
        Trace.i(TAG, "onUserJoin->" + userId + ", " + userInfo.toString());
        // The queue check comes before the running check, so users are queued even when not
        // running. A second join of the same uid before activation keeps only its latest info.
        if (!this.active.get()) {
            this.pendingUsers.put(userId, userInfo);
            Trace.i(TAG, "pending user");
            return;
        }
        if (this.state.get() != 3) {
            Trace.i(TAG, "status not running");
            return;
        }
        // A rejoin of a known uid tears down its voice and video channels and sync state before
        // they are restarted. The existing PeerSession keeps its old netVersion and joinType.
        if (this.remoteUsers.containsKey(userId)) {

            videoEngine.stopRendering(userId);
            videoEngine.stopReceiving(userId);
            videoEngine.deleteChannel(userId);
            voiceEngine.stopPlayout(userId);
            voiceEngine.stopReceiving(userId);
            voiceEngine.deleteChannel(userId);
            if (this.signalling != null) {
                this.signalling.removeSyncState(userId);
            }
        } else {
            PeerSession user = new PeerSession();
            user.uid = userId;
            user.netVersion = userInfo.net_version;
            user.joinType = userInfo.join_type;
            this.remoteUsers.put(userId, user);
        }
        MonitorHolder holder = this.monitor;
        // Old stats for the uid are dropped and fresh receive stats are created under the monitor
        // lock. Both share one join timestamp.
        synchronized (holder.lock) {
            holder.removeUserStats(userId);
            long elapsedRealtime = SystemClock.elapsedRealtime();
            if (holder.voiceRxStats.get(userId) == null) {
                VoiceRxStatistics statistics = new VoiceRxStatistics();
                statistics.uid = userId;
                statistics.joinedTimestamp = elapsedRealtime;
                holder.voiceRxStats.put(userId, statistics);
            }
            if (holder.videoRxStats.get(userId) == null) {
                VideoRxStatistics statistics = new VideoRxStatistics();
                statistics.uid = userId;
                statistics.joinedTimestamp = elapsedRealtime;
                holder.videoRxStats.put(userId, statistics);
            }
        }
        startVoicePlayout(userId);
        startVideoReceive(userId);
        updateRemoteUsers();

        postEvent(this.handler, new EventTask(this.eventHandler) {
            void dispatch(IRtcEventHandler handler) {
                handler.onUserJoined(userId);
            }
        });

        // Full status is synced after the join event is posted and the channels are started.
        syncUserStatus(RtcSignalling.SignallingCommand.SYNC_ALL_STATUS, userId);
    }

    @Override
    public final synchronized void onUserLeave(final long userId, final int reason) {
        Trace.i(TAG, "onUserLeave->" + userId + " #" + reason);
        if (this.state.get() != 3) {
            Trace.i(TAG, "status not running");
            return;
        }
        // Playout and receiving are stopped before each channel is deleted. The user's stats are
        // removed and handed to the leave callback.
        stopVoicePlayout(userId);
        stopVoiceReceiving(userId);

        deleteVoiceChannel(userId);
        stopVideoRendering(userId);
        stopVideoReceive2(userId);
        deleteVideoChannel(userId);
        this.remoteUsers.remove(Long.valueOf(userId));
        this.signalling.removeSyncState(userId);
        updateRemoteUsers();
        Trace.i(TAG, "user remained->" + this.remoteUsers.size());
        final RtcStats stats = this.monitor.removeUserStats(userId);
        postEvent(this.handler, new EventTask(this.eventHandler) {
            void dispatch(IRtcEventHandler handler) {
                handler.onUserLeave(userId, stats, reason);
            }
        });
    }

}
