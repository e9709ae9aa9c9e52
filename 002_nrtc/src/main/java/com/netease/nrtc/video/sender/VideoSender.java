/*
 * Turns captured video frames into packed, encoded packets for one outgoing stream. A capturer
 * hands byte buffers or textures to the observer, which checks them and posts them to a dedicated
 * sender thread. On that thread each frame passes a frame-rate controller, optional cropping and a
 * user filter before reaching the native video object; encoded data comes back through onEncoded,
 * gets a key-frame sequence and a reliability flag, and is packed for the engine listener. Setters
 * may run on any thread under small per-topic locks, and mostly set pending flags that the next
 * frame applies on the sender thread. dispose stops capture, releases native state and then quits
 * the thread.
 */
package com.netease.nrtc.video.sender;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.netease.nrtc.base.HandlerUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.thread.ThreadChecker;
import com.netease.nrtc.base.thread.ThreadUtils;
import com.netease.nrtc.engine.core.AudioDataListener;
import com.netease.nrtc.engine.core.EngineGlobals;
import com.netease.nrtc.monitor.ApiMonitor;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.utility.control.BitrateController;
import com.netease.nrtc.utility.video.VideoUtils;
import com.netease.nrtc.video.EncodedFrame;
import com.netease.nrtc.video.FrameEncodedCallback;
import com.netease.nrtc.video.FrameRateController;
import com.netease.nrtc.video.VideoEventBridge;
import com.netease.nrtc.video.VideoNative;
import com.netease.nrtc.video.capture.CameraVideoCapturer;
import com.netease.nrtc.video.codec.CodecNames;
import com.netease.nrtc.video.codec.EncoderParams;
import com.netease.nrtc.video.common.CodecPolicy;
import com.netease.nrtc.video.common.VideoFormat;
import com.netease.nrtc.video.common.VideoSenderCallback;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.EglFactory;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.video.render.InternalVideoRender;
import com.netease.nrtc.video.render.NativeVideoRenderer;
import com.netease.nrtc.video.render.RenderCommon;
import com.netease.nrtc.video.render.RendererEvents;
import com.netease.nrtc.video.transport.packet.VideoPacketizer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Instances come only from create; the constructor starts the sender thread and sets up native
 * state on it, so that thread keeps running until dispose quits it.
 */
class VideoSender extends SenderBase implements FrameEncodedCallback, VideoEventBridge.Listener, RendererEvents {
    private AtomicInteger refCount = new AtomicInteger(0);
    private Context context;
    private AudioDataListener engineListener;
    private VideoNative nativeVideo;
    private FrameRateController rateController;
    /**
     * Stays true until setCapturer receives a CameraVideoCapturer; external capturers skip the
     * camera start, stop and format-change steps.
     */
    private boolean externalCapturer = true;
    private final Object capturerLock = new Object();
    private IVideoCapturer capturer;
    private AtomicBoolean frameFilterEnabled = new AtomicBoolean(false);
    /**
     * Pixel format used for filter buffers; setFrameFilterFormat only accepts 1 or 13, and 13 is
     * the starting value.
     */
    private AtomicInteger filterFormat = new AtomicInteger(13);
    /**
     * Key-frame sequence number: sendEncodedFrame advances it for each frame of type 1 and keeps
     * it in 0..126.
     */
    private byte packetSeq = 0;
    /**
     * Reused packing buffer, grown whenever an encoded payload plus 24 bytes no longer fits.
     */
    private byte[] encodedBuffer;
    private long sentCount = 0L;
    private VideoSenderCallback senderCallback = null;
    private String cameraId;
    private final Object cameraIdLock = new Object();
    // two capture buffers handed over to the sender thread
    private byte[][] rawFrames = new byte[2][];
    /**
     * True marks a rawFrames slot the capture side may fill; acquireFreeSlot clears it and
     * onByteFrame sets it back through releaseSlot on every exit path.
     */
    private boolean[] slotFree = new boolean[2];
    private final Object slotLock = new Object();
    private NativeVideoRenderer nativeRenderer = null;
    private IVideoRender renderer = null;
    private boolean rendererMirror;
    private int rendererScaling;
    private final Object rendererLock = new Object();
    /**
     * Guards the methods that must run only on the sender thread; initNative detaches it from the
     * thread it was created on.
     */
    private ThreadChecker frameTimer;
    /**
     * Sender thread handler; dispose sets it to null, after which the posting helpers do nothing
     * and postAsync returns false.
     */
    private Handler handler;
    private final Object handlerLock = new Object();
    private int requestWidth;
    private int requestHeight;
    private int requestFps;
    private final Object requestLock = new Object();
    private int inputWidth;
    private int inputHeight;
    private int inputRotation;
    private int targetFps;
    private final Object fpsLock = new Object();
    private int codecWidth;
    private int codecHeight;
    /**
     * 0 means no crop; values 1 to 5 pick the aspect ratios listed in computeCropSize, and any
     * other value leaves the frame uncropped.
     */
    private int cropRatio = 0;
    /**
     * Starts true so the first byte frame computes a crop size; setFixedCropRatio sets it again
     * and computeCropSize clears it.
     */
    private boolean cropChanged = true;
    private int protocolVersion = 2;
    /**
     * Starts true so the first frame seen while sending registers a codec; size changes, setCodec
     * and onCodecCheck set it again.
     */
    private boolean codecDirty = true;
    /**
     * -1 until setCodec; passed to CodecPolicy.selectCodec as the preferred format.
     */
    private int requestedCodec = -1;
    private boolean highProfile = false;
    private int frameFlags = 0;
    private int codecFormat = 1;
    private boolean skipFrame = false;
    /**
     * The three pending flags are set by updateEncoderProfile on any thread and consumed by the
     * next frame on the sender thread; registerCodec clears all three because a new registration
     * already carries the current values.
     */
    private boolean pendingBitrate;
    private boolean pendingFrameRate;
    private boolean pendingScale;
    private int bitrate = 0;
    /**
     * Kept within (0, 1] by updateEncoderProfile; only registrations triggered by quality control
     * shrink the codec size with it, and a full registration resets it to 1.
     */
    private float scaleFactor = 1.0F;
    private final Object configLock = new Object();
    private int captureWidth;
    private int captureHeight;
    private int captureRotation;
    private int cropWidth;
    private int cropHeight;
    /**
     * Filter input and mirror buffers, each sized to hold a square frame of the longer crop side
     * so a rotated frame also fits.
     */
    private byte[] frameData;
    private byte[] frameDataMirror;
    private VideoFrame videoFrame = new VideoFrame();
    private boolean firstFrameReported = false;
    private boolean firstFilterReported = false;
    /**
     * Frames that still have to pass the encode step unencoded while sending; it counts down from
     * 2 and never resets.
     */
    private int skipCounter = 2;
    private EncodedFrame encodedFrame = new EncodedFrame();
    /**
     * Reused copy of the encoder output, grown to the largest payload seen.
     */
    private byte[] encodedCopy;
    private boolean sendingEnabled = false;
    private final Object sendingLock = new Object();
    private boolean renderingEnabled = false;
    private final Object renderingLock = new Object();
    private long channelId;
    private final Object channelLock = new Object();
    private int deviceOrientation = 0;
    private final Object orientationLock = new Object();
    private int captureOrientation = 0;
    private VideoPacketizer frameSerializer;
    private AtomicBoolean capturing;
    private SurfaceTextureHelper textureHelper;
    private EglBase eglContext;
    private final Object eglLock;
    /**
     * One-shot skip flag for the next frame when no frame interval is set; intervalFlagB below
     * blocks encoding for as long as it stays set and no interval is set.
     */
    private AtomicBoolean intervalFlagA;
    private AtomicBoolean intervalFlagB;
    /**
     * -1 lets every frame through to encoding; a positive value N lets only every Nth frame
     * through, counted by frameIndex.
     */
    private int frameInterval;
    /**
     * Multiplies the 20 s statistics window; updateFpsStats raises it after every second report
     * and resetFpsInterval puts it back to 1.
     */
    private int fpsIntervalMultiplier;
    private int fpsRound;
    private long fpsWindowStart;
    private long inputFrameCount;
    private long droppedByBuffer;
    private long droppedByFps;
    private final Object statsLock;
    /**
     * Written from any thread and read on the sender thread: for mirrored frames, frameFilterOn
     * mirrors the preview and frameFilterFlag mirrors the sent stream.
     */
    private volatile boolean frameFilterOn;
    private volatile boolean frameFilterFlag;
    private long frameIndex = 0L;
    private IVideoCapturer.VideoCapturerObserver capturerObserver;
    private CameraVideoCapturer.CameraEventsHandler cameraObserver;
    private CameraVideoCapturer.CameraSwitchHandler switchObserver;

    /**
     * Returns whether CodecPolicy classes the current codecFormat as a hardware codec; the
     * registration paths use this to decide whether turning hardware coding off and retrying is
     * worth it.
     */
    @Override
    public boolean isHardwareCodecFailed() {
        boolean _hardware;
        synchronized (this.configLock) {
            _hardware = CodecPolicy.isHardwareCodec(this.codecFormat);
        }

        return _hardware;
    }

    /**
     * True only when codecFormat is 5; the value is read under configLock because registerCodec
     * writes it there.
     */
    private boolean isCodecFormatH264() {
        boolean _match;
        synchronized (this.configLock) {
            _match = this.codecFormat == 5;
        }

        return _match;
    }

    /**
     * Puts the statistics window back to 20 s; setVideoProfile calls this so a new profile is
     * reported soon.
     */
    private void resetFpsInterval() {
        synchronized (this.statsLock) {
            this.fpsIntervalMultiplier = 1;
        }
    }

