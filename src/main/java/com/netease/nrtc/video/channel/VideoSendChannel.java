/*
 * Encodes one outgoing video stream and hands the packets to the transport. Callers pass frames to
 * encodeFrame, which keeps only the newest one in a single pending slot and posts a task to a
 * dedicated send thread. That thread crops, scales, mirrors and rotates the frame, re-registers
 * the native encoder when size, qos, codec or crop state has changed, and encodes. The native
 * encoder calls back onEncoded, whose output is copied, numbered and packed for sending. QOS and
 * shared-config listeners mostly just set dirty flags under codecLock, and the send thread applies
 * them on the next frame.
 */
package com.netease.nrtc.video.channel;

import android.content.Context;

import com.netease.nrtc.base.HandlerUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.VideoResolution;
import com.netease.nrtc.compat.ConfigKey;
import com.netease.nrtc.compat.ConfigStore;
import com.netease.nrtc.engine.impl.AudioFrameHandler;
import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.profile.ProfileManager;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.stats.EncodeStatInfo;
import com.netease.nrtc.utility.bitrate.BitrateTable;
import com.netease.nrtc.utility.video.VideoUtils;
import com.netease.nrtc.video.EncodedFrame;
import com.netease.nrtc.video.FpsController;
import com.netease.nrtc.video.FrameEncodedCallback;
import com.netease.nrtc.video.VideoNative;
import com.netease.nrtc.video.codec.CodecNameMapper;
import com.netease.nrtc.video.codec.VideoEncoderParams;
import com.netease.nrtc.video.codecpolicy.ReceiverConfig;
import com.netease.nrtc.video.codecpolicy.VideoCodecPolicy;
import com.netease.nrtc.video.codecpolicy.VideoFormat;
import com.netease.nrtc.video.coding.VideoPacketCodec;
import com.netease.nrtc.video.process.FrameContext;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Instances are built through create, whose constructor starts the send thread and sets up the
 * native encoder on it before returning; dispose must be called to release the encoder and stop
 * the thread.
 */
class VideoSendChannel extends VideoChannel2 implements FrameEncodedCallback {

    private static final String TAG = "VideoSender";
  
    private Context context;

    /**
     * Shared sender state: rendering and profile switches, codec info, protocol version, EGL
     * context and sync time; it is also where the QOS listener is registered.
     */
    private final VideoSenderShared config;

    private final SenderManager.VideoType streamType;

    // 编码发送线程
    private final HandlerQueue sendThread;

    /**
     * Asserts that the methods touching the native encoder and the encode buffers run on one
     * thread; initNative detaches it at the end of native setup.
     */
    private HandlerUtils.ThreadChecker threadChecker;

    //Native 编码器
    private VideoNative nativeEncoder;

    // 打包工具
    private VideoPacketCodec.VideoPacker packetizer;

    //发包序号
    private byte frameCounter = 0;

    /**
     * Packet output buffer, replaced with one of encoded length plus 24 bytes whenever a frame
     * would not fit and otherwise reused, so its length can exceed the current packet.
     */
    private byte[] sendBuffer;
    
    // 发包音视频传输数据
    private AudioFrameHandler transport;

    /**
     * Counts frames handed to the transport; it is only reported in the dispose statistics.
     */
    private long sentCount = 0;

    // sdk 帧率限制器，用于自适应发送帧率
    private FpsController rateController;

    /**
     * Taken from the shared config at construction; null is tolerated, and when set it is told
     * about the first frame and every codec registration.
     */
    private ReceiverConfig frameObserver;

    /**
     * Set once the first frame gets past the rate limiter, even with no observer registered, so
     * the first-frame notice fires at most once per channel.
     */
    private boolean firstFrameSent = false;

    // 给到编码的输入数据
    private final Object frameLock = new Object();

    /**
     * Last seen input size and rotation, plus the fps passed in as sei; guarded by frameLock and
     * compared on each frame to detect changes.
     */
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    private int targetFps;

    // 编码参数
    private int bitrate;
    /**
     * Set under codecLock by onQosUpdate and consumed on the send thread in updateCodecConfig,
     * which pushes the new bitrate or frame rate to the encoder; registerCodec clears both because
     * it passes fps and bitrate itself.
     */
    private boolean bitrateDirty;
    private boolean fpsDirty;

    //当前采集大小，用于画质自适应等级修改后缓存当前视频尺寸
    private int cropWidth;
    /**
     * cropWidth and cropHeight hold the aspect-fit target computed when a crop recompute is
     * forced; other frames reuse them, and since cropDirty starts true the first frame computes
     * them.
     */
    private int cropHeight;
    
    // 裁剪尺寸需要重新计算
    private boolean cropDirty = true;

    // 待编码帧
    private final PendingFrame pendingFrame = new PendingFrame();

    /**
     * Guards pendingFrame, which encodeFrame fills and encodePendingFrame takes on the send
     * thread.
     */
    private final Object frameHolderLock = new Object();

    // 是否开启编码
    private boolean needsEncoding(){
        // Encoding runs when rendering is on and the stream's profile is enabled or used for local
        // recording; isSendEnabled drops the recording case, so recording-only frames are encoded
        // but not sent.
        return config.getRendering() &&
                (config.isProfileEnabled(streamType) || config.isLocalRecordingProfile(streamType));
    }

    private boolean isSendEnabled(){
        return config.getRendering() && config.isProfileEnabled(streamType);
    }

    /**
     * Frames discarded after a successful codec update; it is only counted down, so only the first
     * two such frames of the channel are dropped.
     */
    private int skipFrames = 2;

    // 编码帧
    private EncodedFrame encodedFrame = new EncodedFrame();
    /**
     * Reused copy target for encoder output; it grows to the largest length seen.
     */
    private byte[] frameBuffer;

