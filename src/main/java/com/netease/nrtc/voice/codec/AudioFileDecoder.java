/*
 * Decodes the first audio track in a file whose MIME type is not blacklisted in config, using
 * MediaExtractor for input and MediaCodec for decoding, one input and one output step per
 * decodeFrame call. Setup runs on the caller's thread through initBlock, or on a private
 * HandlerThread through initUnblock, and moves status from IDLE to PREPARING and then to READY or
 * ERROR. seekTo only records a target in pendingSeekUs, and the next decodeFrame applies it.
 * release runs on the worker thread when one exists; while decodeFrame is running, releaseInternal
 * returns early and decodeFrame calls release again when it ends. Each decoded frame is copied
 * into a reused direct buffer that callers read through getOutputBuffer once isOutputReady is
 * true.
 */
package com.netease.nrtc.voice.codec;

import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.netease.nrtc.config.ConfigKey;
import com.netease.nrtc.config.ConfigStore;
import com.netease.nrtc.base.DeviceUtils2;
import com.netease.nrtc.base.LooperUtils;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.yunxin.base.annotation.IntDef;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.nrtc.base.HandlerUtils.ThreadUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 音频文件解码类
 */
@Keep
public class AudioFileDecoder {
    private static final String TAG = "AudioFileDecoder";
    /**
     * Values returned by getStatus; initBlock and initUnblock go ahead only from IDLE, and
     * releaseInternal always returns the decoder to IDLE.
     */
    private static final int STATUS_IDLE = -2;
    private static final int STATUS_PREPARING = 1;
    private static final int STATUS_READY = 0;
    private static final int STATUS_ERROR = -1;
    private MediaCodec codec;
    private volatile MediaExtractor extractor;
    private volatile MediaFormat trackFormat;
    /**
     * inputEnded is set once the end-of-stream buffer has been queued, and outputEnded once the
     * last frame has been dequeued; rewind, a consumed seek and releaseInternal clear them.
     */
    private boolean inputEnded = false;
    private boolean outputEnded = false;
    /**
     * True only when the most recent decodeFrame call copied a frame into outputBuffer; each call
     * clears it before it dequeues output.
     */
    private boolean outputReady = false;
    /**
     * Null when there is no worker thread, in which case release runs inline; it is cleared once
     * the worker looper quits.
     */
    private volatile Handler workHandler;
    private HandlerThread decodeThread;
    /**
     * Reused between frames and reallocated only when a frame is larger than its capacity.
     */
    private ByteBuffer outputBuffer;
    // 状态
    @IntDef({STATUS_IDLE, STATUS_PREPARING, STATUS_READY, STATUS_ERROR})
    private volatile int status = STATUS_IDLE;

    /**
     * Guarded by the monitor of this object; release sets it and only the end of releaseInternal
     * clears it, so a release deferred during decoding is retried.
     */
    private boolean releaseRequested;

    /**
     * 解码进行中的标记, release时若正在解码则推迟到本次解码结束后再释放
     */
    private volatile boolean decoding;
    /**
     * -1 means no seek is pending; decodeFrame takes the value with getAndSet(-1), so when several
     * seeks come between two frames only the last one is applied.
     */
    private AtomicLong pendingSeekUs = new AtomicLong(-1);
    /**
     * Largest sample timestamp queued so far; it lets decodeFrame detect the end of output when
     * the codec never reports an end-of-stream flag.
     */
    private long lastInputTimeUs;

    /**
     * 初始化file decoder(阻塞)
     * @param file 音频文件
     * @return 初始化结果
     */
    @Keep
    public boolean initBlock(File file) {
        // Preparation runs synchronously, so the result is READY or ERROR as soon as
        // prepareDecoder returns.
        if (status != STATUS_IDLE) {
            return false;
        }
        if (!file.exists()) {
            Trace.logError(TAG, "init audio decoder error, file is not exists!");
            return false;
        }
        prepareDecoder(file.getAbsolutePath());
        return status == STATUS_READY;
    }

