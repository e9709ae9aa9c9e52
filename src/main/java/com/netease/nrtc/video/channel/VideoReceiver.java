/*
 * Receives packed video frames for one session, unpacks them into pooled frames and decodes them
 * on a dedicated worker thread through a native decoder that feeds a renderer. pushFrame starts
 * the worker lazily, queues each frame and posts DecodeWorker, which handles one frame per run and
 * reposts itself. ResumeTask is queued first on every new worker, so the native engine exists
 * before any decoding. A codec is registered only on a key frame after a reset flag is raised; it
 * is hardware or software, with a fall back to software on failure. Renderer, recording and
 * snapshot requests from other threads run on the worker and are awaited with latches, and decode,
 * stall and fps statistics are shared under statsLock.
 */
package com.netease.nrtc.video.channel;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.pool.ObjectPool;
import com.netease.nrtc.base.HandlerUtils.BackgroundExecutor;
import com.netease.nrtc.base.HandlerUtils.ThreadChecker;
import com.netease.nrtc.config.ConfigKey;
import com.netease.nrtc.config.ConfigStore;
import com.netease.nrtc.profile.ProfileManager;
import com.netease.nrtc.stats.DecodeStatInfo;
import com.netease.nrtc.utility.video.VideoUtils;
import com.netease.nrtc.video.EncodedFrame;
import com.netease.nrtc.video.FrameQueue;
import com.netease.nrtc.video.ISnapshooter;
import com.netease.nrtc.video.SnapshotSaver;
import com.netease.nrtc.video.VideoNative;
import com.netease.nrtc.video.codec.CodecNameMapper.HwCodecSetting;
import com.netease.nrtc.video.codecpolicy.FrameStatistics;
import com.netease.nrtc.video.codecpolicy.ReceiverConfig;
import com.netease.nrtc.video.codecpolicy.VideoCodecPolicy;
import com.netease.nrtc.video.coding.VideoPacketCodec;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.EglBaseFactory;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.video.render.NativeVideoRenderer;
import com.netease.nrtc.video.render.RendererEvents;
import com.netease.nrtc.video.render.VideoRenderer;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

class VideoReceiver extends VideoChannel implements SnapshotSaver.SnapshotCallback, RendererEvents {
    /**
     * Shared by all receivers. Each new worker thread takes the next value as its name suffix,
     * giving nrtc_video_receiver_0, _1 and so on.
     */
    private static AtomicInteger workerCount = new AtomicInteger(0);
    private String tag = "VideoReceiver";
    private Context context;
    private FrameQueue frameQueue;

    private ObjectPool<EncodedFrame> framePool;
    /**
     * Gap in ms between decodes above which the gap counts as stall time; read from config, 400
     * when unset.
     */
    private final long statsIntervalMs;
    // Native engine
    private VideoNative nativeDecoder = new VideoNative();

    private ReceiverConfig listener;
    /**
     * One-shot flags, each logged or reported once per receiver. They are never cleared, so
     * restarting the worker does not report again.
     */
    private boolean firstDecodeFrameSent = false;
    private boolean firstFrameReceived = false;
    private boolean firstIFrameReceived = false;

    // 解码器相关
    private HwCodecSetting codecConfig = new HwCodecSetting(2);
    /**
     * Codec type set through setVolume; a change raises needCodecReset so the next key frame
     * re-registers the decoder.
     */
    private int codecType = 5;
    /**
     * Starts true so the first key frame registers a codec. It is raised again by stopWorker,
     * start(), codec changes and the -13 fallback, and it is cleared only in DecodeWorker under
     * codecLock.
     */
    private boolean needCodecReset = true;
    private EglBase eglBase;
    private EglBase.Context eglContext;
    /**
     * Guards codecType, needCodecReset and forceSwDecode writes, and the codecConfig read in
     * isRendering.
     */
    private final Object codecLock = new Object();
    /**
     * Bound to the current worker thread by restoreNative and detached by releaseNative;
     * DecodeWorker and registerCodec check against it.
     */
    private ThreadChecker frameTimer;
    private DecodeWorker decodeWorker;
    /**
     * Elapsed-realtime ms of the last pushed packet, read by watchdogTask.
     */
    private AtomicLong lastReceiveTime = new AtomicLong(0);
    private final Object eglLock = new Object();

    private final ISnapshooter snapshooter;
    /**
     * Counts software fallbacks; getDecodeStats reports the count and resets it to 0.
     */
    private AtomicInteger swFallbackCount = new AtomicInteger(0);

    // 统计相关
    private long lastDecodeTime;
    /**
     * Frames accepted into the queue and frames counted as decoded. Both only grow and are read by
     * getConfig under statsLock.
     */
    private long enqueuedCount;
    private long decodedCount;
    private int renderFps;
    private int videoWidth;
    private int videoHeight;
    /**
     * Accumulated stall ms since the last getConfig, which caps and resets it.
     */
    private int stallDurationMs = 0;
    private final Object statsLock = new Object();