    /**
     * Encode control state set by onEncodeControl and read in processFrame; keyFrameInterval is -1
     * when no interval is active.
     */
    private AtomicBoolean keyFrameRequested = new AtomicBoolean(false);
    private AtomicBoolean intraRefreshRequested = new AtomicBoolean(false);
    private int keyFrameInterval = -1;    
    /**
     * inputFrameCount counts frames past the startup skip and encodedFrameCount those handed to
     * the encoder; dispose reports their difference as drops.
     */
    private long inputFrameCount = 0L;
    private long encodedFrameCount = 0;
    /**
     * Hardware-to-software fallbacks since the last getEncodeStats call, which reads and resets
     * it.
     */
    private AtomicInteger fallbackCount = new AtomicInteger(0);

    /**
     * Texture flag of the last registration attempt, set in registerCodec whether or not it
     * succeeds.
     */
    private boolean textureMode = false;

    /**
     * Single-slot holder for the newest frame waiting for the send thread; while full it keeps one
     * retain on the frame and one beginUse on its context until it is cleared or taken.
     */
    private static class PendingFrame {

        private boolean hasPending;

        private VideoFrame frame; 
        private FrameContext frameInfo; 

        /**
         * Releases the held frame and context and empties the slot; on an empty slot it does
         * nothing, so repeated calls have no effect.
         */
        public void clearPending() {

            if (!hasPending) {
                return;
            }

            if (frame != null) {
                frame.release();
                frame = null;
            }

            if (frameInfo != null) {
                frameInfo.endUse();
                frameInfo = null;
            }

            hasPending = false;
        }

        /**
         * Stores the frame and context and takes one reference on each; it overwrites without
         * releasing, so callers clear any previous frame first. A null argument fails at retain or
         * beginUse.
         */
        public void setPending(VideoFrame frame, FrameContext frameInfo) {
            this.hasPending = true;

            this.frame = frame;
            this.frameInfo = frameInfo;

            this.frame.retain();
            this.frameInfo.beginUse();
        }
    }

    /**
     * Encode size description: width and height are the crop target, qos a scale factor, and the
     * scaled size is each dimension times qos, aligned down; for example 640x480 at qos 0.5 gives
     * alignDown(320) by alignDown(240).
     */
    private static class EncodeRes {
        // 采集分辨率
        private int width;
        private int height;
        // 场景画质调整系数
        private float qos = 1.0f;

        // 编码分辨率
        private int scaledWidth;
        private int scaledHeight;

        // 分辨率和角度变化
        boolean differsFrom(EncodeRes other) {
            // Compares only input size and rotation; qos changes are detected separately by
            // qosChanged.
            return other.width != width ||
                    other.height != height ||
                    other.rotation != rotation;
        }

        // qos 变化
        boolean qosChanged(EncodeRes other) {
            return other.qos != qos;
        }

        // 拷贝状态
        void copyFrom(EncodeRes other) {
            // Each setter recomputes the scaled size, so after both calls the scaled size matches
            // the copied width, height and qos.
            setQos(other.qos);
            setSize(other.width, other.height, other.rotation);
        }

        // 设置 qos
        private void setQos(float qos) {
            this.qos = qos;
            recomputeScaled();
        }

        // 设置原始分辨率
        private void setSize(int width, int height, int rotation) {
            this.width = width;
            this.height = height;
            this.rotation = rotation;

            recomputeScaled();
        }

        // 计算出最后编码分辨率
        private void recomputeScaled() {
            // The scaled size depends on width, height and qos only; rotation is applied
            // afterwards by the oriented getters.
            scaledWidth = VideoUtils.alignDown(width * qos);
            scaledHeight = VideoUtils.alignDown(height * qos);
        }

        // 角度
        private int rotation;

        /**
         * True for 90 and 270 after reducing modulo 360, so 450 counts as 90; those rotations swap
         * width and height for the encoder.
         */
        private static boolean isRotated(int rotation) {
            int normalized = rotation % 360;
            return normalized == 90 || normalized == 270;
        }

        // 应用角度二次修改的宽高和编码宽高
        int getOrientedWidth() {
            // With rotation 90, a scaled 640x360 frame is oriented as 360 wide by 640 high.
            return !isRotated(rotation) ? getScaledWidth() : getScaledHeight();
        }

        int getOrientedHeight() {
            return !isRotated(rotation) ? getScaledHeight() : getScaledWidth();
        }

        int getScaledWidth() {
            return scaledWidth;
        }

        int getScaledHeight() {
            return scaledHeight;
        }

        @Override
        public String toString() {
            return "EncodeRes{" +
                    "w=" + width +
                    ", h=" + height +
                    ", qos=" + qos +
                    ", ws=" + scaledWidth +
                    ", hs=" + scaledHeight +
                    ", r=" + rotation +
                    '}';
        }

        /**
         * Ignores its argument and only recomputes the scaled size; applyCompatAlignment calls it
         * after changing the alignment.
         */
        private void onRotationChanged(int rotation) {
            recomputeScaled();
        }

        /**
         * Requires at least 1024 scaled pixels, such as 32x32; registerCodec resets qos to 1 when
         * this check fails.
         */
        public boolean isLargeEnough() {
            return scaledHeight * scaledWidth >=  32 * 32;
        }
    }


    /**
     * current holds the size and qos wanted for the next registration; applied holds what the
     * encoder was last registered with successfully, and is used to scale frames and to report the
     * encode size.
     */
    private static class EncodeState {
        // 下次编码需要切换的参数
        private EncodeRes current = new EncodeRes();
        // apply 的分辨率参数
        private EncodeRes applied = new EncodeRes();

        public EncodeRes getCurrent() {
            return current;
        }

        public EncodeRes getApplied() {
            return applied;
        }

