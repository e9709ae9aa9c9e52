/*
 * Decodes the first usable audio track of a media file into raw output bytes, one small step per
 * decodeFrame call, using MediaExtractor to read samples and MediaCodec to decode them. Setup goes
 * through openFile, either on the caller's thread (initBlock) or on a new thread (initUnblock),
 * and moves the volatile status from NOT_INIT through PREPARING to READY or ERROR. Once READY, the
 * caller calls decodeFrame in a loop and, whenever isOutputReady is true, reads the copied bytes
 * from getOutputBuffer. Seeks requested on the main thread are queued in a TaskQueue and run at
 * the start of the next decodeFrame, on the thread that drives decoding. release returns
 * everything to NOT_INIT so init can be called again.
 */
package com.netease.nrtc.voice.codec;

import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Looper;

import com.netease.nrtc.base.ApiLevel;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.annotation.IntDef;
import com.netease.nrtc.base.annotation.KeepAnnotation;
import com.netease.nrtc.compat2.CompatManager;
import com.netease.nrtc.compat2.ConfigKeys;
import com.netease.nrtc.utility.TaskQueue;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

@KeepAnnotation
public class AudioFileDecoder {

    /**
     * Status values: only NOT_INIT lets an init start, and only READY lets seekTo and decodeFrame
     * do work; ERROR stays after a failed open until release resets it to NOT_INIT.
     */
    private static final int AAC_DECODER_STATE_NOT_INIT = -2;
    private static final int AAC_DECODER_STATE_READY = 0;
    private static final int AAC_DECODER_STATE_ERROR = -1;
    private static final int AAC_DECODER_STATE_PREPARING = 1;
    /**
     * Package-private so SeekTask can seek the extractor and flush the codec directly.
     */
    MediaCodec codec;
    MediaExtractor extractor;
    /**
     * Created anew by each openFile; holds seek tasks queued from the main thread until
     * decodeFrame drains them.
     */
    private TaskQueue taskQueue;
    private MediaFormat format;
    /**
     * Reusable direct buffer that receives each decoded frame's bytes; it is reallocated only when
     * a frame is larger than its capacity.
     */
    private ByteBuffer outputBuffer;
    /**
     * inputEnded stops feeding once the extractor has no more samples, and outputEnded stops
     * draining once the codec emits end-of-stream; seeking and rewinding clear both so decoding
     * resumes.
     */
    private boolean inputEnded = false;
    private boolean outputEnded = false;
    /**
     * True only right after decodeFrame copied a frame into outputBuffer; each output attempt
     * resets it first.
     */
    private boolean outputReady = false;
    /**
     * Volatile because the prepare thread started by initUnblock writes it while the caller polls
     * getStatus.
     */
    @IntDef({AAC_DECODER_STATE_NOT_INIT, AAC_DECODER_STATE_PREPARING, AAC_DECODER_STATE_READY, AAC_DECODER_STATE_ERROR})
    private volatile int status = AAC_DECODER_STATE_NOT_INIT;

    public AudioFileDecoder() {
    }

    /**
     * Opens the file synchronously and reports whether the decoder reached READY; a missing file,
     * or a status other than NOT_INIT (preparing, ready, or failed without release), yields false.
     */
    @SuppressWarnings("unused")
    @KeepAnnotation
    public boolean initBlock(File file) {
        if (status != AAC_DECODER_STATE_NOT_INIT) {
            return false;
        }
        if (!file.exists()) {
            Trace.e("AudioFileDecoder", "init audio decoder error, file is not exists!");
            return false;
        }
        String path = file.getAbsolutePath();
        openFile(path);
        return status == AAC_DECODER_STATE_READY;
    }

    /**
     * Starts openFile on a separate thread and returns true at once, which means only that
     * preparation began; the caller has to poll getStatus for READY or ERROR. An empty path or a
     * status other than NOT_INIT returns false without starting a thread.
     */
    @KeepAnnotation
    public boolean initUnblock(String path) {
        if (status != AAC_DECODER_STATE_NOT_INIT) {
            return false;
        }
        if (StringUtils.isEmpty(path)) {
            Trace.e("AudioFileDecoder", "init audio decoder error, path is empty!");
            return false;
        }
        new Thread(new OpenFileTask(this, path), "audio_file_decoder_prepare").start();
        return true;
    }

