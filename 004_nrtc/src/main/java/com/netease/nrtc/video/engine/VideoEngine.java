/*
 * Fronts the video subsystem: one sender-side controller built by VideoSender.create handles the
 * local stream, and a ReceiverManager holds one VideoReceiver per remote session ID. Each public
 * operation logs, then does nothing or returns a default unless the initialized flag is true.
 * Nothing in this class sets that flag, so the owner must set it before any call takes effect.
 * Calls carrying a channel or session ID are routed by comparing it with localChannelId: a match
 * goes to the controller, and anything else goes to the receiver found in the manager's map.
 * createChannel and destroyChannel change that map under the manager's write lock, while
 * per-receiver setters only read it under the read lock, so lookups can run in parallel but never
 * overlap a create or destroy.
 */
package com.netease.nrtc.video.engine;

import android.content.Context;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.core.EngineCallback;
import com.netease.nrtc.video.ReceiverManager;
import com.netease.nrtc.video.sender.RemoteVideoReceiver;
import com.netease.nrtc.video.sender.VideoReceiver;
import com.netease.nrtc.video.sender.VideoSender;

import java.util.concurrent.atomic.AtomicBoolean;

public final class VideoEngine {

    /**
     * Target of every operation aimed at the local stream.
     */
    public com.netease.nrtc.video.sender.VideoEngine videoController = null;

    /**
     * Session ID of the local stream. It stays 0 until assigned from outside; IDs equal to it are
     * sent to videoController instead of a receiver.
     */
    public long localChannelId;

    public ReceiverManager receiverManager = null;

    /**
     * Gate that isInitialized checks at the top of every operation; it starts false.
     */
    public AtomicBoolean initialized = new AtomicBoolean(false);

    public VideoEngine(Context con, EngineCallback engineCallback, VideoEventListener eventListener) {
        videoController = VideoSender.create(con, engineCallback, eventListener);
        // Both collaborators are built here, yet no operation reaches them until initialized is
        // set.
        receiverManager = new ReceiverManager(con, eventListener);//管理所有的接收器
        Trace.info("VideoEngine", "video engine create");
    }

    /**
     * Each failed check is logged, so a call made before initialization leaves this trace line as
     * well as its own log entry.
     */
    public final boolean isInitialized() {
        if (!initialized.get()) {
            Trace.info("VideoEngine", "vie engine not initialized");
            return false;
        }
        return true;
    }

    /**
     * 创建一个接收器
     *
     * @param sessionId
     * @param maxSize
     */
    public final void createChannel(long sessionId, int maxSize) {
        Trace.info("VideoEngine", "create channel :" + sessionId + ",ver " + maxSize);
        if (!isInitialized()) {
            return;
        }
        ReceiverManager manager = receiverManager;
        try {
            manager.lock.writeLock().lock();
            // A duplicate session ID keeps the existing receiver and only logs a warning, so
            // repeating createChannel does not replace or leak a receiver.
            if (manager.receivers.get(sessionId) == null) {
                VideoReceiver receiver = new RemoteVideoReceiver(manager.context, manager.eglContext,
                        manager.executor, manager.listener, sessionId, maxSize);
                manager.receivers.put(sessionId, receiver);
                // Copy the manager's current rotation settings, so a receiver created after
                // setVideoAutoRotate or setDeviceOrientation starts in the same state as older
                // receivers.
                receiver.setAutoRotate(manager.autoRotate.get());
                receiver.setDeviceOrientation(manager.deviceOrientation.get());
            } else {
                Trace.warn("ReceiverManager", "receiver already exist: " + sessionId);
            }
        } finally {
            manager.lock.writeLock().unlock();
        }
    }

    /**
     * 注销一个接收器
     *
     * @param sessionId
     */
    public final void destroyChannel(long sessionId) {
        Trace.info("VideoEngine", "destroy channel :" + sessionId);
        if (!isInitialized()) {
            return;
        }
        ReceiverManager manager = receiverManager;
        try {
            manager.lock.writeLock().lock();
            VideoReceiver receiver = (VideoReceiver) manager.receivers.get(sessionId);
            // The receiver is released and then removed while the write lock is still held, so no
            // reader can fetch it between the two steps; the delete runs even when no receiver was
            // found.
            if (receiver != null) {
                receiver.release();
            }
            manager.receivers.delete(sessionId);
        } finally {
            manager.lock.writeLock().unlock();
        }
    }

