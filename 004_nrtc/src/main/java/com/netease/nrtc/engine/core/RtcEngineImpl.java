package com.netease.nrtc.engine.core;

import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.LongSparseArray;
import com.netease.nrtc.base.handler.HandlerUtils;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcLiveCompositingLayout;
import com.netease.nrtc.monitor.MonitorHolder;
import com.netease.nrtc.net.NetConnection;
import com.netease.nrtc.net.user_info;
import com.netease.nrtc.rec.RecordManager;
import com.netease.nrtc.utility.OrientationListener;
import com.netease.nrtc.utility.network.ConnectivityMonitor;
import com.netease.nrtc.utility.event.EventListener;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoEventListener;
import com.netease.nrtc.voice.AudioConfigStats;
import com.netease.nrtc.voice.AudioHandlerStats;
import com.netease.nrtc.voice.AudioJitterStats;
import com.netease.nrtc.voice.AudioReceiverStats;
import com.netease.nrtc.voice.AudioStats;
import com.netease.nrtc.voice.VoiceEventListener;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.device.audio.AudioDevice;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class RtcEngineImpl extends IRtcEngine implements RtcSignalling.SignallingListener, EngineCallback, NetConnection.NetCallback,
        RecordManager.RecordListener,
        RecordManager.RecListener, ConnectivityMonitor.ConnectivityListener,
        EventListener, VideoEventListener, VoiceEventListener, AudioDevice.AudioDeviceListener{
    /**
     * Static, so the count is shared across all engine instances in the process.
     */
    private static volatile int instanceCount;

    private String appKey;
    private long[] userIds;
    private int[] userFlags;

    NetConnection netClient;
    private RtcSignalling callStateMachine;
    private VideoEngine videoEngine;

    private IRtcEventHandler eventHandler;
    private RtcConfig config;
    private final String clientId;
    private Map<Long, RtcUser> users;

    private int channelType;
    private int callType;
    private int role;
    private int audioScenario;
    private int videoScenario;
    private boolean autoSubscribe;
    private int reconnectCount;
    private int maxReconnectCount;

    private Handler handler;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    private boolean recording;
    private RecordManager recorder;
    volatile int state = 0;
    AtomicInteger callState = new AtomicInteger(1);
    private AtomicBoolean active = new AtomicBoolean(false);
    private AtomicBoolean joinSucceeded = new AtomicBoolean(false);
    private AtomicBoolean destroyed =new AtomicBoolean(false);
    private AtomicInteger pendingCount = new AtomicInteger(0);
    private AtomicInteger networkType = new AtomicInteger(-1);

    private VoiceEngine voiceEngine;
    private AudioDevice audioDevice;
    private OrientationListener orientationListener;

    private int lastError = -1;
    private String channelCommandUrl = "https://roomserver.example/v1/sdk/command/rooms";
    private boolean p2pConnected = false;
    private boolean relayEnabled = false;
    private int connectState;
    private String publicIp = "";
    private final MonitorHolder monitor;

    // Time of the last activity seen, checked by idleCheckTask
    private volatile long lastActiveTime = 0L;
    int audioProfile = 2;
    int videoProfile = 1;
    /**
     * Volatile so readers on other threads see the latest sample without taking the lock.
     */
    private volatile long rxBytes;
    private volatile int rxVideoFrame;
    private volatile float rxLossRate;

    private int xlogLevel = 1;
    private int serverLogLevel = 2;
    int audioQuality = 3;
    int videoQuality = 3;
    int videoEncodeMode = 1;
    boolean videoRotateInRendering = false;
    private int retryCount = 0;
    private long lastRetryTime = 0L;
    boolean released = false;
    /**
     * Final, so every thread that synchronizes on it shares one monitor for the engine's lifetime.
     */
    final Object lock = new Object();
    private LongSparseArray<user_info> userInfos = new LongSparseArray<>();

    private long lastRequestTime = 0L;
    private long lastSyncTime = 0L;
    private int lastQuality = -1;

    private boolean audioMuted;
    private boolean videoMuted;
    private boolean speakerEnabled;
    private boolean localAudioEnabled;
    private boolean localVideoEnabled;
    private boolean multiMode;
    private int maxVideoResolution;
    private int videoFrameRate;
    private boolean bypassRtmpEnabled;
    private boolean multiModeUserRole;
    private int frameRateLimit;
    private int maxVideoBitrate;
    private boolean highProfileEnabled;
    private String liveUrl;
    private int captureOrientation;
    private RtcLiveCompositingLayout compositingLayout;
    boolean liveMode;
    private boolean firstVideo;
    private boolean firstAudio;
    private boolean previewStarted;
    private boolean captureStarted;
    private int videoWidth;
    private int videoHeight;
    private int connectionTypeMiddle;

    /**
     * Polls activity every 5 s and stops rescheduling itself once the idle action has run, so the
     * action fires at most once per posting. Because checks are 5 s apart, it fires between 5 and
     * 10 s after the last activity. For example, with activity at t=0 and a check at t=4.9 s, the
     * gap is only 4.9 s, so it reposts, and the action runs at the t=9.9 s check.
     */
    private Runnable idleCheckTask = new Runnable() {
        @Override
        public final void run() {
            // After 5 s without activity run the idle action, else check again later
            if (SystemClock.elapsedRealtime() - lastActiveTime > 5000L) {
                // Returning here skips the repost, so the idle loop ends after the idle action
                // runs.
                switchToMusicMode();
                return;
            }
            // Reposts this same instance, so only one chain of checks continues from each posting.
            HandlerUtils.postDelayed(handler, this, 5000L);
        }
    };
    private String savedAecMode;
    private String savedNsMode;
    private String savedAgcMode;
    private AudioJitterStats audioJitterStats = new AudioJitterStats();
    private AudioReceiverStats audioReceiverStats = new AudioReceiverStats();
    private AudioConfigStats audioConfigStats = new AudioConfigStats();
    private AudioHandlerStats audioHandlerStats = new AudioHandlerStats();
    private AudioStats audioStats = new AudioStats();
    /**
     * Binds a dispatch to the event handler passed in at construction, so a later change to the
     * engine's handler does not redirect tasks that are already queued.
     */
    abstract static class EventTask implements Runnable {
        private IRtcEventHandler handler;
        public EventTask(IRtcEventHandler handler) {
            this.handler = handler;
        }
        /**
         * Receives only the non-null handler, because run() checks it first.
         */
        abstract void dispatch(IRtcEventHandler handler);
        @Override
        public void run() {
            // A task built with a null handler runs as a no-op instead of throwing.
            if (handler != null) {
                dispatch(handler);
            }
        }
    }
}
