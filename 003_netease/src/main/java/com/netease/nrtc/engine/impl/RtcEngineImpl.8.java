package com.netease.nrtc.engine.impl;

import android.os.Handler;
import android.util.LongSparseArray;
import android.util.Pair;
import android.util.SparseArray;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.handler.HandlerHelper;
import com.netease.nrtc.debug.LocalVideoDevice;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.internal.ConnectInfo;
import com.netease.nrtc.internal.LoginResInfo;
import com.netease.nrtc.internal.NEMediaEngine;
import com.netease.nrtc.internal.NEMediaEngineSink;
import com.netease.nrtc.internal.PeopleJoinInfo;
import com.netease.nrtc.internal.ProcessingConfig;
import com.netease.nrtc.internal.PublishVideoProfile;
import com.netease.nrtc.internal.RemoteSubscribeLocalInfo;
import com.netease.nrtc.monitor.CameraMonitor;
import com.netease.nrtc.monitor.StatisticsMonitor;
import com.netease.nrtc.monitor.statistics.StreamStatistics;
import com.netease.nrtc.rec.LocalRecorder.AvRecordController;
import com.netease.nrtc.rec.LocalRecorder.RecordListener;
import com.netease.nrtc.sdk.common.EglContextWrapper;
import com.netease.nrtc.stats.NetStatInfo;
import com.netease.nrtc.utility.NrtcMiscUtils;
import com.netease.nrtc.utility.notify.Notifier;
import com.netease.nrtc.utility.state.StateWatcher;
import com.netease.nrtc.video.codecpolicy.ReceiverConfig;
import com.netease.nrtc.video.codecpolicy.ResolutionTable;
import com.netease.nrtc.video.codecpolicy.VideoCodecPolicy;
import com.netease.nrtc.video.codecpolicy.VideoEngine;
import com.netease.nrtc.video.codecpolicy.VideoFormat;
import com.netease.nrtc.voice.AudioEventListener;
import com.netease.nrtc.voice.device.compat.AudioDeviceController;
import com.netease.nrtc.voice.effect.AudioEffectLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Engine status lives in engineState2. Settings calls such as setAutoPublish are accepted only
 * while it is 1, before joinChannel. Publish and subscribe calls require 3, which their log
 * messages call running.
 */
