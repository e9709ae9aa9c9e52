/*
 * Decodes the audio track of a media file into PCM frames, one frame per call, using the platform
 * MediaExtractor and MediaCodec. A caller first opens the decoder with initBlock (on the calling
 * thread) or initUnblock (on a new thread, then polls getStatus until it leaves STATUS_INIT).
 * After that it calls decodeFrame repeatedly and reads getOutputBuffer whenever isOutputReady is
 * true. Seeks are queued on taskExecutor and applied at the start of the next decodeFrame, so the
 * extractor and codec are driven from the decoding call. release() tears everything down and
 * returns the status to STATUS_DEFAULT so the object can be opened again.
 */
package com.netease.nrtc.voice.codec;

import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.netease.nrtc.base.SdkVersion;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.annotation.IntDef;
import com.netease.nrtc.base.annotation.Keep;
import com.netease.nrtc.config.ConfigKeys;
import com.netease.nrtc.config.ConfigReader;
import com.netease.nrtc.utility.MainThreadDispatcher;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

@Keep
public class AudioFileDecoder {
    private MediaExtractor extractor;
    private MediaCodec codec;
    private MediaFormat format;
    private boolean inputEos = false;
    private boolean outputEos = false;
    private boolean outputReady = false;
    private ByteBuffer outputBuffer;
    private MainThreadDispatcher taskExecutor;

    /**
     * Volatile because openDecoder may write it on the background open thread while the caller
     * polls getStatus from another thread.
     */
    @IntDef({Status.STATUS_DEFAULT, Status.STATUS_INIT, Status.STATUS_READY, Status.STATUS_ERROR})
    private volatile int status = Status.STATUS_DEFAULT;

    /**
     * Opens synchronously and returns true only if a codec was started; any call made while the
     * status is not STATUS_DEFAULT is rejected, including a second init.
     */
    @Keep
    public boolean initBlock(File file) {
        if (status != Status.STATUS_DEFAULT) {
            return false;
        }
        if (!file.exists()) {
            Trace.e("AudioFileDecoder", "init audio decoder error, file is not exists!");
            return false;
        }
        openDecoder(file.getAbsolutePath());
        return status == Status.STATUS_READY;
    }

    /**
     * Returns true as soon as the open thread starts, not when the decoder is usable; success or
     * failure shows up later as STATUS_READY or STATUS_ERROR.
     */
    @Keep
    public boolean initUnblock(String path) {
        if (status != Status.STATUS_DEFAULT) {
            return false;
        }
        if (StringUtils.isEmpty(path)) {
            Trace.e("AudioFileDecoder", "init audio decoder error, path is empty!");
            return false;
        }
        startThread(new DecoderOpenTask(this, path));
        return true;
    }

    private void startThread(Runnable run) {
        final Thread thread = new Thread(run, "audio_file_decoder_prepare");
        thread.start();
    }

    private boolean openDecoder(String path) {
        // STATUS_INIT is set first so that init calls made while this open runs are refused by the
        // STATUS_DEFAULT check.
        status = Status.STATUS_INIT;
        boolean success = false;

        try {
            taskExecutor = new MainThreadDispatcher();
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            int formatSs = extractor.getTrackCount();
            // All tracks are unselected so that only the one audio track chosen below feeds
            // readSampleData.
            for (int i = 0; i < formatSs; i++) {
                extractor.unselectTrack(i);
            }
            List<String> blackList = null;
            if (ConfigReader.contains(ConfigKeys.decoderMimeBlacklist)) {
                blackList = ConfigReader.getList(ConfigKeys.decoderMimeBlacklist);
            }
            // Takes the first track whose MIME contains "audio/" and is not blacklisted, then
            // stops; for tracks [video, audio/mp4a-latm] track 0 is skipped and track 1 is used.
            for (int i = 0; i < formatSs; i++) {
                format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.contains("audio/")) {
                    if (blackList != null && blackList.contains(mime)) {
                        continue;
                    }
                    extractor.selectTrack(i);
                    // create codec
                    if (SdkVersion.isAtLeastLollipop()) {
                        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                        String codecName = codecList.findDecoderForFormat(format);
                        if (StringUtils.isNotEmpty(codecName)) {
                            codec = MediaCodec.createByCodecName(codecName);
                            Trace.i("AudioFileDecoder", "create codec by name: " + codecName);
                        }
                    }
                    // Runs when the platform is older than Lollipop or no decoder name was found
                    // for the format.
                    if (codec == null) {
                        codec = MediaCodec.createDecoderByType(mime);
                        Trace.i("AudioFileDecoder", "create codec by type: " + mime);
                    }
                    if (codec != null) {
                        codec.configure(format, null, null, 0);
                        Trace.i("AudioFileDecoder", "configure codec:" + format.toString());
                        break;
                    }
                }
            }
            if (codec != null) {
                codec.start();
                success = true;
                status = Status.STATUS_READY;
            }
        } catch (Exception e) {
            Trace.e("AudioFileDecoder", "init audio decoder exception, " + e.getMessage());
            // release() resets the status to STATUS_DEFAULT, but success is still false here, so
            // the status ends as STATUS_ERROR.
            release();
        }