    // logs capture statistics, the reporting interval grows every second report
    private void updateFpsStats() {
        synchronized (this.statsLock) {
            long _diff = SystemClock.elapsedRealtime() - this.fpsWindowStart;
            // The window grows with the multiplier: reports come after 20 s, 20 s, 40 s, 40 s, 60
            // s and so on, because the multiplier rises after every second report.
            if (_diff >= (long) (20000 * this.fpsIntervalMultiplier)) {
                int _inputFps = 0;
                int _target;
                synchronized (this.requestLock) {
                    _target = this.requestFps;
                }

                // Rounds to the nearest frame per second by adding half the window before
                // dividing: 610 frames over 20000 ms gives (610000 + 10000) / 20000 = 31.
                _inputFps = (int) ((this.inputFrameCount * 1000L + _diff / 2L) / _diff);
                int _controllerIn = this.rateController.getInputFps();
                int _controllerOut = this.rateController.getOutputFps();
                Trace.info(VideoSender.class.getSimpleName(), "Camera input:" + this.inputFrameCount + ", dropByBuffer:" + this.droppedByBuffer + ", dropByFPS:" + this.droppedByFps);
                Trace.info(VideoSender.class.getSimpleName(), "Camera Fps:" + _inputFps + ", Controller In:" + _controllerIn + ", Controller Out:" + _controllerOut);
                Trace.info(VideoSender.class.getSimpleName(), "Request Fps:" + _target + ", Target Fps:" + this.computeTargetFps());
                ++this.fpsRound;
                if (this.fpsRound % 2 == 0) {
                    ++this.fpsIntervalMultiplier;
                }

                // Counters restart with the new window, so each report covers only the frames
                // since the previous one.
                this.inputFrameCount = 0L;
                this.droppedByFps = 0L;
                this.droppedByBuffer = 0L;
                this.fpsWindowStart = SystemClock.elapsedRealtime();
            }

        }
    }

