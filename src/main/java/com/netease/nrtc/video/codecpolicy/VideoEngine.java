/*
 * Each call is routed by uid. For rendering, snapshots and recorders, uid 0 and the uid given to
 * setUserId both count as local. setProtocolVersion and configureChannel treat only the exact
 * local uid as local, so there uid 0 goes to the receive side. Per-uid settings sit in a
 * concurrent map of two-int arrays made on first use; createChannel reads them and pushes them
 * into the new receiver. create must run before any other call except the constructor and
 * getCameraCount, because both managers stay null until then.
 */
package com.netease.nrtc.video.codecpolicy;

import android.content.Context;

import com.netease.nrtc.engine.impl.AudioFrameHandler;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.stats.DecodeStatInfo;
import com.netease.nrtc.stats.EncodeStatInfo;
import com.netease.nrtc.utility.ThreadStrategyProvider.ThreadStrategy;
import com.netease.nrtc.video.VideoReceiverManager;
import com.netease.nrtc.video.camera.Camera1Helper;
import com.netease.nrtc.video.channel.SenderManager;
import com.netease.nrtc.video.channel.SenderManager.VideoType;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.EglBase10;
import com.netease.nrtc.video.gl.EglBase14;
import com.netease.nrtc.video.render.IVideoRender;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The engine's one door to video: the local user's calls go to the SenderManager (capture,
 * preview, encoders per VideoType), a remote uid's calls go to the VideoReceiverManager (one
 * receive channel per uid). The protocol version and codec of a remote uid may be set before its
 * channel exists; they are kept here and handed to the channel when it is created.
 */
public class VideoEngine {
    private final Context context;
    private final AudioFrameHandler audioHandler;
    private final ReceiverConfig config;
    private SenderManager senderManager;
    private VideoReceiverManager receiverManager;
    /**
     * Volatile, so calls from other threads see the uid stored by setUserId. It starts at 0, so
     * before setUserId only uid 0 counts as local.
     */
    private volatile long localUid;
    /**
     * Keyed by uid, and each value is {protocol version, codec}. Entries are written by
     * setReceiveProtocolVersion, configureChannel and createChannel, and read by createChannel and
     * getRxCodecStats. deleteChannel leaves its entry in place; only stop clears the map.
     */
    private final Map<Long, int[]> channelSettings = new ConcurrentHashMap<>();

    /**
     * Only stores its arguments. The managers are built later by create.
     */
    public VideoEngine(Context context, AudioFrameHandler audioHandler, ReceiverConfig config) {
        this.context = context;
        this.audioHandler = audioHandler;
        this.config = config;
    }

    /**
     * Builds a new SenderManager and VideoReceiverManager each time it is called; the result is
     * always true.
     */
    public boolean create() {
        senderManager = new SenderManager(context, audioHandler, config);
        receiverManager = new VideoReceiverManager(context, config);
        return true;
    }

    /**
     * Disposes the sender side with the given thread strategy and releases every receiver. It then
     * drops all stored settings, so a channel created afterwards starts again from version 0 and
     * codec 0.
     */
    public void stop(ThreadStrategy strategy) {
        senderManager.dispose(strategy);
        receiverManager.releaseAll();
        channelSettings.clear();
    }

    /**
     * The uid is kept for isLocal and the exact-match checks below, and is also passed to the
     * sender as its session id.
     */
    public void setUserId(long uid) {
        localUid = uid;
        senderManager.setSessionId(uid);
    }

    /**
     * Uid 0 is always local, even before setUserId. For example, with localUid 7, both 0 and 7 are
     * local and 12 is remote.
     */
    private boolean isLocal(long uid) {
        return uid == 0 || uid == localUid;
    }

    // {protocol version, codec} of a uid
    private int[] settings(long uid) {
        // Returns the stored array itself, so writing s[0] or s[1] changes the map entry in place.
        // A uid seen for the first time gets {0, 0}.
        int[] s = channelSettings.get(uid);
        if (s == null) {
            int[] fresh = new int[]{0, 0};
            // A get-or-create without a lock: if two threads miss at once, putIfAbsent keeps the
            // first array and the other thread adopts it, so both write into the same stored
            // array.
            s = channelSettings.putIfAbsent(uid, fresh);
            if (s == null) {
                s = fresh;
            }
        }
        return s;
    }

    /* ---------------- capture and preview ---------------- */

    public int getCameraCount() {
        return Camera1Helper.getNumberOfCameras();
    }

    public int setCapturer(IVideoCapturer capturer) {
        return senderManager.attachCapturer(capturer);
    }

    public void startPreview(int width, int height, int captureWidth, int captureHeight, int frameRate) {
        senderManager.startCapture(width, height, captureWidth, captureHeight, frameRate);
    }

    public void stopPreview() {
        senderManager.stopCapture();
    }

    public boolean isCapturing() {
        return senderManager.isCapturerHardware();
    }

