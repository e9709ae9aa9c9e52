/*
 * Refreshes monitor.pssMb with the total PSS of the first pid in monitor.pids. It converts kB to
 * whole MB by integer division (153600 kB → 150) and writes 0 when no info comes back. The
 * ActivityManager is cached in the monitor's soft reference and looked up again if that reference
 * was cleared.
 */
package com.netease.nrtc.stats;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import java.lang.ref.SoftReference;

final class MemoryMonitor$1 implements Runnable {
	final Context context;
	final MemoryMonitor monitor;
	
	MemoryMonitor$1(MemoryMonitor monitor, Context context) {
		this.monitor = monitor;
		this.context = context;
	}
	
	public final void run() {
		ActivityManager mgr = this.monitor.activityManagerRef.get();
		if(mgr == null) {
			mgr = (ActivityManager) this.context.getSystemService("activity");
			this.monitor.activityManagerRef = new SoftReference(mgr);
		}

		Debug.MemoryInfo[] infos = mgr.getProcessMemoryInfo(this.monitor.pids);
		if((infos != null) && (infos.length > 0)) {
			MemoryMonitor target = this.monitor;
			int pss = infos[0].getTotalPss();
			target.pssMb = (long) (pss / 1024);
		} else {
			this.monitor.pssMb = 0L;
		}
	}
}