    /**
     * Scale-mode value sent with key-frame requests. It is volatile so that the value set by
     * setScaleMode is seen by the thread that pushes frames.
     */
    private volatile int videoType = -1;

    // worker线程相关
    private boolean isWorkerRunning() {
        // The worker counts as running while workerHandler is set. stopWorker clears it before the
        // thread has finished tearing down.
        synchronized (workerLock) {
            return workerHandler != null;
        }
    }

    /**
     * Box that the worker fills for runOnWorkerAndWait; result stays false unless the callable
     * returns true.
     */
    static class CallResult {
        public boolean result;
    }

    /**
     * Runs on the worker thread. Any exception is swallowed and leaves result unchanged, including
     * a null or non-Boolean return that fails the cast. The latch is counted down in every case,
     * so the waiter is always released.
     */
    static void runCallable(CallResult holder, Callable task, CountDownLatch latch) {
        try {
            holder.result = (boolean) task.call();
        } catch (Exception e) {
            // ignore
        }
        latch.countDown();
    }

    /**
     * Returns false without waiting when there is no worker or the post is rejected; otherwise it
     * blocks until runCallable counts the latch down. Posting under workerLock stops stopWorker
     * from clearing the handler between the check and the post.
     */
    private boolean runOnWorkerAndWait(Callable<Boolean> callable) {
        boolean result;
        CallResult container = new CallResult();
        CountDownLatch latch = new CountDownLatch(1);
        synchronized (workerLock) {
            if (workerHandler == null) {
                return false;
            }
            boolean posted = workerHandler.post(new CallableTask(container, callable, latch));
            if (!posted) {
                return false;
            }
        }

        BackgroundExecutor.await(latch);
        result = container.result;
        return result;
    }

    private long getSessionId() {
        long sid;
        synchronized (sessionLock) {
            sid = this.sessionId;
        }
        return sid;
    }

    /**
     * Disabling stops the worker at once. Enabling only lets pushFrame accept frames, and the
     * worker starts on the first frame that unpacks.
     */
    @Override
    public void setEnabled(boolean enable) {
        Trace.logInfo(tag, getSessionId(), "enableReceiving ->" + enable);
        synchronized (receivingLock) {
            receiving = enable;
        }

        if (!enable) {
            stopWorker();
        }
    }

    @Override
    public void setScaleMode(int type) {
        videoType = type;
        Trace.logInfo(this.tag, this.getSessionId(), "video type ->" + type);
    }

    /**
     * Controls whether DecodeWorker decodes. While it is false, queued frames are still consumed
     * and recycled without decoding.
     */
    @Override
    public void setMuted(boolean enable) {
        Trace.logInfo(tag, getSessionId(), "enableRending ->" + enable);
        synchronized (renderingLock) {
            rendering = enable;
        }
    }

    public boolean isRendering2() {
        boolean ret;
        synchronized (renderingLock) {
            ret = rendering;
        }

        return ret;
    }

    @Override
    public boolean isActive() {
        synchronized (receivingLock) {
            return receiving;
        }
    }

    /**
     * Stores the device orientation that DecodeWorker uses for the rotation angle.
     */
    @Override
    public void setMaxBitrate(int orientation) {
        Trace.logInfo(tag, getSessionId(), "setDeviceOrientation ->" + orientation);
        synchronized (orientationLock) {
            deviceOrientation = orientation;
        }
    }

    private int getDeviceOrientation() {
        int ret;
        synchronized (orientationLock) {
            ret = deviceOrientation;
        }

        return ret;
    }

    /**
     * Toggles auto-rotation; when it is off, DecodeWorker passes angle 0.
     */
    @Override
    public void setRecordingEnabled(boolean enable) {
        Trace.logInfo(tag, getSessionId(), "set video auto rotate");
        synchronized (autoRotateLock) {
            autoRotate = enable;
        }
    }

    private boolean isAutoRotate() {
        boolean res;
        synchronized (autoRotateLock) {
            res = autoRotate;
        }

        return res;
    }

    /**
     * Asks the current renderer for a snapshot only while receiving and rendering with a renderer
     * set. The result text arrives later through onResult, because the snapshooter was built with
     * this receiver as its callback.
     */
    @Override
    public boolean isPaused() {
        boolean res;
        if (isActive() && isRendering2()) {
            synchronized (rendererLock) {
                if (renderer == null) {
                    return false;
                }

                res = renderer.snapshot(snapshooter);
            }

            return res;
        } else {
            return false;
        }
    }

    /**
     * Thread behind workerHandler; it is written under workerLock and quit by stopWorker.
     */
    private HandlerThread workerThread;

