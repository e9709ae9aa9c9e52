/*
 * Decodes the first usable audio track of a file into raw PCM, one non-blocking step per
 * decodeFrame call. MediaExtractor feeds compressed samples into a MediaCodec, and each decoded
 * output buffer is copied into a reusable direct buffer that getOutputBuffer exposes. Setup runs
 * either on the caller's thread (initBlock) or on a private HandlerThread (initUnblock), and
 * mStatus tracks its progress; decodeFrame does nothing until the status is prepared. Seeks are
 * stored atomically and applied at the start of the next decodeFrame. release defers teardown
 * while a decode is running, and end of output is found by the codec's EOS flag or by estimating
 * decoded time from byte counts.
 */
package com.netease.nrtc.voice.codec;

import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.netease.nrtc.settings.SettingKeys;
import com.netease.nrtc.settings.SettingsStore;
import com.netease.yunxin.base.annotation.IntDef;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Compatibility;
import com.netease.yunxin.base.utils.LooperUtils;
import com.netease.yunxin.base.utils.StringUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

@Keep
public class AudioFileDecoder {
  private final static String TAG = "AudioFileDecoder";

  private static final int BIT_PER_SAMPLE = 16;

  /**
   * Microseconds per second, used to turn byte-derived seconds into microseconds in isEndOfStream.
   */
  private static final int SECOND_TO_MACRO = 1000 * 1000;

  /**
   * 150 ms in microseconds: once the estimated decoded time is within this of the track duration,
   * output is treated as finished.
   */
  private static final int FRAME_THRESHOLD = 150 * 1000;

  /**
   * Every fifth consecutive INFO_TRY_AGAIN_LATER result triggers the near-end-of-duration check.
   */
  private static final int DEQUEUE_TRY_COUNT = 5;

  /**
   * Volatile because release and initUnblock read it on caller threads while releaseInner clears
   * it on the handler thread.
   */
  private volatile Handler handler;

  private HandlerThread handlerThread;

  private volatile MediaExtractor mExtractor;
  private volatile MediaFormat mMediaFormat;
  private MediaCodec mMediaCodec;
  private boolean mInputEOF = false;
  private boolean mOutputEOF = false;
  private boolean mOutputReady = false;
  /**
   * Grow-only direct buffer that receives a copy of each decoded output; it is reallocated only
   * when a frame is larger than its capacity.
   */
  private ByteBuffer mOutputBuffer;

  private static final int sStatusPreparing = 1;

  private static final int sStatusPrepared = 0;

  private static final int sStatusPrepareFailed = -1;

  private static final int sStatusNop = -2;

  @IntDef({
      sStatusNop,
      sStatusPreparing,
      sStatusPrepared,
      sStatusPrepareFailed
  })
  private volatile int mStatus = sStatusNop;

  /**
   * True while decodeFrame runs, so a releaseInner posted meanwhile skips teardown instead of
   * freeing the codec under it.
   */
  private volatile boolean isDecoding;

  /**
   * Read and written only under this object's monitor, through setCallRelease and isCallReleased.
   */
  private boolean isCallRelease;

  private static final long NONE_SEEK = -1;

  /**
   * Pending seek in microseconds, or NONE_SEEK; decodeFrame consumes it with getAndSet so each
   * request is applied once.
   */
  private AtomicLong seekPos = new AtomicLong(NONE_SEEK);

  /**
   * Estimate of how much audio has been output, advanced by output byte counts and reset to the
   * seek target on each seek.
   */
  private long decodedPresentationTimeUs = 0;

  private int dequeueTryCount = 0;

  /**
   * Result of isEndOfStream for the previous output; once input has hit EOF, the next output with
   * this set ends the stream.
   */
  private boolean isOutputEOFMonitor = false;

  /**
   * PCM bytes per second of output, e.g. 44100 Hz × 2 bytes × 2 channels = 176400.
   */
  private int byteRate = 0;

