/*
 * Routes local frames to a single preview renderer and forwards renderer events (fps, first frame,
 * resolution change, snapshot) to the receiver config, keyed by the controller's sync time. Final
 * frames enter through renderFrame and intermediate stage buffers through deliverBuffer; a
 * FrameSink decides which of them reaches renderTagged. In dev builds a DebugTagRenderer collects
 * the tags it sees and renders only the tag chosen over the debug bridge, while other builds
 * render final frames only. rendererLock guards the renderer reference across setup, rendering,
 * attach, snapshot and release, and enabledLock guards the enabled flag.
 */
package com.netease.nrtc.video.channel;

import android.content.Context;
import android.text.TextUtils;

import com.netease.nrtc.base.Trace;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.nrtc.debug.NRtcDebugBridge;
import com.netease.nrtc.debug.SenderRendererAvailableReq;
import com.netease.nrtc.debug.SenderRendererTagConfirmEvent;
import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.sdk.video.VideoFrame.Buffer;
import com.netease.nrtc.utility.DeviceEnvUtils;
import com.netease.nrtc.utility.video.VideoUtils;
import com.netease.nrtc.video.SnapshotSaver;
import com.netease.nrtc.video.codecpolicy.ReceiverConfig;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.process.FrameContext;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.video.render.VideoRenderer;
import com.netease.nrtc.video.render.RendererEvents;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class SenderRenderer implements RendererEvents {
    private static String DEFAULT_TAG = "TAG_RENDERER_FINAL";

    /**
     * Release-build sink: intermediate buffers are dropped, and every final frame is passed on.
     */
    private static abstract class BaseFrameRenderer implements FrameSink {
        @Override
        public void deliverBuffer(String tag, FrameContext ctx, Buffer input, int rotation) {
        }

        @Override
        public void deliverFrame(String tag, FrameContext ctx, VideoFrame frame) {
            this.renderTagged(tag, ctx, frame);
        }
    }

    /**
     * Dev-build sink that starts on the final tag. Its listeners are registered only when a debug
     * bridge exists, so without one the tag never changes.
     */
    static abstract class DebugTagRenderer implements FrameSink {
        private final NRtcDebugBridge debugBridge;
        private Set<String> tags;
        private String tag;

        DebugTagRenderer() {
            this.tags = new LinkedHashSet<String>();
            this.tag = SenderRenderer.DEFAULT_TAG;
            this.debugBridge = EngineGlobals.debugBridge;
            if (this.debugBridge != null) {
                this.debugBridge.addListener(SenderRendererTagConfirmEvent.class, new TagConfirmListener(this));
                this.debugBridge.addListener(SenderRendererAvailableReq.class, new RendererAvailableForwarder(this));
            }
        }

        /**
         * With an empty set, only a tag containing "FromCapture" is recorded, so after each clear
         * the collected list starts at the capture stage. A buffer whose tag is the selected one
         * is wrapped in a new VideoFrame with timestamp 0.
         */
        @Override
        public void deliverBuffer(String tag, FrameContext ctx, Buffer input, int rotation) {
            if (this.tags.isEmpty()) {
                if (tag.contains("FromCapture")) {
                    this.tags.add(tag);
                }
            } else {
                this.tags.add(tag);
            }
            if (TextUtils.equals(this.tag, tag)) {
                this.renderTagged(tag, ctx, new VideoFrame(input, rotation, 0L));
            }
        }

        @Override
        public void deliverFrame(String tag, FrameContext ctx, VideoFrame frame) {
            this.tags.add(tag);
            if (TextUtils.equals(this.tag, tag)) {
                this.renderTagged(tag, ctx, frame);
            }
        }

        /**
         * Answers with a read-only view of the collected tags along with the currently selected
         * tag.
         */
        final void onAvailableReq(SenderRendererAvailableReq event) {
            event.deliver(new SenderRendererAvailableReq.Result(Collections.unmodifiableCollection(this.tags), this.tag));
        }

        /**
         * Switches the rendered tag and clears the collected set so collection restarts from the
         * next capture-stage tag.
         */
        final void onTagConfirm(SenderRendererTagConfirmEvent event) {
            this.tag = event.getTag();
            this.tags.clear();
        }
    }

    private static interface FrameSink {
        void deliverBuffer(String tag, FrameContext ctx, Buffer input, int rotation);

        void deliverFrame(String tag, FrameContext ctx, VideoFrame frame);

        void renderTagged(String tag, FrameContext ctx, VideoFrame frame);
    }

    private final VideoSenderShared controller;
    private final ReceiverConfig videoConfig;
    private final FrameSink frameSink;
    private IVideoRender renderer;
    private final Object rendererLock;
    private final SnapshotSaver snapshotSaver;
    private boolean enabled;
    private final Object enabledLock;

    /**
     * Snapshot results reach notifyEvent through RendererStateListener. Which sink is used is
     * fixed here by the build type and does not change later.
     */
    SenderRenderer(final Context context, final VideoSenderShared controller) {
        this.renderer = null;
        this.rendererLock = new Object();
        this.enabled = false;
        this.enabledLock = new Object();
        this.controller = controller;
        this.videoConfig = controller.getVideoConfig();
        snapshotSaver = new SnapshotSaver(context, new RendererStateListener(this, controller));
        frameSink = (DeviceEnvUtils.isDevBuild()
                ? new DebugTagRenderer() {
            @Override
            public void renderTagged(final String tagName, final FrameContext context, final VideoFrame videoFrame) {
                SenderRenderer.this.renderTagged(tagName, context, videoFrame);
            }
        }
                : new BaseFrameRenderer() {
            @Override
            public void renderTagged(final String tagName, final FrameContext context, final VideoFrame videoFrame) {
                SenderRenderer.this.renderTagged(tagName, context, videoFrame);
            }
        });
    }

    /**
     * The fps, first-frame and resolution callbacks are dropped when there is no receiver config;
     * otherwise they carry the current sync time as the session key.
     */
    @Override
    public void onRenderFps(final int fps) {
        if (this.videoConfig != null) {
            this.videoConfig.onVideoFpsReported(this.controller.getSyncTime(), fps);
        }
    }

    @Override
    public void onFirstFrameRendered() {
        if (this.videoConfig != null) {
            this.videoConfig.onFirstFrameRendered(this.controller.getSyncTime());
        }
    }

    @Override
    public void onFrameResolutionChanged(final int width, final int height, final int rotation) {
        if (this.videoConfig != null) {
            this.videoConfig.onFrameResolutionChanged(this.controller.getSyncTime(), width, height, rotation);
        }
    }

    /**
     * A null argument releases the current renderer. A renderer already on a session is accepted
     * only if one is already set and the session is this one; otherwise the call throws. An
     * unattached renderer is attached to this session when the sync time is non-zero, and returns
     * false if that fails. Non-external renderers are cast to VideoRenderer, so they must be one.
     */
    boolean setupRenderer(IVideoRender renderer, final boolean mirror, final int profile) {
        Trace.logInfo("SenderRenderer", "setup renderer");
        synchronized (this.rendererLock) {
            if (renderer != null) {
                IVideoRender target = renderer;
                if (target.isAttachedToSession()) {
                    if (this.renderer == null) {
                        Trace.logInfo("SenderRenderer", "setup renderer error: the renderer already attached a user");
                        throw new RuntimeException("the renderer already attached a user");
                    }
                    if (target.getAttachedSession() == this.controller.getSyncTime()) {
                        if (target.isExternalRender()) {
                            Trace.logInfo("SenderRenderer", "setup renderer done");
                            return true;
                        }
                        ((VideoRenderer) target).setMirror(mirror);
                        ((VideoRenderer) target).setScalingType(VideoUtils.toScalingType(profile));
                        ((VideoRenderer) target).refreshLayout();
                        Trace.logInfo("SenderRenderer", "setup renderer done");
                        return true;
                    } else {
                        Trace.logInfo("SenderRenderer", "setup renderer error: a renderer already exists");
                        throw new RuntimeException("A renderer already exists");
                    }
                } else {
                    if (this.controller.getSyncTime() != 0L
                            && !target.attachToSession(this.controller.getSyncTime())) {
                        Trace.logError("SenderRenderer", this.controller.getSyncTime(), "try attachToSession id error");
                        return false;
                    }
                    // Re-setting the same renderer only re-applies mirror and scaling; external
                    // renderers are left as they are.
                    if (target == this.renderer) {
                        if (target.isExternalRender()) {
                            Trace.logInfo("SenderRenderer", "setup renderer done");
                            return true;
                        }
                        ((VideoRenderer) this.renderer).setMirror(mirror);
                        ((VideoRenderer) this.renderer).setScalingType(VideoUtils.toScalingType(profile));
                        ((VideoRenderer) this.renderer).refreshLayout();
                    } else {
                        // An internal renderer replaces the old one before init with the shared
                        // EGL context and this object as its event sink. An external one must
                        // initialize first, and the old renderer is released only after that
                        // succeeds, so a failed init keeps the previous renderer.
                        if (!target.isExternalRender()) {
                            if (this.renderer != null) {
                                this.renderer.release();
                                this.renderer = null;
                            }
                            VideoRenderer remote = (VideoRenderer) target;
                            remote.init(this.getEglContext(), this);
                            remote.setMirror(mirror);
                            remote.setScalingType(VideoUtils.toScalingType(profile));
                            remote.refreshLayout();
                        } else {
                            if (!target.initialize()) {
                                Trace.logError("SenderRenderer", this.controller.getSyncTime(), "renderer init error");
                                return false;
                            }
                            if (this.renderer != null) {
                                this.renderer.release();
                                this.renderer = null;
                            }
                        }
                        this.renderer = target;
                    }
                }
            } else if (this.renderer != null) {
                this.renderer.release();
                this.renderer = null;
            }
            return true;
        }
    }

    /**
     * Final-stage frames always use the default tag, so the debug sink renders them only while
     * that tag is selected.
     */
    @Keep
    void renderFrame(FrameContext context, VideoFrame frame) {
        this.frameSink.deliverFrame(DEFAULT_TAG, context, frame);
    }

    /**
     * The rotation is appended to the tag, so tag "X" at rotation 90 becomes "X_frameRotate90",
     * and the debug sink matches that exact string.
     */
    public void deliverBuffer(String tag, FrameContext ctx, Buffer input, int rotation) {
        this.frameSink.deliverBuffer(tag + "_frameRotate" + rotation, ctx, input, rotation);
    }

    /**
     * Nothing renders while disabled. Default-tag frames are mirrored horizontally as the context
     * requires and given the context's mirror correction as rotation, keeping the timestamp. The
     * copy is released after rendering even when no renderer is set. Other tags are rendered
     * unchanged.
     */
    private void renderTagged(String tag, FrameContext ctx, VideoFrame frame) {
        if (this.isEnabled()) {
            if (TextUtils.equals(tag, SenderRenderer.DEFAULT_TAG)) {
                final int degree = ctx.getMirrorCorrection();
                Buffer buffer = frame.getBuffer().mirror(false, ctx.needsFlipHorizontal());
                VideoFrame mirrored = new VideoFrame(buffer, degree, frame.getTimestampMs());
                synchronized (this.rendererLock) {
                    if (this.renderer != null) {
                        this.renderer.renderFrame(mirrored);
                    }
                }
                mirrored.release();
            } else {
                synchronized (this.rendererLock) {
                    if (this.renderer != null) {
                        this.renderer.renderFrame(frame);
                    }
                }
            }
        }
    }

    protected EglBase.Context getEglContext() {
        return this.controller.getEglContext();
    }

    /**
     * Only an unattached renderer is attached, so one already bound to a session keeps it.
     */
    public void attachToSession(long sessionId) {
        synchronized (this.rendererLock) {
            if (this.renderer != null && !this.renderer.isAttachedToSession()) {
                this.renderer.attachToSession(sessionId);
            }
        }
    }

    public void releaseRenderer() {
        synchronized (this.rendererLock) {
            if (this.renderer != null) {
                this.renderer.release();
                this.renderer = null;
            }
        }
    }

    public void setEnabled(boolean enable) {
        synchronized (this.enabledLock) {
            this.enabled = enable;
        }
    }

    public boolean isEnabled() {
        synchronized (this.enabledLock) {
            return this.enabled;
        }
    }

    /**
     * Returns false while disabled or with no renderer. Otherwise it returns the renderer's
     * answer, and the file result arrives later through the saver's callback.
     */
    public boolean snapshot() {
        if (!this.isEnabled()) {
            return false;
        }
        synchronized (this.rendererLock) {
            return this.renderer != null && this.renderer.snapshot(this.snapshotSaver);
        }
    }

    /**
     * The session key is taken from the controller passed in, not from a field.
     */
    final void notifyEvent(VideoSenderShared shared, boolean success, String fileName) {
        if (this.videoConfig != null) {
            this.videoConfig.onSnapshot(shared.getSyncTime(), success, fileName);
        }
    }
}