    /**
     * 初始化file decoder(非阻塞)
     * @param path 音频文件路径
     * @return 初始化结果
     */
    @Keep
    public boolean initUnblock(String path) {
        if (StringUtils.isEmpty(path)) {
            Trace.logError(TAG, "init audio decoder error, path is empty!");
            return false;
        }
        // A queued release ends by quitting the worker looper, so joining the thread for up to
        // 1000 ms lets that release finish before status is checked.
        if (isReleaseRequested()) {
            // 前一次的释放还没完成, 这里需要等待
            ThreadUtils.join(decodeThread, 1000L);
            Trace.logWarn(TAG, "init audio decoder , but pre is release ing , so wait");
        }
        // This check comes after the wait because a finished release is what sets status back to
        // IDLE.
        if (status != STATUS_IDLE) {
            return false;
        }
        // An existing worker thread is reused; a new one is created only after a release has
        // cleared the handler.
        if (null == workHandler) {
            decodeThread = new HandlerThread("audio_file_decoder_prepare");
            decodeThread.start();
            workHandler = new Handler(decodeThread.getLooper());
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                prepareDecoder(path);
            }
        });
        // True only means preparation was queued; callers poll getStatus until it leaves
        // PREPARING.
        return true;
    }
    /**
     * 准备解码器
     * @param path 音频文件路径
     * @return 是否成功
     */
    private boolean prepareDecoder(String path) {
        // Drops any seek left over from an earlier session, so it cannot apply to the new file.
        pendingSeekUs.set(-1);

        status = STATUS_PREPARING;
        lastInputTimeUs = 0;

        try {
            //setup input
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            //取消选择所有轨道
            int trackCount = extractor.getTrackCount();
            // Every track is unselected first so that readSampleData returns samples only from the
            // single track chosen below.
            for (int i = 0; i < trackCount; i++) {
                extractor.unselectTrack(i);
            }
            //读取配置中的解码器mime黑名单
            List<String> hardcodeDecoderBlackList = null;
            if (ConfigStore.has(ConfigKey.DECODER_MIME_BLACKLIST)) {
                hardcodeDecoderBlackList = ConfigStore.getList(ConfigKey.DECODER_MIME_BLACKLIST);
            }
            //只选择第一个音频轨道,并创建解码器

            for (int i = 0; i < trackCount; i++) {
                // Assigned for each inspected track; when the loop breaks, it holds the chosen
                // track's format, which the getters below read.
                trackFormat = extractor.getTrackFormat(i);
                final String mime = trackFormat.getString(MediaFormat.KEY_MIME);

                if (mime.contains("audio/") && (null == hardcodeDecoderBlackList || !hardcodeDecoderBlackList.contains(mime))) {
                    extractor.selectTrack(i);

                    //根据mime类型创建相应的解码器
                    if (DeviceUtils2.isAtLeastLollipop()) {
                        final MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                        final String codecName = mediaCodecList.findDecoderForFormat(trackFormat);
                        if (StringUtils.isNotEmpty(codecName)) {
                            codec = MediaCodec.createByCodecName(codecName);
                            Trace.logInfo(TAG, "create codec by name: " + codecName);
                        }
                    }

                    if (null == codec) {
                        codec = MediaCodec.createDecoderByType(mime);
                        Trace.logInfo(TAG, "create codec by type: " + mime);
                    }
                    if (null != codec) {
                        // No surface, no crypto and flags 0, so the codec is configured as a
                        // decoder that writes to ByteBuffers.
                        codec.configure(trackFormat, null, null, 0);
                        Trace.logInfo(TAG, "configure codec:" + trackFormat.toString());
                        break;
                    }
                }
            }
            // If no track produced a codec, execution falls through to ERROR without throwing.
            if (null != codec) {
                codec.start();
                status = STATUS_READY;
                return true;
            }
        } catch (Exception e) {
            Trace.logError(TAG, "init audio decoder exception, " + e.getMessage());
            // When a worker handler exists, the release is queued behind this task, so status
            // reads ERROR until the release runs and resets it to IDLE; without a handler it runs
            // inline, and the ERROR set below is final.
            release();
        }

        status = STATUS_ERROR;
        return false;
    }

    /**
     * 释放资源
     */
    @Keep
    public void release() {
        Trace.logInfo(TAG, "release file decoder");
        // The flag is raised before any work so that a decodeFrame running concurrently sees it
        // and repeats the release when it ends.
        setReleaseRequested(true);
        Handler handler = workHandler;
        if (null == handler) {
            releaseInternal();
        } else {
            handler.post(new DecoderReleaseTask(this));
        }
    }

    /**
     * Frees the codec, the extractor and the worker looper, then resets all per-session state; it
     * must run when no decodeFrame call is in progress.
     */
    private void releaseInternal() {
        // Returns while releaseRequested is still true; decodeFrame calls release at its end,
        // which reaches this method again.
        if (decoding) {
            Trace.logInfo(TAG, "release inner file decoder , decoding , return ");
            return;
        }
        try {
            if (null != codec) {
                if (DeviceUtils2.isAtLeastJellyBeanMr2()) {
                    Trace.logInfo(TAG, "release codec:" + codec.getName());
                } else {
                    Trace.logInfo(TAG, "release codec");
                }
                // stop sits in try/finally so the codec is still released and the field cleared
                // even if stop throws.
                try {
                    codec.stop();
                } finally {
                    MediaCodec released = codec;
                    codec = null;
                    released.release();
                }
            }
        } catch (Exception e) {
            Trace.logError(TAG, "release MediaCodec exception:" + e.getMessage());
        }
        if (null != extractor) {
            extractor.release();
            extractor = null;
        }
        if (null != workHandler) {
            // Quitting the looper ends decodeThread, which initUnblock joins while a release is
            // pending.
            LooperUtils.quitLooper(workHandler);
            workHandler = null;
        }
        trackFormat = null;
        inputEnded = false;
        outputEnded = false;
        outputReady = false;
        // The flag is cleared only after every resource is freed, and IDLE is set last so a new
        // init cannot begin midway through.
        setReleaseRequested(false);
        status = STATUS_IDLE;
    }

    private void setReleaseRequested(boolean requested) {
        synchronized (this) {
            releaseRequested = requested;
        }
    }

    /**
     * 获取声道数量
     * @return 声道数量
     */
    @Keep
    public int getChannelCount() {
        // Returns -1 when no format is held, for example before init or after release.
        if (null == trackFormat) {
            return -1;
        }
        return trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    /**
     * 获取采样率
     * @return 采样率
     */
    @Keep
    public int getSampleRate() {
        if (null == trackFormat) {
            return -1;
        }
        return trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    /**
     * 获取时长(us)
     * @return 时长
     */
    @Keep
    public long getDurationUs() {
        if (null == trackFormat) {
            return -1;
        }
        return trackFormat.getLong(MediaFormat.KEY_DURATION);
    }

    /**
     * 获取当前播放的进度
     * @return 当前位置(us)
     */
    @Keep
    public long getCurrentUs() {
        if (null == extractor) {
            return -1;
        }
        // Reports the timestamp of the next sample the extractor will read, which runs ahead of
        // decoded output; MediaExtractor gives -1 once no samples are left.
        return extractor.getSampleTime();
    }

    /**
     * 重播
     */
    @Keep
    public void rewind() {
        // The seek is only queued, but the end flags are cleared at once, so isOutputEnded reads
        // false even before the next decodeFrame.
        seekTo(0);
        inputEnded = false;
        outputEnded = false;
        outputReady = false;
    }

    /**
     * 跳转到的指定位置
     * @param timeUs 时间戳(us)
     * @return 是否成功
     */
    @Keep
    public boolean seekTo(long timeUs) {
        if (!isDecoderReady()) {
            return false;
        }
        // Negative targets are clamped to 0, so -5 becomes 0; decodeFrame seeks with
        // SEEK_TO_NEXT_SYNC, so playback resumes at or after the target.
        if (timeUs > 0) {
            pendingSeekUs.set(timeUs);
        } else {
            pendingSeekUs.set(0);
        }
        return true;
    }

    private boolean isReleaseRequested() {
        synchronized (this) {
            return releaseRequested;
        }
    }

    /**
     * 获取当前状态
     * @return 状态
     */
    @Keep
    public int getStatus() {
        return status;
    }

    /**
     * 判断输出是否已经准备好了
     * @return 输出是否已经准备好了
     */
    @Keep
    public boolean isOutputReady() {
        return outputReady;
    }

    /**
     * 获取解码后的音频数据
     * @return 解码后的音频数据
     */
    @Keep
    public ByteBuffer getOutputBuffer() {
        return outputBuffer;
    }

    /**
     * 输出是否已经结束
     * @return 输出是否已经结束
     */
    public boolean isOutputEnded() {
        return outputEnded;
    }

    /**
     * 判断是否解码器已经准备好了
     * @return 是否已经准备好了
     */
    private boolean isDecoderReady() {
        return status == STATUS_READY;
    }

    /**
     * 解码
     * @return 是否还有后续输出
     */
    @Keep
    public boolean decodeFrame() {
        // Raised first so that a releaseInternal on the worker thread defers instead of freeing
        // the codec while it is in use.
        decoding = true;
        if (isReleaseRequested()) {
            decoding = false;
            // decoding is already false, so a release with no worker thread completes inside this
            // call.
            release();
            return false;
        }
        if (!isDecoderReady()) {
            decoding = false;
            return false;
        }

        final long seekUs = pendingSeekUs.getAndSet(-1);
        if (seekUs >= 0) {
            extractor.seekTo(seekUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
            // Flushing discards buffers queued before the seek so that no frames from before the
            // jump come out, and the end flags are reset so decoding continues.
            codec.flush();
            inputEnded = false;
            outputEnded = false;
        }

        if (!inputEnded) {
            // Timeout 0 makes this non-blocking; at most one input buffer is fed per call, and a
            // negative index just skips input this round.
            final int inputIndex = codec.dequeueInputBuffer(0);
            if (inputIndex >= 0) {
                final ByteBuffer inputBuffer;
                if (DeviceUtils2.isAtLeastLollipop()) {
                    inputBuffer = codec.getInputBuffer(inputIndex);
                } else {
                    ByteBuffer[] inputBuffers = codec.getInputBuffers();
                    inputBuffer = inputBuffers[inputIndex];
                }
                assert inputBuffer != null;

                int numBytes = extractor.readSampleData(inputBuffer, 0);
                // readSampleData returns a negative value at the end of the track, so an empty
                // buffer with the end-of-stream flag is queued instead.
                if (numBytes <= 0) {
                    numBytes = 0;
                    inputEnded = true;
                }
                final long sampleTime = extractor.getSampleTime();

                //记录已送入解码器的最大时间戳
                if (lastInputTimeUs < sampleTime) {
                    lastInputTimeUs = sampleTime;
                }

                int flags = extractor.getSampleFlags();
                if (inputEnded) {
                    flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                }
                codec.queueInputBuffer(inputIndex, 0, numBytes,
                        sampleTime, flags);
                // Moves the extractor forward only after the sample has been queued, so
                // getCurrentUs reports the next unread sample.
                extractor.advance();
            } else {
                Trace.logDebug(TAG, "decoder dequeue input buffer error : " + inputIndex);
            }
        }
        if (!outputEnded) {
            final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            final int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            // Cleared before the switch so that every path except a copied frame leaves it false.
            outputReady = false;
            switch (outputIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Trace.logDebug(TAG, "decode:INFO_OUTPUT_BUFFERS_CHANGED");
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    Trace.logInfo(TAG, "decode:INFO_OUTPUT_FORMAT_CHANGED");
                    Trace.logInfo(TAG, "decode output new format:" + codec.getOutputFormat().toString());
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    Trace.logDebug(TAG, "decode:INFO_TRY_AGAIN_LATER");
                    break;
                default:
                    if (outputIndex >= 0) {
                        // The frame that carries the end flag is still copied below; the pts check
                        // also ends output, for example when the last queued input was 9,980,000
                        // us and a frame with that pts is dequeued.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                            outputEnded = true;
                        } else if (inputEnded && bufferInfo.presentationTimeUs >= lastInputTimeUs) { //最后一帧的未处理帧(文件里的数据帧)
                            outputEnded = true;
                        }
                        // On Lollipop and later, getOutputBuffer returns a buffer whose position
                        // and limit already cover the valid data; the older array buffers need
                        // bufferInfo.size as the length.
                        if (DeviceUtils2.isAtLeastLollipop()) {
                            final ByteBuffer buffer = codec.getOutputBuffer(outputIndex);
                            copyOutput(buffer);
                        } else {
                            ByteBuffer[] buffers = codec.getOutputBuffers();
                            final ByteBuffer byteBuffer = buffers[outputIndex];
                            copyOutput(byteBuffer, bufferInfo.size);
                        }
                        // The buffer goes back to the codec unrendered, after its data has been
                        // copied out.
                        codec.releaseOutputBuffer(outputIndex, false);
                        outputReady = true;
                    } else {
                        Trace.logError(TAG, "decoder dequeue output buffer error : " + outputIndex);
                    }
                    break;
            }
        }
        // Cleared before the release check, so a release requested during this call now runs
        // releaseInternal in full.
        decoding = false;
        if (isReleaseRequested()) {
            release();
        }
        return !outputEnded;
    }

    private void copyOutput(ByteBuffer bb) {
        // Grows only when needed; with capacity 4096, an 8192-byte frame allocates 8192, and a
        // later 2048-byte frame reuses that buffer with its limit set to 2048.
        if (null == outputBuffer || outputBuffer.capacity() < bb.limit()) {
            if (null != outputBuffer) {
                outputBuffer.clear();
                outputBuffer = null;
            }
            outputBuffer = ByteBuffer.allocateDirect(bb.limit());
        }
        outputBuffer.position(0);
        outputBuffer.limit(bb.limit());
        // After put, the position equals the limit, so readers need to reset the position before
        // they read.
        outputBuffer.put(bb);
    }

    private void copyOutput(ByteBuffer bb, int len) {
        if (null == outputBuffer || outputBuffer.capacity() < len) {
            if (null != outputBuffer) {
                outputBuffer.clear();
                outputBuffer = null;
            }
            outputBuffer = ByteBuffer.allocateDirect(len);
        }
        outputBuffer.position(0);
        outputBuffer.limit(len);
        // Limits the source to the first len bytes, because array buffers from older APIs do not
        // have their limit set by the codec.
        bb.limit(len);
        bb.position(0);
        outputBuffer.put(bb);
    }

    /**
     * Package-private entry point that runs prepareDecoder directly on the calling thread.
     */
    final void open(String path) {
        prepareDecoder(path);
    }

    /**
     * Called by DecoderReleaseTask on the worker thread.
     */
    final void releaseFromWorker() {
        releaseInternal();
    }
}