  /**
   * Picks the first track whose MIME contains "audio/" and is not in the excluded list, then
   * creates, configures and starts its decoder. Returns true and sets sStatusPrepared only when a
   * codec was started.
   */
  private boolean initInner(String path) {
    // Drops any seek left over from a previous session.
    seekPos.set(NONE_SEEK);
    mStatus = sStatusPreparing;
    try {
      mExtractor = new MediaExtractor();

      mExtractor.setDataSource(path);

      final int nbTracks = mExtractor.getTrackCount();

      // Every track is unselected first, so readSampleData later returns samples only from the one
      // audio track selected below.
      for (int i = 0; i < nbTracks; i++) {
        mExtractor.unselectTrack(i);
      }

      List<String> excludedMimeTypes = null;
      if (SettingsStore.has(SettingKeys.excludedMimeTypes)) {
        excludedMimeTypes = SettingsStore.getList(SettingKeys.excludedMimeTypes);
      }

      for (int i = 0; i < nbTracks; ++i) {
        mMediaFormat = mExtractor.getTrackFormat(i);
        String mime = mMediaFormat.getString(MediaFormat.KEY_MIME);
        boolean unsupported = excludedMimeTypes != null ?
            excludedMimeTypes.contains(mime) : false;
        if (mime.contains("audio/") && !unsupported) {
          mExtractor.selectTrack(i);
          // On API 21+, the decoder is looked up by the full track format; if none is found, or on
          // older devices, it is created by MIME type alone.
          if (Compatibility.runningOnLollipopOrHigher()) {
            String codecName = new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                .findDecoderForFormat(mMediaFormat);
            if (StringUtils.isNotEmpty(codecName)) {
              mMediaCodec = MediaCodec.createByCodecName(codecName);
              Trace.i(TAG, "create codec by name: " + codecName);
            }
          }
          if (mMediaCodec == null) {
            mMediaCodec = MediaCodec.createDecoderByType(mime);
            Trace.i(TAG, "create codec by type: " + mime);
          }
          if (mMediaCodec != null) {
            mMediaCodec.configure(mMediaFormat, null, null, 0);
            Trace.i(TAG, "configure codec:" + mMediaFormat.toString());
            break;
          }
        }
      }

      if (mMediaCodec != null) {
        // Initial rate from the track format, e.g. 48000 × (16 / 8) × 2 = 192000 bytes per second;
        // it may be replaced when the codec reports its output format.
        byteRate = getSampleRate() * (getBitPerSample() / 8) * getChannelCount();
        mMediaCodec.start();
        mStatus = sStatusPrepared;
        return true;
      }

    } catch (Exception e) {
      Trace.e(TAG, "init audio decoder exception, " + e.getMessage());
      // When running on the handler thread, release posts releaseInner behind this call, so the
      // failed status set below is later reset to sStatusNop.
      release();

    }
    mStatus = sStatusPrepareFailed;
    return false;
  }

  @Keep
  public boolean initBlock(File file) {
    // Only an idle decoder can be set up; this blocks the caller until setup ends.
    if (mStatus != sStatusNop) {
      return false;
    }
    if (!file.exists()) {
      Trace.e(TAG, "init audio decoder error, file is not exists!");
      return false;
    }
    initInner(file.getAbsolutePath());
    return mStatus == sStatusPrepared;
  }

  @Keep
  public boolean initUnblock(String path) {
    if (StringUtils.isEmpty(path)) {
      Trace.e(TAG, "init audio decoder error, path is empty!");
      return false;
    }

    if (isCallReleased()) {
      // A release is still pending, so this waits a bounded 1000 ms on the previous handler
      // thread, whose releaseInner resets mStatus to idle.
      ThreadUtils.joinUninterruptibly(handlerThread, 1000);
      Trace.w(TAG, "init audio decoder , but pre is release ing , so wait");
    }

    if (mStatus != sStatusNop) {
      return false;
    }

    // The thread is created lazily; releaseInner quits it and nulls handler, so each new session
    // after a release gets a fresh thread.
    if (handler == null) {
      handlerThread = new HandlerThread("audio_file_decoder_prepare");
      handlerThread.start();
      handler = new Handler(handlerThread.getLooper());
    }

    // Set before posting so a second initUnblock call made before initInner runs sees a non-idle
    // status and returns false.
    mStatus = sStatusPreparing;
    handler.post(() -> initInner(path));
    return true;
  }