    /**
     * Does nothing when a worker exists. ResumeTask goes to the front of the queue, so the native
     * engine and renderer are set up before any decode or watchdog run.
     */
    private void startWorker() {
        synchronized (workerLock) {
            if (workerHandler != null) {
                return;
            }
            workerThread = new HandlerThread("nrtc_video_receiver_" + workerCount.getAndAdd(1), -8);
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
            decodeWorker = new DecodeWorker();
            workerHandler.postAtFrontOfQueue(new ResumeTask(this));
        }

        // Recycles frames left in the queue. The second block checks the handler again because
        // stopWorker may have cleared it since the first block.
        framePool.recycleAll(frameQueue.drain());
        synchronized (workerLock) {
            if (workerHandler != null) {
                // Decoding first runs after 10 ms; the watchdog first runs after 30 s and then
                // reschedules itself.
                workerHandler.postDelayed(decodeWorker, 10);
                workerHandler.postDelayed(watchdogTask, 30000L);
            }
        }

        Trace.logInfo(tag, getSessionId(), "start worker");
    }

    /**
     * Does nothing when already stopped. Stopping DecodeWorker under workerLock releases its
     * hardware token and makes a running loop exit after its current frame.
     */
    private void stopWorker() {
        Trace.logInfo(tag, getSessionId(), "try stop worker");
        HandlerThread thread;
        CountDownLatch latch = new CountDownLatch(1);
        synchronized (workerLock) {
            if (workerHandler == null) {
                Trace.logInfo(tag, this.sessionId, "worker is already stopped");
                return;
            }
            decodeWorker.stop();
            workerHandler.removeCallbacks(watchdogTask);
            // Native teardown is queued behind work already posted, and the handler is cleared so
            // no new work is posted.
            BackgroundExecutor.postSafely(workerHandler, new StopTask(this, latch));
            workerHandler = null;
            thread = workerThread;
        }

        synchronized (codecLock) {
            // Forces codec registration on the first key frame after a restart, because
            // releaseNative disposes the decoder.
            needCodecReset = true;
        }

        // When called on the worker itself, as from watchdogTask, the queued StopTask cannot run
        // while this thread waits, so teardown runs directly. Other callers wait at most 200 ms.
        if (Looper.myLooper() == thread.getLooper()) {
            releaseNative(latch);
        } else {
            BackgroundExecutor.awaitTimeout(latch, 200);
        }
        // Quits the looper after teardown has finished or the wait has timed out.
        thread.quit();
        Trace.logInfo(tag, getSessionId(), "stop worker done");
    }

    /**
     * Protocol version used by frameUnpacker and by the legacy key-frame check in pushFrame.
     */
    @Override
    public void setMode(int mode) {
        Trace.logInfo(tag, getSessionId(), "set protocol ver -> " + mode);
        synchronized (protocolLock) {
            protocolVersion = mode;
        }
    }

    private int getProtocolVersion() {
        int version;
        synchronized (protocolLock) {
            version = protocolVersion;
        }

        return version;
    }

    /**
     * Sets the codec type; only an actual change forces re-registration.
     */
    @Override
    public void setVolume(int codec) {
        Trace.logInfo(tag, getSessionId(), "set video codec type -> " + codec);
        synchronized (codecLock) {
            if (codecType != codec) {
                codecType = codec;
                needCodecReset = true;
            }
        }
    }

    /**
     * Only flags the codec for re-registration at the next key frame; it does not start the
     * worker.
     */
    @Override
    public void start() {
        Trace.logInfo(tag, getSessionId(), "refresh video codec");
        synchronized (codecLock) {
            needCodecReset = true;
        }
    }

    /**
     * Each plain field below is guarded by the lock object declared right after it.
     */
    private boolean receiving = false;
    private final Object receivingLock = new Object();
    private boolean rendering = false;
    private final Object renderingLock = new Object();
    /**
     * Read through getSessionId, although a few log and listener calls read it directly.
     */
    private long sessionId;
    private final Object sessionLock = new Object();
    private int deviceOrientation = 0;
    private final Object orientationLock = new Object();
    private boolean autoRotate = true;
    private final Object autoRotateLock = new Object();
    private int protocolVersion;
    private final Object protocolLock = new Object();

    // Worker线程变量
    private Handler workerHandler;
    /**
     * Guards workerHandler, workerThread and decodeWorker. Every post happens under it, so nothing
     * is posted after stopWorker clears the handler.
     */
    private final Object workerLock = new Object();

    // Renderer相关
    private IVideoRender renderer = null;
    /**
     * Native wrapper of renderer, created and disposed on the worker by attachRendererNative,
     * releaseNative and restoreNative.
     */
    private NativeVideoRenderer nativeRenderer = null;
    private boolean mirror;
    private int scalingType;
    /**
     * Guards renderer, mirror, scalingType and nativeRenderer.
     */
    private final Object rendererLock = new Object();

    private VideoPacketCodec.VideoUnpacker frameUnpacker;

    /**
     * Last id passed to registerRecording; restoreNative applies it again on every new worker.
     */
    private long pendingRecording;
    private final Object pendingLock = new Object();