        if (!success) {
            status = Status.STATUS_ERROR;
        }

        return status == Status.STATUS_READY;
    }

    @Keep
    public void release() {
        Trace.i("AudioFileDecoder", "release file decoder");
        try {
            if (codec != null) {
                if (SdkVersion.isVerboseLogging()) {
                    Trace.i("AudioFileDecoder", "release codec:" + codec.getName());
                } else {
                    Trace.i("AudioFileDecoder", "release codec");
                }
                try {
                    codec.stop();
                } finally {
                    // The field is cleared before release() so that it ends up null even if stop()
                    // or release() throws.
                    MediaCodec released = codec;
                    codec = null;
                    released.release();
                }
            }
        } catch (Exception e) {
            Trace.e("AudioFileDecoder", "release MediaCodec exception:" + e.getMessage());
        }
        // Still runs after a codec exception, because that exception is caught above.
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }

        if (taskExecutor != null) {
            taskExecutor.release();
        }

        format = null;
        inputEos = false;
        outputEos = false;
        outputReady = false;
        status = Status.STATUS_DEFAULT;
    }

    @Keep
    public int getChannelCount() {
        // These getters return -1 until a track format has been read by openDecoder, and again
        // after release().
        return format == null ? -1 : format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    @Keep
    public int getSampleRate() {
        return format == null ? -1 : format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    @Keep
    public long getDurationUs() {
        return format == null ? -1 : format.getLong(MediaFormat.KEY_DURATION);
    }

    @Keep
    public long getCurrentUs() {
        return extractor == null ? -1 : extractor.getSampleTime();
    }

    @Keep
    public void rewind() {
        // The seek itself is deferred, but the flags are cleared right away so that isOutputReady
        // reads false before the next decodeFrame.
        seekTo(0);
        inputEos = false;
        outputEos = false;
        outputReady = false;
    }

    @Keep
    public boolean seekTo(long posUs) {
        if (!isReady()) {
            return false;
        }
        // Queued rather than run here; seekInternal runs when the next decodeFrame drains the
        // executor.
        taskExecutor.post(new SeekTask(this, posUs));
        return true;
    }

    @Keep
    public int getStatus() {
        return status;
    }

    @Keep
    public boolean isOutputReady() {
        return outputReady;
    }

    @Keep
    public ByteBuffer getOutputBuffer() {
        return outputBuffer;
    }

    private boolean isReady() {
        return status == Status.STATUS_READY;
    }

    @Keep
    public boolean decodeFrame() {
        if (!isReady()) {
            return false;
        }

        // Queued seek tasks are drained before the codec is touched in this call, so a seek takes
        // effect ahead of the next input sample.
        taskExecutor.drain();

        if (!inputEos) {
            int inputIndex = codec.dequeueInputBuffer(0);
            if (inputIndex >= 0) {
                ByteBuffer buffer;
                if (SdkVersion.isAtLeastLollipop()) {
                    buffer = codec.getInputBuffer(inputIndex);
                } else {
                    buffer = codec.getInputBuffers()[inputIndex];
                }
                assert buffer != null;
                int size = extractor.readSampleData(buffer, 0);
                // readSampleData returns a negative size once the track is exhausted; an empty
                // buffer is then queued carrying the end-of-stream flag.
                if (size <= 0) {
                    size = 0;
                    inputEos = true;
                }
                long presentTimeUs = extractor.getSampleTime();
                int flags = extractor.getSampleFlags();
                if (inputEos) {
                    flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                }
                codec.queueInputBuffer(inputIndex, 0, size, presentTimeUs, flags);
                extractor.advance();
            } else {
                Trace.d("AudioFileDecoder", "decoder dequeue input buffer error : " + inputIndex);
            }
        }

        if (!outputEos) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int outputIndex = codec.dequeueOutputBuffer(info, 0);
            // Cleared on every dequeue attempt, so the format-changed, buffers-changed and
            // try-again results all leave no frame ready.
            outputReady = false;

            switch (outputIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Trace.d("AudioFileDecoder", "decode:INFO_OUTPUT_BUFFERS_CHANGED");
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    Trace.i("AudioFileDecoder", "decode:INFO_OUTPUT_FORMAT_CHANGED");
                    Trace.i("AudioFileDecoder", "decode output new format:" + codec.getOutputFormat().toString());
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    Trace.d("AudioFileDecoder", "decode:INFO_TRY_AGAIN_LATER");
                    break;
                default:
                    if (outputIndex >= 0) {
                        boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                        if (eos) {
                            outputEos = true;
                        }
                        if (SdkVersion.isAtLeastLollipop()) {
                            copyOutput(codec.getOutputBuffer(outputIndex));
                        } else {
                            // Buffers from getOutputBuffers do not carry the valid range, so the
                            // size reported in info is used instead of the buffer's limit.
                            copyOutputSized(codec.getOutputBuffers()[outputIndex], info.size);
                        }

                        // The codec buffer is returned at once, which is why its data is first
                        // copied into outputBuffer.
                        codec.releaseOutputBuffer(outputIndex, false);
                        outputReady = true;
                    } else {
                        Trace.e("AudioFileDecoder", "decoder dequeue output buffer error : " + outputIndex);
                    }
                    break;
            }
        }
        return !outputEos;
    }

    private void copyOutput(ByteBuffer outputData) {
        // The direct buffer only grows: with capacity 4096, a 8192-byte frame reallocates it,
        // while a following 2048-byte frame reuses it with its limit set to 2048.
        if (outputBuffer == null || outputBuffer.capacity() < outputData.limit()) {
            if (outputBuffer != null) {
                outputBuffer.clear();
                outputBuffer = null;
            }
            outputBuffer = ByteBuffer.allocateDirect(outputData.limit());
        }
        outputBuffer.position(0);
        outputBuffer.limit(outputData.limit());
        // After put the position equals the limit, so a reader has to reset the position before
        // reading the frame.
        outputBuffer.put(outputData);
    }

    private void copyOutputSized(ByteBuffer outputData, int size) {
        if (outputBuffer == null || outputBuffer.capacity() < size) {
            if (outputBuffer != null) {
                outputBuffer.clear();
                outputBuffer = null;
            }
            outputBuffer = ByteBuffer.allocateDirect(size);
        }
        outputBuffer.position(0);
        outputBuffer.limit(size);
        // Position and limit are set on the source explicitly, since a pre-Lollipop output buffer
        // may keep them from its earlier use.
        outputData.limit(size);
        outputData.position(0);
        outputBuffer.put(outputData);
    }

    // run in taskExecutor
    final void seekInternal(long posUs) {
        // The extractor moves to the sync sample at or after posUs, and the flush then drops
        // samples already queued in the codec, so no pre-seek audio comes out; the EOS flags are
        // cleared so decoding can resume after the end had been reached.
        extractor.seekTo(posUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
        codec.flush();
        inputEos = false;
        outputEos = false;
        outputReady = false;
    }

    // run in thread
    final void openDecoderAsync(String path) { 
        openDecoder(path);
    }

    /**
     * Raw values returned by getStatus: READY is 0, INIT is 1, ERROR is -1, DEFAULT is -2.
     */
    private static class Status {
        static final int STATUS_DEFAULT = -2;
        static final int STATUS_INIT = 1;
        static final int STATUS_READY = 0;
        static final int STATUS_ERROR = -1;
    }
}
