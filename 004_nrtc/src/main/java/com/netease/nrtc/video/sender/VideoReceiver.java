/*
 * Receives packetized remote video for one session, unpacks it into pooled packets, buffers them,
 * and decodes and renders them on a dedicated handler thread through a native video object. onData
 * is the entry point: it unpacks by protocol version, starts the worker thread lazily on the first
 * accepted packet, inserts into the packet buffer and posts the decode loop. The worker first runs
 * an init task, then the decode loop, which drops out-of-order packets, registers a codec on a key
 * frame whenever the codec is marked dirty, and hands frames to native rendering. Settings and
 * counters sit behind separate small locks shared by caller threads and the worker, and native
 * events are reposted to the worker so listener callbacks run there. A watchdog stops the worker
 * after 30 s without data.
 */
package com.netease.nrtc.video.sender;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.pool.ObjectPool;
import com.netease.nrtc.base.thread.DelayedRunner;
import com.netease.nrtc.base.thread.ThreadChecker;
import com.netease.nrtc.compat2.CompatManager;
import com.netease.nrtc.compat2.ConfigKeys;
import com.netease.nrtc.utility.DeviceUtils;
import com.netease.nrtc.utility.display.RotationUtils;
import com.netease.nrtc.video.PacketBuffer;
import com.netease.nrtc.video.PacketInfo;
import com.netease.nrtc.video.ReceiverEvents;
import com.netease.nrtc.video.VideoNative;
import com.netease.nrtc.video.codec.CodecNameMapper;
import com.netease.nrtc.video.codec.VideoHardwareDecoderHelper;
import com.netease.nrtc.video.codec.VideoHardwareEncoderHelper;
import com.netease.nrtc.video.engine.ReceiverStats;
import com.netease.nrtc.video.engine.VideoEventListener;
import com.netease.nrtc.video.engine.VideoLevelHelper;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.EglBaseFactory;
import com.netease.nrtc.video.packet.Unpacker;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.video.render.NativeVideoRenderer;
import com.netease.nrtc.video.render.RendererEvents;
import com.netease.nrtc.video.render.SurfaceRenderer;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 接收视频流的处理类
 *
 */

public final class VideoReceiver extends VideoChannel implements ReceiverEvents.Listener,RendererEvents {
    /**
     * Shared by all receivers, so each worker thread gets a distinct name suffix.
     */
    private static AtomicInteger threadCounter = new AtomicInteger(0);

    //////////////////////////////////////////////
    // 基本参数
    private ObjectPool<PacketInfo> packetPool;
    /**
     * onData inserts packets here and the decode loop polls them; packets still held go back to
     * the pool on stop or when a new worker starts.
     */
    private PacketBuffer packetBuffer;
    /**
     * Created by registerCodec on the worker when texture decoding is configured, and released by
     * WorkerStopTask.
     */
    EglBase eglBase;
    private EglBase.Context eglContext;
    VideoNative nativeVideo = new VideoNative();
    private String tag = "VideoReceiver";
    /**
     * Bound to the worker thread by WorkerInitTask and cleared by WorkerStopTask; registerCodec
     * and the decode loop check against it.
     */
    ThreadChecker threadChecker;
    Context appContext;
    VideoEventListener listener;

    // 控制参数
    private final Object workerLock = new Object();//工作线程锁
    private final Object renderingLock = new Object();//渲染线程锁
    private final Object receivingLock = new Object();//接收线程锁
    private final Object sessionLock = new Object();
    private final Object codecLock = new Object();//解码器参数锁
    private final Object autoRotateLock = new Object();//自动旋转线程锁
    private final Object protocolLock = new Object();//协议版本锁
    private final Object orientationLock = new Object();//方向变换线程锁
    private final Object statsLock = new Object();//状态锁
    final Object rendererLock = new Object();//渲染器锁
    private final Object eglLock = new Object();//eglcontext锁
    /**
     * Guards timestamp, which both setTimestamp and WorkerInitTask touch.
     */
    final Object timestampLock = new Object();//时间锁

