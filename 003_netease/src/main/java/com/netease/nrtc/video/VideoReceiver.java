/*
 * Turns received video packets into rendered frames. Each packet is decoded into a pooled Frame
 * according to the protocol version and queued in a jitter buffer on the caller's thread. A
 * dedicated HandlerThread worker then repeatedly polls that buffer, registers a decoder on key
 * frames, passes each frame to native rendering and reschedules itself with a paced delay. The
 * worker starts lazily from renderFrame once a renderer is attached. It is torn down when
 * receiving is disabled, by stop(), or by a 30-second watchdog. Each piece of shared state has its
 * own lock object. Callbacks to ReceiverEvents are posted to the worker thread.
 */
package com.netease.nrtc.video;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.pool.FrameSink;
import com.netease.nrtc.base.thread.HandlerScheduler;
import com.netease.nrtc.base.thread.WorkerGuard;
import com.netease.nrtc.config.FeatureFlags;
import com.netease.nrtc.config.FeatureKeys;
import com.netease.nrtc.utility.SystemUtils;
import com.netease.nrtc.utility.display.DisplayUtils;
import com.netease.nrtc.video.Frame;
import com.netease.nrtc.video.VideoJitterBuffer;
import com.netease.nrtc.video.VideoNative;
import com.netease.nrtc.video.VideoSessionControl;
import com.netease.nrtc.video.codec.CodecUtils;
import com.netease.nrtc.video.codec.HwCodecSupport;
import com.netease.nrtc.video.common.CodecConfig;
import com.netease.nrtc.video.common.ReceiverEvents;
import com.netease.nrtc.video.engine.jitter.FrameInfo;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.packet.parser.FrameDecoder;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.video.render.NativeVideoRenderer;
import com.netease.nrtc.video.render.RendererEvents;
import com.netease.nrtc.video.render.VideoRenderer;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Caller threads and the worker share most fields below, each guarded by its own lock object;
 * workerLock also decides whether a worker exists, since a null workerHandler means no worker is
 * running.
 */
public final class VideoReceiver extends VideoRendererBase implements VideoSessionControl.ControlListener, RendererEvents {

    /**
     * Static, so every instance draws from one counter and each worker thread gets a distinct
     * numeric suffix in its name.
     */
    private static AtomicInteger workerIndex = new AtomicInteger(0);
    private String tag = "VideoReceiver";
    VideoNative videoNative;
    Context androidContext;
    /**
     * video jitter buffer
     */
    private VideoJitterBuffer jitterBuffer;
    /**
     * Pool of reusable frames: each frame taken in renderFrame is handed back with put or putAll
     * once it is discarded, dropped by the jitter buffer or rendered.
     */
    private FrameSink<Frame> frameSink;
    /**
     * Set on the worker the first time a frame with a positive area passes the reorder check, so
     * onFirstFrameReady fires once per receiver.
     */
    private boolean firstFrameReadyForDecoder;
    /**
     * first frame recv:收到第一个包就算
     */
    private boolean firstFrameReceived;
    /**
     * first key frame recv:收到第一个关键帧帧包才算
     */
    private boolean firstIFrameReceived;
    /**
     * event call back
     */
    private ReceiverEvents receiverEvents;
    /**
     * video codec
     */
    private int receiveCodec;
    /**
     * Holds the type last passed to setScaleMode; only a change of value marks the codec dirty,
     * and registerCodec chooses its type without reading this.
     */
    private int requestedCodec;
    /**
     * When true, the render loop re-registers the decoder on the next key frame; it is set at
     * construction, on a codec type change, by start, by stopWorker and by some render failures.
     */
    private boolean codecDirty;
    /**
     * Once set after a -2001 render result with codec type 1, registerCodec picks type 2 unless a
     * feature flag forces a codec; nothing in this class clears it.
     */
    private boolean swFallback;
    private final Object codecLock;
    /**
     * egl context
     */
    private EglBase eglBase;
    /**
     * Passed to built-in renderers on init and read by registerCodec; setEglContext replaces it
     * and then rebuilds the renderer.
     */
    private EglBase.Context sharedEglContext;
    private final Object eglLock;
    /**
     * video rendering, decoding thread
     */
    private RenderLoop renderLoop;
    /**
     * Elapsed realtime of the last non-null packet seen by renderFrame while receiving; the
     * watchdog measures the 30-second silence against it.
     */
    private AtomicLong lastActivity;
    /**
     * Holds the worker thread once native init has run, so registerCodec and the render loop can
     * check they are on it; the stop task clears it.
     */
    WorkerGuard workerGuard;
    /**
     * video renderer(native)
     */
    NativeVideoRenderer nativeRenderer;
    /**
     * video renderer(java)
     */
    IVideoRender renderer;
    private boolean mirror;
    private int scaling;
    /**
     * Guards renderer, mirror, scaling and the nativeRenderer swap; renderFrame holds it while
     * starting the worker.
     */
    final Object rendererLock;
    /**
     * enable receiving
     */
    private boolean receiving;
    private final Object receivingLock;
    /**
     * enable rendering
     */
    private boolean rendering;
    private final Object renderingLock;
    /**
     * session id
     */
    private long sessionId;
    private final Object sessionLock;
    /**
     * device orientation
     */
    private int deviceOrientation;
    private final Object orientationLock;

    /**
     * 用于视频处理的工作线程和对应的消息循环
     */
    private HandlerThread workerThread;
    private final Object workerLock;
    private Handler workerHandler;