        // 根据分辨率和 qos 判断是否需要更新
        boolean isSizeChanged() {
            return  current.differsFrom(applied);
        }

        boolean isQosChanged(){
           return current.qosChanged(applied);
        }

        // 拷贝编码参数
        void applyPending(){
            // Only called after setSendCodec returns 0, so applied never records a failed
            // configuration.
            applied.copyFrom(current);
        }

    }

    private EncodeState codecState = new EncodeState();

    /**
     * Starts true so the first frame triggers a full registration; codec, rendering and profile
     * changes and hardware encode failures set it again.
     */
    private boolean codecDirty = true;

    /**
     * Codec chosen at the last registration attempt; read under codecLock.
     */
    private CodecNameMapper.HwCodecSetting videoCodec = new CodecNameMapper.HwCodecSetting(1);
    /**
     * Guards the codec choice, codecState, the dirty flags, cropDirty and bitrate, which are
     * shared between the send thread and the QOS and listener callbacks.
     */
    private final Object codecLock = new Object();

    /**
     * Only sets codecDirty; the registration itself happens on the send thread with the next
     * frame.
     */
    @Override
    public void resetCodec() {
        synchronized (codecLock) {
            if (videoCodec != VideoCodecPolicy.createEncoder(
                    context, config.getCodecInfo().getVideoCodecType(),
                    codecState.getApplied().getOrientedWidth(),
                    codecState.getApplied().getOrientedHeight(), streamType,
                    EngineGlobals.audioEnabled)) {
                codecDirty = true;
                logInfo("reset video codec");
            }
        }
    }

    @Override
    public void flush() {
        // Posts the key frame request to the send thread instead of calling the encoder from the
        // caller's thread.
        sendThread.post(new FlushTask(this));
    }

    /**
     * Pushes the effective fps from getTargetFps to the encoder and returns the encoder's result,
     * which updateCodecConfig uses as its status on fps-only changes.
     */
    private int getEncoderFps() {
        threadChecker.checkIsOnValidThread();
        int fps = getTargetFps();
        synchronized (codecLock) {
            return nativeEncoder.setTargetFrameRate(fps);
        }
    }

    /**
     * Pushes the given bitrate to the native encoder under codecLock.
     */
    private void applyEncoderFps(int bitrate) {
        threadChecker.checkIsOnValidThread();
        synchronized (codecLock) {
            nativeEncoder.setTargetBitrate(bitrate);
        }
    }
    
    private String getVideoTypeName() {
        return streamType.videoType + "";
    }

