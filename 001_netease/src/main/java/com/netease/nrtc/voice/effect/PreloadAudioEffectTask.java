/*
 * Decodes one audio file into an EffectModel of PCM on whatever thread runs it, then reports a
 * result code to its PreloadCallback. run checks the cancel flag and the decoder, rejects overlong
 * clips, bad format values and unsupported rates, sizes the model from the format, then pulls
 * frames until the decoder stops or cancel() is called. cancelled is volatile so a cancel() from
 * another thread is seen by the decode loop. Each exit from run goes through finish, which
 * releases the decoder before calling back.
 */
package com.netease.nrtc.voice.effect;

import com.netease.nrtc.voice.codec.AudioFileDecoder;
import com.netease.yunxin.base.trace.Trace;

import java.io.File;
import java.nio.ByteBuffer;

public class PreloadAudioEffectTask implements Runnable {

    private static final String TAG = "PreloadAudioEffectTask";

    private int taskId;

    private EffectModel model;

    private String path;

    private volatile boolean cancelled = false;

    private AudioFileDecoder decoder;

    private PreloadCallback callback;

    PreloadAudioEffectTask(int taskId, String path, PreloadCallback callback) {
        this.taskId = taskId;
        this.path = path;
        this.callback = callback;
        decoder = new AudioFileDecoder();
    }

    @Override
    public void run() {
        // Cancelled before start, or a file the decoder cannot open, both end with 3204.
        if (cancelled || !decoder.initBlock(new File(path))) {
            finish(3204);
            return;
        }
        final int sampleRate = decoder.getSampleRate();
        final int channelCount = decoder.getChannelCount();
        final long duration = decoder.getDurationUs();
        // 10,000,000 is ten seconds if the duration is in microseconds, as EffectModel's sizing
        // assumes; longer clips end with 3203.
        if (duration > 10 * 1000 * 1000) {
            Trace.i(TAG, "preload audio too long , id = " + taskId +
                    ", duration = " + duration + " ms");
            finish(3203);
            return;
        }
        if (sampleRate <= 0 || channelCount <= 0 || duration <= 0) {
            Trace.e(TAG, "preload audio err , id = " + taskId +
                    " , sampleRate = " + sampleRate + ", channelCount = " + channelCount + ", duration = " + duration);
            finish(3204);
            return;
        }
        // Only 8000, 16000, 32000, 44100 and 48000 Hz pass; any other rate ends with 3204.
        if (isUnsupportedRate(sampleRate)) {
            Trace.e(TAG, "preload audio un support sample rate " +
                    ", id = " + taskId + " , sampleRate = " + sampleRate);
            finish(3204);
            return;
        }
        // The model's capacity is fixed here from the reported duration, before any frame is
        // decoded.
        allocateModel(sampleRate, channelCount, duration);
        // Empty body: decodeStep does the work and returns false once decodeFrame reports no more
        // frames.
        while (!cancelled && decodeStep()) {
        }
        // 3201 only when the decoder reached end of output; stopping early on cancel yields 3204.
        finish(decoder.isOutputEOF() ? 3201 : 3204);
    }

    private void allocateModel(int sampleRate, int channelCount, long duration) {
        this.model = new EffectModel(sampleRate, channelCount, duration);
    }

    /**
     * Ready output is flushed whether or not decodeFrame succeeded, so data ready at the final
     * call still reaches the model.
     */
    private boolean decodeStep() {
        boolean decoded = decoder.decodeFrame();
        if (decoded) {
            if (decoder.isOutputReady()) {
                flushOutput();
            }
        } else {
            if (decoder.isOutputReady()) {
                flushOutput();
            }
        }
        return decoded;
    }

    private void flushOutput() {
        final ByteBuffer buffer = decoder.getOutputBuffer();
        // flip makes the written bytes the readable range, so limit equals the byte count that
        // EffectModel.write compares with its free space.
        buffer.flip();
        model.write(buffer);
    }

    private void finish(int ret) {
        // The decoder is already released by the time the callback sees the result.
        decoder.release();
        if (callback != null) {
            callback.onPreloadFinished(this, ret);
        }
    }

    private boolean isUnsupportedRate(int sampleRate) {
        return sampleRate != 8000
                && sampleRate != 16000
                && sampleRate != 32000
                && sampleRate != 44100
                && sampleRate != 48000;
    }

    public int getTaskId() {
        return taskId;
    }

    public EffectModel getModel() {
        return model;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getPath() {
        return path;
    }

    public void cancel() {
        this.cancelled = true;
    }

    interface PreloadCallback {

        void onPreloadFinished(PreloadAudioEffectTask task, int result);

    }


}
