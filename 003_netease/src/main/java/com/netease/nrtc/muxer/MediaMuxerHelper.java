/*
 * Writes encoded video and audio samples into an MPEG-4 file through Android's MediaMuxer. Callers
 * run init with a path and a muxer type, then add tracks; the type decides when the muxer starts:
 * 0 waits for both tracks, 1 starts on the video track alone, and 2 starts on the audio track
 * alone. Writes before the start are refused, except that the first video keyframe is copied and
 * held, then written when the audio track completes a type-0 start. Every method except init takes
 * one shared lock, and release stops and frees the muxer and resets the track state so init can
 * run again.
 */
package com.netease.nrtc.muxer;

import android.annotation.TargetApi;
import android.media.MediaMuxer;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.annotation.Keep;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(18)
@Keep
public class MediaMuxerHelper {
    private MediaMuxer muxer;
    /**
     * 0 waits for both tracks before starting, 1 starts on video alone, 2 on audio alone; any
     * other value never starts the muxer.
     */
    private int muxerType;

    /**
     * -1 marks a track that has not been added; both the start checks and the write guards test
     * for it.
     */
    private int videoTrackIndex = -1;
    private int audioTrackIndex = -1;
    /**
     * Set only under the lock, right after muxer.start(); sample writes are refused until then.
     */
    private volatile boolean started = false;

    private VideoSample videoSample;
    private AudioSample audioSample;

    /**
     * Private copy of the first keyframe seen before the start. Only the type-0 start in
     * addAudioTrack writes and clears it, and release drops it.
     */
    private volatile CachedFrame pendingKeyFrame = null;
    private final Object lock = new Object();

    private static final String TAG = "MediaMuxerHelper";

    /**
     * Returns false for an empty path or when MediaMuxer construction throws IOException; the type
     * is stored only if construction succeeds.
     */
    @Keep
    public boolean init(String path, int muxerType) {
        if (StringUtils.isEmpty(path)) {
            Trace.logError(TAG, "MediaMuxerHelper init empty path");
            return false;
        }
        Trace.logInfo(TAG, "init path: " + path + " type: " + muxerType);

        try {
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            Trace.logInfo(TAG, "new MediaMuxer: " + muxer);
            this.muxerType = muxerType;
        } catch (IOException e) {
            e.printStackTrace();
            Trace.logError(TAG, "MediaMuxerHelper new MediaMuxer failed: " + e.getMessage());
        }

        return muxer != null;
    }

    /**
     * The sps and pps reach the track format through VideoSample. Returns the track index, or -1
     * before init. With type 0 the start happens here only if audio was added first; otherwise the
     * later addAudioTrack starts it.
     */
    @Keep
    public int addVideoTrack(int videoWidth, int videoHeight, ByteBuffer sps, ByteBuffer pps) {
        synchronized (lock) {
            if (muxer == null) {
                return -1;
            }

            videoSample = new VideoSample(videoWidth, videoHeight, sps, pps);
            videoTrackIndex = muxer.addTrack(videoSample.getFormat());
            Trace.logInfo(TAG, "addVideoTrack: width=" + videoWidth + " height=" + videoHeight + " return: " + videoTrackIndex);
            if (videoTrackIndex != -1) {
                if (muxerType == 0) {
                    if (audioTrackIndex != -1) {
                        muxer.start();
                        started = true;
                        Trace.logInfo(TAG, "MediaMuxer start()");
                    }
                } else if (muxerType == 1) {
                    muxer.start();
                    started = true;
                    Trace.logInfo(TAG, "MediaMuxer start()");
                }
            }
            return videoTrackIndex;
        }
    }

    /**
     * Mirror of addVideoTrack for the audio format built from csd0, with type 2 starting on this
     * track alone.
     */
    @Keep
    public int addAudioTrack(int sampleRate, int channelCount, ByteBuffer csd0) {
        synchronized (lock) {
            if (muxer == null) {
                return -1;
            }

            audioSample = new AudioSample(csd0, sampleRate, channelCount);
            audioTrackIndex = muxer.addTrack(audioSample.getFormat());
            Trace.logInfo(TAG, "addAudioTrack: sample_rate=" + sampleRate + " channel_count: " + channelCount + " return: " + audioTrackIndex);
            if (audioTrackIndex != -1) {
                if (muxerType == 0) {
                    if (videoTrackIndex != -1) {
                        muxer.start();
                        started = true;
                        Trace.logInfo(TAG, "MediaMuxer start()");
                        if (pendingKeyFrame != null) {
                            Trace.logWarn(TAG, "MediaMuxer has cache video keyframe so write it");
                            // Written at once so the cached keyframe precedes any later video
                            // frame; calling writeVideo while holding the lock works because
                            // synchronized is reentrant.
                            writeVideo(pendingKeyFrame.buffer, pendingKeyFrame.size, pendingKeyFrame.timestamp,
                                    pendingKeyFrame.keyFrame);
                            pendingKeyFrame = null;
                        }
                    }
                } else if (muxerType == 2) {
                    muxer.start();
                    started = true;
                    Trace.logInfo(TAG, "MediaMuxer start()");
                }
            }
            return audioTrackIndex;
        }
    }

