package com.netease.nrtc.engine.core;

import android.os.Handler;

import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.monitor.MonitorHolder;
import com.netease.nrtc.monitor.statistics.QosStrategy;
import com.netease.nrtc.monitor.statistics.SessionStatistic;
import com.netease.nrtc.net.NetConnection;
import com.netease.nrtc.net.NetRxStats;
import com.netease.nrtc.net.NetSessionInfo;
import com.netease.nrtc.net.NetTxStats;
import com.netease.nrtc.net.VideoJitterStats;
import com.netease.nrtc.rec.RecordManager;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.utility.connectivity.ConnectivityMonitor;
import com.netease.nrtc.video.engine.PreviewSize;
import com.netease.nrtc.video.engine.ReceiveStats;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoEventListener;
import com.netease.nrtc.voice.AudioConfigStats;
import com.netease.nrtc.voice.AudioHandlerStats;
import com.netease.nrtc.voice.AudioJitterStats;
import com.netease.nrtc.voice.AudioReceiverStats;
import com.netease.nrtc.voice.AudioStats;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.VoiceEventListener;
import com.netease.nrtc.voice.device.impl.AudioDevice;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class RtcEngineImpl extends IRtcEngine implements RtcSignalling.SignallingListener, EngineCallback, NetConnection.NetCallback, RecordManager.RecordListener, RecordManager.RecListener, ConnectivityMonitor.ConnectivityListener, com.netease.nrtc.utility.event.EventListener, VideoEventListener, VoiceEventListener, AudioDevice.AudioDeviceListener {
    private RtcConfig config;
    private IRtcEventHandler eventHandler;
    AtomicInteger state = new AtomicInteger(1);
    private AtomicBoolean active = new AtomicBoolean(false);
    private int pendingSessions;

    private Handler handler;
    private VoiceEngine voiceEngine;
    private VideoEngine videoEngine;
    private boolean p2pConnected = false;
    private Map<Long, PeerSession> remoteUsers;
    int audioDefaultMode = 2;
    private int connectState;
    int qosGrayScaleType4 = 3;
    int qosGrayScaleType3 = 3;
    int qosGrayScaleType1 = 1;
    private int rtt = 0;
    final Object lock = new Object();
    /**
     * These are volatile so the stats fill, which may run on another thread, reads the latest
     * values without taking the lock.
     */
    private volatile long bitrate;
    private volatile int fps;
    private volatile float volume;
    private int videoQuality;
    private int videoFrameRate;

    private int maxVideoBitrate;
    NetConnection netClient;

    private boolean bypassRtmpEnabled;
    private boolean multiMode;

    private String liveUrl;

    boolean audioHighQuality;
    private AudioJitterStats audioJitterStats = new AudioJitterStats();
    private AudioReceiverStats audioReceiverStats = new AudioReceiverStats();
    private AudioConfigStats audioConfigStats = new AudioConfigStats();
    private AudioHandlerStats audioHandlerStats = new AudioHandlerStats();
    private AudioStats audioStats = new AudioStats();

    /**
     * Wraps a callback for posting to the handler thread; dispatch is skipped when no event
     * handler was set.
     */
    abstract static class EventTask implements Runnable {
        private IRtcEventHandler handler;

        public EventTask(IRtcEventHandler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            if (handler != null) {
                dispatch(handler);
            }
        }

        abstract void dispatch(IRtcEventHandler handler);
    }

    private final MonitorHolder.StatsSink statsListener = new MonitorHolder.StatsSink() {
        @Override
        public boolean isActive() {
            // Whether the monitor treats this sink as active follows the engine's active flag
            // only.
            return active.get();
        }

        @Override
        public void onSessionStats(final SessionStats stats) {
            // The state is read once and captured for the posted task, so the event dispatched
            // later matches the snapshot even if stats fields change before the task runs.
            final int state = stats.sessionState;
            // Only state 0 feeds the encoded video bitrate back into the connection, and it does
            // so on the caller's thread before the event is posted.
            if (state == 0) {
                netClient.setVideoEncodedBitrate((int) stats.txVideoEncodedBitrate);
            }
            // The event handler is captured when the task is built, not when it runs; a task
            // posted before the handler is replaced still goes to the old handler.
            postEvent(handler, new EventTask(eventHandler) {
                @Override
                void dispatch(IRtcEventHandler handler) {
                    // States 0 and 2 report ordinary stats, state 1 ends the call with
                    // onLeaveChannel, and any other state is dropped.
                    switch (state) {
                        case 0:
                        case 2: {
                            handler.onSessionStats(stats);
                            break;
                        }
                        case 1: {
                            handler.onLeaveChannel(stats);
                            break;
                        }
                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public void applyQosStrategy(QosStrategy.Placeholder placeholder) {
            // The QoS strategy is always the current audioDefaultMode, which starts at 2.
            int strategy = audioDefaultMode;
            placeholder.setStrategy(strategy);
        }

        @Override
        public void fillSessionStats(SessionStatistic.DistributionRecorder recorder) {
            final NetSessionInfo info = netClient.getSessionInfo();
            final NetTxStats stats = netClient.getTxStats();
            if (voiceEngine != null) {
                // reset audio related statistics
                audioConfigStats.apmAecDelay = -1;
                audioConfigStats.apmAecNonlinear = -1F;
                audioConfigStats.apmAecType = -1;
                audioConfigStats.jitterType = -1;
                audioConfigStats.apmAecCompressLevel = -1;
                audioConfigStats.apmNsType = -1;
                audioConfigStats.apmNsLevel = -1;
                audioConfigStats.apmAgcType = -1;

                audioHandlerStats.maxSentEnergy = -1;
                audioHandlerStats.maxCapturedEnergy = -1;
                audioHandlerStats.maxPlayoutEnergy = -1;

                audioStats.collectInterval = 0;
                audioStats.playbackInterval = 0;

                voiceEngine.getAudioConfigStats(audioConfigStats);
                voiceEngine.getAudioHandlerStats(audioHandlerStats);
                voiceEngine.getAudioStats(audioStats);
            }
            // The last uplink RTT is kept from each poll.
            rtt = stats.rtt;
            PreviewSize capability = videoEngine.getRealCapability();
            videoEngine.getCameraCapability();
            recorder.recordAudioTxTotalKBitrate(stats.audioSendBitrateKbps).recordVideoTxTotalKBitrate(stats.videoSendBitrateKbps)
                    .recordTxTotalKBitrate(
                            stats.audioSendBitrateKbps,
                            stats.videoSendBitrateKbps,
                            stats.uplinkBandwidthKbps,
                            (int) stats.videoDelayNewBitrate,
                            (int) stats.videoRttAndLostNewBitrate,
                            (int) stats.paddingSendBitrateKbps,
                            stats.videoRedundancyRate,
                            stats.videoFrameKMin,
                            stats.videoDropFrameNum,
                            stats.videoIFrameNum
                    )
                    .recordVideoFrameRate(videoFrameRate, fps)
                    .recordVideoMaxBitrate(maxVideoBitrate, bitrate)
                    .recordVideoClientSetQuality(videoQuality)
                    .recordVideoSenderResolution(capability.width, capability.height, capability.fps)
                    .recordAudioExposureLevel(audioHandlerStats.maxSentEnergy)
                    .recordAudioRedRate(stats.aRedRate)
                    .recordAudioCaptureVolume(audioHandlerStats.maxCapturedEnergy)
                    .recordAudioPlaybackVolume(audioHandlerStats.maxPlayoutEnergy)
                    .recordVideoHasLongJump(stats.videoLongJumpFlag)
                    .recordVersionOther(stats.otherVersion)
                    .recordBweFrameDelay(stats.bweNetDelayMax, stats.bweNetDelayMin)
                    .recordBweQualityAdjustThr(stats.bweThresholdAdjustMax, stats.bweThresholdAdjustMin)
                    .recordVideoIKbpsSec(stats.videoIFrameK)
                    .recordVideoIFrameNumAve(stats.videoIFrameN)
                    .recordVideoPKbpsSec(stats.videoPFrameK)
                    .recordVideoPFrameNumAve(stats.videoPFrameN)
                    .recordAudioKBpsSec(stats.audioK)
                    .recordAudioMNumAve(stats.audioN)
                    .recordAudioCollectInterval(audioStats.collectInterval, audioStats.playbackInterval) // note this method must be called once only for each polling
                    .recordLostDistribution(stats.lostDistribution)
                    .recordTimestamp(netClient.getSessionStartTime(), netClient.getSessionEndTime())
                    .recordVideoTxRtt(stats.rtt)
                    .recordVideoTxJitter(stats.jitter)
                    .recordVideoTxAudioLostRate(stats.audioLostRate)
                    .recordVideoTxVideoLostRate(stats.videoLostRate)
                    .recordServerIp(info.turnIp, info.proxyIp)
                    .recordMessageOption(bypassRtmpEnabled && multiMode, multiMode, config.channel,
                            audioConfigStats.jitterType,
                            qosGrayScaleType1, qosGrayScaleType3, qosGrayScaleType4,
                            config.userId,
                            connectState, bypassRtmpEnabled && multiMode ? liveUrl : "", p2pConnected)
                    .recordAudioConfigStats(audioConfigStats);
            // Stats are recorded only for remote peers. The local user id is skipped even if it is
            // present in the map.
            for (Long key : remoteUsers.keySet()) {
                long peerId = key;
                if (peerId == config.userId)
                    continue;
                NetRxStats rxStats = netClient.getRxStats(peerId);
                VideoJitterStats jbStats = netClient.getVideoJitterStats(peerId);
                ReceiveStats receiveStats = videoEngine.getReceiveStatistics(peerId);
                // A peer is recorded only when all three sources return stats, so no partial
                // per-peer entry is written for a stream that is not yet or no longer active.
                if (rxStats == null || jbStats == null || receiveStats == null)
                    continue;
                // 下面为所有有效流填充数据
                recorder.recordAudioRxTotalKBitrate(peerId, rxStats.audioRcvBytes, rxStats.videoRcvBytes)
                        .recordMaxVideoFrameInterval(peerId, (int) jbStats.maxDecodeInterval)
                        .recordDistribution(peerId, rxStats.networkReorderDistribution)
                        .recordVideoResolutionAndFps(peerId, receiveStats.width, receiveStats.height, receiveStats.fps)
                        .recordDiffLowAndHigh(peerId, (int) jbStats.videoRenderDiffTimeOverHighLevelRation, (int) jbStats.videoRenderDiffTimeOverLowLevelRation)
                        .recordRxTotalKbitsRateAndLossRate(
                                peerId,
                                -1, -1,
                                rxStats.videoFrameNetDelayMax,
                                rxStats.videoFrameNetDelayMin,
                                rxStats.videoFrameRecoverRatio,
                                (int) rxStats.videoRedundancyRate,
                                rxStats.videoFrameKMin,
                                rxStats.videoNotRecoverGapMax,
                                rxStats.videoIFrameBeforRecoverSuccessMax,
                                rxStats.videoLossRate,
                                rxStats.audioLossRate
                        );
            }
        }

        @Override
        public int getMixedChannels(long[] outChannels) {
            // With no voice engine, no mixed channels are reported and outChannels is left
            // untouched.
            return voiceEngine != null ? voiceEngine.getMixedChannels(outChannels) : 0;
        }

        @Override
        public AudioJitterStats getJitterStats(long channelId) {
            // These counters are cleared before the query so a successful call reports only what
            // the engine fills in. The same instance is returned on every call, so the caller must
            // read it before the next call overwrites it.
            audioJitterStats.normalPacketCount = 0;
            audioJitterStats.plcPacketCount = 0;
            audioJitterStats.gapPacketCount = 0;
            audioJitterStats.freezeSessionRate = 0;
            audioJitterStats.outdatePacketCount = 0;
            // Returns null when there is no voice engine or the engine reports failure for this
            // channel.
            boolean result = voiceEngine != null && voiceEngine.getJitterStatistics(channelId, audioJitterStats);
            return result ? audioJitterStats : null;
        }

        @Override
        public AudioReceiverStats getReceiverStats(long channelId) {
            // This is cleared and shared the same way as the jitter stats: null on failure, and
            // the same object is reused on every call.
            audioReceiverStats.jbBlank = 0;
            audioReceiverStats.jbBuffering = 0;
            audioReceiverStats.jbBufferEmpty = 0;
            audioReceiverStats.jbBufferDelay = 0;
            audioReceiverStats.jbPrefetch = 0;
            audioReceiverStats.jbCng = 0;
            audioReceiverStats.jbFec = 0;
            audioReceiverStats.jbEffLevel = 0;
            audioReceiverStats.jbNormal = 0;
            audioReceiverStats.jbPlc = 0;
            audioReceiverStats.jbFrameListEffSize = 0;
            audioReceiverStats.jbFrameListSize = 0;
            audioReceiverStats.jbMiss = 0;
            boolean result = voiceEngine != null && voiceEngine.getAudioReceiverStats(channelId, audioReceiverStats);
            return result ? audioReceiverStats : null;
        }

        @Override
        public ReceiveStats getVideoStats(long channelId) {
            return videoEngine != null ? videoEngine.getReceiveStatistics(channelId) : null;
        }

        @Override
        public void forEachPeer(com.netease.nrtc.base.function.PeerCallback action) {
            // This applies the same rule as the stats fill: the local user id is never passed to
            // the callback.
            for (Long peerId : remoteUsers.keySet()) {
                long id = peerId;
                if (id == config.userId)
                    continue;
                action.onPeer(id);
            }
        }
    };
}