    /**
     * Per-frame pipeline on the send thread: rate limiting, change detection, crop target,
     * first-frame notice, codec update, the skip and key-frame rules, then scale, mirror, rotate
     * and encode. The caller releases videoFrame and frameInfo after any early return.
     */
    private void processFrame(CaptureManager filter, SenderRenderer render, FrameContext frameInfo, VideoFrame videoFrame, int sei) {
        threadChecker.checkIsOnValidThread();

        long capTime = videoFrame.getTimestampMs();

        int frameWidth = videoFrame.getBuffer().getWidth();
        int frameHeight = videoFrame.getBuffer().getHeight();
        int frameRotation = videoFrame.getRotation();

        rateController.recordFrame();

        // 帧率限制
        if (rateController.shouldDrop()) {
            rateController.onDropByFps();
            return;
        }

        // sei carries the requested frame rate here; a change in it forces an fps update, and a
        // change in input size or rotation forces the crop target to be recomputed.
        boolean forceBitrate = false;
        boolean forceFps = false;
        boolean needsEncode = needsEncoding();

        // 记录最近分辨率以更新最新分辨率
        synchronized (frameLock) {
            if (this.frameWidth != frameWidth || this.frameHeight != frameHeight || this.frameRotation != frameRotation) {
                this.frameWidth = frameWidth;
                this.frameHeight = frameHeight;
                this.frameRotation = frameRotation;
                forceBitrate = true;
            }

            if (this.targetFps != sei) {
                this.targetFps = sei;
                forceFps = true;
            }
        }

        // 裁剪尺寸被标记为需要更新时，重新计算
        synchronized (codecLock){
            // cropDirty is cleared as it is consumed, so each request recomputes the crop once.
            if (cropDirty) {
                forceBitrate = true;
                cropDirty = false;
            }
        }

        // Unless a recompute is forced, the cached crop target is reused, so getFormatByType is
        // only consulted on size, rotation, fps-independent crop-level or explicit crop changes.
        int targetW = cropWidth, targetH = cropHeight;
        if (forceBitrate) {
            VideoFormat format = filter.getFormatByType(streamType);
            VideoResolution res = VideoUtils.calcAspectFitSize(frameWidth, frameHeight, format.width, format.height);
            targetW = res.getWidth();
            targetH = res.getHeight();

            logInfo(String.format("sender video crop scale input (%d x %d) request (%d x %d) -> final (%d x %d)", frameWidth, frameHeight, format.width, format.height, targetW, targetH));

            cropWidth = targetW;
            cropHeight = targetH;
        }

        // 通知上层本地首帧已获取
        if (!firstFrameSent) {
            if (frameObserver != null) {
                frameObserver.onFirstVideoFrameAvailable(getSessionTime());
            }

            firstFrameSent = true;
            Trace.logInfo(TAG, getSessionTime(), "onFirstFrameAvailable. " + streamType.name());
        }

        // 是否需要镜像或其他处理
        int encodeRotation = frameInfo.getCombinedRotation();
        // encodeRotation is applied to the pixels before encoding, and newRotation is the rotation
        // tag left on the encoded frame.
        int newRotation = frameInfo.getInverseRotation();

        // fixed is the combined rotation reduced modulo 360; it only feeds the codec state, where
        // 90 or 270 swaps the registered width and height.
        int fixed = encodeRotation % 360;
        
        if (needsEncode) {

            boolean useTex = false;
            // Buffer format 16 selects texture input, which registerCodec turns into hardware
            // acceleration with the shared EGL context.
            if (videoFrame.getBuffer().getFormat() == 16) {
                useTex = true;
            }
            // 更新编码配置
            if (updateCodecConfig(targetW, targetH, fixed, forceFps, useTex) < 0) {
                logWarn("failed to register codec targetW: " + targetW + " targetH: " + targetH + " resetFrameRate: " + forceFps + " surfaceHW: " + useTex);
                // A negative result drops this frame; after a failed full registration codecDirty
                // is set again, so the next frame retries.
                return;
            }

            // 跳帧
            if (skipFrames > 0) {
                skipFrames--;
                return;
            }
            // 记录输入源
            inputFrameCount++;

            // 跳帧功能
            if (keyFrameInterval != -1 && inputFrameCount % keyFrameInterval != 0) {
                // With an interval N set, only frames whose input count is a multiple of N go on;
                // N = 3 keeps frames 3, 6 and 9.
                return;
            }

            // A pending key-frame request is consumed and this frame is not encoded; while intra
            // refresh is requested, frames are not encoded either. Both rules apply only when no
            // interval is set.
            if (keyFrameRequested.get() && keyFrameInterval == -1) {
                keyFrameRequested.set(false);
            } else if (intraRefreshRequested.get() && keyFrameInterval == -1){
                // 跳过本帧
            } else {
                String processEncodeTag = ProfileManager.getTracker().begin("send", "encode_proc", getVideoTypeName(), 110);
                // 缩放到编码分辨率
                int nW = codecState.getApplied().getScaledWidth();
                int nH = codecState.getApplied().getScaledHeight();
                // Takes the whole input frame and scales it to the applied scaled size, the
                // pre-rotation size registered with the encoder.
                VideoFrame.Buffer buffer = videoFrame.getBuffer().cropAndScale(0, 0, frameWidth, frameHeight, nW, nH);
                final boolean mirror = frameInfo.needsFlipVertical();
                // Flips vertically only when the frame context asks for it; each intermediate
                // buffer is also delivered to the renderer under a tag that names the step.
                final VideoFrame.Buffer flipBuffer = buffer.mirror(false, mirror);
                render.deliverBuffer("VideoSender_mirror_" + mirror, frameInfo, flipBuffer, 0);
                render.deliverBuffer("VideoSender_mirror_" + mirror, frameInfo, flipBuffer, videoFrame.getRotation());
                final VideoFrame.Buffer rotationBuffer = flipBuffer.rotate(encodeRotation);
                render.deliverBuffer("VideoSender_encodeRotate_" + encodeRotation, frameInfo, rotationBuffer, 0);
                render.deliverBuffer("VideoSender_encodeRotate_" + encodeRotation, frameInfo, rotationBuffer, videoFrame.getRotation());
                VideoFrame encodedFram = new VideoFrame(rotationBuffer, newRotation, capTime);

                // The scaled and mirrored buffers are released once the rotated one exists; the
                // rotated buffer stays in use by encodedFram, which is released after encoding.
                buffer.release();
                flipBuffer.release();

                render.deliverBuffer("VideoSender_sendRotation_" + newRotation, frameInfo, rotationBuffer, newRotation);

                encodedFrameCount++;
                ProfileManager.getTracker().end(processEncodeTag);
 
                ProfileManager.getTracker().beginWithId("send", "encode_frame", getVideoTypeName(),
                        String.valueOf(encodedFram.getTimestampMs()), 200);
                
                int ret = nativeEncoder.encodeFrame(encodedFram);
                
                // 错误处理
                if (ret < 0){
                    // Error -13 from a hardware encoder switches the policy to software and marks
                    // the codec dirty, so the next frame re-registers in software; other errors
                    // are only logged.
                    if (isHardwareEncoding() && ret == -13) {
                        fallbackCount.incrementAndGet();
                        logWarn("encode failed, fallback to sw!");
                        synchronized (codecLock) {
                            VideoCodecPolicy.setEncoderHwMode(false);
                            VideoCodecPolicy.setEncodeOverride(false);
                            codecDirty = true;
                        }
                    }
                    logWarn("encode failed, " + ret);
                }
                encodedFram.release();
            }
        }
    }

    /**
     * Fills the sequence and key-frame fields on the shared encodedFrame, packs it into sendBuffer
     * and pushes it to the transport.
     */
    private void sendEncodedFrame(){
        threadChecker.checkIsOnValidThread();

        int protocolVersion = this.config.getProtocolVersion();

        // 记录发送计数器
        if (encodedFrame.frameType == 1 ) {
            // The counter advances only on key frames (type 1) and wraps to 0 on reaching 127, so
            // sequences run from 0 to 126: 126 advances to 127 and is reset to 0.
            frameCounter++;
            if (frameCounter == 127) {
                frameCounter = 0;
            }
        }

        // Delta frames carry the sequence of the key frame before them.
        encodedFrame.sequence = frameCounter;

        byte flag = 0;
        encodedFrame.flag = flag;
        encodedFrame.keyFrame = false;

        if (encodedFrame.frameType == 1) {
            encodedFrame.keyFrame = true;
        } else {
            if ((protocolVersion >= 1) && (flag & 1) != 0
                    && (encodedFrame.layer == 0 || encodedFrame.layer == 1)) {
                encodedFrame.keyFrame = true;
            }
        }

        if (sendBuffer == null || sendBuffer.length < encodedFrame.dataLen + 24) {
            sendBuffer = new byte[encodedFrame.dataLen + 24];
        }

        // 发包
        int len = packetizer.pack(encodedFrame, sendBuffer, protocolVersion);

        // A len of -1 from pack, or a null transport, drops the frame with a warning; key frames
        // are pushed with 2 in that argument instead of 1.
        if (transport != null && len != -1) {
            int neccp = encodedFrame.keyFrame ? 2 : 1;

            transport.pushData(sendBuffer, len, streamType.videoType(), neccp,
                    encodedFrame.encodeCostTimeMs, encodedFrame.frameCaptureIntervalMs);
            sentCount++;
        } else {
            logWarn("send drop, len = " + len);
        }
    }

