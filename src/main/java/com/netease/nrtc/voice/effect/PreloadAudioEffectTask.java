/*
 * Decodes one audio file into an EffectModel on whichever thread runs it, and hands the outcome to
 * its PreloadListener through finish, which also releases the decoder. run checks the decoder's
 * format first, then loops decodeStep until the decoder stops or the task is canceled. Each run
 * ends in exactly one finish call, after which the listener reads the id, path and effectData.
 */
package com.netease.nrtc.voice.effect;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.voice.codec.AudioFileDecoder;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * 音效预加载任务，解码音频文件并保存解码后的数据
 */
public class PreloadAudioEffectTask implements Runnable {

    interface PreloadListener {
        void onPreloadResult(PreloadAudioEffectTask task, int resultCode);
    }

    private int effectId;
    private String path;
    private PreloadListener listener;
    private EffectModel effectData;
    private AudioFileDecoder decoder;

    /**
     * volatile because cancel is called from the loader's thread while run polls the flag on the
     * handler thread.
     */
    private volatile boolean canceled = false;

    PreloadAudioEffectTask(int effectId, String path, PreloadListener listener) {
        this.effectId = effectId;
        this.path = path;
        this.listener = listener;
        this.decoder = new AudioFileDecoder();
    }

    @Override
    public void run() {
        // A task canceled before it starts still goes through finish, so its decoder is released.
        if (canceled || !decoder.initBlock(new File(path))) {
            finish(3204);
            return;
        }
        int sourceRate = decoder.getSampleRate();
        int count = decoder.getChannelCount();
        long duration = decoder.getDurationUs();
        // getDurationUs is in microseconds, so the limit is 10 s. For example, a 12,000,000 µs
        // file ends with 3203, and this check comes before the format checks.
        if (duration > 10 * 1000 * 1000) {
            Trace.logInfo("PreloadAudioEffectTask", "preload audio too long , id = " + effectId + ", duration = " + duration + " ms");
            finish(3203);
            return;
        }
        if (sourceRate <= 0 || count <= 0 || duration <= 0) {
            Trace.logError("PreloadAudioEffectTask", "preload audio err , id = " + effectId + " , sampleRate = "
                    + sourceRate + ", channelCount = " + count + ", duration = " + duration);
            finish(3204);
            return;
        }
        if (isUnsupportedRate(sourceRate)) {
            Trace.logError("PreloadAudioEffectTask", "preload audio un support sample rate , id = "
                    + effectId + " , sampleRate = " + sourceRate);
            finish(3204);
            return;
        }
        createEffectData(sourceRate, count, duration);
        // Stops as soon as decodeFrame returns false or a cancel is seen.
        while (!canceled && decodeStep()) {
            //continue
        }
        // Success requires the decoder to have reached end of output. A cancel in mid-decode
        // leaves that unset and yields 3204.
        finish(decoder.isOutputEnded() ? 3201 : 3204);
    }

    private void createEffectData(int sampleRate, int count, long duration) {
        effectData = new EffectModel(sampleRate, count, duration);
    }

    /**
     * Output that is ready on the final, failing call is still written, so the last decoded chunk
     * is kept; only the return value drives the loop.
     */
    private boolean decodeStep() {
        boolean success = decoder.decodeFrame();
        if (success) {
            if (decoder.isOutputReady()) {
                writeOutput();
            }
        } else if (decoder.isOutputReady()) {
            writeOutput();
        }
        return success;
    }

    private void writeOutput() {
        ByteBuffer buffer = decoder.getOutputBuffer();
        // flip sets the limit to the written position and the position to 0, so effectData reads
        // exactly the decoded bytes.
        buffer.flip();
        effectData.write(buffer);
    }

    private void finish(int resultCode) {
        decoder.release();
        if (listener != null) {
            listener.onPreloadResult(this, resultCode);
        }
    }

    /**
     * Only 8, 16, 32, 44.1 and 48 kHz pass; for example, 22050 Hz is rejected with 3204.
     */
    private boolean isUnsupportedRate(int rate) {
        return rate != 8000 && rate != 16000 && rate != 32000 && rate != 44100 && rate != 48000;
    }

    public int getEffectId() {
        return effectId;
    }

    public EffectModel getEffectData() {
        return effectData;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public String getPath() {
        return path;
    }

    public void cancel() {
        canceled = true;
    }
}