    VideoReceiver(Context context, EglBase.Context eglContext,
                  ObjectPool<EncodedFrame> framePool, ReceiverConfig handler,
                  long sessionId, int protocolVersion) {
        statsIntervalMs = ConfigStore.get(ConfigKey.RECEIVE_STALL_THRESHOLD, 400);
        synchronized (workerLock) {
            this.context = context;
            this.listener = handler;
            this.sessionId = sessionId;
            this.protocolVersion = protocolVersion;
            this.framePool = framePool;

            frameQueue = new FrameQueue();
            frameTimer = new ThreadChecker();
            frameUnpacker = new VideoPacketCodec.VideoUnpacker();
            this.eglContext = eglContext;
            // The snapshot saver reports back to this receiver through onResult.
            this.snapshooter = new SnapshotSaver(this.context, this);
            Trace.logInfo(tag, this.sessionId, "create receiver");
        }
    }

    /**
     * Tears down in order: the worker and native state first, then the receiving and rendering
     * flags, then the renderer, and finally any queued frames go back to the pool.
     */
    @Override
    public void stop() {
        stopWorker();
        setEnabled(false);
        setMuted(false);
        synchronized (rendererLock) {
            if (renderer != null) {
                renderer.release();
                renderer = null;
            }
        }

        framePool.recycleAll(frameQueue.drain());
        Trace.logInfo(this.tag, this.getSessionId(), "dispose receiver");
    }

    /**
     * Runs on the caller's thread for each incoming packet. Every frame taken from the pool is
     * either queued or recycled here, and a queued frame is recycled later by DecodeWorker.
     */
    @Override
    public void pushFrame(int streamId, byte[] video, int len, boolean end) {
        if (!isActive()) {
            return;
        }

        if (video == null) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        // Recorded before unpacking, so even packets that fail to unpack keep the watchdog from
        // stopping the worker.
        lastReceiveTime.set(now);

        EncodedFrame frame = framePool.obtain(len);

        if (!firstFrameReceived) {
            Trace.logInfo(tag, "onFirstFrameReceived ->" + sessionId);
            firstFrameReceived = true;
        }

        // A positive return means the packet unpacked into frame; any other return is logged and
        // the frame recycled.
        int ret = frameUnpacker.unpack(video, len, frame, getProtocolVersion());
        if (ret > 0) {
            ProfileManager.getTracker().beginWithId("summary", "sdk_receive", String.valueOf(getSessionId()), String.valueOf(frame.timestamp), 100);
            // parse frame
            frame.streamId = streamId;
            frame.receiveTime = now;
            frame.end = end;

            // 针对老版本协议进行关键帧识别
            if (getProtocolVersion() <= 0) {
                // Protocol versions 0 and below are given a frame type derived from the payload,
                // where 1 means key frame.
                frame.frameType = (byte) (isKeyFrame(video, 20) ? 1 : 0);
            }
            frame.keyFrame = 1 == frame.frameType;
            if (!firstIFrameReceived && frame.keyFrame) {
                Trace.logInfo(tag, "onFirstIFrameReceived ->" + sessionId);
                firstIFrameReceived = true;
            }

            // Starts the worker lazily; it does nothing if the worker already runs.
            startWorker();
            // 0 means queued. On -1 the whole queue is recycled and the listener is told frames
            // were dropped. On -2 the listener is asked for a key frame with the current
            // videoType. For any nonzero result this frame is recycled too.
            int res = frameQueue.offer(frame);
            if (res != 0) {
                if (res == -1) {
                    framePool.recycleAll(frameQueue.drain());
                    if (listener != null) {
                        listener.onFramesDropped(sessionId);
                    }
                }

                if (res == -2 && listener != null) {
                    listener.onRequestKeyFrame(sessionId, videoType);
                    Trace.logInfo(tag, getSessionId(), "send I frame request!");
                }
                framePool.recycle(frame);
            } else {
                // Wakes the decoder; postToWorker keeps at most one pending DecodeWorker run.
                postToWorker(decodeWorker);
                synchronized (statsLock) {
                    enqueuedCount++;
                }
            }
        } else {
            Trace.logInfo(tag, "addInComingFrame unpack err ->" + sessionId);
            framePool.recycle(frame);
        }
    }

    /**
     * Removes any pending copy of task before posting, so repeated calls collapse into one run
     * queued at the tail. Does nothing once the worker is stopped.
     */
    private void postToWorker(Runnable task) {
        synchronized (workerLock) {
            if (workerHandler != null) {
                workerHandler.removeCallbacks(task);
                workerHandler.post(task);
            }
        }
    }