    /**
     * enable auto rotation
     */
    private boolean autoRotate;
    private final Object autoRotateLock;
    /**
     * protocol version
     */
    private int protocolVersion;
    private final Object protocolLock;
    /**
     * time out for video receive frame
     */
    long waitTimeout;
    /**
     * waitForFrame records the last requested timeout here under waitLock before running the
     * native wait.
     */
    final Object waitLock;
    /**
     * frame decoder
     */
    private FrameDecoder frameDecoder;
    /**
     * frame counter
     */
    private int frameCount;
    /**
     * decoded frame count
     */
    private int renderedCount;
    private final Object statsLock;
    /**
     * Written by the render loop after each render attempt and read or reset by
     * takeMaxRenderInterval on another thread; volatile makes the worker's latest values visible
     * there.
     */
    private volatile long lastRenderTime;
    private volatile int maxRenderInterval;

    /**
     * video frame info [width, height, decoder info code]
     */
    private final int[] frameStats;

    /**
     * 检查worker线程是否存活，如果30秒没有收到数据，则认为已经死了，停止worker.
     */
    private Runnable watchdog = new Runnable() {
        // Runs on the worker every 30 s. For example, if lastActivity is 100000 and the check runs
        // at 131000, the gap of 31000 exceeds 30000 and the worker is stopped from its own thread,
        // a case stopWorker handles by running its teardown inline.
        @Override
        public final void run() {
            if (SystemClock.elapsedRealtime() - lastActivity.get() > 30000) {
                Trace.sessionInfo(tag, getSessionId(), "worker died!");
                stopWorker();
            } else {
                // Reposts only while a handler is still set, so a stop that already cleared
                // workerHandler ends the watchdog chain.
                synchronized (workerLock) {
                    if (workerHandler != null) {
                        workerHandler.postDelayed(this, 30000);
                    }
                }
            }
        }
    };

    private boolean isWorkerRunning() {
        synchronized (workerLock) {
            return workerHandler != null;
        }
    }