    /**
     * The three first-frame flags are only ever set to true, in onData and the decode loop, so
     * their log lines and onChannelStarted fire once per receiver.
     */
    private boolean firstFrameReceived = false;//是否到了第一帧
    private boolean firstIFrameReceived = false;//是否到了第一个关键帧
    private boolean firstFrameForDecoder = false;//是否到了第一个给解码器使用的帧
    private boolean autoRotate = true;//是否自动旋转
    private boolean receiving = false;//是否接收
    private boolean rendering = false;//是否渲染
    /**
     * Starts true so the first key frame registers a codec; stopWorker, a changed setFrameRate
     * value, start and a -13 render result set it again, and only the decode loop clears it.
     */
    private boolean codecDirty = true;//是否需要重新注册解码器
    private boolean mirror;
    private HandlerThread workerThread;
    private Handler workerHandler;
    private DecodeLoop decodeTask;
    /**
     * Runs on the worker every 30000 ms; for example, with the last packet at 100000 ms and a
     * check at 131000 ms, the gap of 31000 exceeds 30000 and the worker is stopped.
     */
    private Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            if (now - lastActivity.get() > 30000) {
                Trace.info(tag, getSessionId(), "worker died!");
                stopWorker();
            } else {
                synchronized (workerLock) {
                    if (workerHandler != null) {
                        // Rescheduling only while a handler exists ends the chain once stopWorker
                        // has nulled it.
                        workerHandler.postDelayed(this, 30000);
                    }
                }
            }
        }
    };
    //用于watchdog的lastActivity标签
    private AtomicLong lastActivity = new AtomicLong(0L);

    /**
     * Last value given to setTimestamp, kept so that WorkerInitTask can apply it to a worker
     * started later.
     */
    long timestamp;//时间戳
    /**
     * Set by registerCodec to 4 or 2 from its own branches, or to the mapped configured decoder;
     * isPaused reads it under codecLock.
     */
    private int codecType = 2;
    /**
     * Last value passed to setFrameRate; only a change to it marks the codec dirty.
     */
    private int videoCodecType = 5;

    private long sessionId;
    private int scalingType;
    private int deviceOrientation = 0;
    private int protocolVersion;
    private Unpacker unpacker;
    private int reportedVersion;
    private int width;
    private int height;
    /**
     * Both counters change under statsLock and are reported by getConfig.
     */
    private long receivedCount;
    private long renderedCount;
    //////////////////////////////////////////////

    //可渲染的渲染器
    NativeVideoRenderer nativeRenderer = null;
    //自定义的渲染器
    IVideoRender renderer = null;

    /**
     * 工作状态获取
     *
     * @return 工作状态
     */
    private boolean isWorkerRunning() {
        // A worker exists exactly while workerHandler is non-null; stopWorker nulls it and onData
        // recreates it.
        synchronized (workerLock) {
            return workerHandler != null;
        }
    }

    //工作线程上执行的Callable的结果
    static final class BooleanHolder {
        /**
         * Stays false unless the callable returns true.
         */
        boolean value;
    }

    /**
     * Runs the callable on the worker and blocks the caller on the latch until it has run; returns
     * false when no worker exists or the post is rejected, since the holder then keeps its
     * default.
     */
    private boolean runOnWorker(Callable<Boolean> callable) {
        BooleanHolder holder = new BooleanHolder();
        CountDownLatch latch = new CountDownLatch(1);
        boolean posted;
        synchronized (workerLock) {
            if (workerHandler == null) {
                return false;
            }
            posted = workerHandler.post(new RunCallableTask(holder, callable, latch));
        }
        // Waits only after a successful post, because a rejected task would never count the latch
        // down.
        if (posted) {
            DelayedRunner.await(latch);
        }
        return holder.value;
    }


    /**
     * Read under sessionLock so that any thread gets a consistent value.
     */
    final long getSessionId() {
        long l;
        synchronized (sessionLock) {
            l = this.sessionId;
        }
        return l;
    }

    /**
     * Sets the receiving flag that onData checks; turning it off also stops the worker, while
     * turning it on only lets the next packet start a new one.
     */
    @Override
    public final void setMirror2(boolean receiving) {
        Trace.info(tag, getSessionId(), "enableReceiving ->" + receiving);
        synchronized (receivingLock) {
            this.receiving = receiving;
        }
        if (!receiving) {
            stopWorker();
        }
    }


    /**
     * Sets the rendering flag; while it is false the decode loop still registers the codec but
     * skips native rendering and counts each frame as rendered.
     */
    @Override
    public final void setStatsEnabled(boolean rendering) {
        Trace.info(tag, getSessionId(), "enableRending ->" + rendering);
        synchronized (renderingLock) {
            this.rendering = rendering;
        }
    }

    public final boolean isRendering() {
        synchronized (renderingLock){
            return rendering;
        }
    }

    /**
     * Returns the receiving flag that gates onData.
     */
    @Override
    public boolean isActive() {
        boolean receiving;
        synchronized (receivingLock) {
            receiving = this.receiving;
        }
        return receiving;
    }

    /**
     * Stores the device orientation that the decode loop subtracts when it computes rotation.
     */
    @Override
    public void setLevel(int deviceOrientation) {
        Trace.info(tag, getSessionId(), "setDeviceOrientation ->" + deviceOrientation);
        synchronized (orientationLock) {
            this.deviceOrientation = deviceOrientation;
        }
    }

    private int getDeviceOrientation() {
        int deviceOrientation;
        synchronized (orientationLock) {
            deviceOrientation = this.deviceOrientation;
        }
        return deviceOrientation;
    }

    /**
     * When auto-rotate is off, the decode loop passes rotation 0 to native rendering.
     */
    @Override
    public void setSilent(boolean autoRotate) {
        Trace.info(tag, getSessionId(), "set video auto rotate");
        synchronized (autoRotateLock) {
            this.autoRotate = autoRotate;
        }
    }

    private boolean isAutoRotate() {
        synchronized (autoRotateLock) {
            return autoRotate;
        }
    }

    /**
     * Only while both receiving and rendering are on, it schedules a decoder reset on the worker
     * 10 ms later and returns whether that post succeeded; otherwise it returns false and does
     * nothing.
     */
    @Override
    public boolean isRunning() {
        boolean ret = false;
        if (isActive() && isRendering()) {
            synchronized (workerLock) {
                if (workerHandler == null) {
                    return false;
                }
                ret = workerHandler.postDelayed(new ResetDecoderTask(this), 10);
            }
        }

        return ret;
    }

    /**
     * Tears down the worker: it stops the decode loop, posts native cleanup, detaches the handler,
     * waits for the cleanup and quits the thread; a second call returns early.
     */
    private void stopWorker() {
        Trace.info(tag, getSessionId(), "try stop worker");
        HandlerThread thread;
        CountDownLatch latch = new CountDownLatch(1);
        synchronized (workerLock) {
            if (workerHandler == null) {
                Trace.info(tag, sessionId, "worker is already stopped");
                return;
            }
            // Makes a decode loop run already in progress exit at its next iteration, before the
            // stop task releases native state.
            decodeTask.stopRequested.set(true);
            workerHandler.removeCallbacks(watchdog);
            DelayedRunner.post(workerHandler, new WorkerStopTask(this, latch));
            // Nulling the handler inside the lock makes every other method stop posting, and lets
            // the next onData start a fresh worker.
            workerHandler = null;
            thread = workerThread;
        }
        // A fresh worker starts with released native state, so its first key frame must register
        // the codec again.
        synchronized (codecLock) {
            codecDirty = true;
        }
        // When called on the worker itself, as the watchdog does, waiting on the latch would block
        // the thread meant to run the posted task, so the task runs inline instead.
        if (Looper.myLooper() == thread.getLooper()) {
            new WorkerStopTask(this, latch).run();
        } else {
            // Otherwise the caller waits a bounded time for the worker to finish cleanup.
            DelayedRunner.await(latch, 200L);
        }
        thread.quit();
        Trace.info(tag, getSessionId(), "stop worker done");
    }

    /**
     * The protocol version selects the unpack routine in onData; any value other than 0, 1 or 2
     * leaves every packet rejected.
     */
    @Override
    public final void setBitrate(int protocolVersion) {
        Trace.info(tag, getSessionId(), "set protocol ver -> " + protocolVersion);
        synchronized (protocolLock) {
            this.protocolVersion = protocolVersion;
        }
    }

    private int getProtocolVersion() {
        int protocolVersion;
        synchronized (protocolLock) {
            protocolVersion = this.protocolVersion;
        }
        return protocolVersion;
    }

    /**
     * Repeating the current value leaves the codec registered; only a change forces
     * re-registration on the next key frame.
     */
    @Override
    public void setFrameRate(int codecType) {
        Trace.info(tag, getSessionId(), "set video codec type -> " + codecType);
        synchronized (codecLock) {
            if (videoCodecType != codecType) {
                videoCodecType = codecType;
                codecDirty = true;
            }
        }
    }

    /**
     * Forces codec re-registration at the next key frame without stopping the worker.
     */
    @Override
    public void start() {
        Trace.info(tag, getSessionId(), "refresh video codec");
        synchronized (codecLock) {
            codecDirty = true;
        }
    }

    /**
     * Only stores collaborators and creates the buffer, checker and unpacker; no thread starts
     * until onData accepts a packet.
     */
    public VideoReceiver(Context appContext, EglBase.Context eglContext, ObjectPool<PacketInfo> packetPool, VideoEventListener listener, long sessionId, int protocolVersion) {
        synchronized (workerLock) {
            this.appContext = appContext;
            this.listener = listener;
            this.sessionId = sessionId;
            this.protocolVersion = protocolVersion;
            this.packetPool = packetPool;
            this.packetBuffer = new PacketBuffer();
            this.threadChecker = new ThreadChecker();
            this.unpacker = new Unpacker();

            this.eglContext = eglContext;
            Trace.info(tag, this.sessionId, "create receiver");
        }
    }

    /**
     * Stops the worker before clearing flags, so native state is released first; the renderer and
     * buffered packets are released last.
     */
    @Override
    public final void stop() {
        stopWorker();
        // stopWorker has already run, so this call only clears the receiving flag, which makes
        // later onData calls return at once.
        setMirror2(false);
        setStatsEnabled(false);
        synchronized (rendererLock) {
            if (renderer != null) {
                renderer.release();
                renderer = null;
            }
        }
        this.packetPool.release(this.packetBuffer.clear());
        Trace.info(tag, getSessionId(), "dispose receiver");
    }

    /**
     * Runs on the caller's thread for each incoming packet: it unpacks, starts the worker if
     * needed, buffers the packet and posts the decode loop.
     */
    @Override
    public void onData(int _timestamp, byte[] bytes, int length) {
        if (!isActive() || bytes == null) {
            return;
        }
        // The same clock reading feeds both the watchdog and the packet's receive time.
        long now = SystemClock.elapsedRealtime();
        lastActivity.set(now);

        // Every rejection path below must return this packet to the pool; once inserted, the
        // buffer keeps it until the decode loop or a clear releases it.
        PacketInfo packet = packetPool.acquire(length);
        if (!firstFrameReceived) {
            Trace.info(tag, "onFirstFrameReceived ->" + sessionId);
            firstFrameReceived = true;
        }

        int ret = -1;
        // Unknown protocol versions leave ret at -1, so the packet is released.
        switch (getProtocolVersion()) {
            case 0:
                ret = unpacker.unpackVer0(bytes, length, packet);
                break;
            case 1:
                ret = unpacker.unpackVer1(bytes, length, packet);
                break;
            case 2:
                ret = unpacker.unpackVer2(bytes, length, packet);
                break;
            default:
                break;
        }

        if (ret <= 0) {
            packetPool.release(packet);
            return;
        }

        // The caller's _timestamp becomes the sequence that the decode loop uses for ordering.
        packet.sequence = _timestamp;
        packet.receiveTime = now;
        // For version 0 or below, the frame type comes from the low five bits of byte 24: 0x41 &
        // 0x1f = 1 gives 0, which is not a key frame, while 0x65 & 0x1f = 5 gives 1, a key frame.
        if (getProtocolVersion() <= 0) {
            packet.frameType = (byte) (1 != (bytes[24] & 0x1f) ? 1 : 0);
        }
        packet.keyFrame = (1 == packet.frameType);

        if (!firstIFrameReceived && packet.keyFrame) {
            Trace.info(tag, "onFirstIFrameReceived ->" + sessionId);
            firstIFrameReceived = true;
        }

        boolean workerStarted = false;
        // The worker is created lazily, under workerLock so that concurrent calls create only one.
        synchronized (workerLock) {
            if (workerHandler == null) {
                workerThread = new HandlerThread("nrtc_video_receiver_" + threadCounter.getAndAdd(1), Process.THREAD_PRIORITY_URGENT_DISPLAY);
                workerThread.start();
                workerHandler = new Handler(workerThread.getLooper());
                decodeTask = new DecodeLoop();
                // Front of the queue so that the thread checker and native setup are in place
                // before any decode run.
                workerHandler.postAtFrontOfQueue(new WorkerInitTask(this));
                workerStarted = true;
            }
        }
        if (workerStarted) {
            // Drops packets left over from a previous worker; the packet in hand is not inserted
            // yet, so it survives.
            packetPool.release(packetBuffer.clear());
            synchronized (workerLock) {
                if (workerHandler != null) {
                    // The decode loop starts after 10 ms and the watchdog after 30000 ms.
                    workerHandler.postDelayed(decodeTask, 10);
                    workerHandler.postDelayed(watchdog, 30000);
                }
            }
            Trace.info(tag, getSessionId(), "start worker");
        }

        int code;
        // A nonzero code means the buffer did not keep the packet: -1 also clears the buffer and
        // reports the channel closed, and -2 reports it stopped.
        if ((code = packetBuffer.insert(packet)) != 0) {
            if (code == -1) {
                packetPool.release(packetBuffer.clear());
                if (listener != null)
                    listener.onChannelClosed(sessionId);
            }
            if (code == -2 && listener != null) {
                listener.onChannelStopped(sessionId);
            }
            packetPool.release(packet);
            return;
        }

        // Each accepted packet posts the decode loop; a run that finds the buffer empty returns at
        // once.
        synchronized (workerLock) {
            if (workerHandler != null) {
                workerHandler.post(decodeTask);
            }
        }
        synchronized (statsLock) {
            ++this.receivedCount;
        }
    }

    /**
     * Must run on the worker. It chooses codecType and registers it natively at the frame size,
     * returning the native result; the decode loop treats nonzero as failure.
     */
    private int registerCodec(int width, int height) {
        threadChecker.checkThread();
        // With texture decoding configured, any earlier EGL base is replaced by one created from
        // the shared context.
        if (CompatManager.getBoolean(ConfigKeys.hwDecoderTexture)) {
            synchronized (eglLock) {
                if (eglBase != null) {
                    Trace.error(tag, "Egl context already set.");
                    eglBase.release();
                    eglBase = null;
                }
                eglBase = EglBaseFactory.create(eglContext, EglBase.defaultConfig);
                nativeVideo.setEglContext(eglBase.getEglContext());
            }
        }
        String hwDecoderName;
        // A configured decoder name takes precedence; otherwise codecType is 4 when the hardware
        // encoder check and the h264 decoder setting both pass.
        if (CompatManager.isEnabled(ConfigKeys.videoDecoder) && StringUtils.isNotEmpty(hwDecoderName = (String) CompatManager.getObject(ConfigKeys.videoDecoder))) {
            this.codecType = CodecNameMapper.toCodecType(hwDecoderName);
        } else {
            boolean containsH264 = VideoHardwareEncoderHelper.isHardwareSupported();
            boolean containsDecoder = containsH264 && CompatManager.isEnabled(ConfigKeys.h264HwDecoderName);
            if (containsH264 && containsDecoder) {
                this.codecType = 4;
            } else {
                boolean enableHardware;
                // Without the helper flag, small frames stay on 2: 320x480 = 153600 pixels gives 2
                // on any CPU, 640x480 = 307200 gives 2 at CPU level 7 or above, and 1280x720
                // leaves the choice to isHardwareSupported.
                if (!VideoLevelHelper.hardwareDecoderFlag.get()) {
                    long pixels = width * height;
                    if (pixels <= 153600L) {
                        enableHardware = false;
                    } else if (DeviceUtils.getCpuLevel() >= 7 && pixels <= 307200L) {
                        enableHardware = false;
                    } else {
                        enableHardware = VideoHardwareDecoderHelper.isHardwareSupported();
                    }
                } else {
                    VideoHardwareDecoderHelper.checkSupport();
                    enableHardware = VideoHardwareDecoderHelper.isHardwareSupported();
                }
                this.codecType = enableHardware ? 4 : 2;
            }
        }

        return nativeVideo.registerReceiveCodec(nativeVideo.handle, this.codecType, width, height);
    }

    /**
     * Reports whether the current codecType is a hardware level per VideoLevelHelper; the decode
     * loop uses it to handle a -13 result.
     */
    @Override
    public final boolean isPaused() {
        synchronized (codecLock) {
            return VideoLevelHelper.isHardwareLevel(codecType);
        }
    }

    /**
     * Binds a renderer to this session and makes it current; returns false when attaching or
     * initialising fails, and throws if it belongs to another session.
     */
    @Override
    public final boolean attachRender(IVideoRender localRender, boolean mirrtor, int scalingType) {
        SurfaceRenderer surfaceRenderer;
        Trace.info(tag, getSessionId(), "setup renderer");
        if (localRender != null) {
            // A renderer already bound to this session is only reconfigured, or for an external
            // one left alone, and returns without replacing the stored renderer.
            if (localRender.isAttachedToSession()) {
                if (localRender.getAttachedSession() != getSessionId()) {
                    throw new RuntimeException("render session conflict!");
                }
                if (localRender.isExternalRender()) {
                    Trace.info(tag, getSessionId(), "setup renderer done");
                    return true;
                }
                surfaceRenderer = (SurfaceRenderer) localRender;
                surfaceRenderer.setMirror(mirrtor);
                surfaceRenderer.setScalingType(RotationUtils.toScalingType(scalingType));
                surfaceRenderer.refreshLayout();
                Trace.info(tag, getSessionId(), "setup renderer done");
                return true;
            } else {
                if (!localRender.attachToSession(getSessionId())) {
                    Trace.error(tag, getSessionId(), "try attachToSession session error");
                    return false;
                }
                if (localRender.isExternalRender()) {
                    if (!localRender.initialize()) {
                        Trace.error(tag, getSessionId(), "render init error");
                        return false;
                    }
                } else {
                    surfaceRenderer = (SurfaceRenderer) localRender;
                    surfaceRenderer.init(eglContext, this);
                    surfaceRenderer.setMirror(mirrtor);
                    surfaceRenderer.setScalingType(RotationUtils.toScalingType(scalingType));
                    surfaceRenderer.refreshLayout();
                }
            }
        }

        // Releases the previous renderer and stores the new one; a null argument simply clears it.
        synchronized (rendererLock) {
            if (renderer != null) {
                renderer.release();
                renderer = null;
            }

            renderer = localRender;
            if (renderer != null) {
                this.mirror = mirrtor;
                this.scalingType = scalingType;
            }
        }

        // With a running worker, the native side is switched on the worker and this call waits
        // until it is done.
        CountDownLatch latch = new CountDownLatch(1);
        synchronized (workerLock) {
            // Without a worker, WorkerInitTask binds the stored renderer when one starts.
            if (workerHandler == null) {
                return true;
            } else if (!workerHandler.postAtFrontOfQueue(new RendererUpdateTask(this, latch))) {
                return false;
            }
        }
        DelayedRunner.await(latch);
        return true;
    }

    /**
     * Stores the value first so that a later worker picks it up; with a running worker it returns
     * the native result, and false if the worker vanished before posting.
     */
    @Override
    public final boolean setTimestamp(long timestamp) {
        synchronized (timestampLock) {
            this.timestamp = timestamp;
        }
        if (isWorkerRunning() && !runOnWorker(new TimestampCallable(this, timestamp))) {
            return false;
        }
        return true;
    }

    /**
     * These event callbacks repost to the worker so that listener methods run on the worker
     * thread; events arriving while no worker exists are dropped.
     */
    @Override
    public final void onChannelStatus(long sessionId, boolean closed, String info) {
        synchronized (workerLock) {
            if (workerHandler != null) {
                workerHandler.post(new ChannelStatusTask(this, sessionId, closed, info));
            }
        }
    }

    /**
     * The fps value is kept as reportedVersion, which getConfig returns as version.
     */
    @Override
    public final void onFrameRate(int fps) {
        synchronized (statsLock) {
            this.reportedVersion = fps;
        }

        synchronized (workerLock) {
            if (workerHandler != null) {
                workerHandler.post(new ChannelVersionTask(this, fps));
            }
        }
    }

    @Override
    public final void onFirstFrame() {
        synchronized (workerLock) {
            if (workerHandler != null) {
                workerHandler.post(new ChannelReadyTask(this));
            }
        }
    }

    /**
     * Width and height are kept for getConfig.
     */
    @Override
    public final void onResolution(int width, int height, int rotate) {
        synchronized (statsLock) {
            this.width = width;
            this.height = height;
        }

        synchronized (workerLock) {
            if (workerHandler != null) {
                workerHandler.post(new ChannelResolutionTask(this, width, height, rotate));
            }
        }
    }

    /**
     * Copies all counters under one lock, so the snapshot is consistent.
     */
    @Override
    public final ReceiverStats getConfig() {
        ReceiverStats config = new ReceiverStats();
        synchronized (statsLock) {
            config.version = reportedVersion;
            config.width = width;
            config.height = height;
            config.renderedCount = renderedCount;
            config.receivedCount = receivedCount;
        }
        return config;
    }

    /**
     * Runs on the worker for runOnWorker and RunCallableTask.
     */
    static final void runCallable(BooleanHolder holder, Callable callable, CountDownLatch latch) {
        try {
            // A thrown exception, including a NullPointerException from unboxing a null result,
            // leaves holder.value false; the latch still counts down, so the caller is released.
            holder.value = (Boolean) callable.call();
        } catch (Exception e) {
        }
        latch.countDown();
    }


    //解码任务
    private final class DecodeLoop implements Runnable {
        /**
         * Result of the last native render; a negative value triggers the hardware check below.
         */
        private int renderResult = -1;//渲染器渲染结果
        /**
         * Starting at -1 lets any non-negative first sequence pass the ordering check.
         */
        private long lastTimestamp = -1L;
        /**
         * Set once by stopWorker; each new worker gets a new DecodeLoop, so it never needs
         * resetting.
         */
        AtomicBoolean stopRequested = new AtomicBoolean(false);

        private DecodeLoop() {
        }

        /**
         * Drains the buffer until it is empty or a stop is requested; the next post from onData
         * starts a new run.
         */
        @Override
        public final void run() {
            threadChecker.checkThread();

            while (!stopRequested.get()) {
                PacketInfo packet = packetBuffer.poll();
                if (packet == null) {
                    return;
                }

                // Strictly older packets are dropped; for example, sequence 5 after 7 is released,
                // while a repeated 7 is kept.
                if (packet.sequence < lastTimestamp) {
                    packetPool.release(packet);
                    continue;
                }
                lastTimestamp = packet.sequence;

                int rotate = 0;
                if (isAutoRotate()) {
                    // For example, orientation 90, packet rotation 0 and display rotation 90 give
                    // (270 + 0 + 270) % 360 = 180; orientation 0, packet rotation 90 and display 0
                    // give 450 % 360 = 90.
                    rotate = (360 - getDeviceOrientation() + packet.rotation + (360 - RotationUtils.getDisplayRotation(appContext)) % 360) % 360;
                }
                // Packets with zero or negative area are released without being decoded.
                if (packet.width * packet.height > 0) {
                    if (!firstFrameForDecoder) {
                        Trace.info(tag, "onFirstFrameReadyForDecoder ->" + sessionId);
                        if (listener != null) {
                            listener.onChannelStarted(getSessionId());
                        }
                        firstFrameForDecoder = true;
                    }

                    synchronized (codecLock) {
                        if (codecDirty) {
                            // Registration waits for a key frame; delta frames that arrive while
                            // the codec is dirty still go to native rendering.
                            if (packet.keyFrame) {
                                if (registerCodec(packet.width, packet.height) != 0) {
                                    Trace.error(tag, getSessionId(), "register codec failed!");
                                    // On failure with a hardware codec, hardware decoding is
                                    // turned off globally and registration is retried once.
                                    if (VideoLevelHelper.isHardwareLevel(codecType)) {
                                        Trace.error(tag, getSessionId(), "codec fallback to sw!");
                                        VideoLevelHelper.setHardwareDecoderEnabled(false);
                                        VideoLevelHelper.hardwareDecoderFlag.set(false);
                                        registerCodec(packet.width, packet.height);
                                    }
                                }
                                // Cleared even when the retry fails, so registration is not
                                // attempted again until something marks the codec dirty.
                                codecDirty = false;
                            }
                        }
                    }
                    // With rendering off the result is 0, so the frame counts as rendered.
                    if (isRendering()) {
                        this.renderResult = nativeVideo.onRemoteFrameRending(nativeVideo.handle, packet.data, packet.dataLen, packet.keyFrame, packet.width, packet.height, rotate, packet.timestamp);
                    } else {
                        this.renderResult = 0;
                    }
                    if (this.renderResult < 0) {
                        if (VideoReceiver.this.isPaused()) {
                            // Result -13 on a hardware codec disables hardware decoding and forces
                            // re-registration on the next key frame.
                            if (this.renderResult == -13) {
                                VideoLevelHelper.setHardwareDecoderEnabled(false);
                                synchronized (codecLock) {
                                    codecDirty = true;
                                }
                            }
                        }
                    } else {
                        synchronized (statsLock) {
                            ++renderedCount;
                        }
                    }
                    packetPool.release(packet);
                } else {
                    packetPool.release(packet);
                }
            }
        }
    }
}