    /**
     * Masks the low five bits of the byte four past offset, and only value 1 counts as a non-key
     * frame. For example, 0x65 & 0x1f = 5 gives a key frame and 0x41 & 0x1f = 1 does not. The
     * packet must hold at least offset + 5 bytes.
     */
    private boolean isKeyFrame(byte[] packet, int offset) {
        byte nalType = packet[offset + 4];
        return 1 != (nalType & 0x1f);
    }

    // stops the worker when no frame has arrived for 30 s
    private Runnable watchdogTask = new Runnable() {
        // Runs on the worker every 30 s. If more than 30 s have passed since the last pushed
        // packet, it stops the worker from the worker's own thread; otherwise it reschedules
        // itself while the worker exists.
        @Override
        public void run() {
            if (SystemClock.elapsedRealtime() - lastReceiveTime.get() > 30000L) {
                Trace.logInfo(tag, getSessionId(), "worker died!");
                stopWorker();
            } else {
                synchronized (workerLock) {
                    if (workerHandler != null) {
                        workerHandler.postDelayed(this, 30000L);
                    }
                }
            }
        }
    };

    /**
     * Decode loop for the worker thread. Each run decodes at most one frame of nonzero area and
     * then reposts itself, so tasks such as renderer setup can run between frames. A new instance
     * is made on each worker start.
     */
    private class DecodeWorker implements Runnable {
        private int decodeResult = -1;
        /**
         * Nonzero while a key-frame request is outstanding; frames are then not decoded until a
         * key frame clears it.
         */
        private long lastIFrameRequestTime;
        /**
         * Once set, every later registration on this worker uses software decoding.
         */
        private boolean forceSwDecode;
        private AtomicBoolean stopped = new AtomicBoolean(false);
        /**
         * Hardware decoder session token from VideoCodecPolicy; a negative value means none is
         * held.
         */
        private int hwDecoderToken = -1;

        /**
         * Synchronized with acquireHwDecoder, so no token can be acquired after this release; once
         * stopped, acquireHwDecoder does nothing.
         */
        void stop() {
            synchronized (this) {
                VideoCodecPolicy.releaseSession(hwDecoderToken);
                hwDecoderToken = -1;
                stopped.set(true);
            }
        }

        @Override
        public void run() {
            // Checks that this runs on the thread bound by restoreNative.
            frameTimer.checkIsOnValidThread();

            // 获取一帧数据，如果没有立即返回
            while (!stopped.get()) {
                // A null poll means the queue is empty; the loop ends until pushFrame posts again.
                EncodedFrame frame = frameQueue.poll();
                if (frame == null) {
                    break;
                }

                ProfileManager.getTracker().endWithId("receive", "receive_post", String.valueOf(getSessionId()), String.valueOf(frame.streamId));

                int angle = 0;

                // 设备方向和旋转角度信息
                if (isAutoRotate()) {
                    int deviceOrientation = (360 - getDeviceOrientation()); // 手机竖直时deviceOrientation变量为90，视频需要顺时针旋转-deviceOrientation度
                    int rotate = frame.rotation; // 获取视频编码中的角度信息
                    int displayRotate = (360 - VideoUtils.getDisplayRotation(context)) % 360; // 系统已经对屏幕进行的旋转，需要反向角度抵消
                    // Example: orientation 90, frame rotation 0 and display rotation 0 give (270 +
                    // 0 + 0) % 360 = 270. Orientation 0 with display rotation 90 gives (360 + 0 +
                    // 270) % 360 = 270.
                    angle = (deviceOrientation + rotate + displayRotate) % 360;
                }

                // Frames with zero or negative area are recycled, and the loop moves to the next
                // frame without reposting.
                if (frame.width * frame.height <= 0) {
                    framePool.recycle(frame);
                    continue;
                }

                if (!firstDecodeFrameSent) {
                    Trace.logInfo(tag, "onFirstFrameReadyForDecoder ->" + sessionId);
                    if (listener != null) {
                        listener.onRemoteVideoReady(getSessionId());
                    }
                    firstDecodeFrameSent = true;
                }

                boolean valid;

                synchronized (codecLock) {
                    // The codec is registered only on a key frame. Until then valid stays false
                    // and frames pass through without decoding.
                    if (needCodecReset && frame.keyFrame) {
                        acquireHwDecoder(codecType, frame.width, frame.height);
                        // Software is forced when a fallback already happened on this worker or no
                        // hardware token was granted.
                        int ret = registerCodec(frame.width, frame.height, forceSwDecode || hwDecoderToken < 0);

                        // A nonzero result counts as failure. A hardware codec then switches
                        // VideoCodecPolicy to software, sets forceSwDecode and registers again.
                        if (ret != 0) {
                            Trace.logError(tag, getSessionId(), "register codec failed!");
                            if (VideoCodecPolicy.isHwLevel(codecConfig.getType())) {
                                swFallbackCount.incrementAndGet();
                                Trace.logError(tag, getSessionId(), "codec fallback to sw!");
                                VideoCodecPolicy.setDecoderHwMode(false);
                                VideoCodecPolicy.setDecodeOverride(false);
                                forceSwDecode = true;
                                registerCodec(frame.width, frame.height, forceSwDecode);
                            }
                        }

                        needCodecReset = false;
                    }

                    valid = !needCodecReset;
                }

                // A key frame ends the outstanding request, so it is decoded in this same pass.
                if (lastIFrameRequestTime != 0) {
                    if (frame.keyFrame) {
                        lastIFrameRequestTime = 0;
                    }
                }

                // Decodes only with a registered codec, rendering on and no pending key-frame
                // request. Skipped frames take result 0, so they still count as decoded and update
                // lastDecodeTime below.
                if (valid && isRendering2() && lastIFrameRequestTime == 0) {
                    decodeResult = nativeDecoder.renderRemoteFrame(frame.data, frame.dataLen, frame.keyFrame, frame.width, frame.height, angle, frame.timestamp, frame.end);
                } else {
                    decodeResult = 0;
                }

                // -13 with a hardware codec switches to software, forces a reset and requests a
                // key frame. -16 only requests a key frame. Other negative results are just not
                // counted.
                if (decodeResult < 0) {
                    if (isRendering() && decodeResult == -13) {
                        Trace.logError(tag, getSessionId(), "codec fallback to sw2!");
                        swFallbackCount.incrementAndGet();
                        VideoCodecPolicy.setDecoderHwMode(false);
                        VideoCodecPolicy.setDecodeOverride(false);
                        synchronized (codecLock) {
                            forceSwDecode = true;
                            needCodecReset = true;
                        }

                        requestKeyFrame();
                    }

                    if (decodeResult == -16) {
                        requestKeyFrame();
                    }
                } else {
                    // Example with the 400 ms default: decodes at 1000 and 1500 ms add 500 ms of
                    // stall, while decodes at 1000 and 1300 ms add nothing.
                    long time = System.currentTimeMillis();
                    if (lastDecodeTime == 0) {
                        lastDecodeTime = time;
                    }

                    synchronized (statsLock) {
                        if (time - lastDecodeTime > statsIntervalMs) {
                            stallDurationMs += time - lastDecodeTime;
                        }

                        decodedCount++;
                    }

                    lastDecodeTime = time;
                }

                // The frame returns to the pool whatever the outcome.
                framePool.recycle(frame);

                // Reposting and then breaking gives up the thread after one frame; a stopped
                // worker is not rescheduled.
                if (!stopped.get()) {
                    postToWorker(this);
                }

                break;
            }
        }