    public final void setFixedCropRatio(int pos) {
        Trace.info("VideoEngine", "set fixed crop ratio :" + pos);
        if (!isInitialized()) {
            return;
        }
        videoController.setLayer(pos);
    }

    public final void forceKeyFrame() {
        Trace.debug("VideoEngine", "force key frame ");
        if (!isInitialized()) {
            return;
        }
        videoController.startEngine();
    }

    /**
     * 设置不同视频通道的参数化信息
     *
     * @param channelId
     * @param frameRate
     * @param skipFrame
     */
    public final void setVideoCodecInfo(long channelId, int frameRate, boolean skipFrame) {
        Trace.info("VideoEngine", "set video codec info: channel " + channelId + ",format " + frameRate + ",highProfile " + skipFrame + ",skipFrame " + false);
        if (!isInitialized()) {
            return;
        }
        // For the local ID, frameRate and skipFrame both go to the controller. For a remote
        // receiver only frameRate is passed on, as its codec format, and skipFrame is dropped.
        if (channelId == localChannelId) {
            videoController.setOption(frameRate, skipFrame);
        } else {
            ReceiverManager manager = receiverManager;
            try {
                manager.lock.readLock().lock();
                VideoReceiver receiver = (VideoReceiver) manager.receivers.get(channelId);
                // Unknown channel IDs are ignored silently, as in every receiver lookup below.
                if (receiver != null) {
                    receiver.setCodecFormat(frameRate);
                }
            } finally {
                manager.lock.readLock().unlock();
            }
        }
    }

    /**
     * 设置协议版本号
     *
     * @param channelId
     * @param protocolVersion
     */
    public final void setProtocolVersion(long channelId, int protocolVersion) {
        Trace.info("VideoEngine", "set protocol version: channel " + channelId + ",version " + protocolVersion);
        if (!isInitialized()) {
            return;
        }
        if (channelId == localChannelId) {
            videoController.setMode(protocolVersion);
        } else {
            ReceiverManager manager = receiverManager;
            try {
                manager.lock.readLock().lock();
                VideoReceiver receiver = (VideoReceiver) manager.receivers.get(channelId);
                if (receiver != null) {
                    receiver.setProtocolVersion(protocolVersion);
                }
            } finally {
                manager.lock.readLock().unlock();
            }
        }
    }

    /**
     * 开始渲染视频
     *
     * @param sessionID
     */
    public final void startRendering(long sessionID) {
        Trace.info("VideoEngine", "start rending:  " + sessionID);
        if (!isInitialized()) {
            return;
        }
        // Session 0 is handled like the local ID, so the call reaches the controller through
        // setMuted and never looks up a receiver.
        if ((sessionID == this.localChannelId) || (sessionID == 0L)) {
            this.videoController.setMuted(true);
            return;
        }
        ReceiverManager manager = receiverManager;
        try {
            manager.lock.readLock().lock();
            VideoReceiver receiver = (VideoReceiver) manager.receivers.get(sessionID);
            if (receiver != null) {
                receiver.setRendering(true);
            }
        } finally {
            manager.lock.readLock().unlock();
        }
    }

    public final void stopRendering(long sessionID) {
        Trace.info("VideoEngine", "stop rending:  " + sessionID);
        if (!isInitialized()) {
            return;
        }
        if ((sessionID == this.localChannelId) || (sessionID == 0L)) {
            this.videoController.setMuted(false);
            return;
        }
        ReceiverManager manager = receiverManager;
        try {
            manager.lock.readLock().lock();
            VideoReceiver receiver = (VideoReceiver) manager.receivers.get(sessionID);
            if (receiver != null) {
                receiver.setRendering(false);
            }
        } finally {
            manager.lock.readLock().unlock();
        }
    }