    public void updateSendSize(int width, int height, int captureWidth, int captureHeight, int frameRate) {
        senderManager.setVideoProfile(width, height, captureWidth, captureHeight, frameRate);
    }

    public void setVideoFormats(int width, int height, int captureWidth, int captureHeight, int frameRate) {
        senderManager.setVideoProfile(width, height, captureWidth, captureHeight, frameRate);
    }

    public VideoFormat getMainVideoFormat() {
        return senderManager.getLocalProfile();
    }

    public VideoFormat getAuxVideoFormat() {
        return senderManager.getRemoteProfile();
    }

    public VideoFormat getPreviewFormat() {
        return senderManager.getRemoteProfile();
    }

    public VideoFormat getEncodeFormat(int videoType) {
        return senderManager.getVideoSender(videoType);
    }

    public VideoFormat getVideoFormat(int videoType) {
        return senderManager.getVideoSender(videoType);
    }

    public void setOrientation(int degrees) {
        senderManager.setBitrate(degrees);
        receiverManager.setDefaultFrameRate(degrees);
    }

    public void setDefaultRotation(int degrees) {
        setOrientation(degrees);
    }

    public void setCaptureOrientation(int degrees) {
        senderManager.setFrameRate(degrees);
    }

    public void setRotateInRendering(boolean enable) {
        receiverManager.setDefaultEnabled(enable);
    }

    public void setFixedCropRatio(int ratio) {
        senderManager.setEncoderParam(ratio);
    }

    public void setLocalPreviewMirror(boolean mirror) {
        senderManager.setPreviewEnabled(mirror);
    }

    public boolean isLocalPreviewMirror() {
        return senderManager.isLowLatency();
    }

    public void setTransportMirror(boolean mirror) {
        senderManager.setAllowFrameDrop(mirror);
    }

    public boolean isTransportMirror() {
        return senderManager.isPaused();
    }

    public void setFrameFilterEnabled(boolean enable) {
        senderManager.setFlipped(enable);
    }

    public void setNewFrameFilterEnabled(boolean enable) {
        senderManager.setSmoothing(enable);
    }

    public boolean isFrameFilterEnabled() {
        return senderManager.isVideoProcessing();
    }

    public int setFrameFilterFormat(int format) {
        return senderManager.getEncodeStat(format);
    }

    public int getFrameFilterFormat() {
        return senderManager.getEncoderParams();
    }

    public boolean updateSharedEglContext(javax.microedition.khronos.egl.EGLContext context) {
        // A null context is passed on as null rather than wrapped.
        return setEglContext(context == null ? null : new EglBase10.Context(context));
    }

    public boolean updateSharedEglContext(android.opengl.EGLContext context) {
        return setEglContext(context == null ? null : new EglBase14.Context(context));
    }

    /**
     * The && short-circuits: if the sender does not accept the context, the receivers are not
     * asked and the result is false.
     */
    private boolean setEglContext(EglBase.Context context) {
        return senderManager.setSharedEglContext(context) && receiverManager.setEglContext(context);
    }

    /* ---------------- rendering ---------------- */

    public boolean setupLocalRenderer(IVideoRender render, int renderMode, boolean mirror) {
        return senderManager.setRenderer(render, mirror, renderMode);
    }

    public boolean setupRemoteRenderer(IVideoRender render, long uid, int renderMode, boolean mirror) {
        return receiverManager.attachRender(uid, render, mirror, renderMode);
    }

    public void startRender(long uid) {
        // For a local uid this switches frame rendering on the sender; any other uid has decoding
        // enabled on its receive channel.
        if (isLocal(uid)) {
            senderManager.setFrameRendering(true);
        } else {
            receiverManager.enableDecode(uid);
        }
    }

    public void stopRender(long uid) {
        if (isLocal(uid)) {
            senderManager.setFrameRendering(false);
        } else {
            receiverManager.disableDecode(uid);
        }
    }

    /**
     * Unlike stopRender, this and releaseRemoteView never check isLocal; they always go to the
     * receiver manager, even for uid 0.
     */
    public void stopRendering(long uid) {
        receiverManager.disableDecode(uid);
    }

    public void releaseRemoteView(long uid) {
        receiverManager.disableDecode(uid);
    }

    public boolean takeSnapshot(long uid) {
        // For a local uid the sender answers; for a remote uid the answer is whether its channel
        // is rendering.
        return isLocal(uid) ? senderManager.canSnapshot() : receiverManager.isRendering(uid);
    }

    /* ---------------- sending ---------------- */

    public void startSending() {
        senderManager.setPreviewMirror(true);
    }

    public void stopSending() {
        senderManager.setPreviewMirror(false);
    }

    public boolean isStarted() {
        return senderManager.isCapturing();
    }

    /** Unpublished: every stream's profile is disabled. */
    public void stopSend() {
        senderManager.releaseEncoder();
    }

    public void setRemoteSubscribed(boolean subscribed, int videoType) {
        // VideoType.find turns the int type into the sender's enum. The bitrate, key-frame and
        // drop calls below use the same lookup.
        senderManager.setPublish(subscribed, VideoType.find(videoType));
    }