        /**
         * Sends only the first request of an outstanding period; later calls do nothing until a
         * key frame clears lastIFrameRequestTime.
         */
        private void requestKeyFrame() {
            if (lastIFrameRequestTime == 0) {
                lastIFrameRequestTime = System.currentTimeMillis();
                frameQueue.requireKeyFrame();
                Trace.logError(tag, getSessionId(), "request I frame!");
            }
        }

        /**
         * Releases any held token before acquiring one for the new size, so each worker holds at
         * most one token. A negative token leads registerCodec to use software.
         */
        private void acquireHwDecoder(int codecType, int width, int height) {
            synchronized (this) {
                if (stopped.get()) {
                    return;
                }
                if (hwDecoderToken >= 0) {
                    VideoCodecPolicy.releaseSession(hwDecoderToken);
                    Trace.logInfo(tag, getSessionId(), "releaseHwDecoderToken:" + hwDecoderToken);
                }
                hwDecoderToken = VideoCodecPolicy.acquireSession(codecType, width, height);
                Trace.logInfo(tag, getSessionId(), "acquireHwDecoderToken:" + hwDecoderToken + " w " + width + " h " + height);
            }
        }
    }

    /**
     * Runs on the worker with codecLock held. Picks a decoder config, sets up EGL when decoding to
     * textures, records the name with a _tex or _buf suffix, and returns the native result, where
     * 0 means success to its caller.
     */
    private int registerCodec(int width, int height, boolean forceSw) {
        frameTimer.checkIsOnValidThread();
        codecConfig = VideoCodecPolicy.createDecoder(codecType, width, height, forceSw);

        // Texture output needs a codec that is not disabled, plus either texture support or the
        // DECODE_USE_TEXTURE config flag.
        boolean texture = !codecConfig.isDisabled() &&
                (codecConfig.isTexture() ||
                        ConfigStore.get(ConfigKey.DECODE_USE_TEXTURE, false));

        if (texture) {
            synchronized (eglLock) {
                initEgl(eglContext);
            }
        }

        String codecName = codecConfig.getName() + (texture ? "_tex" : "_buf");
        ProfileManager.getSetter().setDecoderName(sessionId, codecName);
        Trace.logInfo(tag, "register codec:" + codecName + "@" + width + "x" + height);
        return nativeDecoder.setReceiveCodec(codecConfig.getType(), width, height);
    }

