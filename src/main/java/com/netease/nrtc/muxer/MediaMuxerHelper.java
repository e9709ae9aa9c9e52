/*
 * Writes H.264 video and AAC audio samples into one MP4 file through Android's MediaMuxer. Calls
 * are expected in the order init, then addVideoTrack and/or addAudioTrack, then
 * writeVideo/writeAudio, then release. mediaMode decides when the muxer starts: mode 0 waits until
 * both tracks exist, mode 1 starts once video is added, and mode 2 starts once audio is added. The
 * add, write and release methods share one lock, and a first video keyframe that arrives before
 * start is copied aside and written when addAudioTrack starts the muxer.
 */
package com.netease.nrtc.muxer;

import android.annotation.TargetApi;
import android.media.MediaMuxer;
import android.os.Build;

import com.netease.yunxin.base.annotation.Keep;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.StringUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

@Keep
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MediaMuxerHelper {
    /**
     * Track indices come from MediaMuxer.addTrack; -1 means the track has not been added, and
     * writes for that track are refused.
     */
    private int videoTrackIndex = -1;
    private int audioTrackIndex = -1;
    private MediaMuxer muxer;
    private VideoTrack videoTrack;
    private AudioTrack audioTrack;
    private int mediaMode;
    /**
     * Set true right after muxer.start(). While it is false, writeAudio refuses every sample and
     * writeVideo only caches one keyframe.
     */
    private volatile boolean started = false;
    /**
     * Holds a copy of at most one early keyframe; it is flushed only in addAudioTrack's mode-0
     * start path and is dropped by release.
     */
    private volatile CachedKeyframe cachedKeyframe = null;

    /**
     * Guards the muxer, tracks, indices, started flag and cache across the add, write and release
     * methods.
     */
    private final Object lock = new Object();

    /**
     * Creates an MPEG-4 muxer at path and records type as mediaMode. An empty path returns false
     * without touching the muxer; a constructor IOException is logged, and the result is whether
     * muxer is non-null afterwards, so a failed construction on a fresh helper returns false.
     */
    @Keep
    public boolean init(String path, int type) {
        if (StringUtils.isEmpty(path)) {
            Trace.e("MediaMuxerHelper", "MediaMuxerHelper init empty path");
            return false;
        }
        Trace.i("MediaMuxerHelper", "init path: " + path + " type: " + type);
        try {
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            Trace.i("MediaMuxerHelper", "new MediaMuxer: " + muxer);
            mediaMode = type;
        } catch (IOException e) {
            e.printStackTrace();
            Trace.e("MediaMuxerHelper", "MediaMuxerHelper new MediaMuxer failed: " + e.getMessage());
        }
        return muxer != null;
    }

    /**
     * Registers the video format and returns its track index, or -1 if init has produced no muxer.
     */
    @Keep
    public int addVideoTrack(int width, int height, ByteBuffer csd0, ByteBuffer csd1) {
        synchronized (lock) {
            if (muxer == null) {
                return -1;
            }

            videoTrack = new VideoTrack(width, height, csd0, csd1);
            videoTrackIndex = muxer.addTrack(videoTrack.getFormat());
            Trace.i("MediaMuxerHelper", "addVideoTrack: width=" + width + " height=" + height + " return: " + videoTrackIndex);

            if (videoTrackIndex != -1) {
                // No cached keyframe needs flushing here, because writeVideo refuses frames until
                // videoTrackIndex is set, so no cache can exist before this call.
                if (mediaMode == 0) {
                    if (audioTrackIndex != -1) {
                        muxer.start();
                        started = true;
                        Trace.i("MediaMuxerHelper", "MediaMuxer start()");
                    }
                } else if (mediaMode == 1) {
                    muxer.start();
                    started = true;
                    Trace.i("MediaMuxerHelper", "MediaMuxer start()");
                }
            }
            return videoTrackIndex;
        }
    }

    /**
     * Mirror of addVideoTrack for audio: in mode 0 it starts the muxer only once video is also
     * present, and in mode 2 it starts at once.
     */
    @Keep
    public int addAudioTrack(int sample_rate, int channel_count, ByteBuffer csd0) {
        synchronized (lock) {
            if (muxer == null) {
                return -1;
            }

            audioTrack = new AudioTrack(csd0, sample_rate, channel_count);
            audioTrackIndex = muxer.addTrack(audioTrack.getFormat());
            Trace.i("MediaMuxerHelper", "addAudioTrack: sample_rate=" + sample_rate + " channel_count: " + channel_count + " return: " + audioTrackIndex);

            if (audioTrackIndex != -1) {
                if (mediaMode == 0) {
                    if (videoTrackIndex != -1) {
                        muxer.start();
                        started = true;
                        Trace.i("MediaMuxerHelper", "MediaMuxer start()");
                        // A keyframe cached by writeVideo before start is written now as the first
                        // video sample. The nested writeVideo call re-enters the same lock, which
                        // Java monitors allow, and sees started already true.
                        if (cachedKeyframe != null) {
                            Trace.w("MediaMuxerHelper", "MediaMuxer has cache video keyframe so write it");
                            writeVideo(cachedKeyframe.data, cachedKeyframe.size, cachedKeyframe.timestampUs, cachedKeyframe.keyFrame);
                            cachedKeyframe = null;
                        }
                    }
                } else if (mediaMode == 2) {
                    muxer.start();
                    started = true;
                    Trace.i("MediaMuxerHelper", "MediaMuxer start()");
                }
            }
            return audioTrackIndex;
        }
    }

    /**
     * Returns 1 when the sample is written or cached, and -1 when the track is missing, the frame
     * is dropped before start, or the write throws.
     */
    @Keep
    public int writeVideo(ByteBuffer buffer, int size, long timestampUs, boolean keyframe) {
        synchronized (lock) {
            if (muxer == null || videoTrack == null || videoTrackIndex == -1) {
                Trace.w("MediaMuxerHelper", "writeVideo status error return");
                return -1;
            }

            // Before start, only the first keyframe is kept. Other frames, including later
            // keyframes, are dropped with -1, so the first video sample written after start can be
            // a keyframe.
            if (!started) {
                // keep the first keyframe until the muxer has been started
                if (keyframe && cachedKeyframe == null) {
                    // The bytes are copied out so the cache does not depend on the caller's buffer
                    // later. buffer.get advances the caller's buffer position by size and throws
                    // if fewer than size bytes remain.
                    byte[] bytes = new byte[size];
                    buffer.get(bytes);
                    cachedKeyframe = new CachedKeyframe();
                    cachedKeyframe.data = ByteBuffer.wrap(bytes);
                    cachedKeyframe.size = size;
                    cachedKeyframe.timestampUs = timestampUs;
                    cachedKeyframe.keyFrame = keyframe;
                    Trace.w("MediaMuxerHelper", "writeVideo keyframe but muxer not start so cache it");
                    return 1;
                }
                return -1;
            }

            // The shared BufferInfo is rewritten for each sample; this works because every write
            // is serialized by lock.
            videoTrack.updateSample(0, size, timestampUs, keyframe);
            try {
                muxer.writeSampleData(videoTrackIndex, buffer, videoTrack.getBufferInfo());
            } catch (Exception e) {
                return -1;
            }

            return 1;
        }
    }

    /**
     * Unlike writeVideo, audio that arrives before start is never cached: it returns -1 and the
     * sample is lost.
     */
    @Keep
    public int writeAudio(ByteBuffer buffer, int size, long timestampUs) {
        synchronized (lock) {
            if (muxer == null || audioTrack == null || audioTrackIndex == -1 || !started) {
                Trace.w("MediaMuxerHelper", "writeAudio status error return");
                return -1;
            }

            audioTrack.updateSample(0, size, timestampUs);
            try {
                muxer.writeSampleData(audioTrackIndex, buffer, audioTrack.getBufferInfo());
            } catch (Exception e) {
                return -1;
            }
            return 1;
        }
    }

    /**
     * Also resets the indices and cache, so a new init followed by add calls can build a new file;
     * mediaMode keeps the value from the last init until init sets it again.
     */
    @Keep
    public void release() {
        synchronized (lock) {
            Trace.i("MediaMuxerHelper", "unInit");
            // stop is called only once the muxer was started, and release always; the fields below
            // are cleared either way, so later writes return -1.
            if (started) {
                started = false;
                Trace.i("MediaMuxerHelper", "MediaMuxer stop and release");
                try {
                    muxer.stop();
                    muxer.release();
                } catch (Exception e) {
                    Trace.e("MediaMuxerHelper", "MediaMuxer stop and release failed: " + e.getMessage());
                }
            } else if (muxer != null) {
                Trace.i("MediaMuxerHelper", "MediaMuxer release");
                try {
                    muxer.release();
                } catch (Exception e) {
                    Trace.e("MediaMuxerHelper", "MediaMuxer release failed: " + e.getMessage());
                }
            }
            cachedKeyframe = null;
            muxer = null;
            videoTrack = null;
            audioTrack = null;
            audioTrackIndex = -1;
            videoTrackIndex = -1;
            Trace.i("MediaMuxerHelper", "unInit finish");
        }
    }

    /**
     * Plain holder for one early video sample; data wraps a private copy of the frame bytes,
     * starting at position 0.
     */
    private class CachedKeyframe {
        ByteBuffer data;
        int size;
        long timestampUs;
        boolean keyFrame;
    }
}