    /**
     * Returns 1 when the sample is written or cached, and -1 when it is dropped or the muxer
     * throws.
     */
    @Keep
    public int writeVideo(ByteBuffer buffer, int size, long presentationTimeUs, boolean isKeyframe) {
        synchronized (lock) {
            if (muxer == null || videoSample == null || videoTrackIndex == -1) {
                Trace.logWarn(TAG, "writeVideo status error return");
                return -1;
            }
            if (!started) {
                // Keep the first keyframe until the muxer starts so the file opens on a keyframe
                if (isKeyframe) {
                    if (pendingKeyFrame == null) {
                        // The copy keeps the frame valid after the caller reuses its buffer;
                        // reading it advances the caller's buffer position by size, for example by
                        // 1000 for a 1000-byte frame.
                        byte[] bytes = new byte[size];
                        buffer.get(bytes);
                        pendingKeyFrame = new CachedFrame();
                        pendingKeyFrame.buffer = ByteBuffer.wrap(bytes);
                        pendingKeyFrame.size = size;
                        pendingKeyFrame.timestamp = presentationTimeUs;
                        pendingKeyFrame.keyFrame = isKeyframe;
                        Trace.logWarn(TAG, "writeVideo keyframe but muxer not start so cache it");
                        return 1;
                    }
                }
                // Before the start, non-keyframes and every keyframe after the first cached one
                // are dropped.
                return -1;
            }

            videoSample.fill(0, size, presentationTimeUs, isKeyframe);
            try {
                muxer.writeSampleData(videoTrackIndex, buffer, videoSample.getInfo());
                return 1;
            } catch (Exception e) {
                return -1;
            }
        }
    }

    /**
     * Unlike video, audio arriving before the start is dropped with -1 and never cached.
     */
    @Keep
    public int writeAudio(ByteBuffer buffer, int size, long presentationTimeUs) {
        synchronized (lock) {
            if (muxer == null || audioSample == null || audioTrackIndex == -1 || !started) {
                Trace.logWarn(TAG, "writeAudio status error return");
                return -1;
            }

            audioSample.fill(0, size, presentationTimeUs);
            try {
                muxer.writeSampleData(audioTrackIndex, buffer, audioSample.getInfo());
                return 1;
            } catch (Exception e) {
                return -1;
            }
        }
    }

    /**
     * Calls stop only when the muxer started, since stop belongs after start; an unstarted muxer
     * is only released. Errors are logged and the state is reset either way, so a second release
     * does nothing but log.
     */
    @Keep
    public void release() {
        synchronized (lock) {
            Trace.logInfo(TAG, "unInit");
            if (started) {
                started = false;
                Trace.logInfo(TAG, "MediaMuxer stop and release");
                try {
                    muxer.stop();
                    muxer.release();
                } catch (Exception e) {
                    Trace.logError(TAG, "MediaMuxer stop and release failed: " + e.getMessage());
                }
            } else if (muxer != null) {
                Trace.logInfo(TAG, "MediaMuxer release");
                try {
                    muxer.release();
                } catch (Exception e) {
                    Trace.logError(TAG, "MediaMuxer release failed: " + e.getMessage());
                }
            }

            pendingKeyFrame = null;

            muxer = null;
            videoSample = null;
            audioSample = null;
            videoTrackIndex = -1;
            audioTrackIndex = -1;
            Trace.logInfo(TAG, "unInit finish");
        }
    }

    /**
     * Holds the copied keyframe bytes, wrapped at position 0, plus the size, timestamp and
     * keyframe flag needed for the deferred write.
     */
    private class CachedFrame {
        ByteBuffer buffer;
        int size;
        long timestamp;
        boolean keyFrame;
    }
}
