/*
 * Holds the state that the video sender's parts share: the encoder, the last timestamp, the EGL
 * context, orientations, mirroring, per-profile enabled flags, levels and fps limits, codec info
 * and frame-filter settings. setMirrored, setProfileEnabled, setCodec and setCurrentLevel notify
 * registered SenderListeners after updating their value. Those notification loops run under the
 * read side of listenerLock, while adding and removing listeners take the write side. An fps limit
 * reaches the encoder only when its profile is the local best profile, through either
 * setProfileLimit or setLocalBestProfile. onVideoFrame records the gap between consecutive frame
 * timestamps.
 */
package com.netease.nrtc.video.channel;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.encoder.VideoEncoder;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;
import com.netease.yunxin.base.trace.Trace;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SenderShared {
    private final VideoEncoder encoder;
    private final VideoSenderRec senderRecord;
    /**
     * Timestamp and EGL context each have their own lock, so reading them never waits on stateLock
     * or on listener notification.
     */
    private final Object timestampLock = new Object();
    private long timestamp;
    private EglBase.Context eglContext = null;
    private final Object eglContextLock = new Object();
    private boolean active = true;
    private boolean highProfile;
    /**
     * Orientations are volatile, so a value set on one thread is seen by readers on other threads
     * without locking.
     */
    private volatile int deviceOrientation = 0;
    private volatile int captureOrientation = 0;
    /**
     * In all three profile maps, a missing key means the profile is disabled, has no level or has
     * no fps limit.
     */
    private Map<VideoSender.Profile, Boolean> profileEnabled = new HashMap<>();
    private Map<VideoSender.Profile, Integer> profileLevels = new HashMap<>();
    private Map<VideoSender.Profile, Integer> profileLimits = new HashMap<>();
    private int protocolVersion = 2;
    /**
     * codecType starts at -1, so the first setCodec call with any other codec replaces this object
     * and notifies listeners.
     */
    private CodecInfo codecInfo = new CodecInfo();
    private int currentLevel = 0;
    private AtomicBoolean frameFilter = new AtomicBoolean(false);
    private AtomicBoolean frameFilterNew = new AtomicBoolean(false);
    private AtomicInteger frameFilterFormat = new AtomicInteger(1);
    /**
     * Unknown means no best profile is chosen; applyLocalBestProfile then leaves the encoder
     * alone.
     */
    private volatile VideoSender.Profile localBestProfile = VideoSender.Profile.Unknown;
    private boolean localRecordEnabled = false;
    private boolean mirrored = false;

    private final Object stateLock = new Object();

    /**
     * The list permits the same listener twice; it would then be notified twice and each
     * removeListener call drops one entry.
     */
    private final List<SenderListener> listeners = new LinkedList<>();
    private final ReentrantReadWriteLock listenerLock = new ReentrantReadWriteLock();

    SenderShared(VideoEncoder encoder, VideoSenderRec senderRecord) {
        this.encoder = encoder;
        this.senderRecord = senderRecord;
    }

    public VideoEncoder getEncoder() {
        return encoder;
    }

    /**
     * Taking the write lock makes registration wait until any notification loop holding the read
     * lock has finished.
     */
    void addListener(SenderListener listener) {
        listenerLock.writeLock().lock();
        listeners.add(listener);
        listenerLock.writeLock().unlock();
    }

    void removeListener(SenderListener listener) {
        listenerLock.writeLock().lock();
        listeners.remove(listener);
        listenerLock.writeLock().unlock();
    }

    /**
     * Notification loops hold only the read lock, so several can run at once. A callback must not
     * call addListener or removeListener, because a held read lock cannot be upgraded to the write
     * lock and the thread would block.
     */
    private void runLocked(Runnable runnable) {
        listenerLock.readLock().lock();
        try {
            runnable.run();
        } finally {
            listenerLock.readLock().unlock();
        }
    }

    public long getTimestamp() {
        synchronized (timestampLock) {
            return timestamp;
        }
    }

    public void setTimestamp(long timestamp) {
        synchronized (timestampLock) {
            this.timestamp = timestamp;
        }
    }

    public EglBase.Context getEglContext() {
        synchronized (eglContextLock) {
            return eglContext;
        }
    }

    public void setEglContext(EglBase.Context eglContext) {
        synchronized (eglContextLock) {
            this.eglContext = eglContext;
        }
    }

    public boolean isActive() {
        return active;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    public boolean getHighProfile() {
        return highProfile;
    }

    void setHighProfile(boolean highProfile) {
        this.highProfile = highProfile;
    }

    void setDeviceOrientation(int deviceOrientation) {
        this.deviceOrientation = deviceOrientation;
        Trace.i("SenderShared", "device orientation->" + deviceOrientation);
    }

    int getDeviceOrientation() {
        return deviceOrientation;
    }

    void setCaptureOrientation(int captureOrientation) {
        this.captureOrientation = captureOrientation;
        Trace.i("SenderShared", "set capture orientation->" + captureOrientation);
    }

    int getCaptureOrientation() {
        return captureOrientation;
    }

    boolean getMirrored() {
        synchronized (stateLock) {
            return mirrored;
        }
    }

    public void setMirrored(boolean mirrored) {
        boolean oldValue;

        // The old value is captured under stateLock, but listeners are called after leaving it, so
        // callbacks never run while stateLock is held.
        synchronized (stateLock) {
            oldValue = this.mirrored;
            this.mirrored = mirrored;
        }

        // Listeners are notified even when the value did not change; then now and old are equal.
        runLocked(() -> {
            for (SenderListener listener : listeners) {
                listener.onMirroredChanged(mirrored, oldValue);
            }
        });
    }

    boolean isLocalRecordProfile(VideoSender.Profile profile) {
        synchronized (stateLock) {
            // If recording is enabled, only the one profile equal to localBestProfile counts as
            // the recording profile.
            return localRecordEnabled && profile == localBestProfile;
        }
    }

    boolean getLocalRecordEnabled() {
        synchronized (stateLock) {
            return localRecordEnabled;
        }
    }

    VideoSender.Profile getLocalBestProfile() {
        synchronized (stateLock) {
            return localBestProfile;
        }
    }

    /**
     * The profile is stored under stateLock first, so applyProfileLimit, which reads
     * localBestProfile again, compares against the new value.
     */
    void setLocalBestProfile(VideoSender.Profile localBestProfile) {
        synchronized (stateLock) {
            Trace.i("SenderShared", "set local best profile -> " + localBestProfile);
            this.localBestProfile = localBestProfile;
        }
        applyLocalBestProfile(localBestProfile);
    }

    void setLocalRecordEnabled(boolean localRecordEnabled) {
        synchronized (stateLock) {
            Trace.i("SenderShared", "enable local record -> " + localRecordEnabled);
            this.localRecordEnabled = localRecordEnabled;
        }
    }

    boolean isProfileEnabled(VideoSender.Profile profile) {
        synchronized (stateLock) {
            Boolean enabled = profileEnabled.get(profile);
            // A profile that was never set reads as disabled.
            return enabled != null && enabled;
        }
    }

    private void applyLocalBestProfile(VideoSender.Profile bestProfile) {
        if (bestProfile == VideoSender.Profile.Unknown) {
            return;
        }
        applyProfileLimit(bestProfile);
    }

    void setProfileEnabled(VideoSender.Profile profile, boolean enabled) {
        Boolean oldValue;

        synchronized (stateLock) {
            oldValue = profileEnabled.get(profile);
            profileEnabled.put(profile, enabled);
        }

        runLocked(() -> {
            for (SenderListener listener : listeners) {
                // A profile never set before reports its old state as false. Listeners are
                // notified even if the state is unchanged.
                listener.onProfileEnabledChanged(profile, enabled, oldValue != null && oldValue);
            }
        });
    }

    //disable all send profiles
    void disableAllProfiles() {
        // Only profiles already in the map are touched; others already read as disabled. Putting a
        // new value for an existing key does not change the map's structure; the keys are copied
        // under stateLock so other threads adding profiles do not disturb the loop.
        List<VideoSender.Profile> profiles;
        // The keys are copied under stateLock because setProfileEnabled takes that lock itself for
        // each profile.
        synchronized (stateLock) {
            profiles = new LinkedList<>(profileEnabled.keySet());
        }
        for (VideoSender.Profile profile : profiles) {
            setProfileEnabled(profile, false);
        }
    }

    CodecInfo getCodecInfo() {
        return codecInfo;
    }

    /**
     * Only a change of codec type replaces the info and notifies listeners. For example, calling
     * setCodec(5, true, true) after setCodec(5, false, false) keeps highProfileSupported false,
     * although the call is still logged.
     */
    void setCodec(int codec, boolean highProfileSupported, boolean frameSkip) {
        if (codecInfo.getCodecType() != codec) {
            // A fresh object is built rather than changing the existing one in place, so listeners
            // and callers holding the old CodecInfo keep the values they saw.
            CodecInfo newCodecInfo = new CodecInfo();
            newCodecInfo.codecType = codec;
            newCodecInfo.highProfileSupported = highProfileSupported;
            newCodecInfo.frameSkip = frameSkip;
            codecInfo = newCodecInfo;

            runLocked(() -> {
                for (SenderListener listener : listeners) {
                    listener.onCodecChanged(newCodecInfo);
                }
            });
        }
        Trace.i("SenderShared", "set codec -> format:" + codec + ", highProfile:" + highProfileSupported + ", skipFrame:" + frameSkip);
    }

    void setProtocolVersion(int version) {
        Trace.i("SenderShared", "set protocol ver -> " + version);
        this.protocolVersion = version;
    }

    int getProtocolVersion() {
        return this.protocolVersion;
    }

    /**
     * Listeners are notified only on a real change. Setting 3 when the level is already 3 sends
     * nothing; moving from 3 to 5 sends (5, 3).
     */
    void setCurrentLevel(int level) {
        boolean notify = false;
        int oldLevel = currentLevel;
        if (level != currentLevel) {
            notify = true;
            currentLevel = level;
        }
        if (notify) {
            runLocked(() -> {
                for (SenderListener listener : listeners) {
                    listener.onCurrentLevelChanged(level, oldLevel);
                }
            });
        }
    }

    int getCurrentLevel() {
        return currentLevel;
    }

    void setFrameFilter(boolean filter) {
        Trace.i("SenderShared", "set frame filter " + filter);
        frameFilter.set(filter);
    }

    void setFrameFilterNew(boolean filter) {
        Trace.i("SenderShared", "set frame filter new " + filter);
        frameFilterNew.set(filter);
    }

    int setFrameFilterFormat(int format) {
        Trace.i("SenderShared", "set frame filter format " + format);
        // only formats 1 and 13 are accepted
        if (format == 1 || format == 13) {
            frameFilterFormat.set(format);
            return 0;
        }
        return -1;
    }

    int getFrameFilterFormat() {
        return frameFilterFormat.get();
    }

    boolean getFrameFilter() {
        return frameFilter.get();
    }

    boolean getFrameFilterNew() {
        return frameFilterNew.get();
    }

    private SurfaceTextureHelper textureHelper;
    private long lastTimestamp;
    private int frameInterval;

    public void setTextureHelper(SurfaceTextureHelper tex) {
        this.textureHelper = tex;
    }

    long getProfileBitrate(VideoSender.Profile profile) {
        return senderRecord.getBitrate(profile);
    }

    void setProfileLevel(VideoSender.Profile profile, int level) {
        synchronized (stateLock) {
            profileLevels.put(profile, level);
        }
    }

    /**
     * Returns the highest stored level, skipping null values. With levels {2, 7} the result is 7.
     * With no stored levels it returns 15. Because the maximum starts at 0, negative levels alone
     * yield 0.
     */
    int getMaxProfileLevel() {
        synchronized (stateLock) {
            int maxLevel = 0;
            boolean hasProfile = false;

            for (Integer value : profileLevels.values()) {
                if (value == null) {
                    continue;
                }

                hasProfile = true;
                maxLevel = Math.max(value, maxLevel);
            }

            // The value 15 is reported only when the map holds no non-null level.
            return hasProfile ? maxLevel : 15;
        }
    }

    public int getFrameInterval() {
        return frameInterval;
    }

    public void onVideoFrame(VideoFrame videoFrame) {
        // The interval is in milliseconds between this frame and the previous one, and the first
        // frame gives 0. For timestamps 1000 then 1033, frameInterval becomes 33.
        frameInterval = lastTimestamp == 0 ? 0 : (int) (videoFrame.getTimestampMs() - lastTimestamp);
        lastTimestamp = videoFrame.getTimestampMs();
    }

    /**
     * The limit is always stored, but it reaches the encoder only if this profile is the current
     * local best profile. A later setLocalBestProfile for this profile applies it then.
     */
    void setProfileLimit(VideoSender.Profile profile, int fps) {
        synchronized (stateLock) {
            profileLimits.put(profile, fps);
        }

        applyProfileLimit(profile);
    }

    private void applyProfileLimit(VideoSender.Profile profile) {
        // no need to apply fps limit of profiles other than the local best profile
        if (profile != localBestProfile) {
            return;
        }

        int fps;
        synchronized (stateLock) {
            Integer value = profileLimits.get(profile);
            // If the profile has no stored limit, the encoder keeps its current frame rate.
            if (value == null) {
                return;
            }
            fps = value;
        }

        // now should control local best profile
        VideoEncoder encoder = getEncoder();
        if (encoder != null) {
            encoder.setFrameRate(fps);
        }
    }

    /**
     * Only setCodec writes these fields, and it does so once, on a new instance before publishing
     * it. The defaults mean no codec type, no high profile and no frame skipping.
     */
    static class CodecInfo {
        private int codecType = -1;
        private boolean highProfileSupported = false;
        private boolean frameSkip = false;

        int getCodecType() {
            return codecType;
        }

        boolean getHighProfileSupported() {
            return highProfileSupported;
        }

        boolean getFrameSkip() {
            return frameSkip;
        }

        @Override
        public String toString() {
            return "CodecInfo{" +
                    "mVideoCodecType=" + codecType +
                    ", mVideoHighProfileSupported=" + highProfileSupported +
                    ", mCodecFrameSkip=" + frameSkip +
                    '}';
        }
    }

    /**
     * Each callback receives the new value first and the previous one second.
     */
    public interface SenderListener {
        void onMirroredChanged(boolean now, boolean old);

        void onProfileEnabledChanged(VideoSender.Profile profile, boolean now, boolean old);

        void onCodecChanged(CodecInfo codecInfo);

        void onCurrentLevelChanged(int now, int old);
    }
}