    /**
     * Runs the task on the worker and blocks the caller until it finishes, returning its result.
     * It returns false with no worker, when posting fails, or when the task throws, since the
     * holder keeps its default false.
     */
    private boolean runOnWorker(final Callable<Boolean> task) {
        // Mutable holder that lets the anonymous Runnable hand a value back to the waiting caller.
        final class Result {
            boolean value;
        }
        final Result result = new Result();
        final CountDownLatch latch = new CountDownLatch(1);
        synchronized (workerLock) {
            if (workerHandler == null) {
                return false;
            }
            // Posting while workerLock is held keeps stopWorker from clearing the handler between
            // the null check and the post.
            if (!workerHandler.post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        result.value = task.call();
                    } catch (Exception e) {
                    }
                    latch.countDown();
                }
            })) {
                return false;
            }
        }
        // Waits outside workerLock because the render loop itself takes workerLock to reschedule,
        // and would otherwise be blocked while the caller waits on it.
        HandlerScheduler.await(latch);
        return result.value;
    }

    final long getSessionId() {
        synchronized (this.sessionLock) {
            return this.sessionId;
        }
    }

    /**
     * Toggles the receiving flag that isRendering reports and renderFrame checks before accepting
     * packets; turning it off also tears down the worker.
     */
    @Override
    public final void setMirror2(boolean enable) {
        Trace.sessionInfo(this.tag, getSessionId(), "enableReceiving ->" + enable);
        synchronized (this.receivingLock) {
            this.receiving = enable;
        }

        if (!enable) {
            stopWorker();
        }
    }

    /**
     * Toggles the rendering flag; while it is false the render loop still drains and paces frames
     * but skips the native render call and treats each frame as rendered with result 0.
     */
    @Override
    public final void setFlip(boolean enable) {
        Trace.sessionInfo(this.tag, getSessionId(), "enableRending ->" + enable);
        synchronized (renderingLock) {
            this.rendering = enable;
        }
    }

    public final boolean isRenderingEnabled() {
        synchronized (renderingLock) {
            return this.rendering;
        }
    }

    /**
     * Reports the receiving flag, not the rendering one; renderFrame, release and requestKeyFrame
     * all gate on it.
     */
    @Override
    public final boolean isRendering() {
        synchronized (receivingLock) {
            return receiving;
        }
    }

    /**
     * Stores the device orientation that the render loop subtracts from 360 when auto rotation is
     * on.
     */
    @Override
    public final void setZOrder(int orientation) {
        Trace.sessionInfo(this.tag, getSessionId(), "setDeviceOrientation ->" + orientation);
        synchronized (orientationLock) {
            this.deviceOrientation = orientation;
        }
    }

    private int getDeviceOrientation() {
        synchronized (orientationLock) {
            return deviceOrientation;
        }
    }

    /**
     * Stores the auto-rotate flag; when it is false the render loop passes rotation 0 to native
     * rendering.
     */
    @Override
    public final void setEnabled(boolean b) {
        Trace.sessionInfo(tag, getSessionId(), "set video auto rotate");
        synchronized (autoRotateLock) {
            this.autoRotate = b;
        }
    }

    private boolean isAutoRotate() {
        synchronized (autoRotateLock) {
            return this.autoRotate;
        }
    }

    /**
     * Needs both flags and a live worker. The native request runs on the worker 10 ms later, and
     * the return value only says whether that post was accepted.
     */
    @Override
    public final boolean requestKeyFrame() {
        if (!this.isRendering() || !this.isRenderingEnabled()) {
            return false;
        }

        synchronized (workerLock) {
            if (workerHandler == null) {
                return false;
            }
            return workerHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    videoNative.requestKeyFrame();
                }
            }, 10);
        }
    }

    /**
     * Safe to repeat: a second call finds workerHandler null and returns after logging.
     */
    private void stopWorker() {
        Trace.sessionInfo(tag, getSessionId(), "try stop worker");
        final CountDownLatch latch = new CountDownLatch(1);
        final HandlerThread thread;
        final Runnable stopTask;
        synchronized (workerLock) {
            if (workerHandler == null) {
                Trace.sessionInfo(tag, sessionId, "worker is already stopped");
                return;
            }
            // Flagging the loop first makes an iteration in progress leave its while loop without
            // rescheduling itself.
            renderLoop.stopped.set(true);
            workerHandler.removeCallbacks(watchdog);
            // Native teardown runs on the worker thread where init ran; the renderer handle is
            // cleared before destroy so native code holds no reference to the wrapper being
            // released.
            stopTask = new Runnable() {
                @Override
                public void run() {
                    videoNative.setRendererHandle(0);
                    videoNative.destroy();
                    if (nativeRenderer != null) {
                        nativeRenderer.release();
                        nativeRenderer = null;
                    }
                    if (eglBase != null) {
                        eglBase.h();
                        eglBase = null;
                    }
                    workerGuard.owner = null;
                    latch.countDown();
                }
            };
            // The handler reference is dropped inside the same lock as the post, so every later
            // post attempt from other methods sees no worker while the stop task is still queued
            // on the old looper.
            HandlerScheduler.post(workerHandler, stopTask);
            workerHandler = null;
            thread = workerThread;
        }
        // A restarted worker has fresh native state, so the next key frame must register a decoder
        // again.
        synchronized (codecLock) {
            codecDirty = true;
        }
        // When called on the worker itself (for example from the watchdog), waiting on the latch
        // would block the very thread that has to run the task, so it runs inline instead.
        if (Looper.myLooper() == thread.getLooper()) {
            stopTask.run();
        } else {
            // From any other thread this waits at most 200 ms for teardown before quitting the
            // looper.
            HandlerScheduler.awaitTimeout(latch, 200);
        }
        thread.quit();
        Trace.sessionInfo(tag, getSessionId(), "stop worker done");
    }

    /**
     * Stores the protocol version, which picks the decode mode in renderFrame and, at 0 or below,
     * forces codec type 2 in registerCodec.
     */
    @Override
    public final void setRotation(int version) {
        Trace.sessionInfo(tag, getSessionId(), "set protocol ver -> " + version);
        synchronized (protocolLock) {
            protocolVersion = version;
        }
    }

    private int getProtocolVersion() {
        synchronized (protocolLock) {
            return protocolVersion;
        }
    }

    /**
     * Only a real change marks codecDirty, so calling it again with the same type does not force a
     * re-registration.
     */
    @Override
    public final void setScaleMode(int codecType) {
        Trace.sessionInfo(tag, getSessionId(), "set video codec type -> " + codecType);
        synchronized (codecLock) {
            if (requestedCodec != codecType) {
                requestedCodec = codecType;
                codecDirty = true;
            }
        }
    }

    /**
     * Forces a codec re-registration on the next key frame without touching the worker;
     * setEglContext calls it after the context changes.
     */
    @Override
    public final void start() {
        Trace.sessionInfo(tag, getSessionId(), "refresh video codec");
        synchronized (codecLock) {
            codecDirty = true;
        }
    }

    /**
     * No worker is created here; mode becomes the protocol version, and flag 1 turns off the
     * jitter statistics used for pacing.
     */
    public VideoReceiver(Context context, EglBase.Context sharedEglContext, FrameSink<Frame> frameSink, ReceiverEvents events, long sessionId, int mode, int flag) {
        this.videoNative = new VideoNative();
        this.receiving = false;
        this.rendering = false;
        this.deviceOrientation = 0;
        this.autoRotate = true;
        this.codecDirty = true;
        this.swFallback = false;
        this.codecLock = new Object();
        this.eglLock = new Object();
        this.nativeRenderer = null;
        this.renderer = null;
        this.rendererLock = new Object();
        this.receivingLock = new Object();
        this.renderingLock = new Object();
        this.sessionLock = new Object();
        this.orientationLock = new Object();
        this.workerLock = new Object();
        this.autoRotateLock = new Object();
        this.protocolLock = new Object();
        this.waitLock = new Object();
        this.frameStats = new int[3];
        synchronized (workerLock) {
            this.firstFrameReadyForDecoder = false;
            this.firstFrameReceived = false;
            this.firstIFrameReceived = false;
            // Starting values: receive codec type 1 until registerCodec chooses one, and requested
            // type 5.
            this.receiveCodec = 1;
            this.requestedCodec = 5;
            this.androidContext = context;
            this.receiverEvents = events;
            this.sessionId = sessionId;
            this.protocolVersion = mode;
            this.frameSink = frameSink;
            // Key frame requests raised by the jitter buffer, including the render loop's
            // one-second no-frame check, are forwarded to the event listener when one is set.
            this.jitterBuffer = new VideoJitterBuffer(sessionId, new VideoJitterBuffer.KeyFrameListener() {
                @Override
                public final void requestKeyFrame(long session) {
                    if (VideoReceiver.this.receiverEvents != null) {
                        VideoReceiver.this.receiverEvents.requestKeyFrame(session);
                    }
                }
            });
            this.workerGuard = new WorkerGuard();
            this.frameDecoder = new FrameDecoder();
            this.lastActivity = new AtomicLong(0);
            this.sharedEglContext = sharedEglContext;
            // With enabled false the render loop neither feeds jitterStats nor asks it for a
            // delay, keeping its own paced delay instead.
            this.jitterBuffer.enabled = flag != 1;
            this.frameCount = 0;
            this.renderedCount = 0;
            this.statsLock = new Object();
            this.lastRenderTime = 0;
            this.maxRenderInterval = 0;
            Trace.sessionInfo(tag, this.sessionId, "create receiver");
        }
    }

    /**
     * The worker is stopped first so no render iteration touches the renderer being released; the
     * setMirror2(false) call that follows finds the worker already gone and its own stopWorker
     * returns early.
     */
    @Override
    public final void stop() {
        this.stopWorker();
        this.setMirror2(false);
        this.setFlip(false);
        synchronized (rendererLock) {
            if (renderer != null) {
                renderer.release();
                renderer = null;
            }
        }
        jitterBuffer.reset();
        Trace.sessionInfo(tag, getSessionId(), "dispose receiver");
    }

    //解码
    @Override
    public final void renderFrame(int frameId, byte[] data, int length) {
        // Runs on the caller's thread for each packet: decodes into a pooled frame, marks key
        // frames, starts the worker once a renderer exists, and queues the frame in the jitter
        // buffer.
        if (!isRendering()) {
            return;
        }
        if (data == null) {
            return;
        }
        // One clock reading serves both the watchdog's activity time and the frame's receive time
        // used later for pacing.
        long curr = SystemClock.elapsedRealtime();
        lastActivity.set(curr);
        // The frame is taken before decoding and must go back to the pool on any decode failure.
        Frame frame = frameSink.get(length);
        if (!firstFrameReceived) {
            Trace.info(tag, "onFirstFrameReceived ->" + sessionId);
            firstFrameReceived = true;
        }
        int result = -1;
        // Only versions 0, 1 and 2 have a decoder; any other version leaves result at -1, so the
        // frame is returned and the packet ignored.
        switch (getProtocolVersion()) {
            case 0: {
                result = frameDecoder.decodeMode0(data, length, frame);
                break;
            }
            case 1: {
                result = frameDecoder.decodeMode1(data, length, frame);
                break;
            }
            case 2: {
                result = frameDecoder.decodeMode2(data, length, frame);
                break;
            }
        }
        if (result <= 0) {
            // decode failed
            frameSink.put(frame);
            return;
        }
        frame.frameId = frameId;
        frame.receiveTime = curr;
        // For version 0 or below, the type comes from the low five bits of byte 24 of the raw
        // packet: 1 gives frameType 0, anything else gives 1, which marks a key frame below. For
        // example 0x65 masks to 5, so frameType is 1.
        if (getProtocolVersion() <= 0) {
            frame.frameType = (byte) ((1 != (data[24] & 0x1F)) ? 1 : 0);
        }
        frame.keyFrame = (1 == frame.frameType);
        if (!firstIFrameReceived && frame.keyFrame) {
            Trace.info(tag, "onFirstIFrameReceived ->" + sessionId);
            firstIFrameReceived = true;
        }
        // The worker only exists once a renderer is attached; startWorker returns at once if one
        // is already running.
        synchronized (rendererLock) {
            if (renderer != null) {
                startWorker();
            }
        }
        // A key frame satisfies any earlier request made through release.
        if (frame.frameType == 1) { // 收到key frame
            jitterBuffer.needKeyFrame = false;
        }
        // add frame to buffer
        jitterBuffer.addFrame(frame);
        // Counts each frame handed to the jitter buffer; getFrameCounts reports it next to the
        // rendered count.
        synchronized (statsLock) {
            ++frameCount;
        }
        // Frames the buffer discarded while adding go straight back to the pool.
        if (jitterBuffer.hasDroppedFrames()) {
            // put the discarded frames
            frameSink.putAll(jitterBuffer.drainDroppedFrames());
        }
    }

    /**
     * Only marks the jitter buffer as needing a key frame, and only while receiving; renderFrame
     * clears the mark when a key frame arrives.
     */
    @Override
    public final void release() {
        if (isRendering()) {
            jitterBuffer.needKeyFrame = true;
        }
    }

    /**
     * Called from renderFrame with rendererLock held. Creates the worker thread and handler, then
     * schedules native init, the first render loop run after 10 ms and the watchdog after 30 s.
     */
    private void startWorker() {
        synchronized (workerLock) {
            if (workerHandler != null) {
                return;
            }
            // Urgent display priority keeps decoding and rendering ahead of ordinary background
            // work.
            this.workerThread = new HandlerThread("nrtc_video_receiver_" + workerIndex.getAndAdd(1), Process.THREAD_PRIORITY_URGENT_DISPLAY);
            workerThread.start();
            this.workerHandler = new Handler(workerThread.getLooper());
            this.renderLoop = new RenderLoop();
            // Posted with no delay, so the single-threaded looper runs native init and records the
            // owner thread before the delayed render loop calls verifyThread.
            HandlerScheduler.post(workerHandler, new Runnable() {
                @Override
                public final void run() {
                    videoNative.init(androidContext);
                    workerGuard.owner = Thread.currentThread();
                }
            });
        }
        // renderFrame calls this before addFrame, so the packet that started the worker is queued
        // after this reset.
        jitterBuffer.reset();
        // Checked again because stopWorker may run between the two locked blocks.
        synchronized (workerLock) {
            if (workerHandler != null) {
                workerHandler.postDelayed(renderLoop, 10);
                workerHandler.postDelayed(watchdog, 30000);
            }
        }
        Trace.sessionInfo(tag, getSessionId(), "start worker");
    }

    /**
     * Must run on the worker thread. The chosen type is stored in receiveCodec and then registered
     * natively at the frame's size; the native result is returned, with 0 meaning success to the
     * render loop.
     */
    private int registerCodec(int width, int height) {
        this.workerGuard.verifyThread();
        int codecType;
        // With the EGL flag on, each registration builds a fresh EGL object from the current
        // shared context, dropping any earlier one, and hands it to native code.
        if (FeatureFlags.isEnabled(FeatureKeys.EGL_HW_ACCEL)) {
            synchronized (eglLock) {
                EglBase.Context tmp = sharedEglContext;
                if (eglBase != null) {
                    Trace.error(tag, "Egl context already set.");
                    eglBase.h();
                    eglBase = null;
                }
                this.eglBase = EglBase.a(tmp);
                this.videoNative.setVideoHwAcceleration(this.videoNative.handle, eglBase.c());
            }
        }
        boolean swForced = getProtocolVersion() <= 0 || this.swFallback;
        // Order of choice: a forced codec name, then type 4 when hardware support exists and
        // FORCE_HW_CODEC is set, then type 2 when software is forced, and finally a choice by
        // frame size.
        if (FeatureFlags.has(FeatureKeys.FORCED_CODEC_NAME)) {
            codecType = CodecUtils.getCodecType((String) FeatureFlags.get(FeatureKeys.FORCED_CODEC_NAME));
        } else {
            if (HwCodecSupport.isSupported() && FeatureFlags.has(FeatureKeys.FORCE_HW_CODEC)) {
                codecType = 4;
            } else {
                if (swForced) {
                    codecType = 2;
                } else {
                    // 检查是否是软件编解码
                    boolean softwareOnly = CodecConfig.softwareOnly.get();
                    boolean refreshed;

                    // In software-only mode, hardware support is refreshed and then queried
                    // instead of judging by size.
                    if (softwareOnly) {
                        HwCodecSupport.refresh();
                        refreshed = HwCodecSupport.isSupported();
                    } else {
                        // For example 480x320 is 153600 pixels and gets type 1; 640x480 is 307200
                        // and gets type 1 when the SDK value is at least 7; 1280x720 gets type 4
                        // only if hardware support is reported.
                        long pixs = width * height;
                        if (pixs <= 153600) {
                            refreshed = false;
                        } else if (SystemUtils.getSdkVersion() >= 7 && pixs <= 307200) {
                            refreshed = false;
                        } else {
                            refreshed = HwCodecSupport.isSupported();
                        }
                    }
                    codecType = refreshed ? 4 : 1;
                }
            }
        }
        // Stored before registering so the fallback check in the render loop sees the type that
        // was just attempted.
        this.receiveCodec = codecType;
        int result = this.videoNative.registerReceiveCodec(this.videoNative.handle, this.receiveCodec, width, height);
        return result;
    }

    /**
     * The render loop uses this to decide which failure code triggers a fallback: -2000 when this
     * is true, -2001 otherwise.
     */
    @Override
    public final boolean isCodecFallback() {
        synchronized (codecLock) {
            return CodecConfig.isHardwareCodec(receiveCodec);
        }
    }

    /**
     * A sink already attached to this session only gets its mirror and scaling refreshed; one
     * attached to another session throws. A new sink is attached and initialized, replaces the old
     * renderer, and then the native wrapper is rebuilt on the worker. A null sink detaches the
     * current renderer.
     */
    @Override
    public final boolean attachRender(IVideoRender sink, boolean isMirror, int scalingMode) {
        Trace.sessionInfo(tag, getSessionId(), "setup renderer");

        if (sink != null) {
            if (sink.isAttachedToSession()) {
                if (sink.getAttachedSession() != getSessionId()) {
                    throw new RuntimeException("render session conflict!");
                } else {
                    // Built-in renderers are VideoRenderer instances and take layout settings
                    // directly; external ones are left as they are.
                    if (!sink.isExternalRender()) {
                        ((VideoRenderer) sink).setMirror(isMirror);
                        ((VideoRenderer) sink).setScalingType(DisplayUtils.toScalingType(scalingMode));
                        ((VideoRenderer) sink).refreshLayout();
                    }
                    Trace.sessionInfo(tag, getSessionId(), "setup renderer done");
                    return true;
                }
            }

            if (!sink.attachToSession(getSessionId())) {
                Trace.sessionError(tag, getSessionId(), "try attachToSession session error");
                return false;
            }

            // The built-in renderer is initialized with the shared EGL context and this receiver
            // as its RendererEvents.
            if (!sink.isExternalRender()) {
                ((VideoRenderer) sink).init(sharedEglContext, this);
                ((VideoRenderer) sink).setMirror(isMirror);
                ((VideoRenderer) sink).setScalingType(DisplayUtils.toScalingType(scalingMode));
                ((VideoRenderer) sink).refreshLayout();
            } else if (!sink.initialize()) {
                Trace.sessionError(tag, getSessionId(), "render init error");
                return false;
            }
        }

        // The previous renderer is released before it is replaced, so at most one renderer is
        // attached through this receiver.
        synchronized (rendererLock) {
            if (renderer != null) {
                renderer.release();
                renderer = null;
            }

            // Mirror and scaling are kept only for a real sink, so setEglContext can reattach with
            // the last settings.
            renderer = sink;
            if (sink != null) {
                mirror = isMirror;
                scaling = scalingMode;
            }
        }
        final CountDownLatch latch = new CountDownLatch(1);
        synchronized (workerLock) {
            // With no worker running, only the Java-side renderer is stored.
            if (workerHandler == null) {
                return true;
            }
            // Front of queue, so the native handle swap happens before any render loop run already
            // waiting on the looper.
            if (!workerHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public final void run() {
                    synchronized (rendererLock) {
                        if (nativeRenderer != null) {
                            nativeRenderer.release();
                            nativeRenderer = null;
                        }
                        if (renderer != null) {
                            // The native side gets the wrapper's handle, and 0 when detaching.
                            nativeRenderer = new NativeVideoRenderer(renderer);
                            videoNative.setRendererHandle(nativeRenderer.handle);
                        } else {
                            videoNative.setRendererHandle(0);
                        }
                    }
                    latch.countDown();
                }
            })) {
                return false;
            }
        }
        HandlerScheduler.await(latch);
        return true;
    }

    /**
     * Stores the timeout and, with a worker, runs the native wait on the worker and returns its
     * result. With no worker it returns true at once. Render runs queued behind the wait start
     * only after it returns.
     */
    @Override
    public final boolean waitForFrame(final long timeout) {
        synchronized (waitLock) {
            this.waitTimeout = timeout;
        }
        if (isWorkerRunning()) {
            if (!runOnWorker(new Callable<Boolean>() {
                @Override
                public final Boolean call() {
                    return videoNative.waitForFrame(timeout);
                }
            })) {
                return false;
            }
        }
        return true;
    }

    /**
     * Listener callbacks are posted to the worker so they arrive on its thread; with no worker the
     * event is dropped.
     */
    @Override
    public final void onNetworkEvent(final long session, final boolean error, final String event) {
        synchronized (workerLock) {
            if (workerHandler != null) {
                workerHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (VideoReceiver.this.receiverEvents != null) {
                            VideoReceiver.this.receiverEvents.onNetworkEvent(session, error, event);
                        }
                    }
                });
            }
        }
    }

    /**
     * The code is stored in frameStats even when there is no worker to deliver the callback.
     */
    @Override
    public final void onDecoderInfo(final int code) {
        synchronized (workerLock) {
            frameStats[2] = code;
            if (workerHandler != null) {
                workerHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (VideoReceiver.this.receiverEvents != null) {
                            VideoReceiver.this.receiverEvents.onErrorCode(getSessionId(), code);
                        }
                    }
                });
            }
        }
    }

    /**
     * 卡顿回调
     */
    @Override
    public final void onStall() {
        // Forwarded to the listener on the worker thread, or dropped when no worker is running.
        synchronized (workerLock) {
            if (workerHandler != null) {
                workerHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (VideoReceiver.this.receiverEvents != null) {
                            VideoReceiver.this.receiverEvents.onStall(getSessionId());
                        }
                    }
                });
            }
        }
    }

    /**
     * Width and height are stored for getFrameStats even when there is no worker to post the
     * callback.
     */
    @Override
    public final void onVideoInfo(final int width, final int height, final int infoFlag) {
        synchronized (workerLock) {
            frameStats[0] = width;
            frameStats[1] = height;
            if (workerHandler != null) {
                workerHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (VideoReceiver.this.receiverEvents != null) {
                            VideoReceiver.this.receiverEvents.onStreamInfo(getSessionId(), width, height, infoFlag);
                        }
                    }
                });
            }
        }
    }

    @Override
    public final int[] getFrameCounts() {
        // A fresh array copied under statsLock: packets queued and frames rendered, read as one
        // consistent pair.
        final int[] res = new int[2];
        synchronized (statsLock) {
            res[0] = frameCount;
            res[1] = renderedCount;
        }
        return res;
    }

    @Override
    public final int[] getFrameStats() {
        // Returns the live array, so readers see later updates from onVideoInfo and onDecoderInfo.
        return frameStats;
    }

    @Override
    public final int[] getJitterStats() {
        // Reports jitterState, jitterMode, 2000 minus the stall and skip sums, and the skip sum.
        // For example stallCount 500 and skipCount 300 give 1200 as the third value; the render
        // loop resets both sums at each window of just over 2 s.
        if (this.jitterBuffer != null) {
            VideoJitterBuffer buffer = this.jitterBuffer;
            return new int[]{buffer.jitterState, buffer.jitterMode, 2000 - buffer.stallCount - buffer.skipCount, buffer.skipCount};
        } else {
            return new int[4];
        }
    }

    /**
     * Contexts are compared by reference. On a change the current renderer is detached and
     * reattached with its saved mirror and scaling, so the built-in renderer re-initializes with
     * the new context. start then forces registerCodec to build its EGL object from it. Always
     * returns true.
     */
    @Override
    public final boolean setEglContext(EglBase.Context context) {
        boolean recreate = false;
        boolean reconfig = false;
        Trace.info(tag, "set shared egl context " + context);
        synchronized (eglLock) {
            if (sharedEglContext != context) {
                sharedEglContext = context;
                recreate = true;
                reconfig = true;
            }
        }
        if (recreate) {
            IVideoRender tmp;
            boolean tmpMirror;
            int tmpScaling;
            synchronized (rendererLock) {
                tmp = renderer;
                tmpMirror = mirror;
                tmpScaling = scaling;
            }
            if (tmp != null) {
                // Detaching first releases the renderer and, when a worker runs, clears the native
                // handle before the renderer is attached again.
                attachRender(null, false, 0);
                attachRender(tmp, tmpMirror, tmpScaling);
            }
        }
        if (reconfig) {
            start();
        }
        return true;
    }

    /**
     * Returns the largest gap between render attempts since the last call and resets it; renders
     * at 1000, 1040 and 1150 give 110. A zero result also clears lastRenderTime, so the next gap
     * is not measured across an idle period.
     */
    @Override
    public final int takeMaxRenderInterval() {
        int value = this.maxRenderInterval;
        if (value == 0) {
            lastRenderTime = 0;
        }
        this.maxRenderInterval = 0;
        return value;
    }

    /**
     * 1.取帧解码
     * 2.渲染帧
     * 3.调整平滑延时和下一次渲染时间
     */
    private final class RenderLoop implements Runnable {
        private int lastResult = -1;
        /**
         * Milliseconds until the next run; computeBufferDelay replaces it when jitter statistics
         * are enabled.
         */
        private long nextDelay = 0;
        /**
         * Holds the id of the last rendered frame; frames with a lower id are dropped as
         * reordered.
         */
        private long lastFrameTs = -1;
        /**
         * Receive time and timestamp of the first successfully rendered frame; they stay fixed for
         * the life of this loop, and each worker start creates a new loop.
         */
        private long anchorArrival = 0;
        private long anchorTs = 0;
        /**
         * Counters for adaptive smoothing: consecutive runs that rendered a frame, and consecutive
         * runs that found none.
         */
        private int smoothCount = 0;
        private int quietCount = 0;
        /**
         * Extra buffering delay in ms, kept between 0 and 300.
         */
        private int smoothDelay = 0;
        /**
         * Set by stopWorker; checked both by the while loop and before rescheduling.
         */
        AtomicBoolean stopped = new AtomicBoolean(false);
        private long defaultDelay = 40;
        private long lastIdleTime = 0;

        private RenderLoop() {
        }

        /**
         * Each run renders at most one frame: it leaves the loop after a render or an empty poll,
         * but may discard several reordered, empty-sized or failed frames on the way. It then
         * reschedules itself.
         */
        @Override
        public final void run() {
            boolean rendered = false;
            workerGuard.verifyThread();

            while (!stopped.get()) {
                // 从jitter buffer取帧并统计渲染间隔
                VideoJitterBuffer buffer = jitterBuffer;
                Frame frame;
                // Poll mode 1 takes frames directly; any other mode polls the buffered queue and
                // updates the arrival statistics below.
                if (buffer.pollMode == 1) {
                    frame = buffer.pollDirect();
                } else {
                    frame = buffer.pollBuffered();
                    long now = SystemClock.elapsedRealtime();
                    // When frames stop for more than one second, a key frame is requested unless
                    // requests are blocked. Resetting lastCheckTime limits this to one request per
                    // second, and the first check only records the time.
                    if (buffer.lastCheckTime != 0 && frame == null) {
                        if (now - buffer.lastCheckTime > 1000 && !buffer.keyFrameRequestBlocked) {
                            buffer.lastCheckTime = now;
                            if (buffer.keyFrameListener != null) {
                                buffer.keyFrameListener.requestKeyFrame(buffer.sessionId);
                            }
                            Trace.sessionDebug("VideoBuffer", buffer.sessionId,
                                    "#R #reponse request key frame for long time no frame to render");
                        }
                    } else {
                        buffer.lastCheckTime = now;
                    }
                    if (buffer.statsStartTime == 0) {
                        buffer.statsStartTime = now;
                    }
                    if (frame != null) {
                        // Gaps under 200 ms add to stallCount and gaps from 200 to 399 ms add to
                        // skipCount; longer gaps are not counted. Frames 40 ms apart add 40 each
                        // time.
                        if (buffer.lastFrameTime != 0) {
                            long interval = now - buffer.lastFrameTime;
                            if (interval < 200) {
                                buffer.stallCount = (int) (buffer.stallCount + interval);
                            } else if (interval < 400) {
                                buffer.skipCount = (int) (buffer.skipCount + interval);
                            }
                        }
                        buffer.lastFrameTime = now;
                    }
                    // After more than 2000 ms both ratios are computed and the window restarts.
                    // For example elapsed 2040, stall 1800 and skip 200 give jitterMode 9 and
                    // jitterState 1, with jitterState clamped at 0.
                    int elapsed = (int) (now - buffer.statsStartTime);
                    if (elapsed > 2000) {
                        buffer.jitterMode = buffer.skipCount * 100 / elapsed;
                        buffer.jitterState = (elapsed - buffer.stallCount - buffer.skipCount) * 100 / elapsed;
                        if (buffer.jitterState < 0) {
                            buffer.jitterState = 0;
                        }
                        buffer.skipCount = 0;
                        buffer.stallCount = 0;
                        buffer.statsStartTime = now;
                        Trace.sessionDebug("VideoBuffer", buffer.sessionId,
                                "video_render_diftime_over_lowlevel_ratio " + buffer.jitterMode
                                        + " video_render_diftime_over_highlevel_ratio" + buffer.jitterState);
                    }
                }
                // Feeds jitter statistics with the frame's timestamp, receive time, buffered count
                // (tail minus head plus one) and id.
                if (frame != null && buffer.enabled) {
                    FrameInfo info = new FrameInfo();
                    info.timestamp = frame.timestamp;
                    info.receiveTime = frame.receiveTime;
                    info.bufferedCount = buffer.tailIndex - buffer.headIndex + 1;
                    info.frameId = frame.frameId;
                    buffer.jitterResult = buffer.jitterStats.addFrameInfo(info);
                }

                // The queue size measured after the poll later limits the pacing delay when frames
                // pile up.
                long curr = SystemClock.elapsedRealtime();
                int queue = jitterBuffer.size();
                if (jitterBuffer.hasDroppedFrames()) {
                    frameSink.putAll(jitterBuffer.drainDroppedFrames());
                }
                rendered = frame != null;
                // An empty poll waits 20 ms before the next run, unless jitter stats override it.
                // Every eighth empty run in a row adds 60 ms of smoothing, capped at 300: eight
                // empty runs give 60, and forty give 300.
                if (frame == null) {
                    // smooth render delay
                    nextDelay = 20;     //默认20ms
                    lastIdleTime = curr;   //开始时间
                    ++quietCount;   //没渲染帧的次数
                    smoothCount = 0;    //重置渲染计数
                    if (quietCount > 7) {
                        smoothDelay += 60;      //延时累加60ms
                        quietCount = 0;         //重置
                        smoothDelay = smoothDelay > 300 ? 300 : smoothDelay;    //上限制300ms
                        Trace.debug(tag, "smooth render delay increase : " + smoothDelay);
                    }
                    break;
                }
                // Frames with a lower id than the last rendered one go back to the pool; equal ids
                // pass.
                if (frame.frameId < lastFrameTs) {
                    // reorder
                    frameSink.put(frame);
                    continue;
                }
                lastFrameTs = frame.frameId;
                int rotate = 0;
                // Only the display term is reduced mod 360 before the sum. Orientation 90, frame
                // rotation 0 and display 0 give (270+0+0)%360 = 270; orientation 0, rotation 90
                // and display 90 give (360+90+270)%360 = 0.
                if (isAutoRotate()) {
                    //设置渲染方向
                    rotate = (360 - getDeviceOrientation() + frame.rotation + (360 - DisplayUtils.getDisplayRotation(androidContext)) % 360) % 360;
                }
                // Frames with zero or negative area are returned without rendering.
                if ((frame.width * frame.height) <= 0) {
                    frameSink.put(frame);
                    continue;
                }

                // Fires on the worker before codec registration, so it reports a usable frame
                // rather than a successful decode.
                if (!firstFrameReadyForDecoder) {
                    Trace.info(tag, "onFirstFrameReadyForDecoder ->" + sessionId);
                    if (receiverEvents != null) {
                        receiverEvents.onFirstFrameReady(getSessionId());
                    }
                    firstFrameReadyForDecoder = true;
                }
                // Registration waits for a key frame, while non-key frames keep going to native
                // rendering. After a failed hardware registration, hardware is disabled,
                // software-only mode is cleared and registration is retried once. codecDirty is
                // cleared whatever the results, so another attempt needs a new dirty mark.
                // codecLock is held across registerCodec, which also takes eglLock.
                synchronized (codecLock) {
                    if (codecDirty && frame.keyFrame) {
                        int result = registerCodec(frame.width, frame.height);
                        if (result != 0) {
                            Trace.sessionError(tag, getSessionId(), "register codec failed!");

                            //失败回退到软解
                            if (CodecConfig.isHardwareCodec(receiveCodec)) {
                                Trace.sessionError(tag, getSessionId(), "codec fallback to sw!");
                                CodecConfig.setHardwareEnabled(false);
                                CodecConfig.softwareOnly.set(false);
                                registerCodec(frame.width, frame.height);
                            }
                        }
                        codecDirty = false;
                    }
                }
                // With rendering off the frame counts as rendered with result 0, so pacing and
                // statistics continue.
                if (isRenderingEnabled()) {
                    lastResult = videoNative.onRemoteFrameRending(videoNative.handle,
                            frame.data, frame.dataLen, frame.keyFrame, frame.width,
                            frame.height, rotate, frame.timestamp);
                } else {
                    lastResult = 0;
                }
                // Render gaps are measured after every attempt, failed ones included, for
                // takeMaxRenderInterval.
                long renderTime = SystemClock.elapsedRealtime();
                if (lastRenderTime != 0) {
                    int interval = (int) (renderTime - lastRenderTime);
                    if (interval > maxRenderInterval) {
                        maxRenderInterval = interval;
                    }
                }
                lastRenderTime = renderTime;
                // A -2000 result on a hardware codec disables hardware and marks the codec dirty.
                // A -2001 result on codec type 1 sets swFallback so the next registration picks
                // type 2. The frame is returned and the loop tries the next one in the same run.
                if (lastResult < 0) {
                    //渲染失败,回收帧
                    if (isCodecFallback()) {
                        if (lastResult == -2000) {
                            CodecConfig.setHardwareEnabled(false);
                            synchronized (codecLock) {
                                codecDirty = true;
                            }
                        }
                    } else {
                        if (lastResult == -2001) {
                            synchronized (codecLock) {
                                if (receiveCodec == 1) {
                                    swFallback = true;
                                    codecDirty = true;
                                }
                            }
                        }
                    }
                    frameSink.put(frame);
                    continue;
                }
                // Counted only after a non-negative render result.
                synchronized (statsLock) {
                    ++renderedCount;
                }
                // The first rendered frame sets the anchors. Later frames are paced: with
                // anchorArrival 10000, anchorTs 0, smoothDelay 60, now 11000 and timestamp 1000,
                // wait is 940 and nextDelay is 60. The delay is clamped to 10..70 ms, and to at
                // most 25 ms when four or more frames are queued.
                if (anchorArrival <= 0 || anchorTs <= 0) {
                    //初始化
                    anchorArrival = frame.receiveTime;
                    anchorTs = frame.timestamp;
                } else {
                    //算渲染延时
                    long wait = SystemClock.elapsedRealtime() - (anchorArrival + smoothDelay);
                    //下一帧的预估渲染时间,吧当前已经渲染过的wait也减去
                    nextDelay = frame.timestamp - anchorTs - wait;
                    if (nextDelay > 70) {  //最长设置限制性70ms
                        nextDelay = 70;
                    }
                    if (nextDelay < 10) {   //最低10ms
                        nextDelay = 10;
                    }
                    if (queue >= 4) {
                        //缓存里有4帧以上则按照最短25ms处理
                        nextDelay = Math.min(nextDelay, 25);
                    }
                }
                // The frame goes back to the pool after the native render call has used its data.
                frameSink.put(frame);
                // Every 61 rendered runs in a row lower smoothing by 10 ms, floored at 0; an empty
                // poll restarts this count.
                ++smoothCount;
                quietCount = 0;
                // smooth render delay
                if (smoothCount > 60) {
                    smoothDelay -= 10;  //超出60帧就减10ms的渲染延时，降低渲染延时
                    smoothCount = 0;    //计数器重置
                    smoothDelay = smoothDelay <= 0 ? 0 : smoothDelay;
                    Trace.debug(tag, "smooth render delay decrease : " + smoothDelay);
                }
                break;
            }
            //使用下一帧的预估渲染时间
            if (jitterBuffer.enabled) {
                // With jitter stats enabled, their computed delay fully replaces the paced or idle
                // delay chosen above.
                nextDelay = jitterBuffer.jitterStats.computeBufferDelay(rendered);
            }
            // Rescheduling here is the only thing that keeps the loop alive, so a stopped flag or
            // a cleared handler ends it.
            if (!stopped.get()) {
                synchronized (workerLock) {
                    if (workerHandler != null) {
                        workerHandler.postDelayed(this, nextDelay);
                    }
                }
            }
        }
    }
}