    @Override
    public boolean isHardwareEncoding() {
        synchronized (codecLock) {
            // Hardware status comes from the last registered codec's type, not from the policy's
            // current mode.
            return VideoCodecPolicy.isHwLevel(videoCodec.getType());
        }
    }

    private boolean canFallbackSw() {
        synchronized (codecLock) {
            // True when the last registered codec has type 5; registerCodecSafe uses it to decide
            // on its final retry.
            return videoCodec.matchesType(5);
        }
    }

    /**
     * The effective fps is the lower of the sei-requested rate and the rate controller's target,
     * so 15 and 24 give 15. It takes frameLock, and onQosUpdate calls it while holding codecLock.
     */
    private int getTargetFps() {
        int fps = rateController.getTargetFps();
        synchronized (frameLock) {
            return Math.min(targetFps, fps);
        }
    }

    // 注册编码器，失败时依次降级重试
    private int registerCodecSafe(boolean fromQos, boolean useTex) {
        // Tries registration up to three times: as is; then, if the last codec was hardware, with
        // hardware mode and override turned off; then, if the codec now has type 5, with
        // EngineGlobals.audioEnabled cleared. It returns the last result, where 0 means success.
        logInfo("register codec safe fromQos: " + fromQos);
        int ret = registerCodec(fromQos, useTex);

        if (ret != 0) {
            // 硬件编码降级
            if (isHardwareEncoding()) {
                fallbackCount.incrementAndGet();
                logWarn("register codec failed, fallback to sw!");
                VideoCodecPolicy.setEncoderHwMode(false);
                VideoCodecPolicy.setEncodeOverride(false);

                ret = registerCodec(fromQos, useTex);
                if (ret != 0) {
                    logWarn("register codec failed again!");
                }
            }

            // 后备编码降级
            if (ret != 0 && canFallbackSw()) {
                EngineGlobals.audioEnabled = false;
                ret = registerCodec(fromQos, useTex);
                if (ret != 0) {
                    logWarn("register codec failed again!");
                }
            }
        }

        return ret;
    }

    /**
     * Runs before each encode. It first pushes pending fps and bitrate changes, then records the
     * wanted size and picks one action, in order of precedence: a full registration on a size or
     * rotation change or codecDirty, a qos-only registration, or an fps update. It returns 0 when
     * nothing changed.
     */
    private int updateCodecConfig(int targetW, int targetH, int rotation, boolean forceFps, boolean useTex) {
        threadChecker.checkIsOnValidThread();

        // 实时更新帧率和码率
        synchronized (codecLock) {
            if (fpsDirty) {
                getEncoderFps();
                fpsDirty = false;
            }

            if (bitrateDirty) {
                applyEncoderFps(bitrate);
                bitrateDirty = false;
            }
        }

        boolean forceRegister = false;
        boolean fromQos = false;

        synchronized (codecLock) {
            // 更新分辨率
            codecState.getCurrent().setSize(targetW, targetH, rotation);

            if (codecState.isSizeChanged()) {
                codecDirty = true;
            }

            if (codecDirty) {
               forceRegister = true;
            }

            // QOS 触发的编码参数更新需要使用当前的分辨率
            if (codecState.isQosChanged()) {
                // fromQos only matters when no full registration is needed, because a full
                // registration resets qos to 1 anyway.
                fromQos = true;
            }
        }

        int ret = 0 ;

        // 分辨率变化
        if (forceRegister) {
            synchronized (codecLock) {
                // codecDirty is cleared before registering so a listener that sets it during
                // registration is not overwritten; a failure restores it.
                codecDirty = false;
            }
            ret = registerCodecSafe(false, useTex);
            if (ret != 0) {
                synchronized (codecLock) {
                    codecDirty = true;
                }
            }
        } else if (fromQos) {
            ret = registerCodecSafe(true, useTex);
        } else if (forceFps) {
            ret = getEncoderFps();
        }

        return ret;
    }

