/*
 * Samples CPU frequency and CPU usage for the whole system and for this process, and keeps the
 * latest results in volatile fields that the synchronized getters return. Each refresh posts a
 * sampling task to the shared handler, which reads the current frequency of one random core. Only
 * below API 26 does that task also take a baseline of the process and /proc/stat counters and post
 * a CpuSampleTask. That task reads the counters again and turns the difference into percentages,
 * working on the package fields below that both tasks share.
 */
package com.netease.nrtc.monitor;

import android.os.Handler;

import com.netease.nrtc.base.ApiLevel;
import com.netease.nrtc.base.HandlerUtils;
import com.netease.nrtc.base.IoUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.device.DeviceUtils;
import com.netease.nrtc.utility.HandlerHolder;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * cpu状态监控，不区分前后台
 */
public final class CpuMonitor {
    private String statPath;

    /**
     * Written only by CpuSampleTask, so on API 26 and above they stay 0.
     */
    volatile int totalCpuUsage = 0;
    volatile int appCpuUsage = 0;
    /**
     * Last positive reading in kHz; a failed or zero read keeps the previous value.
     */
    volatile long cpuFreq;

    Random random = new Random();

    CpuMonitor() {
        cpuFreq = 0;
        int pid = android.os.Process.myPid();
        statPath = "/proc/" + pid + "/stat";
    }

    private final Handler handler = HandlerHolder.getInstance().handler;
    private final Runnable freqSampleTask = new Runnable() {
        @Override
        public void run() {
            // Only one randomly chosen core is read per sample, so successive values may come from
            // different cores.
            final int core = random.nextInt(DeviceUtils.getCpuCount());
            long readFreq = DeviceUtils.readLong("/sys/devices/system/cpu/cpu" + core + "/cpufreq/scaling_cur_freq");
            if (readFreq > 0) {
                cpuFreq = readFreq;
            }

            if (!ApiLevel.isAtLeast(26)) {
                // 内核文件系统安全限制，低于8.0直接读取内核文件
                idleTimes.clear();
                // The lists are emptied before the baseline read because readCpuStat appends, and
                // index 0 must be the all-CPU line.
                totalTimes.clear();
                readAppStat();
                // The second read runs in CpuSampleTask after a delay of 15 on the same handler.
                HandlerUtils.DelayedRunner.postDelayed(handler, new CpuSampleTask(CpuMonitor.this), 15);
            }

            // log sampling state
            if (SystemMonitor.sampleCount % 30 == 0) {
                // Logged on every 30th sample; kHz divided by 1e6 gives GHz, so 1,800,000 prints
                // as 1.80.
                Trace.info("CPUMonitor", String.format(Locale.US, "cpu monitor stats [total cpu usage: %s,  app cpu usage: %s,  cpu freq: %s GHz]",
                    totalCpuUsage, appCpuUsage, String.format(Locale.US, "%.2f", cpuFreq / 1e6)));
            }
        }
    };

    public synchronized void refresh() {
        HandlerUtils.DelayedRunner.post(handler, freqSampleTask);
    }

    public synchronized int getTotalCpuUsage() {
        return totalCpuUsage;
    }

    public synchronized int getAppCpuUsage() {
        return appCpuUsage;
    }

    public synchronized long getCpuFreq() {
        return cpuFreq;
    }


    /**
     * Counters from the current read, one entry per cpu line of /proc/stat with the aggregate line
     * at index 0, followed by the previous read's counters kept by CpuSampleTask.
     */
    ArrayList<Long> idleTimes = new ArrayList<>();
    ArrayList<Long> totalTimes = new ArrayList<>();
    long appCpuTime;
    ArrayList<Long> prevIdleTimes = new ArrayList<>();
    ArrayList<Long> prevTotalTimes = new ArrayList<>();
    long prevAppCpuTime;
    /**
     * Raw results, copied to the volatile fields only when both lie in 0 to 99.
     */
    int totalUsagePercent;
    int appUsagePercent;
    private StringBuilder buffer = new StringBuilder();

    /**
     * 读取本进程累计CPU时间，再读取系统各CPU的时间统计
     */
    final void readAppStat() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(statPath));
            // Reusing a StringBuilder can reduce
            // garbage creation slightly.
            buffer.setLength(0);
            String value;
            while ((value = reader.readLine()) != null) {
                buffer.append(value);
                buffer.append("\n");
            }
            // Indices 13 to 16 are utime, stime, cutime and cstime in clock ticks, so the sum
            // includes waited-for children.
            String[] values = buffer.toString().split(" ");
            // utime 从任务启动开始，这个进程使用的时间(用户空间)，utime系统用户态时间
            // stime 从任务启动开始，这个进程使用的时间(核心空间)， stime 系统核心态时间
            appCpuTime = Long.parseLong(values[13])
                + Long.parseLong(values[14])
                + Long.parseLong(values[15])
                + Long.parseLong(values[16]);
        } catch (FileNotFoundException e) {
            // On failure appCpuTime keeps its old value, but the system counters are still read
            // below.
            Trace.warn("CPUMonitor", "FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(reader);
        }

        readCpuStat();
    }

    private void readCpuStat() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/stat"));
            String readLine = null;
            do {
                readLine = reader.readLine();
                // The cpu lines come first in /proc/stat, so reading stops at the first other line
                // or at end of file.
                if (null == readLine || !readLine.startsWith("cpu")) {
                    break;
                }
                String[] values = readLine.split("\\s+");
                idleTimes.add(Long.parseLong(values[4]));
                // Sums user, nice, system, idle, iowait, irq and softirq; for "cpu  10 2 5 80 3 0
                // 1", idle is 80 and total is 101.
                totalTimes.add(Long.parseLong(values[1])
                    + Long.parseLong(values[2])
                    + Long.parseLong(values[3])
                    + Long.parseLong(values[4])
                    + Long.parseLong(values[6])
                    + Long.parseLong(values[5])
                    + Long.parseLong(values[7]));
            } while (true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
