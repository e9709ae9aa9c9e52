/*
 * Holds sender-side video state shared between threads: sync time, EGL context, orientations,
 * per-profile switches and levels, the current codec, an overall level, frame-filter flags,
 * local-record settings, a rendering flag and the measured frame interval. Changes to rendering, a
 * profile switch, the codec type and the level are pushed to registered listeners. The setter
 * stores the new value and builds a Runnable holding the new and previous values, which
 * runWithReadLock runs under the read half of rwLock. addListener and removeListener take the
 * write half. Other fields are guarded separately by timeLock, eglContextLock, stateLock, atomics
 * or volatile.
 */
package com.netease.nrtc.video.channel;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.channel.SenderManager.VideoType;
import com.netease.nrtc.video.codecpolicy.ReceiverConfig;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 发送端共享状态，变化时通知已注册的监听者
 */
public class VideoSenderShared {

	private final ReceiverConfig videoConfig;								// 本端码流配置
	/**
	 * Source of the per-profile counts returned by getSenderStat.
	 */
	private final VideoSenderRec senderRec;
	private long syncTime;
	///////////////////////////////共享变量/////////////////////////////////////
	private final Object timeLock = new Object();							// 保护同步变量和读取操作
	private EglBase.Context eglContext = null;
	private final Object eglContextLock = new Object();						// 保护eglContext
	private boolean enabled = true;
	private boolean ready = false;
	private volatile int deviceOrientation = 0;								/* 设备旋转方向*/
	private volatile int captureOrientation = 0;							/* 采集方向*/
	/**
	 * A profile missing from this map counts as disabled.
	 */
	private Map<SenderManager.VideoType, Boolean> profileEnabled = new HashMap<>();	// 各视频类型开关
	/**
	 * Written by setProfileLevel and reduced to a single maximum by getMaxProfileLevel.
	 */
	private Map<SenderManager.VideoType, Integer> profileLevels = new HashMap<>();	// 各视频类型级别
	private int protocolVersion = 2;												// 协议版本
	/**
	 * Only setCodec replaces it, always with a new instance. The object is never mutated after it
	 * is built.
	 */
	private CodecInfo codecInfo = new CodecInfo();									// 始终代表当前状态
	private int level = 0;
	private AtomicBoolean frameFilter = new AtomicBoolean(false);
	private AtomicBoolean frameFilterNew = new AtomicBoolean(false);
	/**
	 * Stays 1 unless setFrameFilterFormat accepts 13; no other value is stored.
	 */
	private AtomicInteger frameFilterFormat = new AtomicInteger(1);
	private VideoType recordProfile = VideoType.Unknown;				// 本地录制的视频类型
	private boolean localRecordEnabled = false;									// 本地录制开关
	private boolean rendering = false;
	////////////////////////////////////////////////////////////////////////////
	private final Object stateLock = new Object();
	/**
	 * Changed only under the write lock, so a notification running through runWithReadLock never
	 * sees the list change mid-iteration.
	 */
	private final List<SenderSharedListener> listeners = new LinkedList<>();
	private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
	////////////////////////////////////////////////////////////////////////////
	private SurfaceTextureHelper surfaceTextureHelper;						// 本地视频工具类
	/**
	 * Both are updated only by onFrame; a lastTimestampMs of 0 means no earlier frame is known.
	 */
	private int frameIntervalMs = 0;
	private long lastTimestampMs = 0;

	VideoSenderShared(ReceiverConfig videoConfig, VideoSenderRec senderRec) {
		this.videoConfig = videoConfig;
		this.senderRec = senderRec;
	}

	public ReceiverConfig getVideoConfig() {
		return videoConfig;
	}

	void addListener(SenderSharedListener listener) {
		rwLock.writeLock().lock();
		listeners.add(listener);
		rwLock.writeLock().unlock();
	}

	void removeListener(SenderSharedListener listener) {
		rwLock.writeLock().lock();
		listeners.remove(listener);
		rwLock.writeLock().unlock();
	}

	/**
	 * Runs the notifier on the calling thread while holding the read lock. Several notifications
	 * may iterate listeners at once, but none overlaps an add or remove. The finally releases the
	 * lock even if a listener throws.
	 */
	private void runWithReadLock(Runnable runnable) {
		rwLock.readLock().lock();
		try {
			runnable.run();
		} finally {
			rwLock.readLock().unlock();
		}
	}

	public long getSyncTime() {
		synchronized (timeLock) {
			return syncTime;
		}
	}