  @Keep
  public void release() {
    Trace.i(TAG, "release file decoder");
    setCallRelease(true);
    decodedPresentationTimeUs = 0;
    Handler h = handler;
    if (h == null) {
      releaseInner();
    } else {
      h.post(this::releaseInner);
    }
  }

  private void releaseInner() {

    // A decode is in progress: isCallRelease stays true, and decodeFrame calls release again when
    // it finishes.
    if (isDecoding) {
      Trace.i(TAG, "release inner file decoder , decoding , return ");
      return;
    }

    try {
      if (mMediaCodec != null) {
        if (Compatibility.runningOnJellyBeanMR2OrHigher()) {
          Trace.i(TAG, "release codec:" + mMediaCodec.getName());
        } else {
          Trace.i(TAG, "release codec");
        }
        try {
          mMediaCodec.stop();
        } finally {
          MediaCodec released = mMediaCodec;
          mMediaCodec = null;
          released.release();
        }
      }
    } catch (Exception e) {
      Trace.e(TAG, "release MediaCodec exception:" + e.getMessage());
    }

    if (mExtractor != null) {
      mExtractor.release();
      mExtractor = null;
    }

    if (handler != null) {
      // Ends the handler thread once queued work is done; nulling handler makes the next release
      // run releaseInner inline.
      LooperUtils.quitSafely(handler);
      handler = null;
    }

    mMediaFormat = null;
    mInputEOF = false;
    mOutputEOF = false;
    mOutputReady = false;
    // The release flag is cleared and the status set idle last, which allows a new init call.
    setCallRelease(false);
    mStatus = sStatusNop;
  }

  private void setCallRelease(boolean callRelease) {
    synchronized (this) {
      this.isCallRelease = callRelease;
    }
  }

  @Keep
  public int getChannelCount() {
    // Each format getter returns -1 until a track format has been read.
    if (mMediaFormat == null) {
      return -1;
    }
    return mMediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

  }

  @Keep
  public int getSampleRate() {
    if (mMediaFormat == null) {
      return -1;
    }
    return mMediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
  }

  @Keep
  public long getDurationUs() {
    if (mMediaFormat == null) {
      return -1;
    }
    return mMediaFormat.getLong(MediaFormat.KEY_DURATION);
  }

  @Keep
  public long getCurrentUs() {
    if (mExtractor == null) {
      return -1;
    }
    // Reflects the extractor's input read position, which runs ahead of decoded output;
    // MediaExtractor returns -1 here once no samples remain.
    return mExtractor.getSampleTime();
  }

  @Keep
  public int getBitPerSample() {
    // Requires a created codec. The "bit-width" key may be absent from the output format;
    // getInteger then throws and 16 bits is assumed.
    MediaFormat format = mMediaCodec.getOutputFormat();
    int bitPerSample;
    try {
      bitPerSample = format.getInteger("bit-width");
    } catch (Exception e) {
      bitPerSample = 16;
    }
    return bitPerSample;
  }

  @Keep
  public void rewind() {
    // The EOF flags are reset even when seekTo refuses because the decoder is not prepared.
    seekTo(0);
    mInputEOF = false;
    mOutputEOF = false;
    mOutputReady = false;
  }

