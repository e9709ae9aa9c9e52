/*
 * Second half of a CPU usage sample: it saves CpuMonitor's baseline, reads the counters again and
 * turns their growth into app and total percentages, which are published only when both fall in 0
 * to 99.
 */
package com.netease.nrtc.monitor;

import java.util.ArrayList;

final class CpuSampleTask implements Runnable {
    final CpuMonitor monitor;
    CpuSampleTask(CpuMonitor monitor) {
        this.monitor = monitor;
    }
    @Override
    public void run() {
        try {
            // An empty baseline means the earlier read found no cpu lines, so both results become
            // 0.
            if (null != monitor.totalTimes && monitor.totalTimes.size() > 0) {
                monitor.prevTotalTimes = (ArrayList<Long>) monitor.totalTimes.clone();
                monitor.prevAppCpuTime = monitor.appCpuTime;
                monitor.prevIdleTimes = (ArrayList<Long>) monitor.idleTimes.clone();
                monitor.totalTimes.clear();
                monitor.idleTimes.clear();
                monitor.readAppStat();
                // Uses the aggregate line at index 0; with total growth 200, idle growth 150 and
                // app growth 20, app is 10 and total is 25.
                monitor.appUsagePercent = (int) (100.0F * (monitor.appCpuTime - monitor.prevAppCpuTime) / ((float) monitor.totalTimes.get(0) - monitor.prevTotalTimes.get(0)));
                monitor.totalUsagePercent = (int) (100.0F * (monitor.totalTimes.get(0) - monitor.prevTotalTimes.get(0) - (monitor.idleTimes.get(0) - monitor.prevIdleTimes.get(0))) / ((float) monitor.totalTimes.get(0) - monitor.prevTotalTimes.get(0)));
            } else {
                monitor.appUsagePercent = 0;
                monitor.totalUsagePercent = 0;
            }

            if (0 <= monitor.appUsagePercent && monitor.appUsagePercent < 100 && 0 <= monitor.totalUsagePercent && monitor.totalUsagePercent < 100) {
                monitor.totalCpuUsage = monitor.totalUsagePercent;
                monitor.appCpuUsage = monitor.appUsagePercent;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
