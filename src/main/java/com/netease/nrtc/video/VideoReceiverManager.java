/*
 * Keeps one VideoChannel per remote uid and routes calls and incoming frames to it. Calls that
 * change the map or the EGL context take the write lock. Calls aimed at one uid take the read
 * lock, look the channel up and forward to it, and do nothing or return false or null when the uid
 * is unknown; attachRender instead throws. Two defaults are held in atomics, given to each channel
 * that addReceiver creates and pushed to existing channels by the setDefault methods. All channels
 * share one EncodedFrame pool sized from the device memory class, and only releaseAll clears it.
 */
package com.netease.nrtc.video;

import android.app.ActivityManager;
import android.content.Context;
import android.util.LongSparseArray;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.pool.ObjectPool;
import com.netease.nrtc.stats.DecodeStatInfo;
import com.netease.nrtc.video.codecpolicy.FrameStatistics;
import com.netease.nrtc.video.codecpolicy.ReceiverConfig;
import com.netease.nrtc.video.channel.VideoChannel;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.render.IVideoRender;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 视频接收处理管理。多线程操作需要处理同步问题
 */

public class VideoReceiverManager {
    /**
     * Kept only to be passed to VideoChannel.create for each new channel.
     */
    private Context context;
    /**
     * Keyed by uid. Adding, removing and clearing take the write lock. Per-channel calls take only
     * the read lock, so they can run concurrently with each other.
     */
    private LongSparseArray<VideoChannel> receivers =new LongSparseArray<>();
    /**
     * Stays null until setEglContext is called, so channels added before that call are created
     * with a null context.
     */
    private EglBase.Context eglContext;
    /**
     * One pool for every channel. It is built once in the constructor and cleared only in
     * releaseAll, after every channel has been stopped.
     */
    private ObjectPool<EncodedFrame> pool;
    private ReceiverConfig config;

    /**
     * Defaults given to channels created later by addReceiver. The setDefault methods also push
     * them to existing channels.
     */
    private AtomicInteger defaultFrameRate = new AtomicInteger(0);

    /**
     * Starts true, so channels added before any setDefaultEnabled call receive true in
     * setRecordingEnabled.
     */
    private AtomicBoolean defaultEnabled = new AtomicBoolean(true);

