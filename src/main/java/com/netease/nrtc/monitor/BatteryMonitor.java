/*
 * Collects device load figures and pushes them to the profile setter, but only when the profile
 * tracker is not a no-op. Each report() call registers a one-shot receiver for the battery-changed
 * broadcast. It takes CPU figures from a top-style dump parsed by CpuInfoParser, or falls back to
 * the caller's percentage when there is no dump, then sends core count, battery, temperature and
 * memory figures. The receiver stores battery values asynchronously, so a report sends whatever an
 * earlier delivery stored, which is 0 until the first broadcast arrives.
 */
package com.netease.nrtc.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.monitor.CpuInfoParser.CpuInfo;
import com.netease.nrtc.monitor.CpuInfoParser.CpuThreadInfo;
import com.netease.nrtc.profile.ProfileManager;

import java.util.Locale;

public class BatteryMonitor {

    private float               batteryLevel;  // [0.0, 1.0]
    /**
     * Raw temperature extra stored without scaling, in tenths of a degree Celsius as the platform
     * defines it; 0 when the extra is missing.
     */
    private int                 batteryTemperature;
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (null == intent) return;
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / 100.0f;
            }
            // The receiver unregisters after every delivery, so each report() yields at most one
            // update and the next report() registers it again.
            EngineGlobals.appContext.unregisterReceiver(batteryReceiver);
        }
    };

    public synchronized void report(
            final int cpuUsage_0_100, final long appMemoryMb, final long availableMemoryMb)
    {
        if( ProfileManager.getTracker().isNoop() ) return ;

        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        EngineGlobals.appContext.registerReceiver(batteryReceiver, filter);

        CpuInfo info = CpuInfoParser.parse("/mnt/sdcard/cpu/top");
        if (info != null) {
            ProfileManager.getSetter().setCpu(info.getTotalCpu());
            StringBuilder topSb = new StringBuilder();
            int idx = 0;
            for (CpuThreadInfo threadInfo : info.getThreads()) {
                if (topSb.length() != 0) {
                   topSb.append(',');
                }
                topSb.append(String.format(Locale.US, "%s,%.2f", threadInfo.getName(), threadInfo.getCpu()));
                idx++;
                // idx is incremented after appending, so the loop stops after five threads,
                // producing for example "a,0.10,b,0.05".
                if (idx > 4) break;
            }
            ProfileManager.getSetter().setCpuThread(topSb.toString());
        }
        else {
            // The fallback turns a 0–100 percentage into a fraction, e.g. 37 becomes 0.37.
            ProfileManager.getSetter().setCpu(cpuUsage_0_100 / 100.0f);
        }
        ProfileManager.getSetter().setCpuCoreCnt(Runtime.getRuntime().availableProcessors());
        ProfileManager.getSetter().setBattery(getBatteryLevel());
        ProfileManager.getSetter().setTemperature(getBatteryTemperature());
        ProfileManager.getSetter().setMemoryUsage((int) appMemoryMb);
        // The value is multiplied by 1024 before sending, e.g. 1500 becomes 1536000.
        ProfileManager.getSetter().setAvailableMemory((int)(availableMemoryMb * 1024));
    }

    public float getBatteryLevel()
    {
        return batteryLevel;
    }

    public int getBatteryTemperature()
    {
        return batteryTemperature;
    }
}
