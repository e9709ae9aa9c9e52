/*
 * Drives the local video send path. The capture manager hands each raw frame to encodeFrame, which
 * fills a FrameContext from the shared controller's settings and submits it to a FrameProcessor
 * with preprocess, GL filter and rotate stages. The processor's output goes to the preview
 * renderer and, under the cache's read lock, to every active sender. SenderCache keeps senders per
 * VideoType behind a read/write lock, creating real senders only for acquired known types and mock
 * placeholders otherwise. The VideoSenderShared controller is the shared state read by the
 * renderer, the filter stage, the capturer and the senders.
 */
package com.netease.nrtc.video.channel;

import android.content.Context;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.impl.AudioFrameHandler;
import com.netease.nrtc.profile.ProfileManager;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.stats.EncodeStatInfo;
import com.netease.nrtc.utility.PerfTimer;
import com.netease.nrtc.utility.ThreadStrategyProvider.ThreadStrategy;
import com.netease.nrtc.utility.video.VideoUtils;
import com.netease.nrtc.video.codecpolicy.ReceiverConfig;
import com.netease.nrtc.video.codecpolicy.VideoFormat;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;
import com.netease.nrtc.video.process.FrameContext;
import com.netease.nrtc.video.process.FrameProcessor;
import com.netease.nrtc.video.process.GlFilterStage;
import com.netease.nrtc.video.process.PreprocessStage;
import com.netease.nrtc.video.process.RotateStage;
import com.netease.nrtc.video.render.IVideoRender;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SenderManager {
    public static enum VideoType {
        High(0),
        Base(2),
        Unknown(404);
        
        int videoType;
        private VideoType(int type) {
            this.videoType = type;
        }
        
        public int videoType() {
            return videoType;
        }

        /**
         * Linear lookup over the declared constants, so find(2) gives Base and any unlisted code,
         * such as find(1), gives Unknown.
         */
        public static VideoType find(int type) {
            for (VideoType t : values()) {
                if (t.videoType == type) {
                    return t;
                }
            }
            return Unknown;
        }
    }

    /**
     * activeSenders holds the senders that frames are dispatched to and that drive the record
     * profile. cachedSenders only ever holds MockVideoSender placeholders, reused across peeks.
     * Both maps are written only under the write lock. Subclasses decide how a real sender is
     * built through newSender.
     */
    static abstract class SenderCache {
        private Map<VideoType, VideoChannel2> activeSenders;
        private Map<VideoType, VideoChannel2> cachedSenders;
        private final ReentrantReadWriteLock lock;
        private final VideoSenderRec senderRecord;
        private final VideoSenderShared controller;

        SenderCache(final ReceiverConfig videoConfig) {
            this.activeSenders = new HashMap<VideoType, VideoChannel2>();
            this.cachedSenders = new HashMap<VideoType, VideoChannel2>();
            this.lock = new ReentrantReadWriteLock();
            // The recorder is created before the controller because the controller is constructed
            // around it.
            this.senderRecord = new VideoSenderRec();
            this.senderRecord.create();
            this.controller = new VideoSenderShared(videoConfig, this.senderRecord);
        }

        /**
         * Picks the first type in declaration order (High, Base, Unknown) that has an active
         * sender and makes it the record profile. For example, with only Base active the loop
         * stops at Base. If none is active, the loop ends on Unknown with a null sender. The
         * recorder gets the sender only while local recording is enabled, and null otherwise.
         */
        private void updateActiveSender() {
            VideoType[] types = VideoType.values();
            VideoType defaultSender = VideoType.Unknown;
            VideoChannel2 defaultController = null;
            this.lock.readLock().lock();
            for(VideoType type : types) {
                defaultSender = type;
                defaultController = this.activeSenders.get(type);
                if(defaultController != null) break;
            }
            this.lock.readLock().unlock();
            this.controller.setRecordProfile(defaultSender);
            this.senderRecord.setRecording(defaultSender, this.controller.isLocalRecordEnabled() ? defaultController : null);
        }

        /**
         * Double-checked lookup: a read-locked fast path, then a re-check under the write lock so
         * two racing callers cannot both create a sender for the same type. A real sender is built
         * only when acquiring a type other than Unknown. Every other miss reuses or creates a
         * cached mock, so peekSender(High) before any acquire returns a MockVideoSender. Acquiring
         * Unknown puts that mock into activeSenders.
         */
        private VideoChannel2 getOrCreateSender(VideoType type, boolean active) {
            boolean updated = false;
            VideoChannel2 sender = null;
            this.lock.readLock().lock();
            sender = this.activeSenders.get(type);
            this.lock.readLock().unlock();

            if(sender == null) {
                this.lock.writeLock().lock();
                sender = this.activeSenders.get(type);
                boolean hasProfile = type != VideoType.Unknown;
                if(sender == null && active && hasProfile) {
                    sender = this.newSender(type, this.controller);
                }else if(sender == null) {
                    sender = this.cachedSenders.get(type);
                    if(sender == null) {
                        sender = new MockVideoSender(type);
                        this.cachedSenders.put(type, sender);
                    }
                }
                if(active) {
                    this.activeSenders.put(type, sender);
                }
                // Set whenever the slow path ran, so an active acquisition that reached the write
                // lock refreshes the record profile after the lock is released.
                updated = true;
                this.lock.writeLock().unlock();
            }
            if(updated && active) {
                this.updateActiveSender();
            }
            return sender;
        }

        VideoChannel2 acquireSender(VideoType type) {
            return this.getOrCreateSender(type, true);
        }

        protected VideoSenderShared getController() {
            return this.controller;
        }

        VideoChannel2 peekSender(VideoType type) {
            return this.getOrCreateSender(type, false);
        }

        /**
         * Returns the map's live values view rather than a copy. The dispatch and refresh loops
         * iterate it only inside runWithLock, while the read lock blocks writers.
         */
        Collection<VideoChannel2> getAllSenders() {
            return this.activeSenders.values();
        }

        /**
         * Clears the record profile first, then swaps every active sender out under the write
         * lock. The actual dispose calls run later on the given strategy, outside the lock. Cached
         * mocks are left in place.
         */
        protected void disposeSenders(ThreadStrategy fast) {
            this.controller.setRecordProfile(VideoType.Unknown);
            this.lock.writeLock().lock();
            List consumeList = new LinkedList(this.activeSenders.values());
            this.activeSenders.clear();
            this.lock.writeLock().unlock();
            fast.execute(new ClearSendersTask(this, consumeList));
        }

        /**
         * Waits up to timeoutMs for the read lock. Returns true once the task has run and false if
         * the wait timed out or an exception was caught.
         */
        boolean runWithLock(Runnable task, int timeoutMs) {
            boolean locked = false;
            try {
                locked = this.lock.readLock().tryLock(timeoutMs, TimeUnit.MILLISECONDS);
                if(!locked) {
                    return false;
                }
                task.run();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                Trace.logError("SenderManager", "runWithReadLock err:" + e.toString());
            } finally {
                if(locked) {
                    this.lock.readLock().unlock();
                }
            }
            return false;
        }
        
        protected abstract VideoChannel2 newSender(VideoType type, VideoSenderShared controller);

        /**
         * Called from ClearSendersTask. It disposes each sender in list order, empties the list,
         * and only then disposes the shared recorder.
         */
        final void releaseSenders(List<VideoChannel2> senders) {
            Iterator<VideoChannel2> itor = senders.iterator();
            while (itor.hasNext()) {
                VideoChannel2 next = itor.next();
                next.dispose();
            }
            senders.clear();
            this.senderRecord.dispose();
        }
    }

    private final Context context;
    private final SenderCache senders;
    private final SenderRenderer renderer;
    private final CaptureManager capturer;
    private final FrameProcessor frameDispatcher;
    
    /**
     * Construction order matters here. The renderer must exist before the stages that take it are
     * added. The newSender override reads the capturer field, which is assigned last, so senders
     * cannot be acquired until this constructor has returned.
     */
    public SenderManager(final Context context, final AudioFrameHandler audioHandler, final ReceiverConfig videoConfig) {
        this.context = context;
        this.senders = new SenderCache(videoConfig) {
            @Override
            protected VideoChannel2 newSender(VideoType type, VideoSenderShared controller) {
                return VideoChannel2.createSender(SenderManager.this.context, type, controller, audioHandler, capturer.getMonitorStats());
            }
        };
        // The preview uses the mirror frame when horizontal mirroring is needed, and the senders
        // use it when vertical mirroring is needed; either falls back to the original frame when
        // no mirror frame exists. Sender dispatch waits up to 1000 ms for the read lock, and on
        // timeout this frame silently skips the senders.
        this.frameDispatcher = new FrameProcessor() {
            @Override
            public void onFrameReady(FrameContext context, VideoFrame frame) {
                VideoFrame preview = context.getMirrorFrame();
                VideoFrame preFrame = (context.needsMirrorHorizontal() && preview != null) ? preview : frame;
                SenderManager.this.renderer.renderFrame(context, preFrame);
                VideoFrame processFrame = (context.needsMirrorVertical() && preview != null) ? preview : frame;
                SenderManager.this.senders.runWithLock(new FrameDispatchTask(SenderManager.this, context, processFrame), 1000);
            }
        };
        this.renderer = new SenderRenderer(this.context, this.senders.getController());
        this.frameDispatcher.addStage(new PreprocessStage(this.renderer));
        this.frameDispatcher.addStage(new GlFilterStage(this.senders.getController(), this.renderer));
        this.frameDispatcher.addStage(new RotateStage(this.renderer));
        // Each captured frame is routed to encodeFrame. The texture helper is created on the
        // controller's EGL context and also stored in the controller. The source id reported is
        // the controller's sync time, which setSessionId sets.
        this.capturer = new CaptureManager(videoConfig) {
            @Override
            protected int processFrame(VideoFrame videoFrame, int rotation, boolean front) {
                return SenderManager.this.encodeFrame(videoFrame, rotation, front);
            }
            @Override
            protected SurfaceTextureHelper createSurfaceTextureHelper() {
                SurfaceTextureHelper textureHelper = SurfaceTextureHelper
                        .create("VideoCapturer", SenderManager.this.senders.getController().getEglContext());
                SenderManager.this.senders.getController().setSurfaceTextureHelper(textureHelper);
                return textureHelper;
            }
            @Override
            public long getSourceId() {
                return SenderManager.this.senders.getController().getSyncTime();
            }
        };
    }
    /**
     * Profiling tracks for both the High and Base codes are opened for every frame and closed on
     * both return paths. The controller sees the raw frame before the monitor check. If the
     * monitor is still active after the reset, the frame is consumed there: the monitor is paused
     * and nothing reaches the processor.
     */
    private int encodeFrame(VideoFrame in, int rotation, boolean front) {
        String tools1Tk = ProfileManager.getTracker().begin("send", "video_proc", String.valueOf(VideoType.High.videoType()), 100);
        String tools2Tk = ProfileManager.getTracker().begin("send", "video_proc", String.valueOf(VideoType.Base.videoType()), 100);
        this.senders.getController().onFrame(in);
        this.capturer.resetMonitor();
        if(this.capturer.isMonitorActive()) {
            this.capturer.pauseMonitor();
            ProfileManager.getTracker().end(tools1Tk);
            ProfileManager.getTracker().end(tools2Tk);
            return 0;
        }
        // Every controller setting is copied into the context per frame, so changes made through
        // the setters below take effect on the next captured frame.
        FrameContext ctx = FrameContext.obtain();
        ctx.setFrontCamera(front);
        ctx.setDeviceRotation(rotation);
        ctx.setScreenRotation(in.getRotation());
        ctx.setDeviceOffset(this.senders.getController().getDeviceOrientation());
        ctx.setSensorRotation(this.senders.getController().getCaptureOrientation());
        ctx.setFlippedHorizontally(this.senders.getController().getEnabled());
        ctx.setFlippedVertically(this.senders.getController().getReady());
        ctx.setRenderRotation(this.senders.getController().getLevel());
        ctx.setTargetSize(this.capturer.getCurrentFormat());
        ctx.setExtraRotation(VideoUtils.getDisplayRotation(this.context));
        ctx.setFilterEnabled(this.senders.getController().isFrameFilter());
        ctx.setMirrorEnabled(this.senders.getController().isFrameFilterNew());
        ctx.setPixelFormat(this.senders.getController().getFrameFilterFormat());
        // A fully flipped frame keeps the rotation correction as is; otherwise its complement is
        // used, so a correction of 90 gives 270. The modulo keeps a correction of 0 at 0 rather
        // than 360.
        ctx.setFrameRotation(ctx.isFullyFlipped() ? ctx.getRotationCorrection() : (360 - ctx.getRotationCorrection()) % 360);
        this.frameDispatcher.submit(ctx, in, this.capturer);
        // endUse pairs with obtain above and runs after submit returns, so the context must not be
        // kept past this call.
        ctx.endUse();
        ProfileManager.getTracker().end(tools1Tk);
        ProfileManager.getTracker().end(tools2Tk);
        return 0;
    }

    /**
     * Runs under the cache read lock via FrameDispatchTask. Null entries are skipped. Each sender
     * is handed the capture frame rate as its target.
     */
    final void dispatchToSenders(FrameContext ctx, VideoFrame preview) {
        Iterator<VideoChannel2> itor = this.senders.getAllSenders().iterator();
        while (itor.hasNext()) {
            VideoChannel2 sender = itor.next();
            if(sender == null) continue;
            sender.encodeFrame(this.capturer, this.renderer, ctx, preview, this.capturer.getMonitorStats());
        }
    }
    
    /**
     * Teardown order: the preview renderer is released first, then senders are detached and queued
     * for disposal, then the processor is released, and finally the capturer is registered for
     * release on the same strategy. Each mark brackets one step, and dump logs the timings.
     */
    public void dispose(ThreadStrategy fast) {
        PerfTimer timer = new PerfTimer("FastDispose", "SenderManger#dispose#fast=" + fast.getName());
        timer.mark("1");
        this.renderer.releaseRenderer();
        timer.mark("2");
        this.senders.disposeSenders(fast);
        timer.mark("3");
        this.frameDispatcher.release();
        timer.mark("4");
        this.capturer.registerReleaser(fast);
        timer.mark("5");
        timer.dump();
    }
    

    /**
     * Attaches the preview renderer only if it is not already on a session. The id becomes the
     * controller's sync time, which is the capturer's source id and the key for renderer and
     * snapshot callbacks.
     */
    public void setSessionId(long id) {
        this.renderer.attachToSession(id);
        this.senders.getController().setSyncTime(id);
    }

    public void setEncoderParam(int param) {
        this.senders.getController().setLevel(param);
    }

    /**
     * Uses peekSender, so for a type that was never acquired this reaches a mock, which only logs.
     */
    public void forceKeyFrame(VideoType type) {
        Trace.logInfo("SenderManager", type.videoType(), "forceKeyFrame");
        this.senders.peekSender(type).flush();
    }

    /**
     * Delegates straight to the recorder's registerAVRecording with the given id.
     */
    public boolean isSessionAttached(long sessionId) {
        return this.senders.senderRecord.registerAVRecording(sessionId);
    }

    public void setQosLevel(int qos) {
        this.senders.getController().setProtocolVersion(qos);
    }

    public void setCaptureConfig(int config, boolean enable, boolean record) {
        this.senders.getController().setCodec(config, enable, record);
    }

    /**
     * Peeks High, so before High is acquired this reaches the mock, which only logs.
     */
    public void refreshCodec() {
        this.senders.peekSender(VideoType.High).resetCodec();
    }

    public void setPreviewMirror(boolean mirror) {
        this.senders.getController().setRendering(mirror);
    }

    /**
     * Publishing acquires the sender before its profile is enabled, building a real one for known
     * types. Unpublishing only disables the profile; the sender stays in activeSenders until
     * dispose.
     */
    public void setPublish(boolean publish, VideoType type) {
        Trace.logInfo("SenderManager", type.videoType(), "enablePublish:" + publish + " -> " + type.name());
        if(publish) {
            this.senders.acquireSender(type);
        }
        this.senders.getController().setProfileEnabled(type, publish);
    }

    public void releaseEncoder() {
        this.senders.getController().disableAllProfiles();
    }

    /**
     * When enabling with no record profile (no active sender), High is acquired first so that a
     * sender exists. That acquire updates the recorder before local recording is switched on here,
     * so it passes the recorder null if recording was off. A key frame is then forced on the
     * chosen type.
     */
    public void setSendEnabled(boolean active) {
        if(active) {
            VideoType type = this.senders.getController().getRecordProfile();
            if(type == VideoType.Unknown) {
                this.senders.acquireSender(VideoType.High);
                type = VideoType.High;
            }
            this.senders.getController().setLocalRecordEnabled(true);
            this.forceKeyFrame(type);
        }else {
            this.senders.getController().setLocalRecordEnabled(false);
        }
    }

    public boolean isCapturing() {
        return this.senders.getController().getRendering();
    }

    public void setFrameRendering(boolean enable) {
        this.renderer.setEnabled(enable);
    }

    /**
     * The value is stored as the controller's device orientation, which encodeFrame copies into
     * each frame's device offset.
     */
    public void setBitrate(int bitrate) {
        this.senders.getController().setDeviceOrientation(bitrate);
    }

    /**
     * The value is stored as the controller's capture orientation, which encodeFrame copies into
     * each frame's sensor rotation.
     */
    public void setFrameRate(int rate) {
        this.senders.getController().setCaptureOrientation(rate);
    }

    /**
     * Both High checks go through peekSender, so before High is acquired the mock answers false.
     */
    public boolean isHardwareEncoding() {
        return this.senders.peekSender(VideoType.High).isHardwareEncoding();
    }

    public boolean isHighProfileReady() {
        return this.senders.peekSender(VideoType.High).isTextureMode();
    }

    public boolean canSnapshot() {
        return this.renderer.snapshot();
    }

    public boolean setRenderer(IVideoRender renderer, boolean mirror, int mode) {
        return this.renderer.setupRenderer(renderer, mirror, mode);
    }

    /**
     * An unlisted code resolves to Unknown, whose mock returns VideoFormat(0, 0, 0). An unacquired
     * High or Base gets the mock's capture-derived format.
     */
    public VideoFormat getVideoSender(int type) {
        return this.senders.peekSender(VideoType.find(type)).getEncodeParams(this.capturer);
    }
    
    public void setVideoProfile(int experimental, int real, int width, int height, int frameRate) {
        // updateFormat reports through this array whether the senders' profiles must be reset
        boolean[] recreateResult = new boolean[1];
        this.capturer.updateFormat(experimental, real, width, height, frameRate, recreateResult);
        // The monitor interval follows the requested frame rate immediately. updateEncoderProfile
        // may later move it to the highest per-profile rate.
        this.capturer.setMonitorInterval(frameRate);
        boolean recreateCapture = recreateResult[0];
        RefreshRunnable runnable = new RefreshRunnable(this, recreateCapture);
        // The refresh runs under the read lock so it cannot overlap an acquire or dispose. On
        // timeout it is only logged and the senders are not refreshed, but the monitor is still
        // stopped below.
        boolean locked = this.senders.runWithLock(runnable, 1000);
        if (!locked) {
            Trace.logError("SenderManager", "setVideoProfile try lock timeout!");
        }
        Trace.logInfo("SenderManager", "set capture frameRate(fps) by set profile " + frameRate);
        this.capturer.stopMonitor();
    }


    /**
     * Scale is clamped into (0, 1] by falling back to 1.0, so both 1.5 and 0 become 1.0. fps is
     * capped at 30. The sender gets the clamped values, the controller records fps per profile,
     * and the capture rate follows the maximum profile level whenever that is positive and differs
     * from the current monitor value.
     */
    public void updateEncoderProfile(int bitrate, int fps, float scale, VideoType type) {
        Trace.logDebug("SenderManager", type.videoType(), "update video encoder profile:" + bitrate + " bps, fps:" + fps + ", scale:" + scale);
        if (scale > 1.0f || scale <= 0.0f) {
            scale = 1.0f;
        }
        if (fps > 30) {
            fps = 30;
        }
        this.senders.peekSender(type).onQosUpdate(bitrate, fps, scale);
        this.senders.getController().setProfileLevel(type, fps);
        int maxFps = this.senders.getController().getMaxProfileLevel();
        if(maxFps > 0 && maxFps != this.capturer.getMonitorStats()) {
            this.capturer.setMonitorInterval(maxFps);
            Trace.logInfo("SenderManager", "set capture frameRate(fps) by qos " + fps);
        }
    }

    public void onDropFrame(int dropFlags, int level, VideoType type) {
        Trace.logInfo("SenderManager", type.videoType(), String.format("onVideoDropFrame drop_flag=%d is_long_time_drop=%d", dropFlags, level));
        this.senders.peekSender(type).onEncodeControl(dropFlags, level);
    }

    public boolean isCapturerHardware() {
        return this.capturer.isCapturing();
    }

    public String getCodecName() {
        return this.capturer.getCapturerName();
    }

    /**
     * setFlipped, setSmoothing, setPreviewEnabled and setAllowFrameDrop store controller flags.
     * encodeFrame copies them per frame into the context's filter-enabled, mirror-enabled,
     * flipped-horizontally and flipped-vertically fields respectively.
     */
    public void setFlipped(boolean enabled) {
        this.senders.getController().setFrameFilter(enabled);
    }
    public void setSmoothing(boolean smoothing) {
        this.senders.getController().setFrameFilterNew(smoothing);
    }

    public boolean isVideoProcessing() {
        return this.senders.getController().isFrameFilter();
    }

    public void setPreviewEnabled(boolean enabled) {
        this.senders.getController().setEnabled(enabled);
    }

    public void setAllowFrameDrop(boolean allow) {
        this.senders.getController().setReady(allow);
    }

    /**
     * isLowLatency and isPaused return the same two controller flags that setPreviewEnabled and
     * setAllowFrameDrop store.
     */
    public boolean isLowLatency() {
        return this.senders.getController().getEnabled();
    }

    public boolean isPaused() {
        return this.senders.getController().getReady();
    }

    /**
     * Returns whatever the controller's setFrameFilterFormat yields for the type. The stored
     * format is what encodeFrame puts into each frame's pixel format and what getEncoderParams
     * reads back.
     */
    public int getEncodeStat(int type) {
        return this.senders.getController().setFrameFilterFormat(type);
    }
    
    public int getEncoderParams() {
        return this.senders.getController().getFrameFilterFormat();
    }

    /**
     * Passes the flag to setCropDirty on each non-null active sender. It is only reached through
     * RefreshRunnable inside runWithLock.
     */
    final void setAllSendersEnabled(boolean enabled) {
        Iterator<VideoChannel2> itor = this.senders.getAllSenders().iterator();
        while (itor.hasNext()) {
            VideoChannel2 sender = itor.next();
            if(sender == null) continue;
            sender.setCropDirty(enabled);
        }
    }


    /**
     * The context is stored for later use by the preview renderer's init and the capture texture
     * helper; the call always reports true.
     */
    public boolean setSharedEglContext(EglBase.Context sharedContext) {
        Trace.logInfo("SenderManager", "set shared egl context " + sharedContext);
        this.senders.getController().setEglContext(sharedContext);
        return true;
    }
    
    public int attachCapturer(IVideoCapturer capturer) {
        return this.capturer.setCapturer(capturer);
    }
    
    public boolean isStarted() {
        return this.capturer.isNotCamera();
    }
    
    public void startCapture(int format1, int format2, int width, int height, int frameRate) {
        this.capturer.start(this.context, format1, format2, width, height, frameRate);
    }
    
    public void stopCapture() {
        this.capturer.stop();
    }
    
    public VideoFormat getLocalProfile() {
        return this.capturer.getCurrentFormat();
    }
    
    public VideoFormat getRemoteProfile() {
        return this.capturer.getCaptureFormat();
    }
    
    public EncodeStatInfo getEncodeStats(int type) {
        return this.senders.peekSender(VideoType.find(type)).getEncodeStats();
    }
    
    public boolean isHardwareReady() {
        return this.isHardwareEncoding() && this.isHighProfileReady();
    }
}