    /**
     * True when the current codec config is a hardware type; DecodeWorker checks it before the -13
     * fallback.
     */
    @Override
    public boolean isRendering() {
        synchronized (codecLock) {
            return VideoCodecPolicy.isHwLevel(codecConfig.getType());
        }
    }

    /**
     * A render already attached to this session only gets mirror and scaling updated, and one
     * attached to another session throws. A null render skips setup and only drops the current
     * renderer. The native side is wired either by RendererSetupTask at the front of the worker
     * queue, awaited here, or by restoreNative on the next worker start.
     */
    @Override
    public boolean attachRender(IVideoRender videoRender, boolean isMirror, int scalingType) {
        Trace.logInfo(tag, getSessionId(), "setup renderer");
        if (videoRender != null) {
            if (videoRender.isAttachedToSession()) {
                if (videoRender.getAttachedSession() == getSessionId()) {
                    //fast reattach
                    if (!videoRender.isExternalRender()) {
                        VideoRenderer surfaceRenderer = (VideoRenderer) videoRender;
                        surfaceRenderer.setMirror(isMirror);
                        surfaceRenderer.setScalingType(VideoUtils.toScalingType(scalingType));
                        surfaceRenderer.refreshLayout();
                    }

                    Trace.logInfo(tag, getSessionId(), "setup renderer done");
                    return true;
                } else {
                    throw new RuntimeException("render session conflict!");
                }
            } else if (videoRender.attachToSession(getSessionId())) {
                if (!videoRender.isExternalRender()) {
                    VideoRenderer surfaceRenderer = (VideoRenderer) videoRender;
                    surfaceRenderer.init(eglContext, this);
                    surfaceRenderer.setMirror(isMirror);
                    surfaceRenderer.setScalingType(VideoUtils.toScalingType(scalingType));
                    surfaceRenderer.refreshLayout();
                } else {
                    if (!videoRender.initialize()) {
                        Trace.logError(tag, getSessionId(), "render init error");
                        return false;
                    }
                }
            } else {
                Trace.logError(tag, getSessionId(), "try attachToSession session error");
                return false;
            }
        }

        // Releases the previous renderer before storing the new one; mirror and scaling are kept
        // only for a non-null render.
        synchronized (rendererLock) {
            if (renderer != null) {
                renderer.release();
                renderer = null;
            }
            renderer = videoRender;
            if (videoRender != null) {
                mirror = isMirror;
                this.scalingType = scalingType;
            }
        }

        CountDownLatch latch = new CountDownLatch(1);
        boolean posted;
        synchronized (workerLock) {
            if (workerHandler == null) {
                //next call 'startWorker' will trigger native 'setRender'
                return true;
            }
            // Posted at the front so the native renderer changes before the next queued decode.
            posted = workerHandler.postAtFrontOfQueue(new RendererSetupTask(this, latch));
        }

        if (posted) {
            BackgroundExecutor.await(latch);
            return true;
        }

        return false;
    }

    /**
     * Stores the id first, so restoreNative applies it after a restart. Without a worker the call
     * succeeds at once and native registration waits for the next start.
     */
    @Override
    public boolean registerRecording(final long sessionId) {
        synchronized (pendingLock) {
            pendingRecording = sessionId;
        }

        if (!isWorkerRunning()) {
            return true;
        }

        return runOnWorkerAndWait(new ReceiverCallable(this, sessionId));
    }