  @Keep
  public boolean seekTo(long positionUs) {
    if (!isPrepared()) {
      return false;
    }
    // Negative positions clamp to 0; a later call made before the next decodeFrame overwrites an
    // earlier one.
    if (positionUs > 0) {
      seekPos.set(positionUs);
    } else {
      seekPos.set(0);
    }
    return true;
  }

  private boolean isCallReleased() {
    boolean rsl;
    synchronized (this) {
      rsl = isCallRelease;
    }
    return rsl;
  }

  @Keep
  public int getStatus() {
    return mStatus;
  }

  @Keep
  public boolean isOutputReady() {
    return mOutputReady;
  }

  @Keep
  public ByteBuffer getOutputBuffer() {
    return mOutputBuffer;
  }

  public boolean isOutputEOF() {
    return mOutputEOF;
  }

  private boolean isPrepared() {
    return mStatus == sStatusPrepared;
  }

  @Keep
  public boolean decodeFrame() {

    // Set first so that a concurrently posted releaseInner sees the decode and backs off.
    isDecoding = true;

    // A release was requested earlier and deferred, so it is carried out here before the codec is
    // touched.
    if (isCallReleased()) {
      isDecoding = false;
      release();
      return false;
    }

    if (!isPrepared()) {
      isDecoding = false;
      return false;
    }

    long seek = seekPos.getAndSet(NONE_SEEK);
    if (seek >= 0) {
      decodedPresentationTimeUs = seek;
      // The extractor moves to the next sync sample, which may lie past the request, yet the
      // estimate starts from the requested time; flush discards buffers queued before the seek.
      mExtractor.seekTo(seek, MediaExtractor.SEEK_TO_NEXT_SYNC);
      mMediaCodec.flush();
      mInputEOF = false;
      mOutputEOF = false;
    }

    if (!mInputEOF) {
      // A timeout of 0 means no wait; a negative index means no free input buffer now, and the
      // next call retries.
      int inputIndex = mMediaCodec.dequeueInputBuffer(0);
      if (inputIndex >= 0) {
        ByteBuffer buffer;
        if (Compatibility.runningOnLollipopOrHigher()) {
          buffer = mMediaCodec.getInputBuffer(inputIndex);
        } else {
          buffer = mMediaCodec.getInputBuffers()[inputIndex];
        }
        assert buffer != null;
        int sampleSize = mExtractor.readSampleData(buffer, 0);

        // readSampleData returns a negative size at end of input; an empty buffer carrying the EOS
        // flag is then queued so the codec drains.
        if (sampleSize <= 0) {
          sampleSize = 0;
          mInputEOF = true;
        }
        long presentationTime = mExtractor.getSampleTime();
        int sampleFlags = mExtractor.getSampleFlags();
        if (mInputEOF) {
          sampleFlags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        }
        mMediaCodec.queueInputBuffer(inputIndex, 0, sampleSize, presentationTime, sampleFlags);
        mExtractor.advance();
      } else {
        Trace.d(TAG, "decoder dequeue input buffer error : " + inputIndex);
      }
    }

    if (!mOutputEOF) {
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      int outputIndex = mMediaCodec.dequeueOutputBuffer(info, 0);
      // Cleared on every output attempt so a stale copy from an earlier call is not reported as
      // new.
      mOutputReady = false;
      switch (outputIndex) {
        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
          Trace.d(TAG, "decode:INFO_OUTPUT_BUFFERS_CHANGED");
          break;
        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
          Trace.i(TAG, "decode:INFO_OUTPUT_FORMAT_CHANGED");
          MediaFormat newFormat = mMediaCodec.getOutputFormat();
          Trace.i(TAG, "decode output new format:" + newFormat.toString());
          if (newFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)
              && newFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            // The codec's reported format can differ from the track's, e.g. 44100 Hz stereo 16-bit
            // gives 176400 bytes per second.
            byteRate = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) * (getBitPerSample() / 8)
                * newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
          }
          break;
        case MediaCodec.INFO_TRY_AGAIN_LATER:

          // Counts consecutive empty polls. On every fifth one, if duration 10,000,000 µs minus
          // decoded 9,900,000 µs gives 100,000 ≤ 150,000, output is declared ended.
          dequeueTryCount++;
          if (dequeueTryCount % DEQUEUE_TRY_COUNT == 0) {
            long duration = getDurationUs();
            long gap = duration - decodedPresentationTimeUs;
            if (gap <= FRAME_THRESHOLD) {
              mOutputEOF = true;
            }
          }

          Trace.d(TAG, "decode:INFO_TRY_AGAIN_LATER");
          break;
        default:
          if (outputIndex >= 0) {
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
              mOutputEOF = true;
            } else if (mInputEOF && isOutputEOFMonitor) {
              mOutputEOF = true;
            }

            // On API 21+ getOutputBuffer comes already bounded to the valid data; older buffer
            // arrays need info.size to mark the valid bytes.
            if (Compatibility.runningOnLollipopOrHigher()) {
              cloneByteBuffer(mMediaCodec.getOutputBuffer(outputIndex));
            } else {
              cloneByteBuffer(mMediaCodec.getOutputBuffers()[outputIndex], info.size);
            }

            // Returned to the codec only after the copy, since the codec may reuse the buffer
            // afterwards.
            mMediaCodec.releaseOutputBuffer(outputIndex, false);

            mOutputReady = true;
          } else {
            Trace.e(TAG, "decoder dequeue output buffer error : " + outputIndex);
          }
          // Also advances decodedPresentationTimeUs by this output's byte count.
          isOutputEOFMonitor = isEndOfStream(info.size);
          dequeueTryCount = 0;
      }
    }

    // Cleared before the release check so that release tears down immediately instead of deferring
    // again.
    isDecoding = false;
    if (isCallReleased()) {
      release();
    }

    return !mOutputEOF;
  }

  /**
   * Copies the source's remaining bytes. It leaves mOutputBuffer's position at the end of the
   * copied data, so readers must rewind it.
   */
  private void cloneByteBuffer(ByteBuffer buffer) {
    if (mOutputBuffer == null || mOutputBuffer.capacity() < buffer.limit()) {
      if (mOutputBuffer != null) {
        mOutputBuffer.clear();
        mOutputBuffer = null;
      }
      mOutputBuffer = ByteBuffer.allocateDirect(buffer.limit());
    }
    mOutputBuffer.position(0);
    mOutputBuffer.limit(buffer.limit());
    mOutputBuffer.put(buffer);
  }

  /**
   * Older buffer arrays are not positioned per output, so the source window is forced to [0, size)
   * before copying.
   */
  private void cloneByteBuffer(ByteBuffer buffer, int size) {
    if (mOutputBuffer == null || mOutputBuffer.capacity() < size) {
      if (mOutputBuffer != null) {
        mOutputBuffer.clear();
        mOutputBuffer = null;
      }
      mOutputBuffer = ByteBuffer.allocateDirect(size);
    }
    mOutputBuffer.position(0);
    mOutputBuffer.limit(size);
    buffer.limit(size);
    buffer.position(0);
    mOutputBuffer.put(buffer);
  }

  /**
   * Converts bytes to time, e.g. 4096 bytes at 176400 bytes per second is about 0.0232 s, which
   * adds 23219 µs. Returns whether the estimate is within FRAME_THRESHOLD of the duration; with a
   * zero byteRate it never reports an end.
   */
  private boolean isEndOfStream(int bufferSize) {
    if (byteRate == 0) {
      Trace.e(TAG, "byteRate is 0 ");
      return false;
    }

    double time = (bufferSize * 1.0) / byteRate;
    decodedPresentationTimeUs += (time * SECOND_TO_MACRO);
    if (getDurationUs() - decodedPresentationTimeUs <= FRAME_THRESHOLD) {
      return true;
    }
    return false;
  }
}
