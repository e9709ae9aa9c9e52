/*
 * Collects echo-cancellation and audio-processing figures as int fields, pooled and reset like the
 * other stats holders, and writes them into a JSON report. Callers obtain() an instance, fill it
 * through the setters, then call writeTo. writeTo also adds device, engine and build details that
 * it reads from other classes at the moment of the call. recycle() gives the instance back to a
 * shared two-slot pool guarded by poolLock.
 */
package com.netease.nrtc.stats;

import android.content.Context;

import com.netease.yunxin.base.annotation.Keep;
import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.voice.device.compat.AudioDeviceCompat;
import com.netease.nrtc.voice.device.DeviceDelayHelper;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public final class ApmStats {
    /**
     * Holds at most two soft references and is drained from the head. A reference the collector
     * has cleared makes obtain() build a new instance.
     */
    private static Queue<SoftReference<ApmStats>> pool =
            new ArrayDeque<SoftReference<ApmStats>>(2);

    private static final Object poolLock = new Object();

    @Keep
    public static ApmStats obtain() {
        synchronized (poolLock) {
            ApmStats apmStats = null;
            // Checking size first keeps poll() from returning null.
            if (pool.size() > 0) {
                apmStats = pool.poll().get();
            }

            if (apmStats == null) {
                apmStats = new ApmStats();
            }
            // All ten fields are zeroed whether the instance is new or reused.
            apmStats.reset();

            return apmStats;
        }
    }

    private ApmStats() {}

    private void reset() {
        lastDelay = 0;
        apmSetDelay = 0;
        aecIndex = 0;
        nearendVolume = 0;
        echoVolume = 0;
        noiseLevel = 0;
        nonlinearLevel = 0;
        aecDelayChangeTimes = 0;
        aecDelayMaxDiff = 0;
        frameNums = 0;
    }

    /**
     * Once two references are queued, further instances are not kept and are left to the
     * collector. The caller should not touch the instance after recycling, since obtain() may
     * reset it for another user.
     */
    @Keep
    public void recycle() {
        synchronized (poolLock) {
            if (pool.size() < 2) {
                pool.add(new SoftReference<ApmStats>(this));
            }
        }
    }

    private int lastDelay;

    private int apmSetDelay;

    // aec index
    private int aecIndex;

    // audio capture average volume
    private int nearendVolume;

    // audio playout audio stream average volume
    private int echoVolume;

    // neteq current audio stream noiseLevel;
    private int noiseLevel;

    // neteq current audio stream nonlinearLevel;
    private int nonlinearLevel;

    // aec delay change times, confidence degree for aec working well
    private int aecDelayChangeTimes;

    // aec delay max difference
    private int aecDelayMaxDiff;

    // total frame nums, aec delay change times / frame nums may be a rough confidence degree
    private int frameNums;

    @Keep
    public void setLastDelay(int lastDelay) {
        this.lastDelay = lastDelay;
    }

    @Keep
    public void setApmSetDelay(int apmSetDelay) {
        this.apmSetDelay = apmSetDelay;
    }

    @Keep
    public void setAecIndex(int aecIndex) {
        this.aecIndex = aecIndex;
    }

    @Keep
    public void setNearendVolume(int volume) {
        this.nearendVolume = volume;
    }

    @Keep
    public void setEchoVolume(int volume) {
        this.echoVolume = volume;
    }

    @Keep
    public void setNoiseLevel(int noiseLevel) {
        this.noiseLevel = noiseLevel;
    }

    @Keep
    public void setNonlinearLevel(int nonlinearLevel) {
        this.nonlinearLevel = nonlinearLevel;
    }

    @Keep
    public void setFrameNums(int nums) {
        this.frameNums = nums;
    }

    @Keep
    public void setAecDelayChangeTimes(int times) {
        this.aecDelayChangeTimes = times;
    }

    @Keep
    public void setAecDelayMaxDiff(int diff) {
        this.aecDelayMaxDiff = diff;
    }

    /**
     * Writes the ten fields under snake_case keys, mixed with values fetched at call time: the
     * perf delay from context, the record source, the playout stream type, the app key, the engine
     * version and the plug-in flag. Keys of the same name already in dst are replaced. If a put
     * throws JSONException, the keys written before it stay in dst, the rest are skipped, and the
     * method returns normally after printing the stack trace.
     */
    public void writeTo(Context context, JSONObject dst) {
        try {
            dst.put("last_delay", lastDelay);
            dst.put("apm_set_delay", apmSetDelay);
            dst.put("aec_index", aecIndex);
            dst.put("nearend_volume", nearendVolume);
            dst.put("echo_volume", echoVolume);
            dst.put("noise_level", noiseLevel);
            dst.put("nonlinear_level", nonlinearLevel);
            // context is used only here, to compute the device delay value.
            dst.put("android_perf_delay", DeviceDelayHelper.getPerfDelay(context));
            dst.put("android_capture_mode", AudioDeviceCompat.getRecordSource());
            dst.put("android_play_mode", AudioDeviceCompat.getPlayoutStreamType());
            dst.put("appkey", EngineGlobals.appKey);
            dst.put("sdk_version", IRtcEngine.versionName());
            dst.put("frame_nums", frameNums);
            dst.put("aec_delay_change_times", aecDelayChangeTimes);
            dst.put("aec_delay_max_diff", aecDelayMaxDiff);
            dst.put("plug_in_flag", EngineGlobals.plugInFlag);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the ten fields, frameNums first; the values writeTo fetches from other classes are not
     * part of it.
     */
    @Override
    public String toString() {
        return "ApmStats{" +
                "frameNums=" + frameNums +
                ", lastDelay=" + lastDelay +
                ", apmSetDelay=" + apmSetDelay +
                ", aecIndex=" + aecIndex +
                ", nearendVolume=" + nearendVolume +
                ", echoVolume=" + echoVolume +
                ", noiseLevel=" + noiseLevel +
                ", nonlinearLevel=" + nonlinearLevel +
                ", aecDelayChangeTimes=" + aecDelayChangeTimes +
                ", aecDelayMaxDiff=" + aecDelayMaxDiff +
                '}';
    }
}