    /**
     * Snapshot result; it is forwarded to the listener on the worker thread and dropped when no
     * worker runs.
     */
    @Override
    public void onResult(final boolean result, final String info) {
        synchronized (workerLock) {
            if (workerHandler != null) {
                workerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyEvent(result, info);
                    }
                });
            }
        }
    }

    /**
     * Stores fps for getConfig, then posts a ChannelIntTask to the worker; the post is skipped
     * when no worker runs.
     */
    @Override
    public void onRenderFps(int fps) {
        synchronized (statsLock) {
            renderFps = fps;
        }
        synchronized (workerLock) {
            if (workerHandler != null) {
                workerHandler.post(new ChannelIntTask(this, fps));
            }
        }
    }

    @Override
    public void onFirstFrameRendered() {
        synchronized (workerLock) {
            if (workerHandler != null) {
                workerHandler.post(new ChannelTask(this));
            }
        }
    }

    /**
     * Stores the size for getConfig, then posts the change to the worker; the post is skipped when
     * no worker runs.
     */
    @Override
    public void onFrameResolutionChanged(int width, int height, final int rotation) {
        synchronized (statsLock) {
            videoWidth = width;
            videoHeight = height;
        }
        synchronized (workerLock) {
            if (workerHandler != null) {
                workerHandler.post(new FrameInfoTask(this, width, height, rotation));
            }
        }
    }

    /**
     * Fills setDecodeSkipCount with the codec type (2 when there is no config) and
     * setDecodeFrameRate with the software fallbacks since the previous call, resetting that count
     * to 0.
     */
    @Override
    public DecodeStatInfo getDecodeStats() {
        DecodeStatInfo stats = nativeDecoder.getDecodeStats();
        if (stats != null) {
            HwCodecSetting config = codecConfig;
            stats.setDecodeSkipCount(config != null ? config.getType() : 2);
            stats.setDecodeFrameRate(swFallbackCount.getAndSet(0));
        }
        return stats;
    }

    /**
     * Caller holds eglLock. Any previous EGL base is released first, then the new context goes to
     * the native decoder for hardware acceleration.
     */
    private void initEgl(EglBase.Context sharedContext) {
        if (eglBase != null) {
            Trace.logError(tag, "Egl context already set.");
            eglBase.release();
            eglBase = null;
        }
        eglBase = EglBaseFactory.create(sharedContext);
        nativeDecoder.setHwAcceleration(eglBase.getEglBaseContext());
    }

    /**
     * Returns statistics meant for periodic polling, and stall time covers only the span since the
     * previous call. networkQuality carries the render fps.
     */
    @Override
    public FrameStatistics getConfig() {
        FrameStatistics stats = new FrameStatistics();
        synchronized (statsLock) {
            stats.networkQuality = renderFps;
            stats.width = videoWidth;
            stats.height = videoHeight;

            stats.decodedCount = decodedCount;
            stats.receivedCount = enqueuedCount;
            long now = System.currentTimeMillis();
            // An ongoing gap also counts as stall, and moving lastDecodeTime to now keeps the next
            // decode from counting it again. For example, a last decode 900 ms ago with the 400 ms
            // default adds 900.
            if (lastDecodeTime != 0 && now - lastDecodeTime > statsIntervalMs) {
                stallDurationMs += now - lastDecodeTime;
                lastDecodeTime = now;
            }

            // For example, 2600 accumulated ms reports 2000, and the reset discards the rest.
            stats.stallTime = Math.min(stallDurationMs, 2000); // capped at 2000 ms
            stallDurationMs = 0;
        }
        return stats;
    }

    /**
     * Called by tasks posted to the worker; each notify method forwards to the listener when one
     * is set.
     */
    void notifyFrameInfo(int width, int height, int angle) {
        if (listener != null) {
            listener.onFrameResolutionChanged(getSessionId(), width, height, angle);
        }
    }

    void notifyFrameStart() {
        if (listener != null) {
            listener.onFirstFrameRendered(getSessionId());
        }
    }

    void notifyVideoFps(int fps) {
        if (listener != null) {
            listener.onVideoFpsReported(getSessionId(), fps);
        }
    }

    void notifyEvent(boolean isSend, String content) {
        if (listener != null) {
            listener.onSnapshot(sessionId, isSend, content);
        }
    }

    // native interfaces
    Boolean nativeSetValue(long sessionId) throws Exception {
        return nativeDecoder.registerRecording(sessionId);
    }

    /**
     * Runs on the worker. It detaches the native renderer before disposing the old wrapper, so the
     * decoder is not left holding a disposed one, then wires a new wrapper if a renderer is set.
     * The latch releases attachRender.
     */
    void attachRendererNative(CountDownLatch latch) {
        synchronized (rendererLock) {
            nativeDecoder.setRender(0);
            if (nativeRenderer != null) {
                nativeRenderer.dispose();
                nativeRenderer = null;
            }
            if (renderer != null) {
                nativeRenderer = new NativeVideoRenderer(renderer);
                nativeDecoder.setRender(nativeRenderer.nativeVideoRenderer);
            }
        }
        latch.countDown();
    }

    /**
     * Runs on the worker, or directly from stopWorker when that runs on the worker thread.
     * Disposes the decoder, native renderer and EGL base, and unbinds the thread checker so the
     * next worker can bind it.
     */
    void releaseNative(CountDownLatch latch) {
        nativeDecoder.setRender(0);
        nativeDecoder.dispose();
        if (nativeRenderer != null) {
            nativeRenderer.dispose();
            nativeRenderer = null;
        }

        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
        frameTimer.detachThread();
        latch.countDown();
    }

    /**
     * First task of every new worker: binds the thread checker to this thread, creates the native
     * engine, then applies any renderer and pending recording set while no worker ran.
     */
    void restoreNative() {
        frameTimer.resetThread();
        nativeDecoder.createEngine(getSessionId());
        synchronized (rendererLock) {
            if (renderer != null) {
                nativeRenderer = new NativeVideoRenderer(renderer);
                nativeDecoder.setRender(nativeRenderer.nativeVideoRenderer);
            } else {
                nativeDecoder.setRender(0);
                if (nativeRenderer != null) {
                    nativeRenderer.dispose();
                    nativeRenderer = null;
                }
            }
        }

        synchronized (pendingLock) {
            nativeDecoder.registerRecording(pendingRecording);
        }
    }
}
