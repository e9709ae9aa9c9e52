package com.netease.nrtc.engine.core;

import android.os.Handler;

import com.netease.nrtc.base.Size;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.thread.DelayedRunner;
import com.netease.nrtc.compat2.CompatManager;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.monitor.EventMonitor;
import com.netease.nrtc.net.NetConnection;
import com.netease.nrtc.rec.RecordManager;
import com.netease.nrtc.sdk.common.AudioFrame;
import com.netease.nrtc.utility.control.Bitrate;
import com.netease.nrtc.utility.control.ConnectivityMonitor;
import com.netease.nrtc.utility.display.RotationUtils;
import com.netease.nrtc.utility.network.EventListener;
import com.netease.nrtc.utility.network.NetworkUtils;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoEventListener;
import com.netease.nrtc.video.engine.VideoLevelHelper;
import com.netease.nrtc.voice.AudioMixing;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.VoiceEngineNative;
import com.netease.nrtc.voice.VoiceEventListener;
import com.netease.nrtc.voice.device.audio.AudioDevice;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class RtcEngineImpl extends IRtcEngine implements RtcSignalling.SignallingListener, EngineCallback, NetConnection.NetCallback, RecordManager.RecordListener, RecordManager.RecListener, ConnectivityMonitor.ConnectivityListener, EventListener, VideoEventListener, VoiceEventListener, AudioDevice.AudioDeviceListener {

    private static volatile int instanceCount = 0;


    private IRtcEventHandler eventHandler;

    private String appKey;

    private VoiceEngine voiceEngine;

    private VideoEngine videoEngine;

    AtomicInteger state = new AtomicInteger(1);

    private Handler handler;

    private int lastError = -1;

    private Map<Long, PeerSession> remoteUsers;

    private RtcConfig config;

    int callState = 3;

    final Object lock = new Object();

    private int deviceRotationFixedOffset;

    NetConnection netClient;

    boolean audioHighQuality;

    private long[] userIds;

    private int[] qualityLevels;

    @Override
    public final void updateBitrate(boolean sendAudio, boolean sendVideo, boolean recvVideo) {
        // Bitrates are pushed only while state is 3. Outside it the call does nothing.
        if (state.get() == 3) {
            int bitrate;
            if (sendAudio || sendVideo) {
                Bitrate bt = ConnectivityMonitor.getInstance().getAudioBitrate();
                // Bitrate values are divided by 1000 before being passed on. Example: a max of
                // 64000 is sent as 64.
                netClient.setAudioBitrate(bt.maxBitrate / 1000, bt.minBitrate / 1000,  ConnectivityMonitor.getInstance().audio.mode, ConnectivityMonitor.getInstance().audio.quality);
                Trace.i("RtcEngineImpl", "onChange : audio bitrate -> " + bt.toString());
            }
            // The video branch depends on recvVideo alone. sendVideo only affects whether audio
            // bitrate is pushed.
            if (recvVideo) {
                Size mSrcCaptureSize = ConnectivityMonitor.getInstance().video.getCaptureSize();
                int mCaptureFps = ConnectivityMonitor.getInstance().video.captureFps;
                bitrate = this.netClient.updateVideoBitrate(mSrcCaptureSize.width, mSrcCaptureSize.height, mCaptureFps, convertConnectionType(NetworkUtils.getNetworkType(EngineGlobals.context)));
                ConnectivityMonitor monitor = ConnectivityMonitor.getInstance();
                // The returned bitrate is scaled by 1000 and logged as bps. Example: 600 becomes
                // 600000.
                int defaultBitrate = bitrate * 1000;
                Trace.i("Controller", "update video default bitrate:" + defaultBitrate + "bps");
                monitor.video.defaultBitrate = defaultBitrate;
                this.netClient.setVideoLevel(VideoLevelHelper.getLevelForResolution(mSrcCaptureSize.width, mSrcCaptureSize.height));
                Trace.i("RtcEngineImpl", "onChange : video bitrate -> " + bitrate);

            }
        }
    }

    static int convertConnectionType(int networkType) {
        switch (networkType) {
            // Types 10 and 20 both map to 2. Any unlisted type maps to 0.
            case 10:
                return 2;
            case 20:
                return 2;
            case 30:
                return 12;
            case 40:
                return 1;
            case 50:
                return 11;
            default:
                return 0;
        }
    }

    @Override
    public final void onConnectionTypeChanged(final int networkType) {
        Trace.i("RtcEngineImpl", "onConnectionTypeChanged (" + networkType +")");
        postEvent(this.handler, new EventTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onConnectionTypeChanged(networkType);
            }
        });

        // Network type 70 still produces the event but never touches the connection.
        if (this.config != null && networkType != 70) {
            // setConnectionType is applied only while state is 3, but updateNetworkReady runs
            // regardless of state.
            if (this.state.get() == 3) {
                this.netClient.setConnectionType(convertConnectionType(networkType));
            }
            updateNetworkReady();
        }
    }

    private long getRemoteUserId() {
        // Returns the first key that is not the local user, so the result follows the map's
        // iteration order. Returns 0 when no other user is present.
        for (Long userId: remoteUsers.keySet()) {
            long id = userId;
            if (id != config.userId)
                return id;
        }
        return 0;
    }

    @Override
    public final boolean filterAudioFrame(AudioFrame frame) {
        EventMonitor.count(EventMonitor.AUDIO_FRAME_FILTER);
        // Frames are kept unless a handler exists and rejects the frame.
        if (eventHandler != null && !eventHandler.onAudioFrameFilter(frame)) {
            return false;
        }
        return true;
    }

    @Override
    public final void onReportSpeaker(final int count, long[] users, int[] vols, final int type) {
        // The arrays are reused across reports and only reallocated when they are shorter than
        // count. The handler may receive arrays longer than count, and only the first count
        // entries belong to this report.
        if (userIds == null || qualityLevels == null || userIds.length <  count) {
            userIds = new long[count];
            qualityLevels = new int[count];
        }
        for (int i = 0; i < count; ++i) {
            long uid = users[i];
            int vol = vols[i];
            // A uid of 0 stands for the local user, so it is reported under config.userId.
            if (uid == 0) {
                uid = config.userId;
            }
            userIds[i] = uid;
            qualityLevels[i] = vol;
        }
        postEvent(handler, new EventTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onReportSpeaker(count, userIds, qualityLevels, type);
            }
        });
    }

    @Override
    public final void onAudioRouteChanged(final int route, Set<Integer> usages) {
        final Set<Integer> fUsages = usages;
        final int audioRouter = route;
        // Compat mode is set before the native engine is told about the new route.
        CompatManager.setCompatMode(audioRouter);
        if (voiceEngine != null) {
            VoiceEngineNative engineNative = voiceEngine.engineNative;
            // The native handle is used and released only after acquire succeeds. If acquire
            // fails, the native notification is skipped but the event is still posted.
            if (engineNative.acquire(false)) {
                engineNative.notifyAudioRouter(engineNative.handle, audioRouter);
                voiceEngine.engineNative.release();
            }
        }
        postEvent(this.handler, new EventTask(this.eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onAudioRouteChanged(audioRouter, fUsages);
            }
        });
    }

    private static int convertNetworkType(int networkType) {
        int type = 0;
        // 12 maps to 1, anything from 13 up maps to 2, and everything below 12 maps to 0.
        if (networkType == 12) {
            type = 1;
        } else if (networkType >= 13) {
            type = 2;
        }
        return type;
    }

    @Override
    public final void onAudioDeviceEvent(final int event, final String info) {
        Trace.i("RtcEngineImpl", "onAudioDeviceEvent->" + event + "#" +info);
        postEvent(handler, new EventTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onDeviceEvent(convertDeviceEvent(event), info);
            }
        });
    }

    // Maps the device orientation (0..3) to degrees and pushes the combined rotation to the video engine
    private void onOrientationChanged(int orientation) {
        int degrees = 0;
        switch (orientation) {
            case 0:
                degrees = 0;
                break;
            case 1:
                degrees = 270;
                break;
            case 2:
                degrees = 180;
                break;
            case 3:
                degrees = 90;
                break;
            default:
                break;
        }
        int rotation;
        // lastError holds the last applied rotation. Its initial value of -1 makes the first call
        // always apply. Unchanged rotations are skipped. Example: orientation 1 gives 270, and if
        // the offset adds 180, (270 + 180) % 360 = 90.
        if ((rotation = (degrees + RotationUtils.getRotationDegrees(deviceRotationFixedOffset)) % 360) != lastError) {
            lastError = rotation;
            Trace.i("RtcEngineImpl", "orientationChanged -> " + lastError);
            if (videoEngine != null) {
                videoEngine.setRotation(lastError);
            }
        }
    }

    /**
     * Unlisted video device events map to 0.
     */
    private static int convertVideoDeviceEvent(int event) {
        switch (event) {
            case 1:
                return 1001;
            case 2:
                return 1002;
            case 3:
                return 1003;
            case 4:
                return 1004;
            case 5:
                return 1005;
            case 10:
                return 1110;
            case 11:
                return 1111;
            default:
                return 0;
        }
    }

    /**
     * Unlisted audio device events map to 0.
     */
    private static int convertDeviceEvent(int event) {
        switch (event) {
            case 1:
                return 3001;
            case 2:
                return 3002;
            case 3:
                return 3003;
            case 4:
                return 3004;
            case 5:
                return 3005;
        }
        return 0;
    }

    @Override
    public final void onAudioMixingEvent(final int event) {
        Trace.i("RtcEngineImpl", "onAudioMixingEvent->" + event);
        this.postEvent(this.handler, new RtcEngineImpl.EventTask(this.eventHandler) {
            public void dispatch(IRtcEventHandler handler) {
                handler.onAudioMixingEvent(RtcEngineImpl.convertAudioMixingEvent(event));
            }
        });
    }

    @Override
    public final void onAudioMixingProgress(final AudioMixing mixing) {
        // A null mixing reports -1 for both progress and duration.
        final long progress = mixing == null ? -1L : mixing.getCurrentMs();
        final long duration = mixing == null ? -1L : mixing.getDurationMs();
        this.postEvent(this.handler, new RtcEngineImpl.EventTask(this.eventHandler) {
            public void dispatch(IRtcEventHandler handler) {
                handler.onAudioMixingProgressUpdated(progress, duration);
            }
        });
    }

    /**
     * Event 3 and any other unlisted event map to 0.
     */
    private static int convertAudioMixingEvent(int event) {
        int output;
        switch (event) {
            case 1:
                output = 3101;
                break;
            case 2:
                output = 3102;
                break;
            case 4:
                output = 3104;
                break;
            default:
                output = 0;
        }

        return output;
    }


    /**
     * With no handler, the event is dropped silently.
     */
    private static void postEvent(Handler handler, RtcEngineImpl.EventTask task) {
        if (handler != null) {
            DelayedRunner.post(handler, task);
        }
    }

    /**
     * Like postEvent, this does nothing when the handler is null.
     */
    private static void sendEvent(Handler handler, RtcEngineImpl.EventTask task) {
        if (handler != null) {
            DelayedRunner.send(handler, task);
        }
    }

    /**
     * Captures the event handler when the task is created, so dispatch goes to the handler set at
     * that time. With a null handler, run does nothing.
     */
    static abstract class EventTask implements Runnable {
        private IRtcEventHandler handler;

        public EventTask(IRtcEventHandler handler) {
            this.handler = handler;
        }

        abstract void dispatch(IRtcEventHandler handler);

        @Override
        public void run() {
            if (this.handler != null) {
                this.dispatch(this.handler);
            }

        }
    }
}