    /**
     * Configures the native encoder from codecState.current under codecLock. It chooses the codec
     * for the oriented size, sets the alignment, picks the bitrate, builds codec-specific JSON
     * parameters and calls setSendCodec. Only a 0 result promotes current to applied.
     */
    private int registerCodec(boolean fromQos, boolean useTex){
        threadChecker.checkIsOnValidThread();
        logInfo("register codec, from qos: " + fromQos);

        int encodeFps = getTargetFps();

        // 是否需要纹理
        if (useTex) {
            // Texture input passes the shared EGL context to the encoder; buffer input passes
            // null.
            nativeEncoder.setHwAcceleration(config.getEglContext());
        } else {
            nativeEncoder.setHwAcceleration(null);
        }

        int returnCode;
        synchronized (codecLock) {
            VideoSenderShared.CodecInfo codecInfo = config.getCodecInfo();
            int protocalVersion = config.getProtocolVersion();

            boolean largeEnough = codecState.getCurrent().isLargeEnough();

            // 非 QOS 触发或缩放后尺寸过小时，不使用 qos 缩放
            if (!fromQos || !largeEnough) {
                // A full registration always encodes at qos 1, and a qos registration falls back
                // to qos 1 when the scaled size is under 1024 pixels; a 32x24 scaled size gives
                // 768 pixels, so qos is reset.
                if (!largeEnough) {
                    logError("pending param check failed: " + codecState.getCurrent().toString());
                }
                codecState.getCurrent().setQos(1.0f);
            }

            // 创建编码器，需要缩放分辨率
        videoCodec = VideoCodecPolicy.createEncoder(context, codecInfo.getVideoCodecType(),
                    codecState.getCurrent().getOrientedWidth(),
                    codecState.getCurrent().getOrientedHeight(),
                    this.streamType, EngineGlobals.audioEnabled
            );

            // The alignment is set after the codec is chosen and before the encode size is read,
            // because it changes the scaled size.
            applyCompatAlignment(useTex);

            int encodeWidth = codecState.getCurrent().getOrientedWidth();
            int encodeHeight = codecState.getCurrent().getOrientedHeight();

            // 初始化比特率指定分辨率数据
            if (!fromQos) {
                // Only full registrations take the bitrate from the table for the new size and
                // fps; qos registrations keep the current bitrate, which onQosUpdate may have
                // changed.
                BitrateTable.getInstance().configure(encodeWidth, encodeHeight, encodeFps, this.streamType.videoType());
                this.bitrate = BitrateTable.getInstance().getBitrate(this.streamType.videoType());
                logInfo("default video config:" + encodeWidth + "x" + encodeHeight + "@" + encodeFps + "@" + this.bitrate / 1000 + "kbps");
            }

            logDebug("register codec, pending: " + codecState.getCurrent().toString());

            int cpuLevel = VideoCodecPolicy.cpuTier();
            String cong = "";
            // Codec type 1 with protocol version 1 or later gets JSON parameters: one temporal
            // layer, one reference frame and an intra period equal to the fps, so 15 frames at 15
            // fps. Frame skipping needs codec support and a size level of at least 4. Other cases
            // pass an empty string.
            if (protocalVersion >= 1) {
                if (videoCodec.matchesType(1)) {
                    VideoEncoderParams configInstance = new VideoEncoderParams();
                    configInstance.temporalLayerNum = 1;
                    configInstance.intraPeriod = encodeFps;
                    configInstance.numRefFrame = 1;
                    configInstance.frameSkip = codecInfo.isFrameSkip() &&
                            VideoCodecPolicy.levelForSize(encodeWidth, encodeHeight) >= 4;
                    cong = configInstance.toJsonString();
                }
            }

            String codecLabel = videoCodec.getName() + (useTex ? "_tex" : "_buf");
            // 设置编码格式
            logInfo("register codec:" + codecLabel + "@" + encodeWidth + "x" + encodeHeight + "@" + encodeFps + "@" + this.bitrate / 1000 + "kbps@" + cpuLevel);
            textureMode = useTex;
            returnCode = nativeEncoder.setSendCodec(
                    videoCodec.getType(), encodeWidth, encodeHeight, encodeFps, this.bitrate, 5242880,
                    cpuLevel, codecInfo.isHighProfileSupported(), cong, this.streamType.videoType);

            // 注册失败
            if (returnCode < 0) {
                logWarn("registerSendCodec failed " + returnCode);
            }

            if (returnCode == 0) {
                // 应用配置
                codecState.applyPending();

                EncodeRes current = codecState.getApplied();

                logInfo("apply encode param applied: " + current);

                if (streamType == SenderManager.VideoType.High) {
                    ProfileManager.getSetter().setCodecName(codecLabel);
                    ProfileManager.getSetter().setResolution(current.getScaledWidth(),current.getScaledHeight());
                    ProfileManager.getSetter().setEncodeFps(encodeFps);
                }
            }

            // Both flags are cleared even on failure, since setSendCodec was just given the
            // current fps and bitrate.
            bitrateDirty = false;
            fpsDirty = false;
        }
        // 通知当前编码器类型
        if (frameObserver != null) {
            // Runs outside codecLock with the codec chosen above, even when registration failed.
            frameObserver.onVideoSenderCodecChanged(videoCodec.getType());
        }
        return returnCode;
    }

    private void applyCompatAlignment(boolean useTex) {
        // A configured alignment applies only to hardware encoding with buffer input; every other
        // case restores the default, so a value from an earlier registration does not carry over.
        if (isHardwareEncoding() && !useTex && ConfigStore.contains(ConfigKey.ENCODE_ALIGNMENT)) {
            int alignment = ConfigStore.getInt(ConfigKey.ENCODE_ALIGNMENT, VideoUtils.getDefaultAlignment());
            VideoUtils.setAlignment(alignment);
            codecState.getCurrent().onRotationChanged(alignment);

            if (alignment != VideoUtils.getDefaultAlignment()) {
                logInfo("alignment from Compat: " + alignment);
            }
        } else {
            VideoUtils.setAlignment(VideoUtils.getDefaultAlignment());
        }
    }

    public static VideoSendChannel create(Context context, SenderManager.VideoType type, VideoSenderShared shared, AudioFrameHandler transport, int fps) {
        return new VideoSendChannel(context, type, shared, transport, fps);
    }

    /**
     * The send thread must be started before runAndWait, which blocks until initNative has created
     * the native engine on that thread; the QOS listener is added only after that.
     */
    private VideoSendChannel(Context context, SenderManager.VideoType type, VideoSenderShared shared, AudioFrameHandler transport, int fps) {
        this.context = context;
        this.streamType = type;
        this.config = shared;
        this.transport = transport;
        this.frameObserver = shared.getVideoConfig();
        this.sendThread = new HandlerQueue("nrtc_video_tx_" + type.videoType(), -8);
        this.packetizer = new VideoPacketCodec.VideoPacker();
        this.rateController = new FpsController("VideoSender");
        this.rateController.setTraceId(type.videoType());
        this.rateController.setTargetFrameRate(fps);

        this.sendThread.start();
        this.threadChecker = new HandlerUtils.ThreadChecker();

        this.nativeEncoder = new VideoNative();

        this.sendThread.runAndWait(new InitTask(this, shared, type));

        // QOS 代码
        this.config.addListener(qosListener);
        rateController.resetWindow();
    }

