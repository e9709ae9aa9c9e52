/*
 * Refreshes monitor.availMemMb with the system's available memory, converting bytes to MB by two
 * integer divisions (2147483648 → 2048). It fills the monitor's reused MemoryInfo object and
 * caches the ActivityManager in the monitor's soft reference.
 */
package com.netease.nrtc.stats;

import android.app.ActivityManager;
import android.content.Context;

import java.lang.ref.SoftReference;

final class MemoryMonitor$2 implements Runnable {
	final Context context;
	final MemoryMonitor monitor;
	
	MemoryMonitor$2(MemoryMonitor monitor, Context context) {
		this.monitor = monitor;
		this.context = context;
	}
	
	public final void run() {
		ActivityManager mgr = this.monitor.activityManagerRef.get();
		if(mgr == null) {
			mgr = (ActivityManager) this.context.getSystemService("activity");
			this.monitor.activityManagerRef = new SoftReference(mgr);
		}

		mgr.getMemoryInfo(this.monitor.memoryInfo);
		long availMem = this.monitor.memoryInfo.availMem;
		this.monitor.availMemMb = availMem / 1024L / 1024L;
	}
}