    /**
     * Only the map and eglContext are guarded by this lock. The two defaults are atomics, so they
     * can be stored while only the read lock is held.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public VideoReceiverManager(Context context, ReceiverConfig config) {
        // The memory class is the per-app heap limit in MB that ActivityManager reports, and it
        // sets the pool cap below.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = activityManager.getMemoryClass();
        // A quarter of the memory class in MB, scaled by 1024 * 1024, with integer division. For
        // example, memoryClass 130 gives 32 * 1048576 = 33554432.
        int maxPoolSize = 1024 * 1024 * (memoryClass / 4);
        // The computed cap is the last constructor argument. The pool exists before any channel,
        // because addReceiver hands it to each one.
        pool = new ObjectPool<EncodedFrame>(EncodedFrame.class, 60, maxPoolSize);
        
        this.config = config;
        this.context = context;
    }

    /**
     * A duplicate uid keeps the existing channel and only logs an error. The new channel takes the
     * EGL context held at this moment, so a later setEglContext does not reach it.
     */
    public void addReceiver(long uid, int traceId) {
        try {
            lock.writeLock().lock();
            VideoChannel receiver = receivers.get(uid);
            if (receiver == null) {
                // The trace id is forwarded unchanged. The channel is put in the map before the
                // defaults are applied, and the write lock keeps other threads from seeing it
                // until they are.
                receiver = VideoChannel.create(context, eglContext, pool, config, uid, traceId);
                receivers.put(uid, receiver);

                // Read under the write lock. A setDefault call, which holds the read lock,
                // therefore either updates this channel in its loop or has already stored the new
                // default.
                receiver.setMaxBitrate(defaultFrameRate.get());
                receiver.setRecordingEnabled(defaultEnabled.get());
            } else {
                Trace.logError("ReceiverManager", "receiver already exist: " + uid);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Releases the channel before dropping the entry. An unknown uid is a no-op.
     */
    public void removeReceiver(long uid) {
        try {
            lock.writeLock().lock();
            VideoChannel receiver = receivers.get(uid);
            if (receiver != null) {
                // The channel is stopped while the write lock is held, so no pushFrame or other
                // read-locked call can reach it while it stops or after its entry is gone.
                receiver.stop();
            }
            // Runs even when no channel was found. Deleting a key that LongSparseArray lacks
            // changes nothing.
            receivers.delete(uid);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Releases every channel, then empties the frame pool that all of them share.
     */
    public void releaseAll() {
        try {
            lock.writeLock().lock();
            // Each channel is stopped before the map and the pool are cleared, so no stopped
            // channel keeps using frames from a cleared pool.
            for (int i = 0; i < receivers.size(); i++) {
                VideoChannel receiver = receivers.valueAt(i);
                if (receiver != null) {
                    receiver.stop();
                }
            }
            receivers.clear();
            // The pool is cleared only here, where no channel is left to take frames from it.
            pool.clear();
        } finally {
            lock.writeLock().unlock();
        }

    }

    public void enableVideo(long uid) {
        try {
            lock.readLock().lock();
            VideoChannel receiver = receivers.get(uid);
            if (receiver != null) {
                receiver.setEnabled(true);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Passes the width to the channel's setScaleMode. setReceiveQuality passes the same kind of
     * argument to setMode instead.
     */
    public void setQuality(long uid, int width) {
        try {
            lock.readLock().lock();
            VideoChannel receiver = receivers.get(uid);
            if (receiver != null) {
                receiver.setScaleMode(width);
            }
        } finally {
            lock.readLock().unlock();
        }

    }

    public void disableVideo(long uid) {
        try {
            lock.readLock().lock();
            VideoChannel receiver = receivers.get(uid);
            if (receiver != null) {
                receiver.setEnabled(false);
            }
        } finally {
            lock.readLock().unlock();
        }

    }

    /**
     * enableDecode passes true to the channel's setMuted, and disableDecode passes false.
     */
    public void enableDecode(long uid) {
        try {
            lock.readLock().lock();
            VideoChannel receiver = receivers.get(uid);
            if (receiver != null) {
                receiver.setMuted(true);
            }
        } finally {
            lock.readLock().unlock();
        }

    }

    public void disableDecode(long uid) {
        try {
            lock.readLock().lock();
            VideoChannel receiver = receivers.get(uid);
            if (receiver != null) {
                receiver.setMuted(false);
            }
        } finally {
            lock.readLock().unlock();
        }

    }

    /**
     * The value goes to the channel's setVolume, not to its setMaxBitrate.
     */
    public void setMaxBitrate(long uid, int maxBitrate) {
        try {
            lock.readLock().lock();
            VideoChannel receiver = receivers.get(uid);
            if (receiver != null) {
                receiver.setVolume(maxBitrate);
            }
        } finally {
            lock.readLock().unlock();
        }

    }

    /**
     * Iterating only reads the map, so the read lock suffices. It still blocks addReceiver until
     * the new default is stored.
     */
    public void setDefaultFrameRate(int frameRate) {
        try {
            lock.readLock().lock();
            for (int i = 0; i < receivers.size(); i++) {
                VideoChannel receiver = receivers.valueAt(i);
                if (receiver != null) {
                    // Existing channels receive the frame rate through their setMaxBitrate, just
                    // as addReceiver applies defaultFrameRate to new ones.
                    receiver.setMaxBitrate(frameRate);
                }
            }
            // Stored while the read lock is still held, so an addReceiver waiting for the write
            // lock reads the new value.
            defaultFrameRate.set(frameRate);
        } finally {
            lock.readLock().unlock();
        }

    }

    public void setDefaultEnabled(boolean enabled) {
        try {
            lock.readLock().lock();
            for (int i = 0; i < receivers.size(); i++) {
                VideoChannel receiver = receivers.valueAt(i);
                if (receiver != null) {
                    receiver.setRecordingEnabled(enabled);
                }
            }
            // Stored before the read lock is released, for the same reason as in
            // setDefaultFrameRate.
            defaultEnabled.set(enabled);
        } finally {
            lock.readLock().unlock();
        }

    }

    public void setReceiveQuality(long uid, int width) {
        try {
            lock.readLock().lock();
            VideoChannel receiver = receivers.get(uid);
            if (receiver != null) {
                receiver.setMode(width);
            }
        } finally {
            lock.readLock().unlock();
        }

    }

    /**
     * Frames for a uid without a receiver are discarded.
     */
    public void pushFrame(long uid, int format, byte[] data, int length, boolean requireKeyFrame) {
        try {
            lock.readLock().lock();
            VideoChannel receiver = receivers.get(uid);
            if (receiver != null) {
                receiver.pushFrame(format, data, length, requireKeyFrame);
            }
        } finally {
            lock.readLock().unlock();
        }

    }

    public boolean registerRecording(long uid, long recordingPtr) {
        try {
            lock.readLock().lock();
            VideoChannel receiver = receivers.get(uid);
            // The && short-circuits, so an unknown uid returns false without calling the channel.
            return receiver != null && receiver.registerRecording(recordingPtr);
        } finally {
            lock.readLock().unlock();
        }

    }

    public boolean isReceiving(long uid) {
        try {
            lock.readLock().lock();
            VideoChannel receiver = receivers.get(uid);
            return receiver != null && receiver.isActive();
        } finally {
            lock.readLock().unlock();
        }

    }

    public boolean isDecoding(long uid) {
        try {
            lock.readLock().lock();
            VideoChannel receiver = receivers.get(uid);
            return receiver != null && receiver.isRendering();
        } finally {
            lock.readLock().unlock();
        }

    }

    /**
     * Calls start on each channel that is not null, all under one read lock.
     */
    public void pauseAll() {
        try {
            lock.readLock().lock();
            for (int i = 0; i < receivers.size(); i++) {
                VideoChannel receiver = receivers.valueAt(i);
                if (receiver != null) {
                    receiver.start();
                }
            }
        } finally {
            lock.readLock().unlock();
        }

    }

    public boolean isRendering(long uid) {
        try {
            lock.readLock().lock();
            VideoChannel receiver = receivers.get(uid);
            // The result comes from the channel's isPaused, and is false for an unknown uid.
            return receiver != null && receiver.isPaused();
        } finally {
            lock.readLock().unlock();
        }

    }

    /**
     * Unlike the other per-uid calls, a missing receiver throws instead of being ignored.
     */
    public boolean attachRender(long uid, IVideoRender render, boolean mirror, int scale) {
        try {
            lock.readLock().lock();
            VideoChannel receiver = receivers.get(uid);
            if (receiver != null) {
                return receiver.attachRender(render, mirror, scale);
            } else {
                // The exception is thrown inside the try, so the finally block still releases the
                // read lock.
                throw new RuntimeException("can not find user " + uid + " video receiver");
            }
        } finally {
            lock.readLock().unlock();
        }

    }

    /**
     * Returns null for an unknown uid.
     */
    public FrameStatistics getReceiverStats(long uid) {
        try {
            lock.readLock().lock();
            VideoChannel receiver = receivers.get(uid);
            // getConfig returns the channel's FrameStatistics. Callers must check for null.
            return receiver == null ? null : receiver.getConfig();
        } finally {
            lock.readLock().unlock();
        }

    }

    /**
     * Affects only channels created afterwards. Always returns true.
     */
    public boolean setEglContext(EglBase.Context context) {
        try {
            // The write lock means no addReceiver can be creating a channel while the context
            // changes, so each new channel sees either the old context or the new one.
            lock.writeLock().lock();
            this.eglContext = context;
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public DecodeStatInfo getDecodeStats(long uid) {
        try {
            lock.readLock().lock();
            VideoChannel receiver = receivers.get(uid);
            // Returns null for an unknown uid. VideoNative.getDecodeStats instead returns an empty
            // object when it has no engine.
            return receiver == null ? null : receiver.getDecodeStats();
        } finally {
            lock.readLock().unlock();
        }
    }
}