    @Override
    public void dispose() {
        logInfo("dispose");

        // Native release runs on the send thread and completes before the thread quits; the
        // pending frame is cleared afterwards, so its retained references are released.
        this.sendThread.runAndWait(new ReleaseTask(this));

        synchronized (frameHolderLock) {
            pendingFrame.clearPending();
        }

        this.config.removeListener(qosListener);

        this.sendThread.quit();
        // The drop count is frames past the startup skip that were never handed to the encoder,
        // whether held back by the interval or by key-frame and intra-refresh requests.
        long drop = (inputFrameCount - encodedFrameCount);
        logInfo("statistics -> (send:" + sentCount + ", drop by qos:"+ drop +")");
    }

    private long getSessionTime() {
        return config.getSyncTime();
    }

    @Override
    public VideoFormat getEncodeParams(CaptureManager filter) {
        // Uses the applied oriented size, or 0x0 before any successful registration, and lets the
        // filter map it to a format.
        int width = 0;
        int height = 0;
        synchronized (codecLock) {
            int encodeWidth = codecState.getApplied().getOrientedWidth();
            int encodeHeight = codecState.getApplied().getOrientedHeight();
            if (encodeWidth * encodeHeight > 0) {
                width = encodeWidth;
                height = encodeHeight;
            }
        }

        return filter.getFormat(width, height);
    }

    /**
     * Re-registration is forced only when enabling while audio is off; disabling, or enabling with
     * audio on, only logs.
     */
    private void onSendingChanged(boolean enable, boolean audioOn) {
        boolean reset = !audioOn && enable;
        logInfo(" enable sending -> " + enable);
        if (reset) {
            synchronized (codecLock) {
                codecDirty = true;
            }
        }
    }

    /**
     * Same rule as onSendingChanged, driven by this stream's profile flag.
     */
    private void onPublishChanged(boolean enable, boolean audioOn) {
        boolean reset = !audioOn && enable;
        logInfo("[Subscribe] enable publish -> " + enable);
        if (reset) {
            synchronized (codecLock) {
                codecDirty = true;
            }
        }
    }

    private final VideoSenderShared.SenderSharedListener qosListener = new VideoSenderShared.SenderSharedListener() {
        @Override
        public void onRenderingChanged(boolean enable, boolean audioOn) {
            onSendingChanged(enable, audioOn);
        }

        @Override
        public void onProfileChanged(SenderManager.VideoType type, boolean enable, boolean audioOn) {
            // Profile changes for other stream types are ignored.
            if (VideoSendChannel.this.streamType != type) {
                return;
            }
            onPublishChanged(enable, audioOn);
        }

        @Override
        public void onCodecChanged(VideoSenderShared.CodecInfo info) {
            synchronized (codecLock) {
                codecDirty = true;
                logInfo("onSharedCodecInfoChanged : " + info);
            }
        }

        // A level change only marks the crop dirty; processFrame recomputes the crop target from
        // getFormatByType on the next frame.
        @Override
        public void onLevelChanged(int levelPlusOne, int fixedLevel) {
            synchronized (codecLock) {
                cropDirty = true;
                logInfo("set fixed crop ratio : " + levelPlusOne);
            }
        }
    };

    /**
     * Copies the encoder output into the reused frameBuffer; buffer must hold at least length
     * bytes.
     */
    private void packFrame(ByteBuffer buffer, int length, int width, int height, byte frameType, byte layer, long timestampMs, int rotatedDegree, int costMs) {
        threadChecker.checkIsOnValidThread();
        String sendPostTag = ProfileManager.getTracker().begin("send", "send_post", getVideoTypeName(), 300);
        // frameBuffer only grows, so a smaller frame reuses a larger array and dataLen, not the
        // array length, marks the payload.
        if (frameBuffer == null || frameBuffer.length < length) {
            frameBuffer = new byte[length];
        }

        // 读取数据到 encodeFrame
        buffer.rewind();
        // rewind and limit make the read start at 0 and stop at length whatever position the
        // encoder left; a length above the buffer's capacity makes limit throw
        // IllegalArgumentException.
        buffer.limit(length);
        buffer.get(frameBuffer, 0, length);

        // encodedFrame is one shared object that is overwritten on each callback, so it is sent
        // before this method returns.
        encodedFrame.width = width; encodedFrame.height = height;
        encodedFrame.dataLen = length;
        encodedFrame.data = frameBuffer;
        encodedFrame.frameType = frameType;
        encodedFrame.layer = layer;
        encodedFrame.timestampMs = timestampMs;
        encodedFrame.rotation = rotatedDegree;
        encodedFrame.encodeCostTimeMs = costMs;
        encodedFrame.frameCaptureIntervalMs = config.getFrameIntervalMs();

        // 发送数据
        if (isSendEnabled()){
            // Frames encoded only for local recording stop here without being packed or counted as
            // sent.
            sendEncodedFrame();
        }

        ProfileManager.getTracker().end(sendPostTag);
        ProfileManager.getTracker().endWithId("summary", "sdk_send", getVideoTypeName(), String.valueOf(timestampMs + EngineGlobals.startTime));
    }

    @Override
    public int onEncoded(ByteBuffer buffer, int length, int width, int height, byte frameType, byte layer, long timestampMs, int rotatedDegree, int costMs) {
        // Callback registered with the native encoder in initNative; it returns 0 after copying
        // and possibly sending the frame.
        ProfileManager.getTracker().duration("duration", "encode_duration", getVideoTypeName(), 0);
        ProfileManager.getTracker().endWithId("send", "encode_frame", getVideoTypeName(), String.valueOf(timestampMs));
        threadChecker.checkIsOnValidThread();

        packFrame(buffer, length, width, height, frameType, layer, timestampMs, rotatedDegree, costMs);

        return 0;
    }