	public void setSyncTime(long syncTime) {
		synchronized (timeLock) {
			this.syncTime = syncTime;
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

	public boolean getEnabled() {
		return enabled;
	}

	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean getReady() {
		return ready;
	}

	void setReady(boolean ready) {
		this.ready = ready;
	}

	void setDeviceOrientation(int orientation) {
		this.deviceOrientation = orientation;
		Trace.logInfo("SenderShared", "device orientation->" + orientation);
	}

	int getDeviceOrientation() {
		return deviceOrientation;
	}

	void setCaptureOrientation(int orientation) {
		this.captureOrientation = orientation;
		Trace.logInfo("SenderShared", "set capture orientation->" + orientation);
	}

	int getCaptureOrientation() {
		return captureOrientation;
	}

	boolean getRendering() {
		synchronized (stateLock) {
			return rendering;
		}
	}

	/**
	 * Swaps the flag under stateLock, then notifies outside it with the new and previous values.
	 * Listeners are called even when the value did not change.
	 */
	public void setRendering(boolean rendering) {
		final boolean previous;
		synchronized (stateLock) {
			previous = this.rendering;
			this.rendering = rendering;
		}
		runWithReadLock(new RenderingChangeNotifier(this, rendering, previous));
	}

	/**
	 * True only when local recording is on and the given profile is the one chosen for recording.
	 */
	boolean isLocalRecordingProfile(VideoType profile) {
		synchronized (stateLock) {
			return localRecordEnabled && profile == recordProfile;
		}
	}

	boolean isLocalRecordEnabled() {
		synchronized (stateLock) {
			return localRecordEnabled;
		}
	}

	VideoType getRecordProfile() {
		synchronized (stateLock) {
			return recordProfile;
		}
	}

	void setRecordProfile(VideoType profile) {
		synchronized (stateLock) {
			Trace.logInfo("SenderShared", "set local recording profile -> " + profile);
			recordProfile = profile;
		}
	}

	void setLocalRecordEnabled(boolean enabled) {
		synchronized (stateLock) {
			Trace.logInfo("SenderShared", "enable local record -> " + enabled);
			localRecordEnabled = enabled;
		}
	}

	boolean isProfileEnabled(VideoType profile) {
		synchronized (stateLock) {
			final Boolean enabled = profileEnabled.get(profile);
			return enabled != null && enabled;
		}
	}

	/**
	 * previous is null when the profile was never set. Listeners are notified on every call, even
	 * if the value is unchanged.
	 */
	void setProfileEnabled(VideoType profile, boolean enabled) {
		final Boolean previous;
		synchronized (stateLock) {
			previous = profileEnabled.get(profile);
			profileEnabled.put(profile, enabled);
		}
		runWithReadLock(new RecordProfileNotifier(this, profile, enabled, previous));
	}

	/**
	 * Snapshots the known profiles under stateLock, then disables each through setProfileEnabled,
	 * which takes stateLock itself and notifies outside it. Profiles never set are left out.
	 */
	void disableAllProfiles() {
		final List<VideoType> profiles;
		synchronized (stateLock) {
			profiles = new LinkedList<>(profileEnabled.keySet());
		}
		for (VideoType profile : profiles) {
			setProfileEnabled(profile, false);
		}
	}

	CodecInfo getCodecInfo() {
		return codecInfo;
	}

	/**
	 * Acts only when the codec type differs. With type 2 current, a call with type 2 and a
	 * different enableHigh leaves codecInfo and listeners untouched, though the log still shows
	 * the requested values.
	 */
	void setCodec(int codec, boolean enableHigh, boolean frameSkip) {
		if (codecInfo.getVideoCodecType() != codec) {
			// A fresh object is built, so an instance already handed to listeners keeps its
			// values.
			final CodecInfo info = new CodecInfo();
			info.videoCodecType = codec;
			info.highProfileSupported = enableHigh;
			info.frameSkip = frameSkip;
			codecInfo = info;
			runWithReadLock(new CodecChangeNotifier(this, info));
		}
		Trace.logInfo("SenderShared",
				"set codec -> format:" + codec + ", highProfile:" + enableHigh + ", skipFrame:" + frameSkip);
	}

	void setProtocolVersion(int version) {
		Trace.logInfo("SenderShared", "set protocol ver -> " + version);
		protocolVersion = version;
	}

	int getProtocolVersion() {
		return this.protocolVersion;
	}

	/**
	 * Listeners hear only real changes: going from 0 to 3 notifies with (3, 0), while setting 3
	 * again does nothing.
	 */
	void setLevel(int level) {
		final int previous = this.level;
		boolean changed = false;
		if (level != this.level) {
			this.level = level;
			changed = true;
		}
		if (changed) {
			runWithReadLock(new LevelChangeNotifier(this, level, previous));
		}
	}

	int getLevel() {
		return level;
	}

	void setFrameFilter(boolean enable) {
		Trace.logInfo("SenderShared", "set frame filter " + enable);
		frameFilter.set(enable);
	}

	void setFrameFilterNew(boolean enable) {
		Trace.logInfo("SenderShared", "set frame filter new " + enable);
		frameFilterNew.set(enable);
	}

	/**
	 * Any value other than 1 or 13 returns -1 and keeps the old format, though the request is
	 * still logged.
	 */
	int setFrameFilterFormat(int format) {
		Trace.logInfo("SenderShared", "set frame filter format " + format);
		if (format != 1 && format != 13) {
			return -1;
		}
		frameFilterFormat.set(format);
		return 0;
	}

	int getFrameFilterFormat() {
		return frameFilterFormat.get();
	}

	boolean isFrameFilter() {
		return frameFilter.get();
	}

	boolean isFrameFilterNew() {
		return frameFilterNew.get();
	}

	public void setSurfaceTextureHelper(SurfaceTextureHelper surfaceTextureHelper) {
		this.surfaceTextureHelper = surfaceTextureHelper;
	}

	long getSenderStat(VideoType profile) {
		return senderRec.getRec(profile);
	}

	void setProfileLevel(VideoType profile, int level) {
		synchronized (stateLock) {
			profileLevels.put(profile, level);
		}
	}

	/**
	 * Returns the largest stored level, or 15 when none is stored; levels 3 and 7 give 7. Because
	 * result starts at 0, a map holding only negative levels gives 0.
	 */
	int getMaxProfileLevel() {
		synchronized (stateLock) {
			int count = 0;
			int result = 0;
			for (Integer value : profileLevels.values()) {
				if (value != null) {
					count++;
					result = Math.max(value, result);
				}
			}
			return count != 0 ? result : 15;
		}
	}

	/** 相邻两帧的时间间隔(ms) */
	public int getFrameIntervalMs() {
		return frameIntervalMs;
	}

	/**
	 * The interval is the timestamp difference from the previous frame, narrowed to int: frames at
	 * 1000 and 1033 ms give 33. The first frame, or a frame after one stamped 0, gives 0.
	 */
	public void onFrame(VideoFrame frame) {
		frameIntervalMs = lastTimestampMs == 0 ? 0 : (int)(frame.getTimestampMs() - lastTimestampMs);
		lastTimestampMs  = frame.getTimestampMs();
	}

	/**
	 * These notify methods take no lock themselves; they are reached through notifier Runnables
	 * that runWithReadLock executes under the read lock.
	 */
	final void notifyLevelChanged(int level, int previous) {
		for (SenderSharedListener listener : listeners) {
			listener.onLevelChanged(level, previous);
		}
	}

	final void notifyCodecChanged(CodecInfo codecInfo) {
		for (SenderSharedListener listener : listeners) {
			listener.onCodecChanged(codecInfo);
		}
	}

	/**
	 * A null previous, for a profile never set before, is passed on as false.
	 */
	final void notifyProfileChanged(VideoType profile, boolean enabled, Boolean previous) {
		for (SenderSharedListener listener : listeners) {
			listener.onProfileChanged(profile, enabled, previous != null && previous);
		}
	}

	final void notifyRenderingChanged(boolean enabled, boolean previous) {
		for (SenderSharedListener listener : listeners) {
			listener.onRenderingChanged(enabled, previous);
		}
	}

	/**
	 * 当前编码信息
	 */
	static class CodecInfo {

		/**
		 * A fresh instance has type -1, so setCodec treats any other codec as a change.
		 */
		private int videoCodecType = -1;
		private boolean highProfileSupported = false;
		private boolean frameSkip = false;

		int getVideoCodecType() {
			return videoCodecType;
		}

		boolean isHighProfileSupported() {
			return highProfileSupported;
		}

		boolean isFrameSkip() {
			return frameSkip;
		}

		@Override
		public String toString() {
			return "CodecInfo{" +
					"mVideoCodecType=" + videoCodecType +
					", mVideoHighProfileSupported=" + highProfileSupported +
					", mCodecFrameSkip=" + frameSkip +
					'}';
		}
	}

	/**
	 * Callbacks delivered through runWithReadLock run while the caller holds the read lock. A
	 * callback must therefore not call addListener or removeListener, since a
	 * ReentrantReadWriteLock read holder cannot take the write lock and would block.
	 */
	public interface SenderSharedListener {

		void onRenderingChanged(boolean enable, boolean previous);

		void onProfileChanged(VideoType profile, boolean enabled, boolean previous);

		void onCodecChanged(CodecInfo codecInfo);

		void onLevelChanged(int level, int previous);
	}
}