    /**
     * Runs the task on the sender thread and blocks until it finishes; when already on that thread
     * it runs inline, since waiting for its own queue would never return. With no handler, or when
     * posting fails, the task is skipped and the call returns at once.
     */
    private void postAndWait(Runnable runnable) {
        CountDownLatch _latch = new CountDownLatch(1);
        boolean _posted = false;
        synchronized (this.handlerLock) {
            if (this.handler != null) {
                if (this.handler.getLooper().getThread() == Thread.currentThread()) {
                    try {
                        runnable.run();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    // The latch is counted down only after the task has run, which is what the
                    // caller waits on below.
                    _posted = this.handler.post(() -> runRunnable(runnable, _latch));
                }
            }
        }

        if (_posted) {
            ThreadUtils.awaitUninterruptibly(_latch);
        }

    }

    // holds the value produced by a callable on the sender thread
    private static class Result {
        /**
         * Stays false if the callable throws or never runs, which callAndWait then returns as its
         * result.
         */
        public boolean value = false;

        Result() {
        }
    }

    /**
     * Like postAndWait, but returns the callable's Boolean; it returns false when the handler is
     * gone, posting fails, or the callable throws on the sender thread.
     */
    private boolean callAndWait(Callable<Boolean> callable) {
        final Result _result = new Result();
        CountDownLatch _latch = new CountDownLatch(1);
        boolean _posted = false;
        synchronized (this.handlerLock) {
            if (this.handler != null) {
                if (this.handler.getLooper().getThread() == Thread.currentThread()) {
                    try {
                        // Inline path on the sender thread returns directly; here an exception is
                        // rethrown wrapped instead of being turned into false.
                        return (Boolean) callable.call();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }

                _posted = this.handler.post(() -> runCallable(_result, callable, _latch));
            }
        }

        if (_posted) {
            ThreadUtils.awaitUninterruptibly(_latch);
        }

        return _result.value;
    }

    /**
     * Fire-and-forget variant: runs inline and returns true on the sender thread, otherwise
     * returns whether the post was queued, and false once dispose has cleared the handler.
     */
    private boolean postAsync(Runnable runnable) {
        synchronized (this.handlerLock) {
            if (this.handler != null) {
                if (this.handler.getLooper().getThread() == Thread.currentThread()) {
                    try {
                        runnable.run();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }

                    return true;
                } else {
                    return this.handler.post(runnable);
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Runs getNativeStats on the sender thread and waits for its answer, so the result is false
     * once the sender thread is gone.
     */
    @Override
    public boolean setChannelIdCallback(long id) {
        return this.callAndWait(() -> this.getNativeStats(id));
    }

    /**
     * Passes the capturer's texture helper to the native object; setCapturer calls this on the
     * sender thread right after creating the helper.
     */
    final void attachCapturerTexture() {
        this.nativeVideo.a(this.textureHelper);
    }

    /**
     * Re-runs codec selection for the current codec size and marks the codec dirty when the choice
     * differs from codecFormat, so the next frame re-registers it.
     */
    @Override
    public void onCodecCheck() {
        synchronized (this.configLock) {
            if (this.codecFormat != CodecPolicy.selectCodec(this.context, this.requestedCodec, this.codecWidth, this.codecHeight, EngineGlobals.enhancedCodecEnabled)) {
                this.codecDirty = true;
                Trace.info(VideoSender.class.getSimpleName(), "reset video codec");
            }

        }
    }

    /**
     * Posts the native call only while rendering is enabled; returns false when rendering is off
     * or nothing was queued.
     */
    @Override
    public boolean isRenderEnabledAndPost() {
        return this.isRenderingEnabled() && this.postAsync(new Runnable() {
            @Override
            public void run() {
                VideoSender.this.nativeVideo.c();
            }
        });
    }

    /**
     * Queues the native call on the sender thread without waiting and ignores whether it was
     * queued.
     */
    @Override
    public void startCodecOnThread() {
        this.postAsync(new Runnable() {
            @Override
            public void run() {
                VideoSender.this.nativeVideo.b();
            }
        });
    }

    @Override
    public void setProtocolVersion(int version) {
        synchronized (this.configLock) {
            Trace.info(VideoSender.class.getSimpleName(), "set protocol ver -> " + version);
            this.protocolVersion = version;
        }
    }

    /**
     * Only a change of format marks the codec dirty; highProfile and skipFrame are stored only
     * together with a new format, so calling again with the same format and other flags keeps the
     * old flags.
     */
    @Override
    public void setCodec(int format, boolean highProfile, boolean skipFrame) {
        synchronized (this.configLock) {
            if (this.requestedCodec != format) {
                this.requestedCodec = format;
                this.highProfile = highProfile;
                this.skipFrame = skipFrame;
                this.codecDirty = true;
            }

            Trace.info(VideoSender.class.getSimpleName(), "set codec -> format:" + format + ", highProfile:" + highProfile + ", skipFrame:" + skipFrame);
        }
    }

    @Override
    public void enableRendering(boolean enabled) {
        synchronized (this.renderingLock) {
            Trace.info(VideoSender.class.getSimpleName(), " enable rending -> " + enabled);
            this.renderingEnabled = enabled;
        }
    }

    @Override
    public boolean isSendingEnabled() {
        synchronized (this.sendingLock) {
            return this.sendingEnabled;
        }
    }

    public boolean isRenderingEnabled() {
        synchronized (this.renderingLock) {
            return this.renderingEnabled;
        }
    }

    @Override
    public void enableSending(boolean enabled) {
        synchronized (this.sendingLock) {
            Trace.info(VideoSender.class.getSimpleName(), " enable sending -> " + enabled);
            this.sendingEnabled = enabled;
        }
    }

    /**
     * Marks the crop for recomputation only when the ratio actually changes; the next byte frame
     * picks it up.
     */
    @Override
    public void setFixedCropRatio(int ratio) {
        synchronized (this.configLock) {
            if (this.cropRatio != ratio) {
                this.cropRatio = ratio;
                this.cropChanged = true;
                Trace.info(VideoSender.class.getSimpleName(), "set fixed crop ratio : " + this.cropRatio);
            }

        }
    }

    /**
     * Read per frame in onByteFrame; it affects only frames the capturer marks as mirrored.
     */
    @Override
    public void setFrameFilterOn(boolean on) {
        this.frameFilterOn = on;
    }

    @Override
    public void setFrameFilterFlag(boolean flag) {
        this.frameFilterFlag = flag;
    }

    @Override
    public boolean isFrameFilterOn() {
        return this.frameFilterOn;
    }

    @Override
    public boolean isFrameFilterFlag() {
        return this.frameFilterFlag;
    }

    /**
     * Rounds down to a multiple of 4: 350.4 becomes 4 * floor(87.6) = 348.
     */
    private int roundDownTo4(double value) {
        return 4 * (int) Math.floor(value / 4.0D);
    }

    // crops the frame to the fixed aspect ratio, keeping both sides multiples of 4
    private void computeCropSize(int width, int height) {
        int _ratioW = 0;
        int _ratioH = 0;
        if (this.cropRatio == 0) {
            this.cropWidth = width;
            this.cropHeight = height;
        } else {
            // Works in units of 4 pixels so both crop sides come out as multiples of 4; a frame
            // counts as portrait when it is at least as tall as wide, and the ratio is turned to
            // match.
            int _width4 = width / 4;
            int _height4 = height / 4;
            boolean _portrait = _height4 >= _width4;
            switch (this.cropRatio) {
                case 1:
                    _ratioH = _portrait ? 16 : 9;
                    _ratioW = _portrait ? 9 : 16;
                    break;
                case 2:
                    _ratioH = _portrait ? 4 : 3;
                    _ratioW = _portrait ? 3 : 4;
                    break;
                case 3:
                    _ratioH = _portrait ? 3 : 2;
                    _ratioW = _portrait ? 2 : 3;
                    break;
                case 4:
                    _ratioH = 1;
                    _ratioW = 1;
                    break;
                case 5:
                    _ratioH = _portrait ? 16 : 10;
                    _ratioW = _portrait ? 10 : 16;
                    break;
                default:
                    _ratioW = 0;
                    _ratioH = 0;
            }

            // Fits as many whole ratio units as both sides allow: 640x480 at ratio 1 gives 160 and
            // 120 units, portrait false so 16:9, 160/16 = 10 and 120/9 = 13, min 10, so 160x90
            // units or 640x360.
            if (_ratioH * _ratioW != 0) {
                int _cropWidth4 = _width4 / _ratioW;
                int _cropHeight4 = _height4 / _ratioH;
                _width4 = _ratioW * Math.min(_cropHeight4, _cropWidth4);
                _height4 = _ratioH * Math.min(_cropHeight4, _cropWidth4);
            }

            this.cropWidth = _width4 * 4;
            this.cropHeight = _height4 * 4;
            // A frame too small for one ratio unit, such as 8x4 at 16:9 where 2/16 = 0, falls back
            // to the full frame and logs the ratio as 1:1.
            if (this.cropWidth * this.cropHeight == 0) {
                this.cropWidth = width;
                this.cropHeight = height;
                _ratioH = 1;
                _ratioW = 1;
            }
        }

        Trace.info(VideoSender.class.getSimpleName(), "video crop size (" + width + "x" + height + "->" + this.cropWidth + "x" + this.cropHeight + "@" + _ratioW + ":" + _ratioH + ")");
        this.cropChanged = false;
    }

    /**
     * Passes the lower of the capture fps and the rate controller's target, as a float, to the
     * native object; callers must be on the sender thread.
     */
    private void applyTargetFps() {
        this.frameTimer.checkIsOnValidThread();
        int _fps = this.computeTargetFps();
        synchronized (this.configLock) {
            this.nativeVideo.a((float) _fps);
        }
    }

    /**
     * Passes a new rate to the native object; only called from the frame paths on the sender
     * thread when a bitrate update is pending.
     */
    private void applyRateLimit(int rate) {
        this.frameTimer.checkIsOnValidThread();
        synchronized (this.configLock) {
            this.nativeVideo.a(rate);
        }
    }

    /**
     * Texture path of the sender thread: drops frames the rate controller rejects, applies pending
     * bitrate and fps, registers or re-registers the codec when needed, and hands the texture to
     * the native object for sending and preview. Unlike the byte path it does no cropping or
     * filtering.
     */
    private void onTextureFrame(int width, int height, int textureId, float[] matrix, int rotation, int frameRate, long timestamp, boolean mirror) {
        this.frameTimer.checkIsOnValidThread();
        // Timestamps are sent relative to the engine's base timestamp.
        long _streamId = timestamp - EngineGlobals.baseTimestamp;
        int _result = -1;
        // Every input frame is counted before the drop decision so the controller sees the real
        // capture rate.
        this.rateController.onFrameInput();
        if (this.rateController.shouldDrop()) {
            synchronized (this.statsLock) {
                ++this.droppedByFps;
            }
        } else {
            // Pending values from updateEncoderProfile are applied here, on the sender thread,
            // rather than in the setter.
            synchronized (this.configLock) {
                if (this.pendingFrameRate) {
                    this.applyTargetFps();
                    this.pendingFrameRate = false;
                }

                if (this.pendingBitrate) {
                    this.applyRateLimit(this.bitrate);
                    this.pendingBitrate = false;
                }
            }

            // Mirroring is done by flipping the texture transform horizontally rather than
            // touching pixels.
            if (mirror) {
                matrix = RenderCommon.multiplyMatrices(matrix, RenderCommon.horizontalFlipMatrix());
            }

            boolean _fpsChanged = false;
            synchronized (this.fpsLock) {
                if (this.inputWidth != width || this.inputHeight != height || this.inputRotation != rotation) {
                    this.inputWidth = width;
                    this.inputHeight = height;
                    this.inputRotation = rotation;
                }

                if (this.targetFps != frameRate) {
                    this.targetFps = frameRate;
                    _fpsChanged = true;
                }
            }

            // Reported once per sender, before the native call, so it fires even if that call
            // fails.
            if (!this.firstFrameReported) {
                if (this.senderCallback != null) {
                    this.senderCallback.onFirstFrameAvailable(this.channelId);
                }

                this.firstFrameReported = true;
                Trace.info(VideoSender.class.getSimpleName(), this.channelId, "onFirstFrameAvailable.");
            }

            boolean _codecRegister = false;
            boolean _codecChanged = false;
            int _codecWidth = width;
            int _codecHeight = height;
            // The codec sees the frame after rotation: a 640x480 texture at rotation 90 registers
            // a 480x640 codec.
            int _outRotation = rotation % 360;
            if (_outRotation == 90 || _outRotation == 270) {
                _codecWidth = height;
                _codecHeight = width;
            }

            synchronized (this.configLock) {
                // A size change marks the codec dirty, so a full registration happens below
                // instead of a scale-only one.
                if (this.codecWidth != _codecWidth || this.codecHeight != _codecHeight) {
                    this.codecDirty = true;
                    this.codecWidth = _codecWidth;
                    this.codecHeight = _codecHeight;
                }

                if (this.codecDirty) {
                    _codecRegister = true;
                }

                if (this.pendingScale) {
                    _codecChanged = true;
                    this.pendingScale = false;
                }
            }

            int _previewRotation = 0;
            // The sending flag is what decides both codec handling and the sending argument of the
            // native call below.
            boolean _mirror = this.isSendingEnabled();
            boolean _preview = this.isRenderingEnabled();
            if (_mirror) {
                // Registration falls back in steps: when it fails on a hardware codec, hardware
                // encoding and decoding are switched off globally and it retries; if it still
                // fails and the format is 5, the enhanced-codec option is switched off globally
                // and it retries once more. The dirty flag is cleared even when every try failed.
                if (_codecRegister) {
                    int _registerResult = this.registerCodec(false, true);
                    if (_registerResult != 0) {
                        if (this.isHardwareCodecFailed()) {
                            Trace.error(VideoSender.class.getSimpleName(), "register codec failed, fallback to sw!");
                            CodecPolicy.setHardwareEncoderEnabled(false);
                            CodecPolicy.setHardwareCodecEnabled(false);
                            _registerResult = this.registerCodec(false, true);
                            if (_registerResult != 0) {
                                Trace.error(VideoSender.class.getSimpleName(), "register codec failed again!");
                            }
                        }

                        if (_registerResult != 0 && this.isCodecFormatH264()) {
                            EngineGlobals.enhancedCodecEnabled = false;
                            if (this.registerCodec(false, true) != 0) {
                                Trace.error(VideoSender.class.getSimpleName(), "register codec failed again!");
                            }
                        }
                    }

                    synchronized (this.configLock) {
                        this.codecDirty = false;
                    }
                } else if (_codecChanged) {
                    if (this.registerCodec(true, true) != 0 && this.isHardwareCodecFailed()) {
                        Trace.error(VideoSender.class.getSimpleName(), "register codec by qos failed, fallback to sw!");
                        CodecPolicy.setHardwareEncoderEnabled(false);
                        CodecPolicy.setHardwareCodecEnabled(false);
                        if (this.registerCodec(true, true) != 0) {
                            Trace.error(VideoSender.class.getSimpleName(), "register codec by qos failed again!");
                        }
                    }
                } else if (_fpsChanged) {
                    this.applyTargetFps();
                }
            }

            if (_preview) {
                // Preview rotation undoes display and device rotation: display 90 and device 0
                // give (360 - 90) % 360 = 270.
                _previewRotation = (360 - (VideoUtils.getDisplayRotation(this.context) + this.getDeviceOrientation()) % 360) % 360;
            }

            _result = this.nativeVideo.a(width, height, textureId, matrix, rotation, _streamId, _mirror, _preview, _previewRotation);
        }

        // Any non-zero native result, including frames dropped by the rate controller where the
        // result stays -1, hands the texture back to the helper.
        if (_result != 0) {
            this.textureHelper.returnTextureFrame();
        }

    }

    /**
     * Byte path of the sender thread for a frame copied into rawFrames[slot]: rate control,
     * pending bitrate and fps, crop size, rotation and mirroring, an optional user filter, codec
     * registration, then encoding and preview. Every exit releases the slot so the capture side
     * can reuse it.
     */
    private void onByteFrame(int slot, int length, int width, int height, int format, int frameRate, int rotation, boolean mirror, long timestamp) {
        this.frameTimer.checkIsOnValidThread();
        long _streamId = timestamp - EngineGlobals.baseTimestamp;
        byte[] _inputBuffer = this.rawFrames[slot];
        this.rateController.onFrameInput();
        if (this.rateController.shouldDrop()) {
            synchronized (this.statsLock) {
                ++this.droppedByFps;
            }
        } else {
            synchronized (this.configLock) {
                if (this.pendingFrameRate) {
                    this.applyTargetFps();
                    this.pendingFrameRate = false;
                }

                if (this.pendingBitrate) {
                    this.applyRateLimit(this.bitrate);
                    this.pendingBitrate = false;
                }
            }

            int _deviceOrientation = this.getDeviceOrientation();
            int _captureOrientation = this.getCaptureOrientation();
            boolean _noti = false;
            boolean _fpsChanged = false;
            synchronized (this.fpsLock) {
                if (this.inputWidth != width || this.inputHeight != height || this.inputRotation != rotation) {
                    this.inputWidth = width;
                    this.inputHeight = height;
                    this.inputRotation = rotation;
                    _noti = true;
                }

                if (this.targetFps != frameRate) {
                    this.targetFps = frameRate;
                    _fpsChanged = true;
                }
            }

            // Mirrored frames subtract the device orientation instead of adding it: rotation 270
            // with device 90 gives 180 when mirrored and 0 otherwise.
            int _rotation = mirror ? (360 + rotation - _deviceOrientation) % 360 : (_deviceOrientation + rotation) % 360;
            // Both mirror flags apply only to frames the capturer marks as mirrored; when preview
            // and send disagree the frame may need a second, differently mirrored copy.
            boolean _previewMirror = mirror && this.isFrameFilterOn();
            boolean _sendMirror = mirror && this.isFrameFilterFlag();
            boolean _mirrorBoth = _previewMirror && _sendMirror;
            boolean _differentRect = _previewMirror != _sendMirror;
            boolean _isFilter = this.isFrameFilterEnabled();
            int _filterFormat = this.getFilterFormat();
            // A pending crop ratio change is treated like a new input size so the crop is
            // recomputed below.
            synchronized (this.configLock) {
                if (this.cropChanged) {
                    _noti = true;
                }
            }

            int _extraRotation = 0;
            if (_noti) {
                // The crop is always computed from the whole input size, not from the previous
                // crop.
                this.cropWidth = this.inputWidth;
                this.cropHeight = this.inputHeight;
                this.computeCropSize(this.cropWidth, this.cropHeight);
            }

            if (_rotation == 90 || _rotation == 270) {
                // The native call gets rotation plus this extra turn, and the destination rotation
                // below undoes it: with rotation 90 and no double mirroring, 90 + 270 gives 0 and
                // the destination rotation is 90.
                _extraRotation = _mirrorBoth ? 90 : 270;
            }

            int _cropWidth = this.cropWidth;
            int _cropHeight = this.cropHeight;
            // sized for the longer side so a rotated frame also fits
            int _maxSide = Math.max(_cropWidth, _cropHeight);
            int _croppedLength = VideoUtils.frameSize(_filterFormat, _maxSide, _maxSide);
            // Buffers only grow; a smaller crop keeps the larger buffers.
            if (null == this.frameData || _croppedLength > this.frameData.length) {
                this.frameData = new byte[_croppedLength];
                this.frameDataMirror = new byte[_croppedLength];
            }

            // The filter buffer is passed only when the user filter is enabled; a non-zero result
            // drops the frame.
            if (this.nativeVideo.a(_inputBuffer, length, format, width, height, (_rotation + _extraRotation) % 360, _mirrorBoth, _cropWidth, _cropHeight, _isFilter ? this.frameData : null, _filterFormat) == 0) {
                if (!this.firstFrameReported) {
                    if (this.senderCallback != null) {
                        this.senderCallback.onFirstFrameAvailable(this.channelId);
                    }

                    this.firstFrameReported = true;
                    Trace.info(VideoSender.class.getSimpleName(), this.channelId, "onFirstFrameAvailable.");
                }

                // Length, size and rotation of the cropped frame as the filter and codec should
                // see it; the filter may change them.
                int _destLength = VideoUtils.frameSize(_filterFormat, _cropWidth, _cropHeight);
                int _destWidth = _cropWidth;
                int _destHeight = _cropHeight;
                // With double mirroring the extra 90 is reported as is, otherwise the extra 270 is
                // reported as 90, so the destination rotation always carries the turn the native
                // call took out.
                int _destRotation = _mirrorBoth ? _extraRotation : (360 - _extraRotation) % 360;
                boolean _canDualInputA = _differentRect;
                boolean _canDualInputB = false;
                // Without a filter the destination format is 1 regardless of the filter format
                // setting.
                int _destFormat = _isFilter ? _filterFormat : 1;
                if (_isFilter) {
                    if (this.senderCallback != null) {
                        this.videoFrame.data = this.frameData;
                        this.videoFrame.dataMirror = this.frameDataMirror;
                        this.videoFrame.dualInput = false;
                        this.videoFrame.width = _destWidth;
                        this.videoFrame.height = _destHeight;
                        this.videoFrame.dataLen = _destLength;
                        this.videoFrame.rotation = _destRotation;
                        this.videoFrame.format = _destFormat;
                        // The callback may change data length, size, rotation, format and whether
                        // it filled both buffers; those values feed the codec size below.
                        boolean _filterOk = this.senderCallback.onFrameFilter(this.videoFrame, _differentRect);
                        if (!this.firstFilterReported) {
                            this.firstFilterReported = true;
                            Trace.info(VideoSender.class.getSimpleName(), this.channelId, "report first frame filter[maybeDualInput: " + _differentRect + ", dualInput:" + this.videoFrame.dualInput + "]");
                        }

                        // When the filter filled both buffers, the mirror buffer is passed too;
                        // otherwise only the main buffer goes back to the native object.
                        if (_filterOk) {
                            int _dataLen = this.videoFrame.dataLen;
                            _destWidth = this.videoFrame.width;
                            _destHeight = this.videoFrame.height;
                            _destRotation = this.videoFrame.rotation;
                            _canDualInputB = this.videoFrame.dualInput;
                            _canDualInputA = !this.videoFrame.dualInput;
                            int _format = this.videoFrame.format;
                            _filterOk = this.nativeVideo.a(this.frameData, _canDualInputA ? null : this.frameDataMirror, _format, _dataLen, _destWidth, _destHeight, false, _destRotation) == 0;
                        }

                        // A refused or failed filter drops the frame; the slot is still released.
                        if (!_filterOk) {
                            this.releaseSlot(slot);
                            return;
                        }
                    }
                } else if (this.nativeVideo.a(null, null, 0, 0, 0, 0, true, _destRotation) != 0) {
                    this.releaseSlot(slot);
                    return;
                }

                boolean _codecRegister = false;
                boolean _codecChanged = false;
                // Capture and device orientation together give the turn the encoder applies, and
                // the inverse is passed alongside it.
                int _totalRotation = (_captureOrientation + _deviceOrientation) % 360;
                int _inverseRotation = (360 - _totalRotation) % 360;
                int _codecWidth = _destWidth;
                int _codecHeight = _destHeight;
                int _outRotation = (_destRotation + _totalRotation) % 360;
                // The codec size follows the final output rotation, so a 640x360 crop at output
                // rotation 90 registers a 360x640 codec.
                if (_outRotation == 90 || _outRotation == 270) {
                    _codecWidth = _destHeight;
                    _codecHeight = _destWidth;
                }

                synchronized (this.configLock) {
                    if (this.codecWidth != _codecWidth || this.codecHeight != _codecHeight) {
                        this.codecDirty = true;
                        this.codecWidth = _codecWidth;
                        this.codecHeight = _codecHeight;
                    }

                    if (this.codecDirty) {
                        _codecRegister = true;
                    }

                    if (this.pendingScale) {
                        _codecChanged = true;
                        this.pendingScale = false;
                    }
                }

                if (this.isSendingEnabled()) {
                    if (_codecRegister) {
                        // Byte frames register without the EGL context; see registerCodec.
                        this.registerCodecSafe(false, false);
                        synchronized (this.configLock) {
                            this.codecDirty = false;
                        }
                    } else if (_codecChanged) {
                        this.registerCodecSafe(true, false);
                    } else if (_fpsChanged) {
                        this.applyTargetFps();
                    }

                    // the first frames are not encoded
                    if (this.skipCounter <= 0) {
                        ++this.frameIndex;
                        // With an interval N only frames whose index is a multiple of N are
                        // encoded, such as 3, 6 and 9 for N = 3, and the two flags are ignored;
                        // without an interval every frame passes this test.
                        if ((this.frameInterval != -1 && this.frameIndex % this.frameInterval == 0L) || this.frameInterval == -1) {
                            if (this.intervalFlagA.get() && this.frameInterval == -1) {
                                this.intervalFlagA.set(false);
                            } else if (!this.intervalFlagB.get() || this.frameInterval != -1) {
                                // Sent-stream mirroring uses a single buffer when the filter
                                // filled only one, and both buffers when it filled both.
                                boolean _mirrorSingle = _sendMirror && _differentRect && _canDualInputA;
                                boolean _mirrorDual = _sendMirror && _differentRect && _canDualInputB;
                                this.nativeVideo.a(_mirrorDual, _streamId, _totalRotation, _inverseRotation, _mirrorSingle);
                            }
                        }
                    } else {
                        --this.skipCounter;
                    }
                }

                if (this.isRenderingEnabled()) {
                    // Same preview rotation as the texture path, using the orientation read at the
                    // start of this frame.
                    int _previewRotation = (360 - (VideoUtils.getDisplayRotation(this.context) + _deviceOrientation) % 360) % 360;
                    boolean _mirrorSingle = _previewMirror && _differentRect && _canDualInputA;
                    boolean _mirrorDual = _previewMirror && _differentRect && _canDualInputB;
                    this.nativeVideo.a(_mirrorDual, _previewRotation, _mirrorSingle);
                }
            }
        }

        // Reached for frames dropped by rate control and for frames that went through; the early
        // returns above release the slot themselves.
        this.releaseSlot(slot);
    }

    /**
     * Finishes the encoded frame held in encodedFrame: assigns the key-frame sequence and flags,
     * decides reliability, packs it with the current protocol version and gives it to the engine
     * listener.
     */
    private void sendEncodedFrame() {
        this.frameTimer.checkIsOnValidThread();
        if (this.encodedFrame.frameType == 1) {
            // Advances on frames of type 1 and wraps at 127, so the sequence runs 1, 2, ... 126,
            // 0, 1.
            ++this.packetSeq;
            if (this.packetSeq == 127) {
                this.packetSeq = 0;
            }
        }

        this.encodedFrame.keyFrameSeq = this.packetSeq;
        this.encodedFrame.flags = this.frameFlags;
        this.encodedFrame.reliable = false;
        // Type 1 frames are always reliable; other frames are reliable only from protocol version
        // 1 on, when bit 0 of frameFlags is set and the layer is 0 or 1.
        if (this.encodedFrame.frameType == 1) {
            this.encodedFrame.reliable = true;
        } else if (this.protocolVersion >= 1 && (this.frameFlags & 1) != 0 && (this.encodedFrame.layer == 0 || this.encodedFrame.layer == 1)) {
            this.encodedFrame.reliable = true;
        }

        // Room for the payload plus 24 extra bytes, which the packed output uses beyond the frame
        // data.
        if (null == this.encodedBuffer || this.encodedBuffer.length < this.encodedFrame.dataLen + 24) {
            this.encodedBuffer = new byte[this.encodedFrame.dataLen + 24];
        }

        int _len = this.frameSerializer.pack(this.encodedFrame, this.encodedBuffer, this.protocolVersion);
        if (this.engineListener != null) {
            // Reliable packets are passed with 2 and the others with 0; sentCount counts only
            // packets actually handed to a listener.
            this.engineListener.onVideoPacket(this.encodedBuffer, _len, this.encodedFrame.reliable ? 2 : 0);
            ++this.sentCount;
        }

    }

    /**
     * The lower of the capture fps and the controller's target wins: capture at 30 with a
     * controller target of 15 gives 15.
     */
    private int computeTargetFps() {
        int _controlerOut = this.rateController.getTargetFps();
        synchronized (this.fpsLock) {
            return Math.min(this.targetFps, _controlerOut);
        }
    }

    /**
     * Registers the codec with the same fallback steps as the texture path: switch hardware coding
     * off and retry when the current codec is hardware, then switch the enhanced-codec option off
     * and retry when the format is 5.
     */
    private void registerCodecSafe(boolean fromQos, boolean useTexture) {
        Trace.info(VideoSender.class.getSimpleName(), "register codec safe");
        int _result = this.registerCodec(fromQos, useTexture);
        if (_result != 0) {
            if (this.isHardwareCodecFailed()) {
                Trace.error(VideoSender.class.getSimpleName(), "register codec failed, fallback to sw!");
                CodecPolicy.setHardwareEncoderEnabled(false);
                CodecPolicy.setHardwareCodecEnabled(false);
                _result = this.registerCodec(fromQos, useTexture);
                if (_result != 0) {
                    Trace.error(VideoSender.class.getSimpleName(), "register codec failed again!");
                }
            }

            if (_result != 0 && this.isCodecFormatH264()) {
                EngineGlobals.enhancedCodecEnabled = false;
                if (this.registerCodec(fromQos, useTexture) != 0) {
                    Trace.error(VideoSender.class.getSimpleName(), "register codec failed again!");
                }
            }
        }

    }

    /**
     * Builds and passes a full codec configuration to the native object on the sender thread and
     * returns its result, 0 meaning success. fromQos registrations shrink the size by scaleFactor
     * and keep the bitrate; other registrations reset the scale and take the default bitrate for
     * the new size and fps.
     */
    private int registerCodec(boolean fromQos, boolean useTexture) {
        this.frameTimer.checkIsOnValidThread();
        int _result = 0;
        Trace.info(VideoSender.class.getSimpleName(), "register codec, from qos: " + fromQos);
        int _fps = this.computeTargetFps();
        // Texture frames need the EGL context handed over; byte frames pass null instead.
        if (useTexture) {
            this.nativeVideo.a(this.eglContext == null ? null : this.eglContext.getEglBaseContext());
        } else {
            this.nativeVideo.a((Object) null);
        }

        synchronized (this.configLock) {
            int _codecWidth = this.codecWidth;
            int _codecHeight = this.codecHeight;
            if (fromQos) {
                // Sizes are rounded down to multiples of 4: 640x480 at scale 0.55 gives 352x264.
                _codecWidth = this.roundDownTo4((double) (_codecWidth * this.scaleFactor));
                _codecHeight = this.roundDownTo4((double) (_codecHeight * this.scaleFactor));
            } else {
                // A full registration drops any quality-control scale and asks the bitrate
                // controller for the default bitrate of this size and fps.
                this.scaleFactor = 1.0F;
                BitrateController.getInstance().setVideoProfile(_codecWidth, _codecHeight, _fps);
                this.bitrate = BitrateController.getInstance().getVideoDefaultBitrate();
            }

            // The codec is chosen for the scaled size, so a quality-control downscale can change
            // the format.
            this.codecFormat = CodecPolicy.selectCodec(this.context, this.requestedCodec, _codecWidth, _codecHeight, EngineGlobals.enhancedCodecEnabled);
            int _preset = CodecPolicy.getEncoderPreset();
            String _h264Profile = "";
            // The extra parameter string is built only from protocol version 1 on and for format
            // 1; otherwise an empty string is passed.
            if (this.protocolVersion >= 1 && this.codecFormat == 1) {
                EncoderParams _profile = new EncoderParams();
                _profile.mode = 1;
                _profile.frameRate = _fps;
                _profile.layers = 1;
                // Frame skipping is enabled only when requested and the resolution level is at
                // least 4.
                _profile.skipFrame = this.skipFrame && CodecPolicy.resolutionLevel(_codecWidth, _codecHeight) >= 4;
                _h264Profile = _profile.toParamString();
            }

            Trace.info(VideoSender.class.getSimpleName(), "register codec:" + CodecNames.nameOf(this.codecFormat) + "@" + _codecWidth + "x" + _codecHeight + "@" + _fps + "@" + this.bitrate / 1000 + "kbps@" + _preset);
            _result = this.nativeVideo.a(this.codecFormat, _codecWidth, _codecHeight, _fps, this.bitrate, 10485760, _preset, this.highProfile, _h264Profile);
            // These values are already part of the registration, so pending updates from before it
            // are dropped.
            this.pendingBitrate = false;
            this.pendingFrameRate = false;
            this.pendingScale = false;
        }

        // Listeners hear of the selected format even when registration failed.
        if (this.senderCallback != null) {
            this.senderCallback.onCodecChanged(this.codecFormat);
        }

        return _result;
    }

    /**
     * Returns the first free slot, marked busy, or -1 when both are in use.
     */
    private int acquireFreeSlot() {
        synchronized (this.slotLock) {
            int _ret = -1;

            for (int _i = 0; _i < 2; ++_i) {
                if (this.slotFree[_i]) {
                    this.slotFree[_i] = false;
                    _ret = _i;
                    break;
                }
            }

            return _ret;
        }
    }

    /**
     * Out-of-range slots, including -1, are ignored.
     */
    private void releaseSlot(int slot) {
        synchronized (this.slotLock) {
            if (slot >= 0 && slot < 2) {
                this.slotFree[slot] = true;
            }

        }
    }

    public static VideoSender create(Context context, AudioDataListener engineListener, VideoSenderCallback senderCallback) {
        return new VideoSender(context, engineListener, senderCallback);
    }

    /**
     * Builds the sender, starts its sender thread and waits until native setup has run on it;
     * capture state stays empty until setCapturer and startCapture.
     */
    private VideoSender(Context context, AudioDataListener engineListener, VideoSenderCallback senderCallback) {
        this.capturing = new AtomicBoolean(false);
        this.eglContext = null;
        this.eglLock = new Object();
        this.intervalFlagA = new AtomicBoolean(false);
        this.intervalFlagB = new AtomicBoolean(false);
        this.frameInterval = -1;
        this.fpsIntervalMultiplier = 1;
        this.fpsRound = 0;
        this.fpsWindowStart = 0L;
        this.inputFrameCount = 0L;
        this.droppedByBuffer = 0L;
        this.droppedByFps = 0L;
        this.statsLock = new Object();
        this.frameFilterOn = true;
        this.frameFilterFlag = false;
        // Runs on the capturer's thread: it validates and copies frames, then posts them to the
        // sender thread, so the capturer's buffer can be reused as soon as it returns.
        this.capturerObserver = new IVideoCapturer.VideoCapturerObserver() {
            @Override
            public void onCapturerStarted(boolean started) {
                VideoSender.this.capturing.set(started);
                Trace.info(VideoSender.class.getSimpleName(), "onCapturerStarted -> " + started);
                if (VideoSender.this.senderCallback != null) {
                    VideoSender.this.senderCallback.onCapturerStarted(started);
                }
            }

            @Override
            public void onCapturerStopped() {
                VideoSender.this.capturing.set(false);
                Trace.info(VideoSender.class.getSimpleName(), "onCapturerStopped");
                if (VideoSender.this.senderCallback != null) {
                    VideoSender.this.senderCallback.onCapturerStopped();
                }
            }

            @Override
            public int onByteBufferFrameCaptured(byte[] data, int length, int width, int height, int rotation, int frameRate, int format, long timestamp,
                    boolean mirror) {
                // Checks run in order with distinct results: -1 bad length, -2 too many pixels or
                // a length not matching the format, -3 rotation not a multiple of 90, -4 fps not
                // positive, -5 format other than 13 or 1, -10 no free slot or nothing queued, 0
                // queued.
                if (data != null && length > 0 && data.length >= length) {
                    // At most 2073600 pixels per frame, and the expected frame size for this
                    // format must equal the given length.
                    if (width * height <= 2073600 && VideoUtils.frameSize(format, width, height) == length) {
                        if (rotation % 90 != 0) {
                            Trace.error(VideoSender.class.getSimpleName(), "Illegal rotation value, must be times of 90!");
                            return -3;
                        }
                        if (frameRate <= 0) {
                            Trace.error(VideoSender.class.getSimpleName(), "Illegal frameRate, must greater than 0!");
                            return -4;
                        }
                        if (format != 13 && format != 1) {
                            Trace.error(VideoSender.class.getSimpleName(), "Unknown image format!");
                            return -5;
                        }
                        synchronized (VideoSender.this.statsLock) {
                            VideoSender.this.inputFrameCount++;
                        }
                        // Recorded before a slot is found, so getInputSize reflects the last valid
                        // frame even if it was dropped.
                        VideoSender.this.captureWidth = width;
                        VideoSender.this.captureHeight = height;
                        VideoSender.this.captureRotation = rotation;
                        int slot = VideoSender.this.acquireFreeSlot();
                        if (slot != -1) {
                            byte[] buffer = VideoSender.this.rawFrames[slot];
                            // The slot grows to the whole source array, though only length bytes
                            // are copied.
                            if (buffer == null || buffer.length < data.length) {
                                buffer = new byte[data.length];
                                VideoSender.this.rawFrames[slot] = buffer;
                            }
                            System.arraycopy(data, 0, buffer, 0, length);
                            // If the sender thread is gone the slot is freed at once, since
                            // onByteFrame will never release it.
                            if (!VideoSender.this.postAsync(() -> deliverByteFrame(slot, length, width, height, format, frameRate, rotation, mirror, timestamp))) {
                                VideoSender.this.releaseSlot(slot);
                                return -10;
                            }
                            VideoSender.this.updateFpsStats();
                            return 0;
                        }
                        // Both slots still busy means the sender thread is behind, so the frame is
                        // dropped and counted.
                        synchronized (VideoSender.this.statsLock) {
                            VideoSender.this.droppedByBuffer++;
                        }
                        return -10;
                    }
                    Trace.error(VideoSender.class.getSimpleName(), "Illegal width or height!");
                    return -2;
                }
                Trace.error(VideoSender.class.getSimpleName(), "Illegal data length!");
                return -1;
            }

            @Override
            public int onTextureFrameCaptured(int width, int height, int textureId, float[] matrix, int rotation, int frameRate, long timestamp, boolean mirror) {
                // If the frame can't be queued the texture is handed back right away; otherwise
                // onTextureFrame hands it back on failure. The result is 0 either way.
                if (!VideoSender.this.postAsync(() -> deliverTextureFrame(width, height, textureId, matrix, rotation, frameRate, timestamp, mirror))) {
                    VideoSender.this.textureHelper.returnTextureFrame();
                }
                return 0;
            }

            final void deliverTextureFrame(int width, int height, int textureId, float[] matrix, int rotation, int frameRate, long timestamp, boolean mirror) {
                // Rotation is reduced to 0..359 before the frame paths compare it with 90 and 270.
                VideoSender.this.onTextureFrame(width, height, textureId, matrix, rotation % 360, frameRate, timestamp, mirror);
            }

            final void deliverByteFrame(int slot, int length, int width, int height, int format, int frameRate, int rotation, boolean mirror, long timestamp) {
                VideoSender.this.onByteFrame(slot, length, width, height, format, frameRate, rotation % 360, mirror, timestamp);
            }
        };
        // Camera events are forwarded with numeric codes: 2 error, 3 freeze, 1 opening, 5 opened,
        // 4 closed.
        this.cameraObserver = new CameraVideoCapturer.CameraEventsHandler() {
            @Override
            public void onCameraError(String message) {
                Trace.info(VideoSender.class.getSimpleName(), "onCamera Error :" + message);
                if (VideoSender.this.senderCallback != null) {
                    VideoSender.this.senderCallback.onCameraEvent(VideoSender.this.getChannelId(), 2, message);
                }

            }

            @Override
            public void onCameraFreezed(String message) {
                Trace.info(VideoSender.class.getSimpleName(), "onCameraFreezed :" + message);
                if (VideoSender.this.senderCallback != null) {
                    VideoSender.this.senderCallback.onCameraEvent(VideoSender.this.getChannelId(), 3, message);
                }

            }

            @Override
            public void onCameraOpening(String name) {
                synchronized (VideoSender.this.cameraIdLock) {
                    // Stored so the next startCapture can tell front from back by the camera that
                    // was opened.
                    VideoSender.this.cameraId = name;
                }

                Trace.info(VideoSender.class.getSimpleName(), "onCameraOpening :" + name);
                if (VideoSender.this.senderCallback != null) {
                    VideoSender.this.senderCallback.onCameraEvent(VideoSender.this.getChannelId(), 1, name);
                }

            }

            @Override
            public void onCameraOpened() {
                if (VideoSender.this.senderCallback != null) {
                    VideoSender.this.senderCallback.onCameraEvent(VideoSender.this.getChannelId(), 5, "open success");
                }

            }

            @Override
            public void onCameraClosed() {
                Trace.info(VideoSender.class.getSimpleName(), "onCameraClosed");
                if (VideoSender.this.senderCallback != null) {
                    VideoSender.this.senderCallback.onCameraEvent(VideoSender.this.getChannelId(), 4, "");
                }

            }
        };
        // Switch results are forwarded as codes 10 and 11; a successful switch sends whether the
        // camera is front-facing as text.
        this.switchObserver = new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean front) {
                Trace.info(VideoSender.class.getSimpleName(), "onCameraSwitchDone :front=" + front);
                if (VideoSender.this.senderCallback != null) {
                    VideoSender.this.senderCallback.onCameraEvent(VideoSender.this.getChannelId(), 10, Boolean.toString(front));
                }

            }

            @Override
            public void onCameraSwitchError(String message) {
                Trace.info(VideoSender.class.getSimpleName(), "onCameraSwitchError :" + message);
                if (VideoSender.this.senderCallback != null) {
                    VideoSender.this.senderCallback.onCameraEvent(VideoSender.this.getChannelId(), 11, message);
                }

            }
        };
        synchronized (this.handlerLock) {
            this.context = context;
            this.engineListener = engineListener;
            this.senderCallback = senderCallback;
            this.rateController = new FrameRateController();
            this.frameSerializer = new VideoPacketizer();
            // The sender thread runs at priority -8 and lives until dispose quits the handler.
            HandlerThread _t = new HandlerThread("nrtc_video_tx", -8);
            _t.start();
            this.handler = new Handler(_t.getLooper());
            this.frameTimer = new ThreadChecker();
            // Both raw frame slots start free.
            Arrays.fill(this.slotFree, true);
            this.nativeVideo = new VideoNative();
            // Native setup runs on the sender thread and the constructor waits for it, so the
            // object is ready when create returns.
            this.postAndWait(() -> this.initNative());
        }
    }

    /**
     * Teardown order: stop capture, release native state on the sender thread and wait, quit the
     * thread, then release renderers, the texture helper and the EGL context; later posts find no
     * handler and do nothing.
     */
    @Override
    public void dispose() {
        Trace.info(VideoSender.class.getSimpleName(), "dispose");
        this.stopCapture();
        this.postAndWait(new Runnable() {
            @Override
            public void run() {
                VideoSender.this.releaseNative();
            }
        });
        synchronized (this.handlerLock) {
            HandlerUtils.quit(this.handler);
            this.handler = null;
        }

        synchronized (this.rendererLock) {
            if (this.nativeRenderer != null) {
                this.nativeRenderer.dispose();
                this.nativeRenderer = null;
            }

            if (this.renderer != null) {
                this.renderer.release();
                this.renderer = null;
            }
        }

        synchronized (this.capturerLock) {
            if (this.textureHelper != null) {
                this.textureHelper.dispose();
                this.textureHelper = null;
            }
        }

        synchronized (this.eglLock) {
            if (this.eglContext != null) {
                this.eglContext.release();
                this.eglContext = null;
            }
        }

        Trace.info(VideoSender.class.getSimpleName(), "statistics -> (send:" + this.sentCount + ")");
    }

    /**
     * Read by both frame paths for each frame, so a change applies from the next frame.
     */
    @Override
    public void setDeviceOrientation(int orientation) {
        synchronized (this.orientationLock) {
            this.deviceOrientation = orientation;
            Trace.info(VideoSender.class.getSimpleName(), "device orientation->" + orientation);
        }
    }

    @Override
    public void setCaptureOrientation(int orientation) {
        synchronized (this.configLock) {
            this.captureOrientation = orientation;
            Trace.info(VideoSender.class.getSimpleName(), "set capture orientation->" + orientation);
        }
    }

    private int getDeviceOrientation() {
        synchronized (this.orientationLock) {
            return this.deviceOrientation;
        }
    }

    private int getCaptureOrientation() {
        synchronized (this.configLock) {
            return this.captureOrientation;
        }
    }

    /**
     * Stores the id and attaches the current renderer to it if it is not yet attached to a
     * session.
     */
    @Override
    public void setChannelId(long id) {
        Trace.info(VideoSender.class.getSimpleName(), "setChannelId->" + id);
        synchronized (this.channelLock) {
            this.channelId = id;
        }

        synchronized (this.rendererLock) {
            if (this.renderer != null && !this.renderer.isAttachedToSession()) {
                this.renderer.attachToSession(id);
            }

        }
    }

    private long getChannelId() {
        synchronized (this.channelLock) {
            return this.channelId;
        }
    }

    /**
     * Size and rotation of the last valid byte frame; these fields are written on the capture
     * thread without a lock.
     */
    @Override
    public VideoFormat getInputSize() {
        return new VideoFormat(this.captureWidth, this.captureHeight, this.captureRotation);
    }

    @Override
    public VideoFormat getRequestSize() {
        synchronized (this.requestLock) {
            return new VideoFormat(this.requestWidth, this.requestHeight, this.requestFps);
        }
    }

    /**
     * Reports the scaled codec size once a codec size is known, otherwise the requested size, with
     * the controller's output fps: codec 640x480 at scale 0.5 gives 320x240.
     */
    @Override
    public VideoFormat getOutputSize() {
        int _width = 0;
        int _height = 0;
        synchronized (this.configLock) {
            if (this.codecWidth * this.codecHeight > 0) {
                _width = this.roundDownTo4((double) (this.codecWidth * this.scaleFactor));
                _height = this.roundDownTo4((double) (this.codecHeight * this.scaleFactor));
            }
        }

        if (_width * _height == 0) {
            synchronized (this.requestLock) {
                _width = this.requestWidth;
                _height = this.requestHeight;
            }
        }

        int _fps = this.rateController.getOutputFps();
        return new VideoFormat(_width, _height, _fps);
    }

    /**
     * Refused with -1 while capturing or for null. The texture helper is created once, with the
     * EGL context if one exists, and handed to the native object on the sender thread.
     */
    @Override
    public int setCapturer(IVideoCapturer capturer) {
        synchronized (this.capturerLock) {
            if (!this.isCapturing() && null != capturer) {
                this.capturer = capturer;
                this.capturer.registerObserver(this.capturerObserver);
                if (null == this.textureHelper) {
                    this.textureHelper = SurfaceTextureHelper.create("VideoCapturer", this.eglContext == null ? null : this.eglContext.getEglBaseContext());
                    this.postAndWait(() -> this.attachCapturerTexture());
                }

                this.externalCapturer = !(capturer instanceof CameraVideoCapturer);
                if (this.externalCapturer) {
                    ApiMonitor.report(ApiMonitor.EXTERNAL_VIDEO_CAPTURER);
                }

                return 0;
            } else {
                Trace.error(VideoSender.class.getSimpleName(), "video capturer is capturing, please stop preview before set a new one!");
                return -1;
            }
        }
    }

    @Override
    public boolean isExternalCapturer() {
        synchronized (this.capturerLock) {
            return this.externalCapturer;
        }
    }

    /**
     * Registers the observer and starts the capturer; external capturers return right after that
     * without storing the request or updating the rate controller. Camera capturers are refused if
     * already running, then initialised and started with the requested size and fps.
     */
    @Override
    public void startCapture(boolean front, int width, int height, int fps) {
        if (null != this.capturer) {
            this.capturer.registerObserver(this.capturerObserver);
            this.capturer.onStart();
            if (this.isExternalCapturer()) {
                return;
            }

            CameraVideoCapturer _capturer = null;
            synchronized (this.capturerLock) {
                if (this.capturer instanceof CameraVideoCapturer) {
                    _capturer = (CameraVideoCapturer) this.capturer;
                }

                if (null != _capturer && this.isCapturing()) {
                    Trace.error(VideoSender.class.getSimpleName(), "startSend : Capturer is running!");
                    return;
                }
            }

            boolean _result = true;
            // Once a camera has been opened, its id decides front or back and the front argument
            // is ignored.
            if (null != this.cameraId && null != _capturer) {
                front = CameraVideoCapturer.isFrontFacing(this.cameraId);
            }

            Trace.info(VideoSender.class.getSimpleName(), "start : " + (front ? "front" : "back") + width + "x" + height + "@" + fps);
            synchronized (this.requestLock) {
                this.requestWidth = width;
                this.requestHeight = height;
                this.requestFps = fps;
            }

            synchronized (this.capturerLock) {
                if (null != _capturer) {
                    try {
                        _capturer.initialize(this.context, front, this.textureHelper, this.cameraObserver, this.switchObserver);
                        _capturer.startCapture(width, height, fps);
                    } catch (Exception e) {
                        // A failed camera start stops the capturer and reports
                        // onCapturerStarted(false) instead of throwing.
                        _capturer.onStop();
                        _result = false;
                        Trace.error(VideoSender.class.getSimpleName(), e.getMessage());
                    }
                }

                if (!_result) {
                    if (this.senderCallback != null) {
                        this.senderCallback.onCapturerStarted(false);
                    }

                    return;
                }
            }

            // The controller target and the statistics window start only after a successful camera
            // start.
            this.rateController.setTargetFps(fps);
            synchronized (this.statsLock) {
                this.fpsWindowStart = SystemClock.elapsedRealtime();
            }
        } else {
            Trace.error(VideoSender.class.getSimpleName(), "start failed, capturer has not set yet!");
        }
    }

    /**
     * Stops the camera if there is one, stops the capturer and detaches the observer so no more
     * frames arrive; capturing is cleared even when no capturer was set.
     */
    @Override
    public void stopCapture() {
        Trace.info(VideoSender.class.getSimpleName(), "stop");
        synchronized (this.capturerLock) {
            if (null == this.capturer) {
                Trace.error(VideoSender.class.getSimpleName(), "stopSend : capturer is null, may not set or has stopped");
            } else {
                if (this.capturer instanceof CameraVideoCapturer) {
                    try {
                        ((CameraVideoCapturer) this.capturer).stopCapture();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Trace.error(VideoSender.class.getSimpleName(), "stop video capture error: " + e.getMessage());
                    }
                }

                this.capturer.onStop();
                this.capturer.registerObserver((IVideoCapturer.VideoCapturerObserver) null);
            }

            this.capturing.compareAndSet(true, false);
        }
    }

    @Override
    public void onBitrateUpdated(int bitrate) {
        if (this.senderCallback != null) {
            this.senderCallback.onBitrateUpdated(this.getChannelId(), bitrate);
        }

    }

    @Override
    public void onKeyFrameRequested() {
        if (this.senderCallback != null) {
            this.senderCallback.onKeyFrameRequested(this.getChannelId());
        }

    }

    @Override
    public void onSizeChanged(int width, int height, int rotation) {
        if (this.senderCallback != null) {
            this.senderCallback.onSizeChanged(this.getChannelId(), width, height, rotation);
        }

    }

    /**
     * Copies the encoder output into the reused encodedCopy, fills encodedFrame and sends it only
     * while sending is enabled; must run on the sender thread.
     */
    private void storeEncodedFrame(ByteBuffer buffer, int length, int width, int height, byte frameType, byte layer, long timestamp, int rotation) {
        this.frameTimer.checkIsOnValidThread();
        if (null == this.encodedCopy || this.encodedCopy.length < length) {
            this.encodedCopy = new byte[length];
        }

        // Reads from the start up to length, whatever position the buffer had; the copy made in
        // onEncoded leaves its position at the end.
        buffer.rewind();
        buffer.limit(length);
        buffer.get(this.encodedCopy, 0, length);
        this.encodedFrame.width = width;
        this.encodedFrame.height = height;
        this.encodedFrame.dataLen = length;
        this.encodedFrame.data = this.encodedCopy;
        this.encodedFrame.frameType = frameType;
        this.encodedFrame.layer = layer;
        this.encodedFrame.timestamp = timestamp;
        this.encodedFrame.rotation = rotation;
        if (this.isSendingEnabled()) {
            this.sendEncodedFrame();
        }

    }

    /**
     * On the sender thread the frame is processed directly; from another thread it is copied into
     * a new direct buffer and posted, and dropped if the thread is gone. The result is always 0.
     */
    @Override
    public int onEncoded(ByteBuffer buffer, int length, int width, int height, byte frameType, byte layer, long timestamp, int rotation) {
        if (Thread.currentThread() == this.handler.getLooper().getThread()) {
            this.storeEncodedFrame(buffer, length, width, height, frameType, layer, timestamp, rotation);
        } else {
            // copy the data, the encoder reuses its buffer
            ByteBuffer _buffer = ByteBuffer.allocateDirect(length);
            _buffer.put(buffer);
            this.postAsync(() -> this.deliverEncoded(_buffer, length, width, height, frameType, layer, timestamp, rotation));
        }

        return 0;
    }

    @Override
    public boolean setupRenderer(IVideoRender render, boolean mirror, int scalingType) {
        Trace.info(VideoSender.class.getSimpleName(), "setup renderer");
        synchronized (this.rendererLock) {
            // A null renderer skips all checks and goes straight to attachRenderer, which detaches
            // and releases the current one.
            if (render != null) {
                this.rendererMirror = mirror;
                this.rendererScaling = scalingType;
                // A renderer already attached to a session is accepted only when it belongs to
                // this channel and a renderer is set; for an internal renderer the new mirror and
                // scaling are applied. Any other case throws.
                if (render.isAttachedToSession()) {
                    if (this.renderer != null) {
                        if (render.getAttachedSession() == this.getChannelId()) {
                            if (!render.isExternalRender()) {
                                InternalVideoRender _render = (InternalVideoRender) render;
                                _render.setMirror(mirror);
                                _render.setScalingType(VideoUtils.toScalingType(scalingType));
                                _render.refreshLayout();
                                Trace.info(VideoSender.class.getSimpleName(), "setup renderer done");
                                return true;
                            }

                            Trace.info(VideoSender.class.getSimpleName(), "setup renderer done");
                            return true;
                        }

                        Trace.info(VideoSender.class.getSimpleName(), "setup renderer error: a renderer already exists");
                        throw new RuntimeException("A renderer already exists");
                    }

                    Trace.info(VideoSender.class.getSimpleName(), "setup renderer error: the renderer already attached a user");
                    throw new RuntimeException("the renderer already attached a user");
                }

                // A fresh renderer is attached to the current channel when there is one; with
                // channel 0 it stays unattached until setChannelId.
                if (this.getChannelId() != 0L && !render.attachToSession(this.getChannelId())) {
                    Trace.error(VideoSender.class.getSimpleName(), this.getChannelId(), "try attachToSession id error");
                    return false;
                }

                // Switching renderers: an internal one releases the old renderer first and is set
                // up with the EGL context and this object for events; an external one must
                // initialise before the old one is released, so a failed start keeps the old
                // renderer.
                if (render != this.renderer) {
                    if (!render.isExternalRender()) {
                        if (this.renderer != null) {
                            this.renderer.release();
                            this.renderer = null;
                        }

                        InternalVideoRender _render = (InternalVideoRender) render;
                        _render.init(this.eglContext == null ? null : this.eglContext.getEglBaseContext(), this);
                        _render.setMirror(mirror);
                        _render.setScalingType(VideoUtils.toScalingType(scalingType));
                        _render.refreshLayout();
                    } else {
                        if (!render.initialize()) {
                            Trace.error(VideoSender.class.getSimpleName(), this.getChannelId(), "renderer init error");
                            return false;
                        }

                        if (this.renderer != null) {
                            this.renderer.release();
                            this.renderer = null;
                        }
                    }

                    this.renderer = render;
                } else if (!render.isExternalRender()) {
                    ((InternalVideoRender) this.renderer).setMirror(mirror);
                    ((InternalVideoRender) this.renderer).setScalingType(VideoUtils.toScalingType(scalingType));
                    ((InternalVideoRender) this.renderer).refreshLayout();
                } else {
                    // Re-setting the same external renderer changes nothing and skips the
                    // sender-thread step.
                    Trace.info(VideoSender.class.getSimpleName(), "setup renderer done");
                    return true;
                }
            }
        }

        // The native side is pointed at the renderer on the sender thread, and this call waits for
        // it.
        this.postAndWait(() -> this.attachRenderer(render));
        return true;
    }

    @Override
    public void onStatus(long id, boolean success, String message) {
        if (this.senderCallback != null) {
            this.senderCallback.onStatus(this.getChannelId(), success, message);
        }

    }

    /**
     * Asks a camera capturer for the new format, stores the request, updates the controller target
     * and, when the fps changed, queues the native frame-rate update; the statistics window is
     * reset as well.
     */
    @Override
    public void setVideoProfile(int width, int height, int fps) {
        Trace.notice(VideoSender.class.getSimpleName(), "setVideoProfile " + width + "x" + height + "@" + fps);
        boolean _fpsChanged = false;
        synchronized (this.requestLock) {
            this.changeCaptureFormat(width, height, fps);
            if (fps != this.requestFps) {
                _fpsChanged = true;
            }

            this.requestWidth = width;
            this.requestHeight = height;
            this.requestFps = fps;
        }

        this.rateController.setTargetFps(fps);
        if (_fpsChanged) {
            this.postAsync(new Runnable() {
                @Override
                public void run() {
                    VideoSender.this.applyTargetFps();
                }
            });
        }

        this.resetFpsInterval();
    }

    /**
     * Interval 0 sets the one-shot skip flag and interval 1 the blocking flag, both on when enable
     * is 1. Any other interval is stored when enable is 1 and cleared to -1 when enable is 0;
     * other enable values change nothing.
     */
    @Override
    public void setFrameInterval(int enable, int interval) {
        if (interval == 0) {
            this.intervalFlagA.set(enable == 1);
        } else if (interval == 1) {
            this.intervalFlagB.set(enable == 1);
        } else if (enable == 1) {
            this.frameInterval = interval;
        } else if (enable == 0) {
            this.frameInterval = -1;
        }

    }

    /**
     * Quality-control update: scale outside (0, 1] becomes 1 and fps above 30 becomes 30. Each
     * changed value only sets a pending flag for the next frame, except the rate controller
     * target, which is set right away.
     */
    @Override
    public void updateEncoderProfile(int bps, int fps, float scale) {
        Trace.notice(VideoSender.class.getSimpleName(), "update video encoder profile:" + bps + " bps, fps:" + fps + ", scale:" + scale);
        if (scale > 1.0F || scale <= 0.0F) {
            scale = 1.0F;
        }

        if (fps > 30) {
            fps = 30;
        }

        synchronized (this.configLock) {
            // Zero or negative bitrates, and the current bitrate, are ignored.
            if (bps > 0 && bps != this.bitrate) {
                this.bitrate = bps;
                this.pendingBitrate = true;
            }

            // Compared with the effective target fps, so asking for the fps already in effect
            // changes nothing.
            if (fps > 0 && fps != this.computeTargetFps()) {
                this.rateController.setTargetFps(fps);
                this.pendingFrameRate = true;
            }

            if (scale != this.scaleFactor) {
                this.scaleFactor = scale;
                this.pendingScale = true;
            }

        }
    }

    /**
     * Only camera capturers can change format; for external capturers the request is only stored
     * by the caller.
     */
    private void changeCaptureFormat(int width, int height, int fps) {
        if (!this.isExternalCapturer()) {
            synchronized (this.capturerLock) {
                if (null == this.capturer) {
                    Trace.error(VideoSender.class.getSimpleName(), "changeCaptureFormat : Capturer is null!");
                } else {
                    if (this.capturer instanceof CameraVideoCapturer) {
                        ((CameraVideoCapturer) this.capturer).changeCaptureFormat(width, height, fps);
                    }

                }
            }
        }
    }

    @Override
    public boolean isCapturing() {
        return this.capturing.get();
    }

    @Override
    public void setFrameFilterEnabled(boolean enabled) {
        Trace.info(VideoSender.class.getSimpleName(), "set frame filter " + enabled);
        this.frameFilterEnabled.set(enabled);
    }

    /**
     * Returns -1 and keeps the old format for anything other than 1 or 13.
     */
    @Override
    public int setFrameFilterFormat(int format) {
        Trace.info(VideoSender.class.getSimpleName(), "set frame filter format " + format);
        if (format != 1 && format != 13) {
            return -1;
        } else {
            this.filterFormat.set(format);
            return 0;
        }
    }

    @Override
    public int getFilterFormat() {
        return this.filterFormat.get();
    }

    /**
     * Replaces the EGL context with one created from the shared context and always returns true; a
     * texture helper or renderer created earlier keeps the context it was set up with.
     */
    @Override
    public boolean setSharedEglContext(EglBase.Context sharedContext) {
        Trace.info(VideoSender.class.getSimpleName(), "set shared egl context " + sharedContext);
        synchronized (this.eglLock) {
            if (null != this.eglContext) {
                this.eglContext.release();
            }

            this.eglContext = EglFactory.create(sharedContext);
            return true;
        }
    }

    @Override
    public boolean isFrameFilterEnabled() {
        return this.frameFilterEnabled.get();
    }

    /**
     * Exceptions are swallowed so the latch is always counted down and the waiting caller sees
     * false.
     */
    static final void runCallable(Result result, Callable<Boolean> callable, CountDownLatch latch) {
        try {
            result.value = (Boolean) callable.call();
        } catch (Exception e) {
        }

        latch.countDown();
    }

    static final void runRunnable(Runnable runnable, CountDownLatch latch) {
        runnable.run();
        latch.countDown();
    }

    /**
     * Runs on the sender thread. For null, it passes 0 to the native object and releases the
     * current renderer and its native wrapper. When a renderer is set, it wraps the renderer in a
     * new native wrapper and passes its handle before disposing the old wrapper.
     */
    final void attachRenderer(IVideoRender render) {
        synchronized (this.rendererLock) {
            if (render == null) {
                this.nativeVideo.c(0L);
                if (this.renderer != null) {
                    this.renderer.release();
                    this.renderer = null;
                }

                if (this.nativeRenderer != null) {
                    this.nativeRenderer.dispose();
                    this.nativeRenderer = null;
                }
            }

            if (this.renderer != null) {
                NativeVideoRenderer _old = this.nativeRenderer;
                this.nativeRenderer = new NativeVideoRenderer(this.renderer);
                this.nativeVideo.c(this.nativeRenderer.nativeHandle);
                if (_old != null) {
                    _old.dispose();
                }
            }

            Trace.info(VideoSender.class.getSimpleName(), this.getChannelId(), "setup renderer on sender thread done");
        }
    }

    /**
     * Posted from onEncoded when the encoder calls back on another thread.
     */
    final void deliverEncoded(ByteBuffer buffer, int length, int width, int height, byte frameType, byte layer, long timestamp, int rotation) {
        this.storeEncodedFrame(buffer, length, width, height, frameType, layer, timestamp, rotation);
    }

    /**
     * Passes 0 to the same native call that attachRenderer uses for the renderer handle, then
     * releases native state; dispose runs this on the sender thread before quitting it.
     */
    final void releaseNative() {
        this.nativeVideo.c(0L);
        this.nativeVideo.a();
    }

    /**
     * Runs on the sender thread during construction: it registers this object for encoded frames
     * and wires up the event bridge, then detaches the thread checker.
     */
    final void initNative() {
        this.nativeVideo.a(0L);
        this.nativeVideo.a(this);
        this.nativeVideo.a(new VideoEventBridge(this.context, 0L, this));
        this.frameTimer.detachThread();
    }

    /**
     * Called through setChannelIdCallback so the native query runs on the sender thread.
     */
    final Boolean getNativeStats(long id) {
        return this.nativeVideo.b(id);
    }
}