    @Override
    public void onEncodeControl(int isKeyframe, int factor) {
        // Factor 0 sets or clears the key-frame request and factor 1 the intra-refresh request.
        // Any other factor sets the encode interval when isKeyframe is 1 and clears it when
        // isKeyframe is 0; other isKeyframe values leave the interval unchanged.
        if (factor == 0) {
            keyFrameRequested.set(isKeyframe == 1);
        } else if (factor == 1) {
            intraRefreshRequested.set(isKeyframe == 1);
        } else {
            if (isKeyframe == 1) {
                keyFrameInterval = factor;
            } else if (isKeyframe == 0) {
                keyFrameInterval = -1;
            }
        }
    }

    @Override
    public void onQosUpdate(int br, int frameRate, float qos) {
        // Only positive values that differ from the current ones mark bitrate or fps dirty. qos is
        // always stored in the pending state and takes effect when processFrame next calls
        // updateCodecConfig, which re-registers at the new scale.
        synchronized (codecLock) {
            if (br > 0 && br != bitrate) {
                this.bitrate = br;
                bitrateDirty = true;
            }

            if (frameRate > 0 && frameRate != getTargetFps()) {
                rateController.setTargetFrameRate(frameRate);
                fpsDirty = true;
            }

            codecState.getCurrent().setQos(qos);
        }
    }

    @Override
    public int encodeFrame(CaptureManager filter, SenderRenderer presenter, FrameContext frameInfo, VideoFrame videoFrame, int sei) {
        // Runs on the caller's thread and returns at once; encoding happens later on the send
        // thread.
        String videoTag = ProfileManager.getTracker().beginMultiThread("send", "video_proc_post", getVideoTypeName(), 101);
        synchronized (frameHolderLock) {
            // An unprocessed frame is replaced, not queued, so when the send thread falls behind
            // the older frames are dropped and counted as buffer drops.
            if (pendingFrame.hasPending) {
                rateController.onDropByBuffer();
                pendingFrame.clearPending();
            }

            pendingFrame.setPending(videoFrame, frameInfo);
        }

        // 处理数据
        sendThread.post(new EncodeTask(this, videoTag, filter, presenter, sei));

        // Always returns 0; encode errors are only logged on the send thread.
        return 0;
    }

    @Override
    public void setCropDirty(boolean cropDirty) {
        // Forces the crop target to be recomputed on the next frame, and resets the rate
        // controller's report multiplier.
        synchronized (codecLock) {
            this.cropDirty = cropDirty;
        }

        rateController.resetReportMultiplier();
    }

    /**
     * Runs on the send thread for each EncodeTask. Ownership of the pending references moves here:
     * hasPending is cleared without releasing, and after processing the frame is released and the
     * context ended. A task that finds the slot empty, because an earlier task already took the
     * frame, does nothing.
     */
    void encodePendingFrame(String videoTag, CaptureManager filter, SenderRenderer presenter, int sei) {
        ProfileManager.getTracker().end(videoTag);
        VideoFrame videoFrame = null;
        FrameContext frameInfo = null;
        boolean hasPending = false;

        synchronized (frameHolderLock) {
            if (pendingFrame.hasPending) {
                videoFrame = pendingFrame.frame;
                frameInfo = pendingFrame.frameInfo;
                pendingFrame.hasPending = false;
                hasPending = true;
            }
        }

        if (hasPending) {
            processFrame(filter, presenter, frameInfo, videoFrame, sei);
            videoFrame.release();
            frameInfo.endUse();
        }
    }

    /**
     * Detaches the render and recording hooks by passing 0 before disposing of the native encoder.
     */
    void releaseNative() {
        nativeEncoder.setRender(0L);
        nativeEncoder.registerRecording(0L);
        nativeEncoder.dispose();
    }

    /**
     * Runs on the send thread through InitTask. It creates the native engine, registers this
     * channel as the encoded-frame callback and attaches the sender stats of the given stream type
     * for recording, then detaches the thread checker.
     */
    void initNative(VideoSenderShared shared, SenderManager.VideoType type) {
        //初始化编码引擎
        nativeEncoder.createEngine(0L);
        // callback
        nativeEncoder.setEncodedCallback(this);
        // 录制
        nativeEncoder.registerRecording(shared.getSenderStat(type));
        threadChecker.detachThread();
    }

    /**
     * Asks the encoder for a key frame now; flush reaches it through FlushTask on the send thread.
     */
    void flushEncoder() {
        nativeEncoder.requestKeyFrameNow();
    }

    @Override
    public EncodeStatInfo getEncodeStats() {

        // Returns null when the native side has no stats; otherwise the stats object is filled
        // from this channel, and fallbackCount is reset to 0 on each call.
        EncodeStatInfo info = nativeEncoder.getEncodeStats();
        CodecNameMapper.HwCodecSetting codec = this.videoCodec;
        if ( info != null ) {
            info.setEncodeBitrate(fallbackCount.getAndSet(0));
            info.setEncodeDelay(codec != null ? codec.getType() : 1);
        }

        return info;
    }

    @Override
    public boolean isTextureMode() {
        return this.textureMode;
    }
    
    /**
     * Log helpers tag each message with this channel's stream type.
     */
    private void logInfo(String info) {
        Trace.logInfo(TAG, streamType.videoType, info);
    }

    private void logDebug(String log) {
        Trace.logDebug(TAG, streamType.videoType, log);
    }

    private void logWarn(String log) {
        Trace.logError(TAG, streamType.videoType, log);
    }
    private void logError(String log) {
        Trace.logWarn(TAG, streamType.videoType, log);
    }
}