    /**
     * 阻塞
     */
    final boolean openFile(String path) {
        // PREPARING is set before any work so a second init call during preparation is rejected.
        // The method ends with READY or ERROR: on an exception, release first resets state to
        // NOT_INIT and the last lines then write ERROR over it, so release must be called again
        // before retrying.
        status = AAC_DECODER_STATE_PREPARING;
        try {
            taskQueue = new TaskQueue();
            // 打开文件
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            //初始化全部关闭
            int trackCount = extractor.getTrackCount();
            // Deselects every track so only the audio track chosen below delivers samples to
            // readSampleData.
            for (int i = 0; i < trackCount; i++) {
                extractor.unselectTrack(i);
            }
            // Optional MIME types to skip, taken from compat configuration; null means nothing is
            // excluded.
            List<String> mimeBlacklist = null;
            if (CompatManager.isEnabled(ConfigKeys.audioDecoderMimeBlacklist)) {
                //noinspection unchecked
                mimeBlacklist = CompatManager.getList(ConfigKeys.audioDecoderMimeBlacklist);
            }
            //打开音频轨道
            for (int index = 0; index < trackCount; index++) {
                // The format field is overwritten for each examined track; once a codec is
                // configured it holds the chosen track's format, which the sample-rate, channel
                // and duration getters read.
                format = extractor.getTrackFormat(index);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // 跳过非音频轨道和黑名单中的类型
                if (!mime.contains("audio/") || (mimeBlacklist != null && mimeBlacklist.contains(mime))) {
                    continue;
                }
                // 选中音频Track
                extractor.selectTrack(index);
                // 创建Audio解码器
                if (ApiLevel.isAtLeast(21)) {
                    // On API 21 and above, asks the platform codec list for a decoder matching the
                    // full format; if no name comes back, codec stays null and the by-type lookup
                    // below is used.
                    MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                    String codecName = codecList.findDecoderForFormat(format);
                    if (StringUtils.isNotEmpty(codecName)) {
                        codec = MediaCodec.createByCodecName(codecName);
                        Trace.i("AudioFileDecoder", "create codec by name: " + codecName);
                    }
                }
                if (codec == null) {
                    codec = MediaCodec.createDecoderByType(mime);
                    Trace.i("AudioFileDecoder", "create codec by type: " + mime);
                }
                if (codec != null) {
                    // 设置解码器的输入
                    codec.configure(format, null, null, 0);
                    Trace.i("AudioFileDecoder", "configure codec:" + format.toString());
                    // Stops at the first audio track for which a codec was created and configured;
                    // later audio tracks are ignored.
                    break;
                }
            }
            // If no audio track qualified, codec is still null and control falls through to ERROR.
            if (codec != null) {
                codec.start();
                status = AAC_DECODER_STATE_READY; //运行状态，解码器可用
                return true;
            }
        } catch (Exception e) {
            Trace.e("AudioFileDecoder", "init audio decoder exception, " + e.getMessage());
            release();
        }
        status = AAC_DECODER_STATE_ERROR;
        return false;
    }

