/*
 * Drives the local video send path: a capturer delivers camera or external frames, which are
 * checked and then handed to a dedicated "nrtc_video_tx" handler thread. On that thread they are
 * rate-limited, cropped, rotated, optionally passed through a listener filter, and given to the
 * native VideoNative sender for encoding and local rendering. Public setters run on caller threads
 * and mostly just store values or raise dirty flags (codecDirty, scaleDirty, bitrateDirty,
 * frameRateDirty, cropDirty) under small per-topic locks; the per-frame code on the sender thread
 * consumes those flags and re-registers the encoder or updates its rates before encoding. The
 * constructor starts the sender thread and runs SenderStartTask on it synchronously, setCapturer
 * must precede configure, and pause tears everything down, after which postOrRun returns false and
 * frames are released instead of queued. Byte-buffer frames travel through two reusable slots
 * whose bufferInUse flag is true while a slot is free.
 */
package com.netease.nrtc.video.sender;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.netease.nrtc.base.LooperQuit;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.Size;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.thread.DelayedRunner;
import com.netease.nrtc.base.thread.ThreadChecker;
import com.netease.nrtc.engine.core.EngineCallback;
import com.netease.nrtc.engine.core.EngineGlobals;
import com.netease.nrtc.monitor.EventMonitor;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.utility.NetworkUtils;
import com.netease.nrtc.utility.control.ConnectivityMonitor;
import com.netease.nrtc.utility.control.VideoProfile;
import com.netease.nrtc.utility.image.RotationUtils;
import com.netease.nrtc.video.FrameEncodedCallback;
import com.netease.nrtc.video.FrameRateController;
import com.netease.nrtc.video.PacketInfo;
import com.netease.nrtc.video.SenderControl;
import com.netease.nrtc.video.VideoNative;
import com.netease.nrtc.video.camera.BaseCameraCapturer;
import com.netease.nrtc.video.codec.TemporalLayerConfig;
import com.netease.nrtc.video.engine.PreviewSize;
import com.netease.nrtc.video.engine.VideoEventListener;
import com.netease.nrtc.video.engine.VideoLevelHelper;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.EglBaseFactory;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;
import com.netease.nrtc.video.packet.VideoPacket;
import com.netease.nrtc.video.render.GlRenderer;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.video.render.NativeVideoRenderer;
import com.netease.nrtc.video.render.RenderCommon;
import com.netease.nrtc.video.render.RendererEvents;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class VideoSender extends VideoEngine implements FrameEncodedCallback, SenderControl.Listener, RendererEvents {
    private AtomicInteger frameIndex;
    Context appContext;
    EngineCallback engineConfig;
    /**
     * Current frame source; setCapturer replaces it and refuses to do so while capturing, and
     * release stops it.
     */
    private IVideoCapturer capturer;
    /**
     * True unless the capturer is a BaseCameraCapturer; isCapturing returns this value, and
     * configure and setSize use it to skip camera-only steps.
     */
    private boolean externalCapturer;
    private final Object capturerLock;
    /**
     * Decides per frame whether to drop a frame for rate limiting, and holds the target fps that
     * caps getTargetFrameRate; configure, setSize and setScale update that target.
     */
    FrameRateController congestionController;
    /**
     * Filter switch and filter pixel format, read once per byte-buffer frame; getValue limits the
     * format to 1 or 13.
     */
    AtomicBoolean frameFilterEnabled;
    AtomicInteger frameFilterFormat;
    /**
     * Native sender reached through nativeHandle; registerSendCodec, setFrameRate and setBitrate
     * on it are called while codecLock is held.
     */
    VideoNative nativeSender;
    byte flag;
    byte[] frameBuffer;
    long sentCount;
    VideoEventListener listener;
    private String cameraInfo;
    private final Object cameraInfoLock;
    /**
     * Two capture slots filled by the capture callback and read on the sender thread by index;
     * bufferInUse[i] is true while slot i is free and false while a frame occupies it.
     */
    byte[][] frameBuffers;
    private boolean[] bufferInUse;
    private final Object bufferLock;
    NativeVideoRenderer nativeRenderer;
    IVideoRender renderer;
    private boolean mirror;
    private int scalingType;
    final Object rendererLock;
    ThreadChecker throttle;
    private final Object handlerLock;
    private Handler handler;
    private int captureWidth;
    private int captureHeight;
    private int captureFps;
    private final Object formatLock;
    /**
     * Geometry and rate of the last frame seen on the sender thread, guarded by inputLock;
     * inputFps starts at 0, so getTargetFrameRate returns 0 until the first frame is processed.
     */
    int inputWidth;
    int inputHeight;
    int inputRotation;
    int inputFps;
    final Object inputLock;
    /**
     * Encoder size in upright orientation, taken from the last processed frame; any change raises
     * codecDirty so that frame re-registers the codec.
     */
    int profileWidth;
    int profileHeight;
    /**
     * Fixed crop ratio chosen by setLayer, where 0 means no crop; cropDirty makes the next
     * byte-buffer frame recompute cropWidth and cropHeight.
     */
    int cropRatioMode;
    boolean cropDirty;
    /**
     * When above 0, an openh264 registration also carries a TemporalLayerConfig JSON.
     */
    int protocolVersion;
    boolean codecDirty;
    private int codecFormat;
    private boolean highProfile;
    int frameCounter;
    /**
     * Encoder type chosen at the last registration; it starts at 1, which registerCodec logs as
     * openh264.
     */
    private int codecType;
    private boolean skipFrames;
    /**
     * Pending-change flags raised by setScale and cleared on the sender thread; registerCodec
     * clears all three because one registration applies bitrate, frame rate and scale together.
     */
    boolean bitrateDirty;
    boolean frameRateDirty;
    boolean scaleDirty;
    int bitrate;
    /**
     * Factor in (0,1] from setScale. It is applied to the profile size on qos registrations and
     * reset to 1 by a full registration.
     */
    private float scaleFactor;
    final Object codecLock;
    private int sourceWidth;
    private int sourceHeight;
    private int sourceRotation;
    /**
     * Crop size used for every byte-buffer frame until the next recompute; it is written only on
     * the sender thread.
     */
    int cropWidth;
    int cropHeight;
    /**
     * Filter output buffers sized for a square of the longer crop side; the listener may fill both
     * when it reports dual input.
     */
    byte[] filterOutput;
    byte[] filterOutputMirror;
    VideoFrame videoFrame;
    boolean firstFrameReported;
    boolean firstFilterReported;
    /**
     * Number of frames, counted while sending is enabled, that are processed but not encoded;
     * encoding starts once it reaches 0.
     */
    int skipCountdown;
    PacketInfo frameStats;
    byte[] encodeBuffer;
    private boolean sendingEnabled;
    private final Object sendingLock;
    private boolean renderingEnabled;
    private final Object renderingLock;
    long channelId;
    private final Object channelLock;
    /**
     * Device rotation in degrees, read per frame for the render rotation and, together with
     * captureOrientation, for the encode rotation.
     */
    private int deviceOrientation;
    private final Object orientationLock;
    private int captureOrientation;
    VideoPacket.PacketBuffer encoderHelper;
    /**
     * Set by the capturer observer; while it is true, setCapturer refuses a new capturer.
     */
    private AtomicBoolean capturing;
    /**
     * Created once in setCapturer; texture frames that cannot be queued, or that native does not
     * accept, are handed back through returnTextureFrame.
     */
    SurfaceTextureHelper textureHelper;
    private EglBase eglBase;
    private final Object eglLock;
    /**
     * Per-frame encode gates set by setPosition. flagOneEnabled skips one frame and then clears
     * itself, and flagTwoEnabled suppresses encoding while it is set. A forcedFps other than -1
     * encodes every forcedFps-th frame and overrides both flags.
     */
    AtomicBoolean flagOneEnabled;
    AtomicBoolean flagTwoEnabled;
    int forcedFps;
    /**
     * Camera statistics, guarded by statsLock. A report is logged once 20 s times
     * statsPeriodMultiplier have passed, and the multiplier grows by one after every second
     * report, so the intervals run 20, 20, 40, 40, 60 s and so on until setSize resets it.
     */
    private int statsPeriodMultiplier;
    private int statsCounter;
    private long lastStatsTime;
    private long cameraFrameCount;
    private long droppedByBuffer;
    long droppedByFps;
    final Object statsLock;
    /**
     * Volatile because setters on any thread write these and the sender thread reads them per
     * frame. mirrorEnabled controls render mirroring and flip controls encode mirroring of
     * mirrored frames.
     */
    volatile boolean mirrorEnabled;
    volatile boolean flip;
    /**
     * Counts frames that reach the encode gate; a forced interval uses it as the dividend of the
     * modulus.
     */
    long encodedFrameCount;
    private IVideoCapturer.VideoCapturerObserver capturerObserver;
    private BaseCameraCapturer.CapturerCallback cameraCallback;
    private BaseCameraCapturer.StateListener cameraSwitchCallback;

    /**
     * Runs the task on the sender thread and blocks until it finishes. When already on that thread
     * the task runs inline, with exceptions wrapped in RuntimeException; otherwise it is posted
     * with a latch. After pause clears handler the task is dropped without notice, and if post
     * fails nothing is awaited.
     */
    private void postAndWait(final Runnable task) {
        final CountDownLatch latch = new CountDownLatch(1);
        boolean posted = false;
        synchronized (handlerLock) {
            if (handler != null) {
                if (handler.getLooper().getThread() == Thread.currentThread()) {
                    try {
                        task.run();
                    } catch (final Exception e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    posted = handler.post(new RunTask(task, latch));
                }
            }
        }
        // The wait happens after leaving the synchronized block, so handlerLock is held during it
        // only when the caller already held it, as the constructor does.
        if (posted) {
            DelayedRunner.await(latch);
        }
    }

    /**
     * Same dispatch as postAndWait but returns the task's boolean. If the handler is gone, post
     * fails or the posted task throws (runCallable swallows the exception), the result stays at
     * the BooleanHolder default of false.
     */
    private boolean callAndWait(final Callable<Boolean> task) {
        final BooleanHolder result = new BooleanHolder();
        final CountDownLatch latch = new CountDownLatch(1);
        boolean posted = false;
        synchronized (handlerLock) {
            if (handler != null) {
                if (handler.getLooper().getThread() == Thread.currentThread()) {
                    try {
                        return task.call();
                    } catch (final Exception e) {
                        throw new RuntimeException(e);
                    }
                }
                posted = handler.post(new RunCallableTask(result, task, latch));
            }
        }
        if (posted) {
            DelayedRunner.await(latch);
        }
        return result.value;
    }

    /**
     * Fire-and-forget dispatch: the task runs inline when already on the sender thread and is
     * posted otherwise. Returns false only when handler is null or post fails; callers rely on
     * that to release a buffer slot or a texture frame that no task would return.
     */
    private boolean postOrRun(final Runnable task) {
        synchronized (handlerLock) {
            if (handler != null) {
                if (handler.getLooper().getThread() == Thread.currentThread()) {
                    try {
                        task.run();
                        return true;
                    } catch (final Exception e) {
                        throw new RuntimeException(e);
                    }
                }
                return handler.post(task);
            }
        }
        return false;
    }

    /**
     * Runs SenderCallTask on the sender thread and waits for it; a disposed sender also yields
     * false.
     */
    @Override
    public final boolean setSessionId(final long sessionId) {
        return this.callAndWait(new SenderCallTask(this, sessionId));
    }

    /**
     * Re-runs encoder selection for the current profile size and hardware setting. If the result
     * now differs from codecType, codecDirty makes the next frame re-register; nothing is
     * registered here.
     */
    @Override
    public final void stopEngine() {
        synchronized (codecLock) {
            if (codecType != VideoLevelHelper.selectEncoder(appContext, profileWidth, profileHeight, EngineGlobals.hardwareEncodeEnabled)) {
                codecDirty = true;
                Trace.info("VideoSender", "reset video codec");
            }
        }
    }

    /**
     * Returns true only when rendering is enabled and a native refreshRender was run or queued on
     * the sender thread; with rendering off nothing is posted.
     */
    @Override
    public final boolean isStarted() {
        if (isRenderingEnabled() && postOrRun(new Runnable() {
            @Override
            public final void run() {
                nativeSender.refreshRender();
            }
        })) {
            return true;
        }
        return false;
    }

    /**
     * Queues a key-frame request on the sender thread; on a disposed sender the request is dropped
     * without any signal.
     */
    @Override
    public final void startEngine() {
        postOrRun(new Runnable() {
            @Override
            public final void run() {
                nativeSender.requestKeyFrame(nativeSender.nativeHandle);
            }
        });
    }

    /**
     * Stored under codecLock and read at the next registration, where a value above 0 together
     * with openh264 adds the temporal layer config.
     */
    @Override
    public final void setMode(final int protocol) {
        synchronized (codecLock) {
            Trace.info("VideoSender", new StringBuilder().append("set protocol ver -> ").append(protocol).toString());
            protocolVersion = protocol;
        }
    }

    /**
     * A call with the current format changes nothing, so highProfile cannot be switched on its
     * own. A new format clears skipFrames and raises codecDirty; the log line is written in both
     * cases.
     */
    @Override
    public final void setOption(final int codecFormat, final boolean highProfile) {
        synchronized (codecLock) {
            if (this.codecFormat != codecFormat) {
                this.codecFormat = codecFormat;
                this.highProfile = highProfile;
                skipFrames = false;
                codecDirty = true;
            }
            Trace.info("VideoSender", new StringBuilder().append("set codec -> format:").append(codecFormat).append(", highProfile:").append(highProfile).append(", skipFrame:false").toString());
        }
    }

    /**
     * Switches local rendering; the sender thread reads it per frame through isRenderingEnabled.
     */
    @Override
    public final void setMuted(final boolean render) {
        synchronized (renderingLock) {
            Trace.info("VideoSender", new StringBuilder().append(" enable rending -> ").append(render).toString());
            renderingEnabled = render;
        }
    }

    @Override
    public final boolean isReady() {
        synchronized (sendingLock) {
            return sendingEnabled;
        }
    }

    final boolean isRenderingEnabled() {
        synchronized (renderingLock) {
            return renderingEnabled;
        }
    }

    /**
     * Switches encoding: the per-frame code re-registers, updates rates and encodes only while
     * this is true.
     */
    @Override
    public final void setEnabled(final boolean ready) {
        synchronized (sendingLock) {
            Trace.info("VideoSender", new StringBuilder().append(" enable sending -> ").append(ready).toString());
            sendingEnabled = ready;
        }
    }

    /**
     * The same mode returns early, with no recompute and no log. A new mode raises cropDirty,
     * which the byte-buffer path consumes on its next frame.
     */
    @Override
    public final void setLayer(final int mode) {
        synchronized (codecLock) {
            if (cropRatioMode == mode) {
                return;
            }
            cropRatioMode = mode;
            cropDirty = true;
            Trace.info("VideoSender", new StringBuilder().append("set fixed crop ratio : ").append(cropRatioMode).toString());
        }
    }

    /**
     * Render mirroring for mirrored frames; it takes effect on the next byte-buffer frame.
     */
    @Override
    public final void setLoop(final boolean mirror) {
        mirrorEnabled = mirror;
    }

    /**
     * Encode mirroring for mirrored frames; together with mirrorEnabled it decides mirrorBoth and
     * mirrorDiffers per frame.
     */
    @Override
    public final void setFlip(final boolean flip) {
        this.flip = flip;
    }

    /**
     * Returns mirrorEnabled, the value set by setLoop.
     */
    @Override
    public final boolean isMuted() {
        return mirrorEnabled;
    }

    /**
     * Returns flip, the value set by setFlip.
     */
    @Override
    public final boolean isEnabled() {
        return flip;
    }

    /**
     * Must run on the sender thread (ThreadChecker). The rate is read before codecLock is taken;
     * getTargetFrameRate takes inputLock, so a caller that already holds codecLock nests inputLock
     * inside it.
     */
    final void updateFrameRate() {
        throttle.check();
        final int targetFps = this.getTargetFrameRate();
        synchronized (codecLock) {
            nativeSender.setFrameRate(nativeSender.nativeHandle, targetFps);
        }
    }

    /**
     * Sender-thread only; passes the bitrate straight to the native encoder without a
     * re-registration.
     */
    private void updateBitrate(final int maxBitrate) {
        throttle.check();
        synchronized (codecLock) {
            nativeSender.setBitrate(nativeSender.nativeHandle, maxBitrate);
        }
    }

    /**
     * Reports whether the registered encoder type is a hardware level; the fallback code uses this
     * to decide whether disabling the hardware encoder can help.
     */
    @Override
    public final boolean isMirrored() {
        synchronized (codecLock) {
            return VideoLevelHelper.isHardwareLevel(codecType);
        }
    }

    /**
     * Type 5 is the one registerCodec logs as x264.
     */
    final boolean isX264() {
        synchronized (codecLock) {
            return codecType == 5;
        }
    }

    /**
     * Takes the lower of the capture rate and the controller target: a 30 fps source with a target
     * of 15 gives 15, and a 10 fps source with the same target gives 10.
     */
    private int getTargetFrameRate() {
        final int forcedTarget = congestionController.targetFps.get();
        synchronized (inputLock) {
            return Math.min(inputFps, forcedTarget);
        }
    }

    /**
     * Registers with a fallback chain. If registration fails with a hardware encoder, hardware
     * encoding is disabled in VideoLevelHelper and registration is retried, and each retry runs
     * selectEncoder again. If it still fails and x264 is selected,
     * EngineGlobals.hardwareEncodeEnabled is cleared and registration is retried once more; any
     * remaining failure is only logged.
     */
    private void registerCodecSafe(final boolean encoderChanged) {
        Trace.info("VideoSender", "register codec safe");
        int ec = registerCodec(encoderChanged, false);
        if (ec != 0) {
            if (isMirrored()) {
                Trace.error("VideoSender", "register codec failed, fallback to sw!");
                VideoLevelHelper.setHardwareEncoderEnabled(false);
                VideoLevelHelper.hardwareEncoderFlag.set(false);
                ec = registerCodec(encoderChanged, false);
                if (ec != 0) {
                    Trace.error("VideoSender", "register codec failed again!");
                }
            }
            if (ec != 0 && isX264()) {
                EngineGlobals.hardwareEncodeEnabled = false;
                ec = registerCodec(encoderChanged, false);
                if (ec != 0) {
                    Trace.error("VideoSender", "register codec failed again!");
                }
            }
        }
    }

    /**
     * Registers the send codec on the sender thread and returns the native result, 0 on success.
     * With encoderChanged (the qos path) the profile size is scaled by scaleFactor and rounded
     * down to a multiple of 4, and the bitrate stays as setScale left it; 640x480 at 0.7 gives
     * 448x336. Otherwise the scale returns to 1, the frame rate and size are written into the
     * ConnectivityMonitor profile, and the bitrate is taken back from that profile.
     */
    private int registerCodec(final boolean encoderChanged, final boolean autoConfig) {
        throttle.check();
        Trace.info("VideoSender", new StringBuilder().append("register codec, from qos: ").append(encoderChanged).toString());
        final int targetFrameRate = getTargetFrameRate();
        // autoConfig passes the current EGL context to the encoder; the texture path uses true,
        // while registerCodecSafe, used by the byte-buffer path, passes false and so a null
        // context.
        if (autoConfig) {
            nativeSender.setSharedContext(eglBase == null ? null : eglBase.b());
        } else {
            nativeSender.setSharedContext(null);
        }
        int width;
        int height;
        final int registerSendCodec;
        synchronized (codecLock) {
            width = profileWidth;
            height = profileHeight;
            if (encoderChanged) {
                width = roundDownTo4(width * scaleFactor);
                height = roundDownTo4(height * scaleFactor);
            } else {
                scaleFactor = 1.0f;
                final ConnectivityMonitor monitor = ConnectivityMonitor.getInstance();
                Trace.info("Controller", new StringBuilder().append("update video profile:").append(width).append("x").append(height).append("@").append(targetFrameRate).toString());
                Trace.info("Controller", new StringBuilder().append("update video frame rate:").append(targetFrameRate).toString());
                final VideoProfile profile = monitor.profile;
                // Throws unless the lower of inputFps and the controller target is positive;
                // inputFps is 0 before the first processed frame.
                Preconditions.checkArgument(targetFrameRate > 0);
                profile.frameRate = targetFrameRate;
                Trace.info("Controller", new StringBuilder().append("update video resolution:").append(width).append("x").append(height).toString());
                final Size previousSize = monitor.profile.getSize();
                Preconditions.checkArgument(width * height > 0);
                monitor.profile.width = width;
                monitor.profile.height = height;
                // Only a real size change notifies the monitor; a re-registration at the same size
                // does not.
                if (previousSize.width != width || previousSize.height != height) {
                    monitor.onProfileChanged(false, false, true);
                }
                bitrate = ConnectivityMonitor.getInstance().profile.bitrate;
            }
            // Selection runs on every registration with the current size and the global hardware
            // flag, which is how the fallback retries can end up with a different encoder.
            codecType = VideoLevelHelper.selectEncoder(appContext, width, height, EngineGlobals.hardwareEncodeEnabled);
            // Network types 1 and 2 map to 0, types 3 and 4 to 1, and any other type to 2; the
            // native encoder receives this value.
            int netType = 0;
            switch (NetworkUtils.getNetworkType()) {
                case 1:
                case 2: {
                    netType = 0;
                    break;
                }
                case 3:
                case 4: {
                    netType = 1;
                    break;
                }
                default: {
                    netType = 2;
                    break;
                }
            }
            String jsonConfig = "";
            // Temporal layer settings apply only to openh264 with a positive protocol version, and
            // other cases pass an empty string. intraPeriod equals the target frame rate, so at 15
            // fps it is 15, and frameSkip also needs skipFrames and a resolution level of at least
            // 4.
            if (protocolVersion > 0 && codecType == 1) {
                final TemporalLayerConfig layerConfig = new TemporalLayerConfig();
                layerConfig.temporalLayerNum = 1;
                layerConfig.intraPeriod = targetFrameRate;
                layerConfig.numRefFrame = 1;
                layerConfig.frameSkip = (skipFrames && VideoLevelHelper.getLevelForResolution(width, height) >= 4);
                jsonConfig = layerConfig.toJson();
            }
            final StringBuilder builder = new StringBuilder().append("register codec:");
            String encoderName = "unknown";
            switch (codecType) {
                case 1: {
                    encoderName = "openh264";
                    break;
                }
                case 2: {
                    encoderName = "ffmpeg";
                    break;
                }
                case 3: {
                    encoderName = "i420";
                    break;
                }
                case 4: {
                    encoderName = "hw_h264";
                    break;
                }
                case 5: {
                    encoderName = "x264";
                    break;
                }
            }
            // The bitrate is logged in kbps by integer division, so 800000 bps is logged as 800.
            Trace.info("VideoSender", builder.append(encoderName).append("@").append(width).append("x").append(height).append("@").append(targetFrameRate).append("@").append(bitrate / 1000).append("kbps@").append(netType).toString());
            final VideoNative nativeSender = this.nativeSender;
            final int codecType = this.codecType;
            final int bitrate = this.bitrate;
            final boolean highProfile = this.highProfile;
            registerSendCodec = nativeSender.registerSendCodec(nativeSender.nativeHandle, codecType, width, height, targetFrameRate, bitrate, 10485760, netType, highProfile, jsonConfig);
            // One registration applies bitrate, frame rate and scale, so their pending flags are
            // cleared here; codecDirty is left for the caller to clear.
            this.bitrateDirty = false;
            frameRateDirty = false;
            scaleDirty = false;
        }
        // Reports the newly selected encoder type to the listener, outside codecLock.
        if (this.listener != null) {
            this.listener.onOrientationChanged(this.codecType);
        }
        return registerSendCodec;
    }

    /**
     * Claims the first free slot of the two and marks it busy. Returns -1 when both are busy,
     * which the capture callback counts as droppedByBuffer.
     */
    private int acquireBufferIndex() {
        synchronized (bufferLock) {
            int index = -1;
            for (int i = 0; i < 2; ++i) {
                if (bufferInUse[i]) {
                    bufferInUse[i] = false;
                    index = i;
                    break;
                }
            }
            return index;
        }
    }

    /**
     * Marks the slot free again; indices outside 0..1, such as -1, are ignored.
     */
    final void releaseBuffer(final int index) {
        synchronized (bufferLock) {
            if (index >= 0 && index < 2) {
                bufferInUse[index] = true;
            }
        }
    }

    public static VideoSender create(final Context context, final EngineCallback engineConfiguration, final VideoEventListener l) {
        return new VideoSender(context, engineConfiguration, l);
    }

    /**
     * Initializes every lock and default value, then under handlerLock creates the sender thread
     * and runs SenderStartTask on it, blocking until that task has finished before the constructor
     * returns.
     */
    private VideoSender(final Context context, final EngineCallback engineConfiguration, final VideoEventListener l) {
        this.frameIndex = new AtomicInteger(0);
        this.capturerLock = new Object();
        this.frameFilterEnabled = new AtomicBoolean(false);
        // The default filter format is 13, one of the two formats getValue accepts.
        this.frameFilterFormat = new AtomicInteger(13);
        this.flag = 0;
        this.sentCount = 0L;
        this.listener = null;
        this.frameBuffers = new byte[2][];
        this.nativeRenderer = null;
        this.renderer = null;
        this.inputLock = new Object();
        this.cropRatioMode = 0;
        this.cropDirty = true;
        this.protocolVersion = 2;
        this.codecDirty = true;
        this.codecFormat = -1;
        this.highProfile = false;
        this.frameCounter = 0;
        this.codecType = 1;
        this.skipFrames = false;
        this.bitrate = 0;
        this.scaleFactor = 1.0f;
        this.codecLock = new Object();
        this.videoFrame = new VideoFrame();
        this.firstFrameReported = false;
        this.firstFilterReported = false;
        // Two frames seen while sending are processed but not encoded before encoding starts.
        this.skipCountdown = 2;
        this.frameStats = new PacketInfo();
        this.sendingEnabled = false;
        this.sendingLock = new Object();
        this.renderingEnabled = false;
        this.renderingLock = new Object();
        this.channelLock = new Object();
        this.deviceOrientation = 0;
        this.orientationLock = new Object();
        this.captureOrientation = 0;
        this.capturing = new AtomicBoolean(false);
        this.eglBase = null;
        this.eglLock = new Object();
        this.flagOneEnabled = new AtomicBoolean(false);
        this.flagTwoEnabled = new AtomicBoolean(false);
        // -1 means no forced encode interval.
        this.forcedFps = -1;
        this.statsPeriodMultiplier = 1;
        this.statsCounter = 0;
        this.lastStatsTime = 0L;
        this.cameraFrameCount = 0L;
        this.droppedByBuffer = 0L;
        this.droppedByFps = 0L;
        this.statsLock = new Object();
        // Render mirroring of mirrored frames is on by default and encode mirroring is off.
        this.mirrorEnabled = true;
        this.flip = false;
        this.encodedFrameCount = 0L;
        // Callbacks from the capturer; the frame callbacks hand the work to the sender thread,
        // running it inline only when already on that thread.
        this.capturerObserver = new IVideoCapturer.VideoCapturerObserver() {
            @Override
            public void onCapturerStarted(final boolean status) {
                // capturing gates setCapturer and isLocked; the listener learns whether sending
                // could start.
                capturing.set(status);
                Trace.info("VideoSender", new StringBuilder().append("onCapturerStarted -> ").append(status).toString());
                if (listener != null) {
                    listener.onSendingChanged(status);
                }
            }

            @Override
            public void onCapturerStopped() {
                capturing.set(false);
                Trace.info("VideoSender", "onCapturerStopped");
                if (listener != null) {
                    listener.onEngineReset();
                }
            }

            // Checks a byte-buffer frame, copies it into a free slot and queues BufferCaptureTask.
            // Return codes: -1 bad length, -2 more than 1920x1080 pixels or a length that does not
            // match the frame size for the format, -3 rotation not a multiple of 90, -4 frame rate
            // not positive, -5 format other than 13 or 1, and -10 when no slot is free or the
            // sender thread is gone.
            @Override
            public int onByteBufferFrameCaptured(final byte[] data, final int length, final int width, final int height, final int rotation, final int framerate, final int format, final long timestampNS, final boolean forceI420) {
                if (data == null || length <= 0 || data.length < length) {
                    Trace.error("VideoSender", "Illegal data length!");
                    return -1;
                }
                // length, not data.length, must equal the frame size for the format; extra bytes
                // past length in the array are allowed.
                if (width * height > 1920 * 1080 || RotationUtils.getFrameSize(format, width, height) != length) {
                    Trace.error("VideoSender", "Illegal width or height!");
                    return -2;
                }
                if (rotation % 90 != 0) {
                    Trace.error("VideoSender", "Illegal rotation value, must be times of 90!");
                    return -3;
                }
                if (framerate <= 0) {
                    Trace.error("VideoSender", "Illegal frameRate, must greater than 0!");
                    return -4;
                }
                if (format != 13 && format != 1) {
                    Trace.error("VideoSender", "Unknown image format!");
                    return -5;
                }
                synchronized (statsLock) {
                    ++cameraFrameCount;
                }
                // Written on the capture thread without a lock and read by getLocalConfig.
                sourceWidth = width;
                sourceHeight = height;
                sourceRotation = rotation;
                final int index = acquireBufferIndex();
                if (index != -1) {
                    byte[] frameBuffer = frameBuffers[index];
                    // A slot only grows, and it is sized from data.length, so later frames of the
                    // same or smaller size reuse it.
                    if (frameBuffer == null || frameBuffer.length < data.length) {
                        frameBuffer = new byte[data.length];
                        frameBuffers[index] = frameBuffer;
                    }
                    // The copy lets the capturer reuse its array at once; the sender thread reads
                    // from the slot and frees it through releaseBuffer.
                    System.arraycopy(data, 0, frameBuffer, 0, length);
                    // If the task cannot be queued the slot is freed here, because no
                    // sender-thread code will free it.
                    if (!postOrRun(new BufferCaptureTask(this, index, length, width, height, format, framerate, rotation, forceI420, timestampNS))) {
                        releaseBuffer(index);
                        return -10;
                    }
                    synchronized (statsLock) {
                        final long currentTime = SystemClock.elapsedRealtime();
                        // elapsedRealtime is used, so the interval is not affected by wall-clock
                        // changes.
                        if (currentTime - lastStatsTime >= 20000 * statsPeriodMultiplier) {
                            int cameraTarget = 0;
                            synchronized (formatLock) {
                                cameraTarget = captureFps;
                            }
                            // Frames per second, rounded to the nearest value: 610 frames in 20000
                            // ms give (610000 + 10000) / 20000 = 31, that is 30.5 rounded up.
                            final int cameraFps = (int)((cameraFrameCount * 1000L + (currentTime - lastStatsTime) / 2L) / (currentTime - lastStatsTime));
                            congestionController.update(SystemClock.elapsedRealtime());
                            final int controllerIn = (int)(congestionController.measuredFps + 0.5f);
                            final int controllerOut = congestionController.getOutputFps();
                            Trace.info("VideoSender", new StringBuilder().append("Camera input:").append(cameraFrameCount).append(", dropByBuffer:").append(droppedByBuffer).append(", dropByFPS:").append(droppedByFps).toString());
                            Trace.info("VideoSender", new StringBuilder().append("Camera Fps:").append(cameraFps).append(", Controller In:").append(controllerIn).append(", Controller Out:").append(controllerOut).toString());
                            Trace.info("VideoSender", new StringBuilder().append("Request Fps:").append(cameraTarget).append(", Target Fps:").append(VideoSender.this.getTargetFrameRate()).toString());
                            // Every second report widens the interval by another 20 s.
                            ++statsCounter;
                            if (statsCounter % 2 == 0) {
                                ++statsPeriodMultiplier;
                            }
                            // The counters restart for the next interval.
                            cameraFrameCount = 0L;
                            droppedByFps = 0L;
                            droppedByBuffer = 0L;
                            lastStatsTime = SystemClock.elapsedRealtime();
                        }
                    }
                    return 0;
                }
                synchronized (statsLock) {
                    ++droppedByBuffer;
                }
                return -10;
            }

            // Texture frames are not copied. If queuing fails, the frame goes back to the texture
            // helper at once; 0 is returned whether or not it was queued.
            @Override
            public int onTextureFrameCaptured(final int width, final int height, final int textureId, final float[] texMatrix, final int rotation, final int frameRate, final long timeStampNS, final boolean forceI420) {
                if (!postOrRun(new CapturedFrameTask(this, width, height, textureId, texMatrix, rotation, frameRate, timeStampNS, forceI420))) {
                    textureHelper.returnTextureFrame();
                }
                return 0;
            }
        };
        // Camera lifecycle events become channel messages tagged with the current channel id: 1
        // opening, 2 error, 3 freeze, 4 closed and 5 opened.
        this.cameraCallback = new BaseCameraCapturer.CapturerCallback() {
            @Override
            public void onCameraError(final String errorDescription) {
                Trace.info("VideoSender", new StringBuilder().append("onCamera Error :").append(errorDescription).toString());
                if (listener != null) {
                    listener.onChannelMessage(getChannelId(), 2, errorDescription);
                }
            }

            @Override
            public void onCameraFreezed(final String error) {
                Trace.info("VideoSender", new StringBuilder().append("onCameraFreezed :").append(error).toString());
                if (listener != null) {
                    listener.onChannelMessage(getChannelId(), 3, error);
                }
            }

            @Override
            public void onCameraOpening(final String deviceName) {
                // The device name is kept so that configure can derive the front/back choice from
                // it on a later start.
                synchronized (cameraInfoLock) {
                    cameraInfo = deviceName;
                }
                Trace.info("VideoSender", new StringBuilder().append("onCameraOpening :").append(deviceName).toString());
                if (listener != null) {
                    listener.onChannelMessage(getChannelId(), 1, deviceName);
                }
            }

            @Override
            public void onCameraOpened() {
                if (listener != null) {
                    listener.onChannelMessage(getChannelId(), 5, "open success");
                }
            }

            @Override
            public void onCameraClosed() {
                Trace.info("VideoSender", "onCameraClosed");
                if (listener != null) {
                    listener.onChannelMessage(getChannelId(), 4, "");
                }
            }
        };
        // Switch results use code 10 when done, with the front flag as text, and code 11 on error.
        this.cameraSwitchCallback = new BaseCameraCapturer.StateListener() {
            @Override
            public void onCameraSwitchDone(final boolean front) {
                Trace.info("VideoSender", new StringBuilder().append("onCameraSwitchDone :front=").append(front).toString());
                if (listener != null) {
                    listener.onChannelMessage(getChannelId(), 10, Boolean.toString(front));
                }
            }

            @Override
            public void onCameraSwitchError(final String errorDescription) {
                Trace.info("VideoSender", new StringBuilder().append("onCameraSwitchError :").append(errorDescription).toString());
                if (listener != null) {
                    listener.onChannelMessage(getChannelId(), 11, errorDescription);
                }
            }
        };
        // Treated as external until setCapturer sees a BaseCameraCapturer.
        this.externalCapturer = true;
        this.cameraInfoLock = new Object();
        this.bufferInUse = new boolean[2];
        this.bufferLock = new Object();
        this.mirror = false;
        this.scalingType = 0;
        this.rendererLock = new Object();
        this.handlerLock = new Object();
        this.formatLock = new Object();
        synchronized (handlerLock) {
            this.appContext = context;
            this.engineConfig = engineConfiguration;
            this.listener = l;
            this.congestionController = new FrameRateController();
            this.encoderHelper = new VideoPacket.PacketBuffer();
            // Dedicated sender thread with priority -8; per-frame work, codec registration and
            // rate updates run on it.
            final HandlerThread thread = new HandlerThread("nrtc_video_tx", -8);
            thread.start();
            this.handler = new Handler(thread.getLooper());
            this.throttle = new ThreadChecker();
            // All slots start free.
            Arrays.fill(bufferInUse, true);
            nativeSender = new VideoNative();
            this.postAndWait(new SenderStartTask(this));
        }
    }

    /**
     * Tears the sender down in order. SenderStopTask runs on the sender thread while it still
     * exists, then a looper quit is queued and handler is cleared, so later dispatches return
     * false. After that the renderers, the capturer, the texture helper and the EGL base are
     * released and their fields set to null.
     */
    @Override
    public final void pause() {
        Trace.info("VideoSender", "dispose");
        this.postAndWait(new SenderStopTask(this));
        synchronized (handlerLock) {
            if (this.handler != null) {
                try {
                    final Looper looper = this.handler.getLooper();
                    // The quit is posted as a task, so it runs after the tasks already queued.
                    this.handler.post(LooperQuit.create(looper));
                } catch (final Exception e) {}
            }
            this.handler = null;
        }
        synchronized (rendererLock) {
            if (this.nativeRenderer != null) {
                this.nativeRenderer.dispose();
                this.nativeRenderer = null;
            }
            if (this.renderer != null) {
                this.renderer.release();
                this.renderer = null;
            }
        }
        this.release();
        synchronized (capturerLock) {
            if (this.textureHelper != null) {
                this.textureHelper.dispose();
                this.textureHelper = null;
            }
        }
        synchronized (eglLock) {
            if (this.eglBase != null) {
                this.eglBase.g();
                this.eglBase = null;
            }
        }
        Trace.info("VideoSender", new StringBuilder().append("statistics -> (send:").append(sentCount).append(")").toString());
    }

    /**
     * Read per frame on the sender thread for the render and encode rotations.
     */
    @Override
    public final void setRotation(final int degree) {
        synchronized (orientationLock) {
            this.deviceOrientation = degree;
            Trace.info("VideoSender", new StringBuilder().append("device orientation->").append(degree).toString());
        }
    }

    /**
     * Capture orientation, kept under codecLock; the byte-buffer path adds it to the device
     * orientation to get the encode rotation.
     */
    @Override
    public final void setQuality(final int degree) {
        synchronized (codecLock) {
            this.captureOrientation = degree;
            Trace.info("VideoSender", new StringBuilder().append("set capture orientation->").append(degree).toString());
        }
    }

    final int getDeviceOrientation() {
        synchronized (orientationLock) {
            return this.deviceOrientation;
        }
    }

    final int getCaptureOrientation() {
        synchronized (codecLock) {
            return this.captureOrientation;
        }
    }

    /**
     * Stores the channel id used by every listener callback and attaches an unattached renderer to
     * it; a renderer that is already attached is left alone.
     */
    @Override
    public final void setTime(final long id) {
        Trace.info("VideoSender", new StringBuilder().append("setChannelId->").append(id).toString());
        synchronized (channelLock) {
            this.channelId = id;
        }
        synchronized (rendererLock) {
            if (renderer != null && !renderer.isAttachedToSession()) {
                renderer.attachToSession(id);
            }
        }
    }

    final long getChannelId() {
        synchronized (channelLock) {
            return this.channelId;
        }
    }

    /**
     * Size and rotation of the last byte-buffer frame that passed the checks; texture frames do
     * not update them, and the fields are read without a lock.
     */
    @Override
    public final PreviewSize getLocalConfig() {
        return new PreviewSize(sourceWidth, sourceHeight, sourceRotation);
    }

    /**
     * Capture format last requested through configure or setSize.
     */
    @Override
    public final PreviewSize getStats() {
        synchronized (formatLock) {
            return new PreviewSize(captureWidth, captureHeight, captureFps);
        }
    }

    /**
     * Encoded size is the profile times scaleFactor, rounded down to a multiple of 4, so 1280x720
     * at 0.5 gives 640x360. Before any profile exists it falls back to the requested capture size.
     * The frame rate is the controller's output rate.
     */
    @Override
    public final PreviewSize getRemoteConfig() {
        int width = 0;
        int height = 0;
        synchronized (codecLock) {
            if (profileWidth * profileHeight > 0) {
                width = roundDownTo4(profileWidth * scaleFactor);
                height = roundDownTo4(profileHeight * scaleFactor);
            }
        }
        if (width * height == 0) {
            synchronized (formatLock) {
                width = captureWidth;
                height = captureHeight;
            }
        }
        final int fps = congestionController.getOutputFps();
        return new PreviewSize(width, height, fps);
    }

    /**
     * Installs a new capturer and returns 0, or returns -1 for null or while capturing. The
     * texture helper is created once, with the EGL context current at that moment, and
     * SurfaceHelperSetTask runs on the sender thread before this returns. Any capturer that is not
     * a BaseCameraCapturer is flagged as external.
     */
    @Override
    public final int setCapturer(final IVideoCapturer newCapturer) {
        synchronized (capturerLock) {
            if (capturing.get() || newCapturer == null) {
                Trace.error("VideoSender", "video capturer is capturing, please stop preview before set a new one!");
                return -1;
            }
            this.capturer = newCapturer;
            this.capturer.registerObserver(capturerObserver);
            if (textureHelper == null) {
                textureHelper = SurfaceTextureHelper.create("VideoCapturer", eglBase == null ? null : eglBase.b());
                postAndWait(new SurfaceHelperSetTask(this));
            }
            externalCapturer = !BaseCameraCapturer.class.isInstance(newCapturer);
            if (externalCapturer) {
                EventMonitor.report(EventMonitor.EXTERNAL_CAPTURER);
            }
            return 0;
        }
    }

    /**
     * Returns externalCapturer, which is true for a capturer that is not a camera.
     */
    @Override
    public final boolean isCapturing() {
        synchronized (capturerLock) {
            return externalCapturer;
        }
    }

    /**
     * onStart is called for every capturer that is set, and an external capturer returns right
     * after it, so the capture format, controller target and stats clock are not updated for it. A
     * camera capturer that is already capturing is refused. Otherwise the format is stored and the
     * camera started, and an exception on start stops it and reports sending as off.
     */
    @Override
    public final void configure(boolean front, final int width, final int height, final int frameRate) {
        if (this.capturer == null) {
            Trace.error("VideoSender", "start failed, capturer has not set yet!");
            return;
        }
        this.capturer.registerObserver(this.capturerObserver);
        this.capturer.onStart();
        if (this.isCapturing()) {
            return;
        }
        BaseCameraCapturer cameraCapturer = null;
        synchronized (capturerLock) {
            if (this.capturer instanceof BaseCameraCapturer) {
                cameraCapturer = (BaseCameraCapturer)capturer;
            }
            if (cameraCapturer != null && this.capturing.get()) {
                Trace.error("VideoSender", "startSend : Capturer is running!");
                return;
            }
        }
        // When a camera name was seen before, the front flag is taken from it instead of from the
        // argument.
        if (this.cameraInfo != null && cameraCapturer != null) {
            front = BaseCameraCapturer.isCameraIdValid(this.cameraInfo);
        }
        Trace.info("VideoSender", new StringBuilder().append("start : ").append(front ? "front" : "back").append(width).append("x").append(height).append("@").append(frameRate).toString());
        synchronized (formatLock) {
            this.captureWidth = width;
            this.captureHeight = height;
            this.captureFps = frameRate;
        }
        synchronized (capturerLock) {
            boolean started = true;
            if (cameraCapturer != null) {
                try {
                    cameraCapturer.start(appContext, front, textureHelper, cameraCallback, cameraSwitchCallback);
                    cameraCapturer.setFocusArea(width, height, frameRate);
                } catch (final Exception e) {
                    cameraCapturer.onStop();
                    started = false;
                    Trace.error("VideoSender", e.getMessage());
                }
            }
            if (!started) {
                if (listener != null) {
                    listener.onSendingChanged(false);
                }
                return;
            }
        }
        // The controller target and the stats clock are reset only after the camera started.
        congestionController.setTargetFps(frameRate);
        synchronized (statsLock) {
            lastStatsTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Stops the current capturer, waiting for a camera to stop first, then unregisters the
     * observer. A null capturer is only logged; capturing is cleared in both cases.
     */
    @Override
    public final void release() {
        Trace.info("VideoSender", "stop");
        synchronized (capturerLock) {
            if (this.capturer == null) {
                Trace.error("VideoSender", "stopSend : capturer is null, may not set or has stopped");
            } else {
                if (this.capturer instanceof BaseCameraCapturer) {
                    try {
                        ((BaseCameraCapturer)this.capturer).awaitStop();
                    } catch (final Exception e) {
                        e.printStackTrace();
                        Trace.error("VideoSender", new StringBuilder().append("stop video capture error: ").append(e.getMessage()).toString());
                    }
                }
                this.capturer.onStop();
                this.capturer.registerObserver(null);
            }
            this.capturing.compareAndSet(true, false);
        }
    }

    /**
     * Forwarders that tag native sender events with the current channel id; they do nothing
     * without a listener.
     */
    @Override
    public final void notifyFrameRateChanged(final int fps) {
        if (this.listener != null) {
            this.listener.onChannelVersion(this.getChannelId(), fps);
        }
    }

    @Override
    public final void notifyEncoderStarted() {
        if (this.listener != null) {
            this.listener.onChannelReady(this.getChannelId());
        }
    }

    @Override
    public final void notifyResolution(final int width, final int height, final int fps) {
        if (this.listener != null) {
            this.listener.onChannelResolution(this.getChannelId(), width, height, fps);
        }
    }

    /**
     * The encoded frame is handed to the sender thread through FrameEncodeTask, and 0 is returned
     * even when it could not be queued.
     */
    @Override
    public final int onEncoded(final ByteBuffer frame, final int length, final int width, final int height, final byte frameType, final byte frameRate, final long timeStampNS, final int rotation) {
        this.postOrRun(new FrameEncodeTask(this, length, frame, width, height, frameType, frameRate, timeStampNS, rotation));
        return 0;
    }

    /**
     * Binds the local preview renderer under rendererLock. An already attached module is accepted
     * only when a renderer exists and the module belongs to the current channel, and then only its
     * settings are refreshed; other attached cases throw. An unattached module either replaces the
     * current renderer or, if it is the same one, gets its settings refreshed. A null module skips
     * all checks and goes straight to the setup task.
     */
    @Override
    public final boolean attachRender(final IVideoRender module, final boolean mirror, final int scalingType) {
        Trace.info("VideoSender", "setup renderer");
        synchronized (this.rendererLock) {
            if (module != null) {
                this.mirror = mirror;
                this.scalingType = scalingType;
                if (module.isAttachedToSession()) {
                    if (this.renderer != null) {
                        if (module.getAttachedSession() == this.getChannelId()) {
                            // Only a GL renderer takes mirror and scaling settings; an external
                            // renderer is accepted as it is.
                            if (!module.isExternalRender()) {
                                final GlRenderer render = (GlRenderer)module;
                                render.setMirror(mirror);
                                render.setScalingType(RotationUtils.toScalingType(scalingType));
                                render.refreshLayout();
                                Trace.info("VideoSender", "setup renderer done");
                                return true;
                            }
                            Trace.info("VideoSender", "setup renderer done");
                            return true;
                        } else {
                            Trace.info("VideoSender", "setup renderer error: a renderer already exists");
                            throw new RuntimeException("A renderer already exists");
                        }
                    } else {
                        Trace.info("VideoSender", "setup renderer error: the renderer already attached a user");
                        throw new RuntimeException("the renderer already attached a user");
                    }
                } else {
                    // With no channel id yet the module stays unattached; setTime attaches it
                    // later.
                    if (this.getChannelId() != 0L && !module.attachToSession(this.getChannelId())) {
                        Trace.error("VideoSender", this.getChannelId(), "try attachToSession id error");
                        return false;
                    }
                    if (module != this.renderer) {
                        GlRenderer render = null;
                        // A GL renderer is initialized with the shared EGL context and this object
                        // as its event sink, after the old renderer is released.
                        if (!module.isExternalRender()) {
                            if (this.renderer != null) {
                                this.renderer.release();
                                this.renderer = null;
                            }
                            render = (GlRenderer)module;
                            render.init(this.eglBase == null ? null : this.eglBase.b(), this);
                            render.setMirror(mirror);
                            render.setScalingType(RotationUtils.toScalingType(scalingType));
                            render.refreshLayout();
                        } else {
                            // An external renderer must initialize before the old one is released,
                            // so a failed init leaves the current renderer in place.
                            if (!module.initialize()) {
                                Trace.error("VideoSender", this.getChannelId(), "renderer init error");
                                return false;
                            }
                            if (this.renderer != null) {
                                this.renderer.release();
                                this.renderer = null;
                            }
                        }
                        this.renderer = module;
                    } else {
                        if (module.isExternalRender()) {
                            Trace.info("VideoSender", "setup renderer done");
                            return true;
                        }
                        ((GlRenderer)this.renderer).setMirror(mirror);
                        ((GlRenderer)this.renderer).setScalingType(RotationUtils.toScalingType(scalingType));
                        ((GlRenderer)this.renderer).refreshLayout();
                    }
                }
            }
        }
        // Reached for a new or reused GL module, a new external module and null; true is returned
        // without checking whether the task was queued.
        this.postOrRun(new RendererSetupTask(this, module));
        return true;
    }

    @Override
    public final void notifyRendererStatus(final long timeStampNs, final boolean start, final String error) {
        if (this.listener != null) {
            this.listener.onChannelStatus(this.getChannelId(), start, error);
        }
    }

    /**
     * Updates the requested capture format; for a camera capturer the metering area is set too,
     * with capturerLock taken while formatLock is held. A changed frame rate also queues
     * updateFrameRate on the sender thread. The controller target follows fps and the stats
     * interval restarts at 20 s.
     */
    @Override
    public final void setSize(final int width, final int height, final int fps) {
        Trace.notice("VideoSender", new StringBuilder().append("setVideoProfile ").append(width).append("x").append(height).append("@").append(fps).toString());
        boolean frameRateChanged = false;
        synchronized (formatLock) {
            if (!this.isCapturing()) {
                synchronized (capturerLock) {
                    if (this.capturer == null) {
                        Trace.error("VideoSender", "changeCaptureFormat : Capturer is null!");
                    } else if (this.capturer instanceof BaseCameraCapturer) {
                        ((BaseCameraCapturer)this.capturer).setMeteringArea(width, height, fps);
                    }
                }
            }
            frameRateChanged = (fps != this.captureFps);
            this.captureWidth = width;
            this.captureHeight = height;
            this.captureFps = fps;
        }
        congestionController.setTargetFps(fps);
        if (frameRateChanged) {
            postOrRun(new Runnable() {
                @Override
                public final void run() {
                    updateFrameRate();
                }
            });
        }
        synchronized (statsLock) {
            statsPeriodMultiplier = 1;
        }
    }

    /**
     * device 0 sets flagOneEnabled and device 1 sets flagTwoEnabled, each to bandwidth == 1. Any
     * other device value is an interval: bandwidth 1 sets forcedFps to it and bandwidth 0 clears
     * it to -1, so setPosition(1, 5) encodes every fifth frame. Other bandwidth values with such a
     * device change nothing.
     */
    @Override
    public final void setPosition(final int bandwidth, final int device) {
        if (device == 0) {
            flagOneEnabled.set(bandwidth == 1);
            return;
        }
        if (device == 1) {
            flagTwoEnabled.set(bandwidth == 1);
            return;
        }
        if (bandwidth == 1) {
            forcedFps = device;
            return;
        }
        if (bandwidth == 0) {
            forcedFps = -1;
        }
    }

    /**
     * Records a qos update for the sender thread. A scale outside (0,1] becomes 1 and an fps above
     * 30 becomes 30, so (500000, 60, 1.5) stores fps 30 and scale 1. Bitrate and fps apply only
     * when positive and different from the current value, and each change raises its dirty flag.
     */
    @Override
    public final void setScale(final int bitrate, final int fps, final float scale) {
        Trace.notice("VideoSender", new StringBuilder().append("update video encoder profile:").append(bitrate).append(" bps, fps:").append(fps).append(", scale:").append(scale).toString());
        float scaleTarget = scale;
        if (scaleTarget > 1.0f || scaleTarget <= 0.0f) {
            scaleTarget = 1.0f;
        }
        int fpsTarget = fps;
        if (fpsTarget > 30) {
            fpsTarget = 30;
        }
        synchronized (codecLock) {
            if (bitrate > 0 && bitrate != this.bitrate) {
                this.bitrate = bitrate;
                this.bitrateDirty = true;
            }
            // getTargetFrameRate takes inputLock while codecLock is held here, the same nesting as
            // in the per-frame code.
            if (fpsTarget > 0 && fpsTarget != this.getTargetFrameRate()) {
                this.congestionController.setTargetFps(fpsTarget);
                this.frameRateDirty = true;
            }
            if (scaleTarget != this.scaleFactor) {
                this.scaleFactor = scaleTarget;
                this.scaleDirty = true;
            }
        }
    }

    /**
     * Reports whether the capturer said it started.
     */
    @Override
    public final boolean isLocked() {
        return this.capturing.get();
    }

    @Override
    public final void setHidden(final boolean enable) {
        Trace.info("VideoSender", new StringBuilder().append("set frame filter ").append(enable).toString());
        this.frameFilterEnabled.set(enable);
    }

    /**
     * Sets the filter pixel format; only 1 and 13 are accepted, and any other value returns -1 and
     * keeps the old format.
     */
    @Override
    public final int getValue(final int format) {
        Trace.info("VideoSender", new StringBuilder().append("set frame filter format ").append(format).toString());
        if (format != 1 && format != 13) {
            return -1;
        }
        this.frameFilterFormat.set(format);
        return 0;
    }

    @Override
    public final int getState() {
        return this.frameFilterFormat.get();
    }

    /**
     * Replaces the EGL base, releasing the old one first; texture helper creation, GL renderer
     * init and registrations with autoConfig read eglBase when they run.
     */
    @Override
    public final boolean setEglContext(final EglBase.Context sharedContext) {
        Trace.info("VideoSender", new StringBuilder().append("set shared egl context ").append(sharedContext).toString());
        synchronized (eglLock) {
            if (this.eglBase != null) {
                this.eglBase.g();
            }
            this.eglBase = EglBaseFactory.create(sharedContext, EglBase.b_3);
            return true;
        }
    }

    @Override
    public final boolean isRecording() {
        return this.frameFilterEnabled.get();
    }

    /**
     * Floors to a multiple of 4: 638.4 becomes 159 * 4 = 636.
     */
    private static int roundDownTo4(final double value) {
        return 4 * (int) Math.floor(value / 4.0);
    }

    /**
     * An exception leaves result.value false, and the latch is counted down in both cases.
     */
    static final void runCallable(final BooleanHolder result, final Callable task, final CountDownLatch latch) {
        try {
            result.value = (boolean)task.call();
        } catch (final Exception ex) {}
        latch.countDown();
    }

    static final void runTask(final Runnable task, final CountDownLatch latch) {
        task.run();
        latch.countDown();
    }

    /**
     * Sender-thread handling of a texture frame. The controller may drop it; otherwise pending
     * rate changes are applied, mirroring is folded into the texture matrix, and a change of
     * upright size re-registers the codec with the shared EGL context. The native sender then
     * encodes and/or renders the texture according to the sending and rendering switches. Whenever
     * no native call happened or it returned non-zero, the texture frame is returned to the
     * helper.
     */
    static void processTextureFrame(final VideoSender sender, final int width, final int height, final int textureId, float[] texMatrix, final int rotation, final int frameRate, final long timestampNs, final boolean mirrored) {
        sender.throttle.check();
        // Timestamps are made relative to EngineGlobals.baseTimestamp.
        final long captureTimeNs = timestampNs - EngineGlobals.baseTimestamp;
        int result = -1;
        // onFrameArrived is called for every frame before shouldDropFrame decides; a dropped frame
        // only increments droppedByFps.
        sender.congestionController.onFrameArrived();
        if (sender.congestionController.shouldDropFrame()) {
            synchronized (sender.statsLock) {
                sender.droppedByFps += 1L;
            }
        } else {
            synchronized (sender.codecLock) {
                // Pending rate changes from setScale go straight to the native encoder under
                // codecLock, without a re-registration.
                if (sender.frameRateDirty) {
                    sender.updateFrameRate();
                    sender.frameRateDirty = false;
                }
                if (sender.bitrateDirty) {
                    sender.updateBitrate(sender.bitrate);
                    sender.bitrateDirty = false;
                }
            }
            if (mirrored) {
                // Mirroring is applied by multiplying a horizontal flip into the texture
                // transform; no pixels are touched here.
                texMatrix = RenderCommon.multiplyMatrices(texMatrix, RenderCommon.horizontalFlipMatrix());
            }
            boolean frameRateChanged = false;
            synchronized (sender.inputLock) {
                // The texture path records the geometry but, unlike the byte-buffer path, has no
                // crop to recompute.
                if (sender.inputWidth != width || sender.inputHeight != height || sender.inputRotation != rotation) {
                    sender.inputWidth = width;
                    sender.inputHeight = height;
                    sender.inputRotation = rotation;
                }
                if (sender.inputFps != frameRate) {
                    sender.inputFps = frameRate;
                    frameRateChanged = true;
                }
            }
            // Reported once per sender, on the first frame the controller does not drop.
            if (!sender.firstFrameReported) {
                if (sender.listener != null) {
                    sender.listener.onFirstFrameAvailable(sender.channelId);
                }
                sender.firstFrameReported = true;
                Trace.info("VideoSender", sender.channelId, "onFirstFrameAvailable.");
            }
            boolean codecChanged = false;
            boolean scaleChanged = false;
            int encodeWidth = width;
            int encodeHeight = height;
            final int normalizedRotation = rotation % 360;
            // Encoder size follows the upright orientation of the frame
            if (normalizedRotation == 90 || normalizedRotation == 270) {
                encodeWidth = height;
                encodeHeight = width;
            }
            synchronized (sender.codecLock) {
                // A 1280x720 frame at rotation 90 gives the profile 720x1280; a change raises
                // codecDirty.
                if (sender.profileWidth != encodeWidth || sender.profileHeight != encodeHeight) {
                    sender.codecDirty = true;
                    sender.profileWidth = encodeWidth;
                    sender.profileHeight = encodeHeight;
                }
                if (sender.codecDirty) {
                    codecChanged = true;
                }
                if (sender.scaleDirty) {
                    scaleChanged = true;
                    sender.scaleDirty = false;
                }
            }
            int renderRotation = 0;
            final boolean sending = sender.isReady();
            final boolean rendering = sender.isRenderingEnabled();
            if (sending) {
                // Same fallback chain as registerCodecSafe, but with autoConfig true so the EGL
                // context is shared.
                if (codecChanged) {
                    int ec;
                    if ((ec = sender.registerCodec(false, true)) != 0) {
                        if (sender.isMirrored()) {
                            Trace.error("VideoSender", "register codec failed, fallback to sw!");
                            VideoLevelHelper.setHardwareEncoderEnabled(false);
                            VideoLevelHelper.hardwareEncoderFlag.set(false);
                            if ((ec = sender.registerCodec(false, true)) != 0) {
                                Trace.error("VideoSender", "register codec failed again!");
                            }
                        }
                        if (ec != 0 && sender.isX264()) {
                            EngineGlobals.hardwareEncodeEnabled = false;
                            if (sender.registerCodec(false, true) != 0) {
                                Trace.error("VideoSender", "register codec failed again!");
                            }
                        }
                    }
                    // codecDirty is cleared even when every attempt failed, so a failed
                    // registration is not retried on the next frame.
                    synchronized (sender.codecLock) {
                        sender.codecDirty = false;
                    }
                } else if (scaleChanged) {
                    // Qos rescale: on a failure with a hardware encoder, hardware is disabled and
                    // registration is retried once; there is no x264 step here.
                    if (sender.registerCodec(true, true) != 0 && sender.isMirrored()) {
                        Trace.error("VideoSender", "register codec by qos failed, fallback to sw!");
                        VideoLevelHelper.setHardwareEncoderEnabled(false);
                        VideoLevelHelper.hardwareEncoderFlag.set(false);
                        if (sender.registerCodec(true, true) != 0) {
                            Trace.error("VideoSender", "register codec by qos failed again!");
                        }
                    }
                } else if (frameRateChanged) {
                    sender.updateFrameRate();
                }
            }
            if (rendering) {
                // Counter-rotates for the display: display rotation 90 with device 0 gives 270,
                // and both at 0 give 0.
                renderRotation = (360 - (RotationUtils.getDisplayRotation(sender.appContext) + sender.getDeviceOrientation()) % 360) % 360;
            }
            final VideoNative nativeSender = sender.nativeSender;
            result = nativeSender.onTextureFrameCaptured(nativeSender.nativeHandle, width, height, textureId, texMatrix, rotation, captureTimeNs, sending, rendering, renderRotation);
        }
        if (result != 0) {
            sender.textureHelper.returnTextureFrame();
        }
    }

    /**
     * Sender-thread handling of a byte-buffer frame held in slot index. After the rate controller
     * and the pending rate updates, it computes crop and rotation and has native convert the
     * frame, optionally into the filter buffers. It then lets the listener filter the frame,
     * re-registers the codec if the upright size changed, gates encoding and renders. Each path
     * frees the slot once, either on an early return or at the end.
     */
    static void processByteBufferFrame(final VideoSender sender, final int index, final int length, final int width, final int height, final int format, final int frameRate, final int rotation, final boolean mirrored, final long timestampNs) {
        sender.throttle.check();
        final long captureTimeNs = timestampNs - EngineGlobals.baseTimestamp;
        final byte[] data = sender.frameBuffers[index];
        sender.congestionController.onFrameArrived();
        if (sender.congestionController.shouldDropFrame()) {
            synchronized (sender.statsLock) {
                sender.droppedByFps += 1L;
            }
        } else {
            synchronized (sender.codecLock) {
                if (sender.frameRateDirty) {
                    sender.updateFrameRate();
                    sender.frameRateDirty = false;
                }
                if (sender.bitrateDirty) {
                    sender.updateBitrate(sender.bitrate);
                    sender.bitrateDirty = false;
                }
            }
            final int deviceOrientation = sender.getDeviceOrientation();
            final int captureOrientation = sender.getCaptureOrientation();
            boolean sizeChanged = false;
            boolean frameRateChanged = false;
            synchronized (sender.inputLock) {
                if (sender.inputWidth != width || sender.inputHeight != height || sender.inputRotation != rotation) {
                    sender.inputWidth = width;
                    sender.inputHeight = height;
                    sender.inputRotation = rotation;
                    sizeChanged = true;
                }
                if (sender.inputFps != frameRate) {
                    sender.inputFps = frameRate;
                    frameRateChanged = true;
                }
            }
            // A mirrored frame subtracts the device orientation instead of adding it: rotation 270
            // with device 90 gives 180 when mirrored and 0 otherwise.
            final int frameRotation = mirrored ? (rotation + 360 - deviceOrientation) % 360 : (deviceOrientation + rotation) % 360;
            // mirrorEnabled and flip matter only for mirrored frames. mirrorBoth means render and
            // encode both mirror, and mirrorDiffers means exactly one does; the latter is passed
            // to the filter as the possible dual-input hint.
            final boolean renderMirror = mirrored && sender.mirrorEnabled;
            final boolean encodeMirror = mirrored && sender.flip;
            final boolean mirrorBoth = renderMirror && encodeMirror;
            final boolean mirrorDiffers = renderMirror != encodeMirror;
            final boolean filterEnabled = sender.frameFilterEnabled.get();
            final int filterFormat = sender.frameFilterFormat.get();
            synchronized (sender.codecLock) {
                // A setLayer change forces a crop recompute even when the input did not change.
                if (sender.cropDirty) {
                    sizeChanged = true;
                }
            }
            int extraRotation = 0;
            // The crop is recomputed only on a size, rotation or mode change; other frames reuse
            // cropWidth and cropHeight.
            if (sizeChanged) {
                sender.cropWidth = sender.inputWidth;
                sender.cropHeight = sender.inputHeight;
                final int sourceWidth = sender.cropWidth;
                final int sourceHeight = sender.cropHeight;
                int ratioWidth = 0;
                int ratioHeight = 0;
                // Mode 0 keeps the full input, even when its sides are not multiples of 4.
                if (sender.cropRatioMode == 0) {
                    sender.cropWidth = sourceWidth;
                    sender.cropHeight = sourceHeight;
                } else {
                    // Crop in units of 4 pixels to the largest area with the fixed aspect ratio
                    int widthUnits = sourceWidth / 4;
                    int heightUnits;
                    // Orientation is judged in 4-pixel units, and equal sides count as portrait.
                    final boolean portrait = (heightUnits = sourceHeight / 4) >= widthUnits;
                    switch (sender.cropRatioMode) {
                        case 1:
                            ratioHeight = portrait ? 16 : 9;
                            ratioWidth = portrait ? 9 : 16;
                            break;
                        case 2:
                            ratioHeight = portrait ? 4 : 3;
                            ratioWidth = portrait ? 3 : 4;
                            break;
                        case 3:
                            ratioHeight = portrait ? 3 : 2;
                            ratioWidth = portrait ? 2 : 3;
                            break;
                        case 4:
                            ratioHeight = 1;
                            ratioWidth = 1;
                            break;
                        case 5:
                            ratioHeight = portrait ? 16 : 10;
                            ratioWidth = portrait ? 10 : 16;
                            break;
                        default:
                            ratioWidth = 0;
                            ratioHeight = 0;
                            break;
                    }
                    // Both sides shrink to the same number of ratio steps. For 1280x720 in mode 2
                    // that is 320x180 units, giving 80 and 60 steps, so 240x180 units, that is
                    // 960x720; mode 4 on the same input gives 720x720.
                    if (ratioHeight * ratioWidth != 0) {
                        final int widthSteps = widthUnits / ratioWidth;
                        final int heightSteps = heightUnits / ratioHeight;
                        widthUnits = ratioWidth * Math.min(heightSteps, widthSteps);
                        heightUnits = ratioHeight * Math.min(heightSteps, widthSteps);
                    }
                    // An unknown mode keeps the units as they are, so the crop is the input
                    // rounded down to multiples of 4, for example 638 becomes 636.
                    sender.cropWidth = widthUnits << 2;
                    sender.cropHeight = heightUnits << 2;
                    // A zero-sized crop, from an input too small for the ratio, falls back to the
                    // full input and logs 1:1.
                    if (sender.cropWidth * sender.cropHeight == 0) {
                        sender.cropWidth = sourceWidth;
                        sender.cropHeight = sourceHeight;
                        ratioHeight = 1;
                        ratioWidth = 1;
                    }
                }
                Trace.info("VideoSender", new StringBuilder().append("video crop size (").append(sourceWidth).append("x").append(sourceHeight).append("->").append(sender.cropWidth).append("x").append(sender.cropHeight).append("@").append(ratioWidth).append(":").append(ratioHeight).append(")").toString());
                sender.cropDirty = false;
            }
            // For a sideways frame part of the rotation goes to the native conversion.
            // frameRotation 90 gives captureRotation 0 and outputRotation 90 without mirrorBoth,
            // and 180 and 90 with it.
            if (frameRotation == 90 || frameRotation == 270) {
                extraRotation = mirrorBoth ? 90 : 270;
            }
            final int cropWidth = sender.cropWidth;
            final int cropHeight = sender.cropHeight;
            final int maxSide = Math.max(cropWidth, cropHeight);
            // The buffers are sized for a square of the longer crop side, so the filter output
            // fits whichever way the frame is rotated. Both buffers only grow.
            final int filterBufferSize = RotationUtils.getFrameSize(filterFormat, maxSide, maxSide);
            if (sender.filterOutput == null || filterBufferSize > sender.filterOutput.length) {
                sender.filterOutput = new byte[filterBufferSize];
                sender.filterOutputMirror = new byte[filterBufferSize];
            }
            final VideoNative nativeSender = sender.nativeSender;
            final int captureRotation = (frameRotation + extraRotation) % 360;
            // Without the filter no output buffer is passed.
            final byte[] filterOutput = filterEnabled ? sender.filterOutput : null;
            // A non-zero result skips filtering, encoding and rendering for this frame; the slot
            // is still freed at the end.
            if (nativeSender.onFrameCaptured(nativeSender.nativeHandle, data, length, format, width, height, captureRotation, mirrorBoth, cropWidth, cropHeight, filterOutput, filterFormat) == 0) {
                if (!sender.firstFrameReported) {
                    if (sender.listener != null) {
                        sender.listener.onFirstFrameAvailable(sender.channelId);
                    }
                    sender.firstFrameReported = true;
                    Trace.info("VideoSender", sender.channelId, "onFirstFrameAvailable.");
                }
                // Data length the listener sees for the crop in the filter format; the filter
                // buffers are larger when the crop is not square.
                final int frameDataLen = RotationUtils.getFrameSize(filterFormat, cropWidth, cropHeight);
                int frameWidth = cropWidth;
                int frameHeight = cropHeight;
                int outputRotation = mirrorBoth ? extraRotation : (360 - extraRotation) % 360;
                boolean singleInput = mirrorDiffers;
                boolean dualInput = false;
                final int frameFormat = filterEnabled ? filterFormat : 1;
                if (filterEnabled) {
                    // With the filter on, the listener receives the crop in videoFrame and may
                    // rewrite its size, rotation, format and dualInput.
                    if (sender.listener != null) {
                        sender.videoFrame.data = sender.filterOutput;
                        sender.videoFrame.dataMirror = sender.filterOutputMirror;
                        sender.videoFrame.dualInput = false;
                        sender.videoFrame.width = frameWidth;
                        sender.videoFrame.height = frameHeight;
                        sender.videoFrame.dataLen = frameDataLen;
                        sender.videoFrame.rotation = outputRotation;
                        sender.videoFrame.format = frameFormat;
                        boolean filtered = sender.listener.onVideoFrameFilter(sender.videoFrame, mirrorDiffers);
                        if (!sender.firstFilterReported) {
                            sender.firstFilterReported = true;
                            Trace.info("VideoSender", sender.channelId, new StringBuilder().append("report first frame filter[maybeDualInput: ").append(mirrorDiffers).append(", dualInput:").append(sender.videoFrame.dualInput).append("]").toString());
                        }
                        // A filtered frame is resubmitted to native with the listener's values;
                        // the mirror buffer goes along only when the listener set dualInput.
                        if (filtered) {
                            final int dataLen = sender.videoFrame.dataLen;
                            frameWidth = sender.videoFrame.width;
                            frameHeight = sender.videoFrame.height;
                            outputRotation = sender.videoFrame.rotation;
                            dualInput = sender.videoFrame.dualInput;
                            singleInput = !sender.videoFrame.dualInput;
                            final int filteredFormat = sender.videoFrame.format;
                            filtered = sender.nativeSender.submitFilteredFrame(sender.filterOutput, singleInput ? null : sender.filterOutputMirror, filteredFormat, dataLen, frameWidth, frameHeight, false, outputRotation) == 0;
                        }
                        // A frame the listener returned false for, or one whose resubmit failed,
                        // is dropped here and its slot freed.
                        if (!filtered) {
                            sender.releaseBuffer(index);
                            return;
                        }
                    }
                } else if (sender.nativeSender.submitFilteredFrame(null, null, 0, 0, 0, 0, true, outputRotation) != 0) {
                    // Without the filter, native is asked to submit the frame with outputRotation
                    // and no external buffers; a failure drops the frame.
                    sender.releaseBuffer(index);
                    return;
                }
                boolean codecChanged = false;
                boolean scaleChanged = false;
                // The encode rotation combines capture and device orientation, and inverseRotation
                // is its complement, so 90 gives 270.
                final int encodeRotation = (captureOrientation + deviceOrientation) % 360;
                final int inverseRotation = (360 - encodeRotation) % 360;
                int encodeWidth = frameWidth;
                int encodeHeight = frameHeight;
                // Upright size for the encoder: a 1280x720 crop with outputRotation 90 and
                // encodeRotation 0 gives the profile 720x1280.
                final int finalRotation = (outputRotation + encodeRotation) % 360;
                if (finalRotation == 90 || finalRotation == 270) {
                    encodeWidth = frameHeight;
                    encodeHeight = frameWidth;
                }
                synchronized (sender.codecLock) {
                    if (sender.profileWidth != encodeWidth || sender.profileHeight != encodeHeight) {
                        sender.codecDirty = true;
                        sender.profileWidth = encodeWidth;
                        sender.profileHeight = encodeHeight;
                    }
                    if (sender.codecDirty) {
                        codecChanged = true;
                    }
                    if (sender.scaleDirty) {
                        scaleChanged = true;
                        sender.scaleDirty = false;
                    }
                }
                if (sender.isReady()) {
                    if (codecChanged) {
                        // Full registration with fallback; codecDirty is cleared afterwards
                        // whatever the result.
                        sender.registerCodecSafe(false);
                        synchronized (sender.codecLock) {
                            sender.codecDirty = false;
                        }
                    } else if (scaleChanged) {
                        // Qos rescale keeps the current profile and bitrate and applies
                        // scaleFactor.
                        sender.registerCodecSafe(true);
                    } else if (frameRateChanged) {
                        sender.updateFrameRate();
                    }
                    // skipCountdown counts down only while sending is enabled.
                    if (sender.skipCountdown <= 0) {
                        sender.encodedFrameCount += 1L;
                        // With a forced interval only every forcedFps-th frame is encoded
                        if (sender.forcedFps != -1 && sender.encodedFrameCount % sender.forcedFps == 0L || sender.forcedFps == -1) {
                            // With no forced interval, flagOneEnabled drops exactly this frame and
                            // clears itself, while flagTwoEnabled suppresses encoding for as long
                            // as it stays set; a forced interval bypasses both.
                            if (sender.flagOneEnabled.get() && sender.forcedFps == -1) {
                                sender.flagOneEnabled.set(false);
                            } else if (!sender.flagTwoEnabled.get() || sender.forcedFps != -1) {
                                // Mirrored encode input is requested only when flip is on and
                                // render mirroring is off; single or dual follows what the filter
                                // reported.
                                final boolean encodeSingle = encodeMirror && mirrorDiffers && singleInput;
                                final boolean encodeDual = encodeMirror && mirrorDiffers && dualInput;
                                final VideoNative encoder = sender.nativeSender;
                                encoder.encodeCaptureFrame(encoder.nativeHandle, encodeDual, captureTimeNs, encodeRotation, inverseRotation, encodeSingle);
                            }
                        }
                    } else {
                        sender.skipCountdown--;
                    }
                }
                if (sender.isRenderingEnabled()) {
                    // Same display counter-rotation as in the texture path.
                    final int renderRotation = (360 - (RotationUtils.getDisplayRotation(sender.appContext) + deviceOrientation) % 360) % 360;
                    // Mirrored render input is requested only when render mirroring is on and flip
                    // is off.
                    final boolean renderSingle = renderMirror && mirrorDiffers && singleInput;
                    final boolean renderDual = renderMirror && mirrorDiffers && dualInput;
                    final VideoNative render = sender.nativeSender;
                    render.renderCaptureFrame(render.nativeHandle, renderDual, renderRotation, renderSingle);
                }
            }
        }
        // Frees the slot for dropped and processed frames alike; the early returns above free it
        // themselves.
        sender.releaseBuffer(index);
    }

    /**
     * Carries a callable's result from the sender thread to the caller of callAndWait; the latch
     * countdown makes the write visible before the caller reads it.
     */
    static final class BooleanHolder
    {
        public boolean value;
    }
}
