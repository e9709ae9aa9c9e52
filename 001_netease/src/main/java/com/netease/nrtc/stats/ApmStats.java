/*
 * Carries echo-cancellation and audio-processing figures that native code writes through the
 * annotated setters. It turns them into a JSON report with writeTo or a log string with toString.
 * Instances come from obtain and go back through recycle, sharing a static pool of at most two
 * soft references guarded by sPoolLock. Each obtained instance starts with all ten fields zeroed.
 * writeTo mixes these per-instance values with device and session values read from other classes
 * at the moment of the call.
 */
package com.netease.nrtc.stats;

import android.content.Context;

import com.netease.nrtc.engine.impl.GlobalState;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.voice.device.PerfDelayHelper;
import com.netease.nrtc.voice.device.mode.DeviceModeHelper;
import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public final class ApmStats {

	private static final Object sPoolLock = new Object();
	/**
	 * obtain discards a soft reference whose referent the collector has cleared and allocates
	 * instead. The initial capacity of 2 matches the limit recycle enforces.
	 */
	private static Queue<SoftReference<ApmStats>> sPool = new ArrayDeque<>(2);

	@Keep
	@CalledByNative
	public static ApmStats obtain() {
		synchronized (sPoolLock) {
			ApmStats stats = null;
			if (sPool.size() > 0) {
				SoftReference<ApmStats> ref = sPool.poll();
				stats = ref.get();
			}
			if (stats == null) {
				stats = new ApmStats();
			}
			// Zeroing on obtain rather than on recycle means a pooled instance still holds its
			// previous numbers until someone obtains it again.
			stats.reset();
			return stats;
		}
	}

	private ApmStats() {
	}

	private void reset() {
		frameNums = 0;
		aecDelayChangeTimes = 0;
		aecDelayMaxDiff = 0;
		lastDelay = 0;
		apmSetDelay = 0;
		aecIndex = 0;
		nearendVolume = 0;
		echoVolume = 0;
		noiseLevel = 0;
		nonlinearLevel = 0;
	}

	@Keep
	@CalledByNative
	public void recycle() {
		synchronized (sPoolLock) {
			// Once two entries are queued, the instance is simply left for the garbage collector.
			// Callers must not touch it after recycle, since a later obtain may reuse and zero it.
			if (sPool.size() < 2) {
				sPool.add(new SoftReference<>(this));
			}
		}
	}

	private int frameNums;
	private int lastDelay;
	private int apmSetDelay;
	private int aecIndex;
	private int nearendVolume;
	private int echoVolume;
	private int noiseLevel;
	private int nonlinearLevel;
	private int aecDelayChangeTimes;
	private int aecDelayMaxDiff;

	@Keep
	@CalledByNative
	public void setLastDelay(int lastDelay) {
		this.lastDelay = lastDelay;
	}

	@Keep
	@CalledByNative
	public void setApmSetDelay(int apmSetDelay) {
		this.apmSetDelay = apmSetDelay;
	}

	@Keep
	@CalledByNative
	public void setAecIndex(int aecIndex) {
		this.aecIndex = aecIndex;
	}

	@Keep
	@CalledByNative
	public void setNearendVolume(int nearendVolume) {
		this.nearendVolume = nearendVolume;
	}

	@Keep
	@CalledByNative
	public void setEchoVolume(int echoVolume) {
		this.echoVolume = echoVolume;
	}

	@Keep
	@CalledByNative
	public void setNoiseLevel(int noiseLevel) {
		this.noiseLevel = noiseLevel;
	}

	@Keep
	@CalledByNative
	public void setNonlinearLevel(int nonlinearLevel) {
		this.nonlinearLevel = nonlinearLevel;
	}

	@Keep
	@CalledByNative
	public void setFrameNums(int frameNums) {
		this.frameNums = frameNums;
	}

	@Keep
	@CalledByNative
	public void setAecDelayChangeTimes(int aecDelayChangeTimes) {
		this.aecDelayChangeTimes = aecDelayChangeTimes;
	}

	@Keep
	@CalledByNative
	public void setAecDelayMaxDiff(int aecDelayMaxDiff) {
		this.aecDelayMaxDiff = aecDelayMaxDiff;
	}

	/**
	 * Adds one snake_case key for each of the ten fields. It also adds the perf delay that
	 * PerfDelayHelper reports for the given context, the capture and play modes,
	 * GlobalState.sessionId under the key appkey, the engine version, and
	 * GlobalState.connectionStatus under plug_in_flag. put replaces any existing value under the
	 * same key.
	 */
	public void writeTo(Context context, JSONObject object) {

		try {
			object.put("last_delay", lastDelay);
			object.put("apm_set_delay", apmSetDelay);
			object.put("aec_index", aecIndex);
			object.put("nearend_volume", nearendVolume);
			object.put("echo_volume", echoVolume);
			object.put("noise_level", noiseLevel);
			object.put("nonlinear_level", nonlinearLevel);
			object.put("android_perf_delay", PerfDelayHelper.getPerfDelay(context));
			object.put("android_capture_mode", DeviceModeHelper.getCaptureMode());
			object.put("android_play_mode", DeviceModeHelper.getPlayMode());
			object.put("appkey", GlobalState.sessionId);
			object.put("sdk_version", IRtcEngine.versionName());

			object.put("frame_nums", frameNums);
			object.put("aec_delay_change_times", aecDelayChangeTimes);
			object.put("aec_delay_max_diff", aecDelayMaxDiff);
			object.put("plug_in_flag", GlobalState.connectionStatus);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		// Lists the ten fields in a fixed order for logs. Unlike writeTo, it includes no values
		// from other classes.
		final StringBuilder sb = new StringBuilder("ApmStats{");
		sb.append("frameNums=").append(frameNums);
		sb.append(", lastDelay=").append(lastDelay);
		sb.append(", apmSetDelay=").append(apmSetDelay);
		sb.append(", aecIndex=").append(aecIndex);
		sb.append(", nearendVolume=").append(nearendVolume);
		sb.append(", echoVolume=").append(echoVolume);
		sb.append(", noiseLevel=").append(noiseLevel);
		sb.append(", nonlinearLevel=").append(nonlinearLevel);
		sb.append(", aecDelayChangeTimes=").append(aecDelayChangeTimes);
		sb.append(", aecDelayMaxDiff=").append(aecDelayMaxDiff);
		sb.append('}');
		return sb.toString();
	}
}