    public void changeVideoBitrate(int bitrate, int frameRate, float scale, int videoType) {
        senderManager.updateEncoderProfile(bitrate, frameRate, scale, VideoType.find(videoType));
    }

    public void requestKeyFrame(int videoType) {
        senderManager.forceKeyFrame(VideoType.find(videoType));
    }

    public void onDropFrame(int dropFlags, int longTimeDrop, int videoType) {
        senderManager.onDropFrame(dropFlags, longTimeDrop, VideoType.find(videoType));
    }

    public boolean isHardwareEncoding() {
        return senderManager.isHardwareEncoding();
    }

    public EncodeStatInfo getEncodeStatInfo(int videoType) {
        return senderManager.getEncodeStats(videoType);
    }

    public void setLocalRecording(boolean enable) {
        senderManager.setSendEnabled(enable);
    }

    public void resetCodec(boolean encoder) {
        // True refreshes the sender's codec. False pauses every receiver at once, not one uid.
        if (encoder) {
            senderManager.refreshCodec();
        } else {
            receiverManager.pauseAll();
        }
    }

    /* ---------------- channels and receiving ---------------- */

    public void setProtocolVersion(long uid, int version) {
        // Only an exact match with localUid reaches the sender, so uid 0 is sent down the remote
        // path here, unlike isLocal.
        if (uid == localUid) {
            senderManager.setQosLevel(version);
        } else {
            setReceiveProtocolVersion(uid, version);
        }
    }

    public void setReceiveProtocolVersion(long uid, int version) {
        // The version is stored first so that a later createChannel applies it. It is then also
        // handed to the receiver manager for this uid.
        settings(uid)[0] = version;
        receiverManager.setReceiveQuality(uid, version);
    }

    public void configureChannel(long uid, int codec, boolean highProfile, boolean frameSkip) {
        if (uid == localUid) {
            senderManager.setCaptureConfig(codec, highProfile, frameSkip);
        } else {
            // Remembered so that createChannel can apply it again through setMaxBitrate on the new
            // channel.
            settings(uid)[1] = codec;
            receiverManager.setMaxBitrate(uid, codec);
        }
    }

    public void createChannel(long uid) {
        // Reading through settings also records the uid, so it then shows up in getRxCodecStats. A
        // uid with nothing stored gets version 0 and codec 0.
        int[] s = settings(uid);
        receiverManager.addReceiver(uid, s[0]);
        receiverManager.setMaxBitrate(uid, s[1]);
    }

    public void deleteChannel(long uid) {
        receiverManager.removeReceiver(uid);
    }

    /**
     * Same as createChannel; unbindRemoteUser below is likewise the same as deleteChannel.
     */
    public void bindRemoteUser(long uid) {
        createChannel(uid);
    }

    public void unbindRemoteUser(long uid) {
        deleteChannel(uid);
    }

    public void startReceive(long uid) {
        // Unlike startRender, both video and decoding are enabled; stopReceive only disables
        // video.
        receiverManager.enableVideo(uid);
        receiverManager.enableDecode(uid);
    }

    public void stopReceive(long uid) {
        receiverManager.disableVideo(uid);
    }

    public boolean isReceiving(long uid) {
        return receiverManager.isReceiving(uid);
    }

    public void onSubscribed(long uid, int videoType) {
        receiverManager.setQuality(uid, videoType);
    }

    public void onReceiveFrame(long uid, int codecType, byte[] data, int length, boolean keyFrame) {
        receiverManager.pushFrame(uid, codecType, data, length, keyFrame);
    }

    public boolean setAvRecorder(long uid, long recorder) {
        // For a local uid the sender checks the recorder handle against its session; a remote
        // uid's channel registers the handle.
        return isLocal(uid) ? senderManager.isSessionAttached(recorder) : receiverManager.registerRecording(uid, recorder);
    }

    public boolean isHardwareDecoding(long uid) {
        return receiverManager.isDecoding(uid);
    }

    public FrameStatistics getFrameStatistics(long uid) {
        return receiverManager.getReceiverStats(uid);
    }

    public DecodeStatInfo getDecodeStatInfo(long uid) {
        return receiverManager.getDecodeStats(uid);
    }

    /** Each known remote uid with the kind of its decoder, e.g. "12:hw,34:sw". */
    public String getRxCodecStats() {
        StringBuilder sb = new StringBuilder();
        // Only uids with stored settings are listed, including those removed by deleteChannel
        // until stop runs. The order is the map's iteration order.
        for (Long uid : channelSettings.keySet()) {
            // The local uid can be in the map, because createChannel and setReceiveProtocolVersion
            // accept any uid.
            if (uid == localUid) {
                continue;
            }
            // A skipped uid adds no separator, so the result never starts with a comma, and an
            // empty map gives an empty string.
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(uid).append(':').append(receiverManager.isDecoding(uid) ? "hw" : "sw");
        }
        return sb.toString();
    }
}
