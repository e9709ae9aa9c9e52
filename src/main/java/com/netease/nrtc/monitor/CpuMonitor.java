/*
 * Measures overall and process CPU usage plus a current core frequency on a shared background
 * handler. sample() posts a task that reads one random core's frequency and then calls
 * updateUsage. updateUsage reads cumulative jiffy counters from /proc/<pid>/stat and /proc/stat,
 * waits briefly on the same handler, reads them again and turns the deltas into percentages.
 * Results are written under the object lock and read through the synchronized getters. On every
 * 30th tick of MonitorManager the latest values are logged.
 */
package com.netease.nrtc.monitor;

import android.os.Handler;
import android.os.Process;

import com.netease.nrtc.base.DeviceUtils2;
import com.netease.nrtc.base.HandlerUtils;
import com.netease.nrtc.base.IoUtils.StreamUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.device.DeviceUtils;
import com.netease.nrtc.utility.SharedMiscThread;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class CpuMonitor {
    private String    procStatPath;

    private int           totalCpuUsage = 0;
    private int           appCpuUsage   = 0;
    private long          cpuFreq       = 0;
    private java.util.Random random;
    private final Handler handler;

    CpuMonitor()
    {
        random = new java.util.Random();
        handler = SharedMiscThread.getMisc().getHandler();
        procStatPath = "/proc/" + Process.myPid() + "/stat";
    }

    public synchronized void sample()
    {
        // The work runs on the handler, so sample() returns at once and the getters show results
        // from earlier samples.
        HandlerUtils.BackgroundExecutor.execute(handler, new Runnable() {
            @Override
            public void run()
            {
                updateCpuFreq();
                updateUsage();

                // output result
                if (MonitorManager.tickCount % 30 == 0) {
                    // cpuFreq is divided by 1E6 for the GHz figure, e.g. 1800000 is shown as 1.80.
                    Trace.logInfo(
                            "CPUMonitor",
                            String.format(Locale.US, "cpu monitor stats"
                                    + " [total cpu usage: %s,  app cpu usage: %s,"
                                    + "  cpu freq: %s GHz]", totalCpuUsage, appCpuUsage,
                                    String.format(Locale.US, "%.2f", cpuFreq / 1E6)));
                }
            }
        });

    }

    public synchronized int getTotalCpuUsage()
    {
        return totalCpuUsage;
    }

    public synchronized int getAppCpuUsage()
    {
        return appCpuUsage;
    }

    public synchronized long getCpuFreq()
    {
        return cpuFreq;
    }
/******************************************************************************private*****************************************************************************/
    private long lastAppJiffies;
    /**
     * Sum of utime, stime, cutime and cstime from the latest read; it keeps its previous value if
     * the stat file is missing.
     */
    private long appJiffies;
    /**
     * These lists hold one entry per "cpu" line of /proc/stat, with index 0 being the aggregate
     * line. readCpuJiffies only appends, so callers clear the lists before each read.
     */
    private ArrayList<Long> lastTotalJiffiesList = new ArrayList<>();
    private ArrayList<Long> totalJiffiesList = new ArrayList<>();
    private ArrayList<Long> lastIdleJiffiesList = new ArrayList<>();
    private ArrayList<Long> idleJiffiesList = new ArrayList<>();
    private int appUsagePercent;
    private int totalUsagePercent;
    private StringBuilder statBuilder = new StringBuilder();
    /**
     * Reads the process counters, then always calls readCpuJiffies so both snapshots are taken
     * together.
     */
    private void readAppJiffies() {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(procStatPath));
            statBuilder.setLength(0);
            String line = null;
            while ((line = br.readLine()) != null) {
                statBuilder.append(line).append("\n");
            }
            // Fields are split on single spaces and counted from 0, so index 13 is the fourteenth
            // field.
            String[] values = statBuilder.toString().split(" ");
            long utime = Long.parseLong(values[13]); //utime:Amount of time that this process has been scheduled in user mode, measured in clock ticks
            long stime = Long.parseLong(values[14]); //stime:Amount of time that this process has been scheduled in kernel mode, measured in clock ticks
            long cutime = Long.parseLong(values[15]); //cutime:Amount of time that this process's waited-for children have been scheduled in user mode, measured in clock ticks
            long cstime = Long.parseLong(values[16]);  //cstime:Amount of time that this process's waited-for children have been scheduled in kernel mode, measured in clock ticks
            appJiffies = utime + stime + cutime + cstime;
        }  catch (java.io.FileNotFoundException e) {
            Trace.logWarn("CPUMonitor", "FileNotFoundException: "+e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(br);
        }
        readCpuJiffies();
    }

    private void readCpuJiffies() {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/stat"));
            String line;
            // Reading stops at the first line not starting with "cpu", which covers the aggregate
            // line followed by the per-core lines.
            while ((null != (line = br.readLine())) && line.startsWith("cpu") ) {
                String[] values = line.split("\\s+");
                idleJiffiesList.add(Long.parseLong(values[4]));
                // Columns 1–7 are user, nice, system, idle, iowait, irq and softirq; their sum is
                // the total, and column 4 alone is the idle count.
                long totalJiffies = Long.parseLong(values[1]) + Long.parseLong(values[2]) + Long.parseLong(values[3]) + Long.parseLong(values[4]) + Long.parseLong(values[6]) + Long.parseLong(values[5]) + Long.parseLong(values[7]);
                totalJiffiesList.add(totalJiffies);
            }
        } catch (java.io.FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            StreamUtils.closeQuietly(br);
        }
    }

    private void updateUsage() {
        // When this check is true, no counters are read and the usage fields keep their previous
        // values.
        if(DeviceUtils2.isAtLeastOreo())
            return;

        // Clearing first ensures that index 0 comes from this read rather than an older one.
        idleJiffiesList.clear();
        totalJiffiesList.clear();
        readAppJiffies();


        // The second snapshot is taken after a delay of 15 on the same handler. If the first read
        // produced no lines, both percentages become 0.
        HandlerUtils.BackgroundExecutor.executeDelayed(handler, new Runnable() {
            @Override
            public void run() {
                float cb;
                try {
                    if(null == totalJiffiesList || totalJiffiesList.size() <= 0) {
                        appUsagePercent = 0;
                        totalUsagePercent = 0;
                    }else{
                        // The clones keep the first snapshot while the live lists are cleared and
                        // refilled.
                        lastTotalJiffiesList = (ArrayList<Long>) totalJiffiesList.clone();
                        lastAppJiffies = appJiffies;
                        lastIdleJiffiesList = (ArrayList<Long>)idleJiffiesList.clone();
                        totalJiffiesList.clear();
                        idleJiffiesList.clear();

                        readAppJiffies();
                        // App share of elapsed total jiffies, e.g. an app delta of 10 over a total
                        // delta of 200 gives 5.
                        cb = 100.0F * (appJiffies - lastAppJiffies) / ((float) totalJiffiesList.get(0) - lastTotalJiffiesList.get(0));
                        appUsagePercent = (int) cb;

                        // Busy share is the total delta minus the idle delta, e.g. (200 - 150) /
                        // 200 gives 25.
                        cb = 100.0F * (totalJiffiesList.get(0) - lastTotalJiffiesList.get(0) - (idleJiffiesList.get(0) - lastIdleJiffiesList.get(0))) / ((float) totalJiffiesList.get(0) - lastTotalJiffiesList.get(0));
                        totalUsagePercent = (int) cb;
                    }

                    // Only values in [0, 100) are published; otherwise the previous values stay. A
                    // float division by zero yields Infinity or NaN, which the int cast turns into
                    // Integer.MAX_VALUE or 0.
                    if (appUsagePercent >= 0 && appUsagePercent < 100 && totalUsagePercent >= 0 && totalUsagePercent < 100) {
                        synchronized (CpuMonitor.this) {
                            totalCpuUsage = totalUsagePercent;
                            appCpuUsage = appUsagePercent;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 15);
    }

    private void updateCpuFreq()
    {
        // One core is picked at random each sample, so the reported frequency can come from a
        // different core each time. Non-positive readings are ignored.
        int cpu = random.nextInt(DeviceUtils.getCpuCount());
        long freq = DeviceUtils.getCpuFreq("/sys/devices/system/cpu/cpu" + cpu + "/cpufreq/scaling_cur_freq");
        if (freq > 0) {
            synchronized (this) {
                cpuFreq = freq;
            }
        }
    }
}