    /**
     * Tears down codec and extractor and resets the flags and status to NOT_INIT, the only route
     * from READY or ERROR back to a state where init is accepted. It can be called in any state;
     * null members are skipped.
     */
    @SuppressWarnings("WeakerAccess")
    @KeepAnnotation
    public void release() {
        Trace.i("AudioFileDecoder", "release file decoder");
        try {
            if (codec != null) {
                if (ApiLevel.isAtLeast(18)) {
                    Trace.i("AudioFileDecoder", "release codec:" + codec.getName());
                } else {
                    Trace.i("AudioFileDecoder", "release codec");
                }
                // The finally block releases the codec even if stop throws, and clears the field
                // first so a failing release still leaves codec null.
                try {
                    codec.stop();
                } finally {
                    MediaCodec released = codec;
                    codec = null;
                    released.release();
                }
            }
        } catch (Exception e) {
            Trace.e("AudioFileDecoder", "release MediaCodec exception:" + e.getMessage());
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        // Marking the shared queue released lets a seekTo that already passed its ready check skip
        // queuing or running its seek.
        if (taskQueue != null) {
            taskQueue.released = true;
        }
        format = null;
        inputEnded = false;
        outputEnded = false;
        outputReady = false;
        status = AAC_DECODER_STATE_NOT_INIT;
    }

    @SuppressWarnings("unused")
    @KeepAnnotation
    public int getChannelCount() {
        // The three format getters return -1 when no format is stored, for example before openFile
        // or after release.
        if (format == null) {
            return -1;
        }
        return format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    @SuppressWarnings("WeakerAccess")
    @KeepAnnotation
    public int getSampleRate() {
        if (format == null) {
            return -1;
        }
        return format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    @SuppressWarnings("unused")
    @KeepAnnotation
    public long getDurationUs() {
        if (format == null) {
            return -1;
        }
        return format.getLong(MediaFormat.KEY_DURATION);
    }

    @SuppressWarnings("unused")
    @KeepAnnotation
    public long getCurrentUs() {
        // Returns the extractor's position in microseconds, which MediaExtractor reports as -1
        // once no sample is left; -1 also means the file is not open.
        if (extractor == null) {
            return -1L;
        }
        return extractor.getSampleTime();
    }

    @SuppressWarnings("unused")
    @KeepAnnotation
    public void rewind() {
        // Unlike seekTo, also clears outputReady so a frame copied before the rewind is not
        // reported as fresh.
        seekTo(0);
        inputEnded = false;
        outputEnded = false;
        outputReady = false;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    @KeepAnnotation
    public boolean seekTo(long timeUs) {
        if (!isDecoderReady()) {
            return false;
        }
        TaskQueue queue = taskQueue;
        Runnable task = new SeekTask(this, timeUs);
        if (!queue.released) {
            // 主线程的调用先入队，在decodeFrame中执行
            if (Looper.getMainLooper() == Looper.myLooper()) {
                // Locked because decodeFrame moves pending tasks on the decoding thread; several
                // queued seeks all run, in the order they were offered.
                synchronized (queue.lock) {
                    queue.pending.remove(task);
                    queue.pending.offer(task);
                }
            } else {
                task.run();
            }
            // Clearing the end flags lets decodeFrame feed and drain again after a seek from
            // end-of-stream, even before a deferred seek has run.
            inputEnded = false;
            outputEnded = false;
        }
        return true;
    }

    @KeepAnnotation
    public int getStatus() {
        return status;
    }

    @SuppressWarnings("WeakerAccess")
    @KeepAnnotation
    public boolean isOutputReady() {
        return outputReady;
    }

    @SuppressWarnings("WeakerAccess")
    @KeepAnnotation
    public ByteBuffer getOutputBuffer() {
        return outputBuffer;
    }

    private boolean isDecoderReady() {
        return status == AAC_DECODER_STATE_READY;
    }

    /**
     * decode当前帧
     */
    @KeepAnnotation
    public boolean decodeFrame() {
        // Each call does at most one input step and one output step with zero timeouts, so it
        // never waits; it returns true while more output may come and false once end-of-stream
        // output was seen or the decoder is not READY. Several calls can pass before the first
        // frame appears, because the codec may first report a format change or have nothing ready.
        if (!isDecoderReady()) {
            return false;
        }
        TaskQueue queue = taskQueue;
        // Pending tasks are moved under the lock and run outside it, so a main-thread seekTo never
        // waits for a seek to execute.
        synchronized (queue.lock) {
            queue.running.addAll(queue.pending);
            queue.pending.clear();
        }
        while (queue.running.size() > 0) {
            queue.running.poll().run();
        }
        // decode
        if (!inputEnded) {
            // With a zero timeout, a busy codec just skips this input step and logs it; the same
            // sample is read on a later call.
            int inputBufferIndex = codec.dequeueInputBuffer(0);
            if (inputBufferIndex >= 0) {
                ByteBuffer buffer;
                if (ApiLevel.isAtLeast(21)) {
                    buffer = codec.getInputBuffer(inputBufferIndex);
                } else {
                    buffer = codec.getInputBuffers()[inputBufferIndex];
                }
                assert buffer != null;
                int sampleSize;
                // A non-positive read means the extractor is exhausted; an empty buffer is still
                // queued, carrying the end-of-stream flag so the codec flushes its remaining
                // output.
                if ((sampleSize = extractor.readSampleData(buffer, 0)) <= 0) {
                    sampleSize = 0;
                    inputEnded = true;
                }
                long presentationTimeUs = extractor.getSampleTime();
                int flags = extractor.getSampleFlags();
                if (inputEnded) {
                    flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                }
                codec.queueInputBuffer(inputBufferIndex, 0, sampleSize, presentationTimeUs, flags);
                // Advancing after queuing keeps getSampleTime and getCurrentUs on the next sample
                // to be fed.
                extractor.advance();
            } else {
                Trace.d("AudioFileDecoder", "decoder dequeue input buffer error : " + inputBufferIndex);
            }
        }

        if (!outputEnded) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int status = codec.dequeueOutputBuffer(info, 0);
            // Reset before each attempt so a try-again or format-change result never reports the
            // previous frame as new.
            outputReady = false;
            switch (status) {
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    Trace.d("AudioFileDecoder", "decode:INFO_TRY_AGAIN_LATER");
                    break;
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Trace.d("AudioFileDecoder", "decode:INFO_OUTPUT_BUFFERS_CHANGED");
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    Trace.i("AudioFileDecoder", "decode:INFO_OUTPUT_FORMAT_CHANGED");
                    Trace.i("AudioFileDecoder", "decode output new format:" + codec.getOutputFormat().toString());
                    break;
                default:
                    if (status >= 0) {
                        // The end-of-stream buffer can still hold data, so it is copied below
                        // before outputEnded shows in the return value.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                            outputEnded = true;
                        }
                        if (ApiLevel.isAtLeast(21)) {
                            ByteBuffer buffer = codec.getOutputBuffer(status);
                            // Grow-only reuse: a first 4096-byte frame allocates 4096, a later
                            // 2048-byte frame reuses it with limit 2048, and an 8192-byte frame
                            // replaces it. After put, outputBuffer's position equals its limit.
                            if (outputBuffer == null || outputBuffer.capacity() < buffer.limit()) {
                                if (outputBuffer != null) {
                                    outputBuffer.clear();
                                    outputBuffer = null;
                                }
                                outputBuffer = ByteBuffer.allocateDirect(buffer.limit());
                            }
                            outputBuffer.position(0);
                            outputBuffer.limit(buffer.limit());
                            outputBuffer.put(buffer);
                        } else {
                            ByteBuffer buffer = codec.getOutputBuffers()[status];
                            // Before API 21 the shared buffer array is used, so its position and
                            // limit are set from info before copying.
                            int size = info.size;
                            if (outputBuffer == null || outputBuffer.capacity() < size) {
                                if (outputBuffer != null) {
                                    outputBuffer.clear();
                                    outputBuffer = null;
                                }
                                outputBuffer = ByteBuffer.allocateDirect(size);
                            }
                            outputBuffer.position(0);
                            outputBuffer.limit(size);
                            // Limit is set before position so the new position never exceeds the
                            // current limit, which would throw.
                            buffer.limit(info.offset + size);
                            buffer.position(info.offset);
                            outputBuffer.put(buffer);
                        }
                        // The codec buffer is handed back only after its bytes are copied, since
                        // the codec may refill it at once.
                        codec.releaseOutputBuffer(status, false);
                        outputReady = true;
                        break;
                    }
                    Trace.e("AudioFileDecoder", "decoder dequeue output buffer error : " + status);
            }
        }
        // For example, after the end-of-stream buffer is copied this returns false while
        // outputReady is true, so that last frame still has to be read.
        return !outputEnded;
    }

}