    /**
     * startSending and stopSending only flip the controller's enabled state, and isSending reads
     * controller.isReady rather than echoing that state.
     */
    public final void startSending() {
        Trace.info("VideoEngine", "start sending");
        if (!isInitialized()) {
            return;
        }
        videoController.setEnabled(true);
    }

    public final void stopSending() {
        Trace.info("VideoEngine", "stop sending");
        if (!isInitialized()) {
            return;
        }
        videoController.setEnabled(false);
    }

    public final boolean isSending() {
        Trace.debug("VideoEngine", "sending?");
        if (!isInitialized()) {
            return false;
        }
        return videoController.isReady();
    }

    public final void startReceiving(long sessionId) {
        Trace.info("VideoEngine", "start receiving: " + sessionId);
        if (!isInitialized()) {
            return;
        }
        // Unlike the rendering and codec setters, this has no local-ID branch, so a local ID only
        // has an effect if a receiver was created under it.
        ReceiverManager manager = receiverManager;
        try {
            manager.lock.readLock().lock();
            VideoReceiver receiver = (VideoReceiver) manager.receivers.get(sessionId);
            if (receiver != null) {
                receiver.setReceiving(true);
            }
        } finally {
            manager.lock.readLock().unlock();
        }
    }

    public final void stopReceiving(long sessionId) {
        Trace.info("VideoEngine", "stop receiving: " + sessionId);
        if (!isInitialized()) {
            return;
        }
        ReceiverManager manager = receiverManager;
        try {
            manager.lock.readLock().lock();
            VideoReceiver receiver = (VideoReceiver) manager.receivers.get(sessionId);
            if (receiver != null) {
                receiver.setReceiving(false);
            }
        } finally {
            manager.lock.readLock().unlock();
        }
    }

    public final void setDeviceOrientation(int orientation) {
        Trace.info("VideoEngine", "set device orientation:" + orientation);
        if (!isInitialized()) {
            return;
        }
        // Orientation goes to both sides: the controller's rotation and the receiver manager.
        videoController.setRotation(orientation);
        receiverManager.setDeviceOrientation(orientation);
    }

    public final void setVideoAutoRotate(boolean autoRotate) {
        Trace.info("VideoEngine", "set video auto rotate:" + autoRotate);
        if (!isInitialized()) {
            return;
        }
        receiverManager.setAutoRotate(autoRotate);
    }

    public final void refreshVideoCodec(boolean encoder) {
        Trace.info("VideoEngine", "refresh video codec:" + encoder);
        if (!isInitialized()) {
            return;
        }
        // true is handled by the controller through stopEngine, and false hands off to the manager
        // to refresh the receivers' codecs.
        if (encoder) {
            videoController.stopEngine();
            return;
        }
        this.receiverManager.refreshCodec();
    }

    public final PreviewSize getRequestedCapability() {
        Trace.info("VideoEngine", "requested capability");
        // Before initialization a fixed PreviewSize(352, 288, 15) is returned, so the controller
        // is never touched. getRealCapability does the same.
        if (!isInitialized()) {
            return new PreviewSize(352, 288, 15);
        }
        return videoController.getStats();
    }

    public final PreviewSize getRealCapability() {
        Trace.debug("VideoEngine", "real capability");
        if (!isInitialized()) {
            return new PreviewSize(352, 288, 15);
        }
        return videoController.getRemoteConfig();
    }

    public final void setVideoProfile(int width, int height, int ver) {
        Trace.info("VideoEngine", "set video profile: " + width + "x" + height + "@" + ver);
        if (!isInitialized()) {
            return;
        }
        videoController.setSize(width, height, ver);
    }

    public final boolean isCapturing() {
        Trace.info("VideoEngine", "is capturing?");
        if (!isInitialized()) {
            return false;
        }
        return videoController.isLocked();
    }

    public final ReceiverStatistics get_Receive_Statistics(long sessionId) {
        Trace.debug("VideoEngine", "get receive channel statistics:" + sessionId);
        // Unlike the capability getters, this returns null when not initialized, so callers must
        // check for null.
        if (!isInitialized()) {
            return null;
        }
        return receiverManager.getStatistics(sessionId);
    }
}