public class RtcEngineImpl extends IRtcEngine
        implements AudioFrameHandler, NEMediaEngineSink, RecordListener,
        AvRecordController, Notifier.Listener, StateWatcher.Callback, ReceiverConfig, AudioEventListener,
        AudioDeviceController.StateListener {

    private static final String TAG = "RtcEngineImpl";

    private static final String KEY_CALL_CONTROL = "feature_statistics_call_control";
    private static final String KEY_KEEP_CALLING = "feature_statistics_keep_calling";


    private final StatisticsMonitor monitor;

    // ---------------------- eglContext  ----------------------

    private EglContextWrapper eglContext;


    // ---------------------- fields  ----------------------

    private EngineState engineState = new EngineState();

    private IRtcEventHandler eventHandler;

    private Handler mainHandler;

    private LocalVideoDevice debugHelper;

    private AtomicInteger engineState2 = new AtomicInteger(1);

    private AtomicBoolean connected = new AtomicBoolean(false);

    // ---------------------- STATIC UTILS METHODS ----------------------

    private static void handleExternalFeature(Pair pair) {
        // String.valueOf turns a null key into "null", so a missing key ends in the
        // unknown-feature warning instead of throwing.
        String key = String.valueOf((Object) pair.first);
        String ext = String.valueOf((Object) pair.second);
        Trace.logInfo(TAG, "external requesting feature, key:" + key + ", ext:" + ext);
        switch (key) {
            case KEY_CALL_CONTROL:
                CameraMonitor.enableFeature(CameraMonitor.FEATURE_CALL_CONTROL);
                break;
            case KEY_KEEP_CALLING:
                CameraMonitor.enableFeature(CameraMonitor.FEATURE_KEEP_CALLING);
                break;
            default:
                Trace.logWarn(TAG, "Unknown requesting feature!");
                break;
        }
    }


    // ---------------------- Video  ----------------------

    private AudioDeviceController audioDevice;

    private NEMediaEngine mediaEngine;

    private VideoEngine videoEngine;

    private boolean videoEnabled = false;

    private int videoQuality;

    // upper bound for the capture resolution index, 0 means no bound
    private int captureResolutionLimit;

    private int videoFrameRate;

    private AudioEffectLoader audioEffectLoader;


    // ---------------------- configuration for video  ----------------------

    private int channelMode;

    private int audioQuality;

    private boolean speakerphoneOn;

    private int audioRole2 = 2;

    private boolean multiMode;

    private volatile boolean audioSubscribed;

    private boolean autoSubscribe = true;

    private int connectionType = 0;

    private volatile boolean joined2;

    private boolean audioSpeakerReport;


    // ---------------------- State of engine ,for call back  ----------------------

    private volatile SparseArray<StreamStatistics> statisticsMap = new SparseArray<>(3);

    private int audioCodec = 3;

    private int audioProfile = 2;

    private int networkMode = 1;

    private boolean needsRefresh = false;

    private int videoMode = 1;

    private LongSparseArray<PeopleJoinInfo> peopleJoinInfos = new LongSparseArray<>();

    private Map<Long, RemoteSubscription> remoteSubscribeInfos = new ConcurrentHashMap<>(6);

    private final List<RemoteSubscribeLocalInfo> localSessions = new ArrayList<>(3);

    private ProcessingConfig mediaSettings = new ProcessingConfig();

    private boolean autoPublish = true;

    private int maxResolutionIndex;

    private int simulcastModel = 1;

    private int roleMode = 1;

    // ---------------------- HANDLER for callback  ----------------------

    private abstract static class HandlerTask implements Runnable {

        private IRtcEventHandler handler;

        public HandlerTask(IRtcEventHandler handler) {
            this.handler = handler;
        }

        abstract void dispatch(IRtcEventHandler handler);

        @Override
        public void run() {
            if (handler != null) {
                dispatch(handler);
            }
        }
    }

    /**
     * With no main handler the task is dropped silently. Callers cannot tell whether a callback
     * was queued.
     */
    private void post(Handler handler, HandlerTask task) {
        if (handler != null) {
            HandlerHelper.post(handler, task);
        }
    }

    private void removeTask(Handler handler, HandlerTask task) {
        if (handler != null) {
            HandlerHelper.remove(handler, task);
        }
    }

    // ---------------------- method for config  ----------------------

    // swaps the profile indexes 5 and 6, any other index is returned unchanged
    private static int swapProfileIndex(int profileIndex) {
        switch (profileIndex) {
            case 5:
                return 6;
            case 6:
                return 5;
            default:
                return profileIndex;
        }
    }

    private boolean hasVideoSubscription(long uid) {
        RemoteSubscription subscription = remoteSubscribeInfos.get(uid);
        return subscription != null && subscription.isSubscribed();
    }

    // ---------------------- method for video  ----------------------

    private void rePublishVideoIfNeeded() {
        if (engineState2.get() != 3) {
            return;
        }
        if (isMultiModeActive()) {
            return;
        }
        if (!videoEnabled) {
            return;
        }
        if (autoPublish || joined2) {
            int result = publishVideoInner();
            Trace.logInfo(TAG, -300000L, "try re publish video  , result = " + result);
        } else {
            updateVideoSendSize();
            Trace.logInfo(TAG, -300000L, "try re publish video  , but not publish before");
        }
    }

    private int publishVideoInner() {
        if (engineState2.get() != 3) {
            Trace.logWarn(TAG, -300000L, "publish video inner err  , status = " + engineState2.get());
            return -1;
        }
        VideoFormat captureFormat = getLocalCaptureProfile();
        ArrayList<PublishVideoProfile> profiles = new ArrayList<>();
        profiles.add(new PublishVideoProfile(0, captureFormat.width, captureFormat.height, videoFrameRate));
        if (simulcastModel == 1) {
            VideoFormat altProfile = NrtcMiscUtils.scaleResolution(captureFormat);
            profiles.add(new PublishVideoProfile(2, altProfile.width, altProfile.height, videoFrameRate));
        }
        // The main stream (type 0) always uses the capture size. In simulcast model 1 a second,
        // scaled stream of type 2 is added at the same frame rate.
        int result = mediaEngine.publishVideo(profiles);
        // joined2 is set only when the media engine accepted the profiles and a video engine
        // exists to resize. A failed publish leaves the previous state untouched.
        if (result == 0) {
            if (videoEngine == null) {
                Trace.logWarn(TAG, -300000L, "publish video inner err  , vie2 is null");
                return -1;
            }
            updateVideoSendSize();
            joined2 = true;
        }
        return result;
    }

    private void updateVideoSendSize() {
        VideoFormat captureFormat = getLocalCaptureProfile();
        VideoFormat altProfile = getPublishProfile();
        videoEngine.updateSendSize(captureFormat.width, captureFormat.height, altProfile.width, altProfile.height, videoFrameRate);
    }

    /**
     * A limit of 0 means none. When the remapped quality lies above the remapped limit, the limit
     * is replaced by the quality itself, so afterwards the limit does not cut below the current
     * quality.
     */
    private void clampMaxResolution() {
        if (maxResolutionIndex == 0) {
            return;
        }
        int encodeLevel = VideoCodecPolicy.getEncodeLevel(EngineGlobals.appContext, multiMode);
        int appliedResolution = VideoCodecPolicy.remapLevel(videoQuality, encodeLevel);
        int limitResolution = VideoCodecPolicy.remapLevel(maxResolutionIndex, encodeLevel);
        if (appliedResolution > limitResolution) {
            maxResolutionIndex = videoQuality;
        }
    }

    /**
     * Camera size is the supported resolution for the remapped quality, capped by
     * captureResolutionLimit. For example, limit 4 and camera size 6 give 4, and limit 0 gives 6.
     * The result is then raised to at least 3 unless simulcast model is 0.
     */
    private VideoFormat getLocalCaptureProfile() {
        int encodeLevel = VideoCodecPolicy.getEncodeLevel(EngineGlobals.appContext, multiMode);
        int remappedQuality = VideoCodecPolicy.remapLevel(videoQuality, encodeLevel);
        int cameraSize = engineState.getSupportedResolution(remappedQuality);
        int limitedQuality = Math.min(captureResolutionLimit == 0 ? cameraSize : captureResolutionLimit, cameraSize);
        VideoFormat resolution = ResolutionTable.get(clampResolutionIndex(limitedQuality));
        return resolution;
    }

    /**
     * When connected, the limit (or the capture size if there is no limit) is used and clamped
     * like the capture index. Before connecting, the index goes through remapLevel without that
     * clamp. If EngineGlobals.videoEnabled is false, higherLevel is applied to the preferred level
     * and 4.
     */
    private VideoFormat getPublishProfile() {
        if (connected.get()) {
            if (maxResolutionIndex == 0) {
                return getLocalCaptureProfile();
            }
            int encodeLevel = VideoCodecPolicy.getEncodeLevel(EngineGlobals.appContext, multiMode);
            int targetLevel = VideoCodecPolicy.remapLevel(maxResolutionIndex, encodeLevel);
            VideoFormat resolution = ResolutionTable.get(clampResolutionIndex(targetLevel));
            return resolution;
        } else {
            int preferLevel = maxResolutionIndex != 0 ? maxResolutionIndex : videoQuality;
            int affordableLevel = EngineGlobals.videoEnabled ? preferLevel : VideoCodecPolicy.higherLevel(preferLevel, 4);
            VideoFormat resolution = ResolutionTable.get(VideoCodecPolicy.remapLevel(affordableLevel, VideoCodecPolicy.getEncodeLevel(EngineGlobals.appContext, multiMode)));
            return resolution;
        }
    }

    /**
     * With simulcast off any index passes. Otherwise indexes below 3 are raised to 3, so index 1
     * yields 3.
     */
    private int clampResolutionIndex(int index) {
        if (simulcastModel == 0) {
            return index;
        }
        if (index < 3) {
            Trace.logWarn(TAG, -300000L, "resolution is too low , resolutionIndex : " + index);
            return 3;
        }
        return index;
    }

    /**
     * Local publish state is cleared only if the media engine accepted the request. On success all
     * send statistics are reset (-1) and sending stops.
     */
    private int unpublishVideoInner() {
        int result = mediaEngine.unpublishVideo();
        if (result == 0) {
            joined2 = false;
            if (monitor != null) {
                monitor.resetSendStats(-1);
            }
            videoEngine.stopSend();
        }
        return result;
    }

    private int subscribeVideoInner(long uid, int mode) {
        return mediaEngine.subscribeVideo(uid, mode);
    }

    private int unsubscribeVideoInner(long uid) {
        return mediaEngine.unsubscribeVideo(uid);
    }

    private int subscribeActiveAudioInner() {
        return mediaEngine.subscribeActiveAudio();
    }

    private int unsubscribeActiveAudioInner() {
        return mediaEngine.unsubscribeActiveAudio();
    }

    /**
     * Only simulcast models 0 and 1 are accepted.
     */
    private boolean isInvalidSimulcastMode(int mode) {
        return mode != 0 && mode != 1;
    }

    /**
     * A record is created only when addedOrDeleted is true, so removal paths never add entries for
     * unknown uids. Each of the two fields is written only when its update flag is set, which lets
     * a null type array or -1 type pass through unchanged.
     */
    private void updateSubscription(boolean addedOrDeleted, long uid, boolean updateRemoteTypes, int[] remoteTypes, boolean updateLocalType, int localType) {
        RemoteSubscription subscription = remoteSubscribeInfos.get(uid);
        if (subscription == null && addedOrDeleted) {
            subscription = new RemoteSubscription(uid);
            remoteSubscribeInfos.put(uid, subscription);
        }
        if (subscription == null) {
            return;
        }
        if (updateRemoteTypes) {
            subscription.setPublishTypes(remoteTypes);
        }
        if (updateLocalType) {
            subscription.setSubscribeType(localType);
        }
    }

    // ---------------------- API for video  ----------------------

    @Override
    public int setAutoPublish(boolean enablePublish, boolean enableSubscribe) {
        if (engineState2.get() != 1) {
            Trace.logError(TAG, -300000L, "setAutoPublish err , must before joinChannel");
            return -1;
        }
        // Stored in mediaSettings, not in autoPublish or autoSubscribe, so the is-auto getters do
        // not reflect this call.
        mediaSettings.setFirstEnabled(enablePublish);
        mediaSettings.setSecondEnabled(enableSubscribe);
        Trace.logInfo(TAG, -300000L, "setAutoPublish , autoPub = " + enablePublish + ", autoSub = " + enableSubscribe);
        return 0;
    }

    @Override
    public boolean isAutoPublishVideo() {
        return autoPublish;
    }

    @Override
    public int publishVideo() {
        if (engineState2.get() != 3) {
            Trace.logError(TAG, -300000L, "publish video but not running ， status = " + engineState2.get());
            return -1;
        }
        // Manual publish needs multi-mode with auto publish off. The specific error code comes
        // from checkPublishState.
        int result = checkPublishState();
        if (result == 0) {
            result = publishVideoInner();
        }
        Trace.logInfo(TAG, -300000L, "publish video  ， result = " + result);
        return result;
    }

    @Override
    public int unpublishVideo() {
        if (engineState2.get() != 3) {
            Trace.logError(TAG, -300000L, "un publish video but not running ， status = " + engineState2.get());
            return -1;
        }
        int result = checkPublishState();
        if (result == 0) {
            result = unpublishVideoInner();
        }
        Trace.logInfo(TAG, -300000L, "un publish video  ， result = " + result);
        return result;
    }

    @Override
    public boolean isAutoSubscribeVideo() {
        return autoSubscribe;
    }

    /**
     * Audio and video share the single autoSubscribe flag.
     */
    @Override
    public boolean isAutoSubscribeAudio() {
        return autoSubscribe;
    }

    @Override
    public int setLocalVideoSimulcastModel(int model) {
        if (engineState2.get() != 1) {
            Trace.logError(TAG, -300000L, "setLocalVideoSimulcastModel err , must before joinChannel");
            return -1;
        }
        if (isInvalidSimulcastMode(model)) {
            Trace.logError(TAG, -300000L, "setLocalVideoSimulcastModel param illegal  , see NRtcConstants.Subscribe , mode = " + model);
            return -1;
        }
        mediaSettings.setMode(model);
        Trace.logInfo(TAG, -300000L, "setLocalVideoSimulcastModel , mode = " + model);
        return 0;
    }

    @Override
    public int subscribeVideo(long uid, int mode) {
        if (engineState2.get() != 3) {
            Trace.logError(TAG, -300000L, "subscribe video but not running ， status = " + engineState2.get() + " , uid = " + uid);
            return -1;
        }
        // A mode for which isValidMode returns true is rejected here. The result callbacks apply
        // the same test.
        if (NrtcMiscUtils.isValidMode(mode)) {
            Trace.logError(TAG, -300000L, "subscribe video type err , uid = " + uid + ", type = " + mode);
            return -1;
        }
        int result = checkSubscribeState();
        if (result == 0) {
            RemoteSubscription subscription = remoteSubscribeInfos.get(uid);
            int prevSubType = subscription != null ? subscription.getSubscribeType() : -1;
            // A uid keeps one subscribe type at a time. Switching type returns -700 until the old
            // one is unsubscribed, while re-subscribing the same type is passed through.
            if (prevSubType != -1 && prevSubType != mode) {
                Trace.logError(TAG, -300000L, "subscribe video type err , must un subscribe first, uid = " + uid + ", type = " + mode + " , pre = " + prevSubType);
                return -700;
            }
            result = subscribeVideoInner(uid, mode);
        }
        Trace.logInfo(TAG, -300000L, "subscribe video , uid = " + uid + ", type = " + mode + ", result = " + result);
        return result;
    }

    @Override
    public int unsubscribeVideo(long uid) {
        if (engineState2.get() != 3) {
            Trace.logError(TAG, -300000L, "un subscribe video but not running ， status = " + engineState2.get() + " , uid = " + uid);
            return -1;
        }
        int result = checkSubscribeState();
        if (result == 0) {
            result = unsubscribeVideoInner(uid);
        }
        Trace.logInfo(TAG, -300000L, "un  subscribe video , uid = " + uid + " result = " + result);
        return result;
    }

    @Override
    public int subscribeActiveAudio() {
        if (engineState2.get() != 3) {
            Trace.logError(TAG, -300000L, "subscribe active audio but not running ， status = " + engineState2.get());
            return -1;
        }
        int result = checkSubscribeState();
        if (result == 0) {
            result = subscribeActiveAudioInner();
        }
        Trace.logInfo(TAG, -300000L, "subscribe active audio  ， result = " + result);
        return result;
    }

    @Override
    public int unsubscribeActiveAudio() {
        if (engineState2.get() != 3) {
            Trace.logError(TAG, -300000L, "un subscribe active audio but not running ， status = " + engineState2.get());
            return -1;
        }
        int result = checkSubscribeState();
        if (result == 0) {
            result = unsubscribeActiveAudioInner();
        }
        Trace.logInfo(TAG, -300000L, "un subscribe active audio  ， result = " + result);
        return result;
    }

    @Override
    public int setPublishFallbackOption(int option) {
        // Rejected only while running (3). Any other status is accepted, and the value is kept in
        // audioRole2.
        if (engineState2.get() == 3) {
            Trace.logError(TAG, -300000L, "set publish fallback option but is running ， status = " + engineState2.get());
            return -1;
        }
        Trace.logInfo(TAG, -300000L, "set publish fallback option ， option = " + option);
        audioRole2 = option;
        return 0;
    }

    @Override
    public void onPublishVideoResult(final Map<Integer, PublishVideoProfile> map, final int code) {
        // Holds the localSessions lock because onRemoteSubscribeCallback replaces the list from
        // another callback. Sessions whose type is missing from the published map are left as they
        // were.
        synchronized (localSessions) {
            for (RemoteSubscribeLocalInfo session : localSessions) {
                PublishVideoProfile profile = map.get(session.getType());
                if (profile != null) {
                    videoEngine.setRemoteSubscribed(true, session.getType());
                }
            }
        }
        // The application hears publish and subscribe results only in multi-mode. Internal
        // bookkeeping above runs in every mode.
        if (!multiMode) {
            return;
        }
        post(mainHandler, new HandlerTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onPublishVideoResult(code);
            }
        });
    }

    @Override
    public void onUnpublishVideoResult(final int code) {
        if (!multiMode) {
            return;
        }
        post(mainHandler, new HandlerTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onUnpublishVideoResult(code);
            }
        });
    }

    @Override
    public void onSubscribeVideoResult(final long uid, final int mode, final int code) {
        if (code == 0 && !NrtcMiscUtils.isValidMode(mode)) {
            // Only a successful result records the chosen type. A failed subscribe leaves the
            // previous type, so subscribeVideo's type check still sees it.
            updateSubscription(true, uid, false, null, true, mode);
            videoEngine.onSubscribed(uid, mode);
        }
        if (!multiMode) {
            return;
        }
        post(mainHandler, new HandlerTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onSubscribeVideoResult(uid, mode, code);
            }
        });
    }

    @Override
    public void onUnsubscribeVideoResult(final long uid, final int mode, final int code) {
        if (code == 0 && !NrtcMiscUtils.isValidMode(mode)) {
            updateSubscription(false, uid, false, null, true, -1);
        }
        if (!multiMode) {
            return;
        }
        post(mainHandler, new HandlerTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onUnsubscribeVideoResult(uid, mode, code);
            }
        });
    }

    // returns 0 if the remote offers it, else the smallest offered type, or -1 for none
    private int minSubscribeType(int[] typeArr) {
        if (typeArr == null || typeArr.length == 0) {
            return -1;
        }
        int minType = typeArr[0];
        for (int type : typeArr) {
            if (type == 0) {
                return type;
            }
            if (minType > type) {
                minType = type;
            }
        }
        return minType;
    }

    @Override
    public void onRemoteUnpublishVideo(final long uid) {
        // Clears the remote's published types but keeps the record and its chosen subscribe type,
        // which a later republish can reuse when auto subscribe is off.
        updateSubscription(false, uid, true, null, false, -1);
        int result = unsubscribeVideoInner(uid);
        Trace.logInfo(TAG, -300000L, "remote un publish video ， so un subscribe , result = " + result + " , uid = " + uid);
        if (!multiMode) {
            return;
        }
        post(mainHandler, new HandlerTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onRemoteUnpublishVideo(uid);
            }
        });
    }

    @Override
    public void onRemotePublishVideo(final long uid, ArrayList<Integer> subTypes) {
        if (NrtcMiscUtils.isCollectionEmpty(subTypes)) {
            Trace.logInfo(TAG, -300000L, "remote publish video ， but type list is empty  ");
            return;
        }
        // Two separate arrays are filled: types goes to the application callback and typeArr to
        // the subscription record, so neither holder shares an array with the other.
        final int[] types = new int[subTypes.size()];
        int[] typeArr = new int[subTypes.size()];
        for (int i = 0; i < subTypes.size(); i++) {
            int subType = subTypes.get(i);
            types[i] = subType;
            typeArr[i] = subType;
        }
        updateSubscription(true, uid, true, typeArr, false, -1);
        // With video off nothing is subscribed. With auto subscribe on the smallest offered type
        // is chosen. Otherwise the type the user picked earlier is reused, and -1 means the user
        // never picked one.
        int subType = -1;
        if (videoEnabled) {
            if (autoSubscribe) {
                subType = minSubscribeType(typeArr);
            } else {
                RemoteSubscription subscription = remoteSubscribeInfos.get(uid);
                subType = subscription != null ? subscription.getSubscribeType() : -1;
            }
        }
        if (subType != -1) {
            int result = subscribeVideoInner(uid, subType);
            Trace.logInfo(TAG, -300000L, "remote publish video ， so subscribe , result : " + result +
                    " , uid : " + uid + " ,auto :" + autoSubscribe + " ,type : " + subType);
        }
        if (!multiMode) {
            return;
        }
        post(mainHandler, new HandlerTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onRemotePublishVideo(uid, types);
            }
        });
    }

    @Override
    public void onUnsubscribeAudioResult(final int res) {
        if (res == 0) {
            audioSubscribed = false;
        }
        if (!multiMode) {
            return;
        }
        post(mainHandler, new HandlerTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onUnsubscribeAudioResult(res);
            }
        });
    }

    @Override
    public void onSubscribeAudioResult(final int res) {
        if (res == 0) {
            audioSubscribed = true;
        }
        if (!multiMode) {
            return;
        }
        post(mainHandler, new HandlerTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onSubscribeAudioResult(res);
            }
        });
    }

    @Override
    public void onRemoteSubscribeCallback(ArrayList<RemoteSubscribeLocalInfo> infoList) {
        // Compares the old and new session lists using the equals of RemoteSubscribeLocalInfo. New
        // entries are turned on and dropped ones are turned off with their send statistics reset.
        // The list is swapped under the lock, while engine calls run after it is released.
        List<RemoteSubscribeLocalInfo> newSubTypeList = new ArrayList<>(infoList);
        List<RemoteSubscribeLocalInfo> unSubTypeList = new ArrayList<>();
        synchronized (localSessions) {
            for (RemoteSubscribeLocalInfo session : localSessions) {
                if (infoList.contains(session)) {
                    newSubTypeList.remove(session);
                } else {
                    unSubTypeList.add(session);
                }
            }
            localSessions.clear();
            localSessions.addAll(infoList);
        }
        for (RemoteSubscribeLocalInfo session : newSubTypeList) {
            // Sessions whose type makes isValidMode true are logged and skipped, matching the
            // subscribe path.
            if (NrtcMiscUtils.isValidMode(session.getType())) {
                Trace.logError(TAG, -300000L, "onRemoteSubscribeCallback ，newSubTypeList ,type is invalid , " + session);
                continue;
            }
            videoEngine.setRemoteSubscribed(true, session.getType());
        }
        for (RemoteSubscribeLocalInfo session : unSubTypeList) {
            if (NrtcMiscUtils.isValidMode(session.getType())) {
                Trace.logError(TAG, -300000L, "onRemoteSubscribeCallback ，unSubTypeList ,type is invalid , " + session);
                continue;
            }
            videoEngine.setRemoteSubscribed(false, session.getType());
            if (monitor != null) {
                monitor.resetSendStats(session.getType());
            }
        }
    }

    @Override
    public void onRemoteUnsubscribeCallback() {
        // Every remote subscription to local video ends at once. Each type is switched off and all
        // send statistics are reset (-1).
        synchronized (localSessions) {
            for (RemoteSubscribeLocalInfo session : localSessions) {
                videoEngine.setRemoteSubscribed(false, session.getType());
            }
            localSessions.clear();
        }
        if (monitor != null) {
            monitor.resetSendStats(-1);
        }
    }

    // ---------------------- callback utils  ----------------------

    private int checkPublishState() {
        if (!multiMode) {
            return -600;
        }
        if (isMultiModeActive()) {
            return -200;
        }
        if (audioSpeakerReport) {
            return -100;
        }
        if (!videoEnabled) {
            return -300;
        }
        if (autoPublish) {
            return -500;
        }
        return 0;
    }

    /**
     * Checks run in this order: -600 not multi-mode, -500 auto subscribe on, -1 connection type
     * 70, 0 allowed.
     */
    private int checkSubscribeState() {
        if (!multiMode) {
            return -600;
        }
        if (autoSubscribe) {
            return -500;
        }
        if (connectionType == 70) {
            return -1;
        }
        return 0;
    }

    /**
     * Creates the entry for a uid on first use, so callers never receive null.
     */
    private StreamStatistics getStatistics(int uid) {
        StreamStatistics ret = statisticsMap.get(uid);
        if (ret == null) {
            ret = new StreamStatistics();
            statisticsMap.put(uid, ret);
        }
        return ret;
    }

    final void setStreamMode(int roleMode) {
        // An unchanged role mode is ignored, so pushMediaConfig runs only on a real change and
        // only while running with a media engine.
        if (engineState2.get() != 3 || mediaEngine == null || this.roleMode == roleMode) {
            return;
        }
        this.roleMode = roleMode;
        pushMediaConfig();
    }

    final void forwardAudioEvent(long uid) {
        if (engineState2.get() != 3 || mediaEngine == null) {
            return;
        }
        mediaEngine.sendAudioEvent(uid);
    }

    final void forwardUidEvent(int type, long uid) {
        if (engineState2.get() != 3 || mediaEngine == null) {
            return;
        }
        // Event types that debugHelper reports as skipped are never sent to the media engine.
        if (!debugHelper.shouldSkip(type)) {
            mediaEngine.sendUidEvent(uid, type);
        }
    }

    final void forwardPublicIpChange(String mac, boolean hasPublicIp) {
        handlePublicIpChange(mac, hasPublicIp);
    }

    final void forwardTripleEvent(int type, int value, int errCode) {
        dropVideoFrame(type, value, errCode);
    }

    final void forwardStatEvent(int type, int value, float frameRate, int errCode) {
        requestVideoBitrate(type, value, frameRate, errCode);
    }

    final void forwardModeEvent(int mode) {
        reportProtocolIncompatible(mode);
    }

    final void forwardIntEvent(int type) {
        reportLiveEvent(type);
    }

    final void forwardLevelEvent(int errCode) {
        handleServerDisconnect(errCode);
    }

    final void forwardPeopleJoin(long uid, PeopleJoinInfo info) {
        handlePeerJoined(uid, info);
    }

    final void forwardLongIntEvent(long uid, int reason) {
        handleUserLeave(uid, reason);
    }

    final void forwardConnectInfo(ConnectInfo info) {
        handleConnected(info);
    }

    final void forwardNetStat(long uid, int mediaKind, NetStatInfo info) {
        reportNetQuality(uid, mediaKind, info);
    }

    final void forwardLoginRes(LoginResInfo info) {
        onLoginResult(info);
    }

    final void forwardLoginResult(LoginResInfo info) {
        onReLoginResult(info);
    }

    final void forwardStop() {
        handleLogoutFinished();
    }

    final void forwardSet(Set set) {
        reportEncodeStats(set);
    }
}
