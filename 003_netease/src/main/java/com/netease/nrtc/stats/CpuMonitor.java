/*
 * Samples CPU frequency on a shared handler thread and, on versions before Android O, also the
 * app's and the whole system's CPU usage, publishing all three through synchronized getters. Each
 * update() posts a job that reads the current frequency of one randomly chosen core, takes a first
 * snapshot of /proc/<pid>/stat and /proc/stat, and posts a second job. That second job takes
 * another snapshot and turns the difference between the two into percentages. readAppStat always
 * chains to readCpuStats, so index 0 of both tick lists is the aggregate "cpu" line. Only the
 * published values are guarded by the monitor lock.
 */
package com.netease.nrtc.stats;

import android.os.Build;
import android.os.Handler;
import android.os.Process;

import com.netease.nrtc.base.BuildVersion;
import com.netease.nrtc.base.IoUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.device.DeviceUtils;
import com.netease.nrtc.base.thread.HandlerScheduler;
import com.netease.nrtc.utility.AppExecutors;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * 跑另外的线程, 监控返回CPU的占用率、可用空闲和频率
 */
public final class CpuMonitor {
    private final Handler handler = AppExecutors.getInstance().handler;
    private String statPath;

    /**
     * Published values. Usages are whole percents that the range check in update() keeps within
     * 0–99, and cpuFreq is the raw scaling_cur_freq reading in kHz.
     */
    int totalUsage = 0;
    int appUsage = 0;
    long cpuFreq = 0;
    long appTime;
    /**
     * Copies of the previous snapshot, taken just before the second read so that deltas can be
     * computed.
     */
    ArrayList<Long> lastTotalTimes, lastIdleTimes;
    long lastAppTime;
    int lastAppUsage, lastTotalUsage;
    ArrayList<Long> idleTimes = new ArrayList<>();
    ArrayList<Long> totalTimes = new ArrayList<>();

    /*====================================================*/

    Random random = new Random();

    CpuMonitor() {
        // Built once, and it points at this process's own stat file.
        statPath = "/proc/" + Process.myPid() + "/stat";
    }

    /*====================================================*/

    public synchronized void update() {
        HandlerScheduler.post(handler, new Runnable() {
            @Override
            public void run() {
                // A different random core may be picked on each call, so cpuFreq reflects one core
                // per sample rather than an average. nextInt needs getCpuCount() to be positive.
                int cpu = random.nextInt(DeviceUtils.getCpuCount());
                final long cpuFreqNow = DeviceUtils.readFileAsLong(
                        "/sys/devices/system/cpu/cpu" + cpu + "/cpufreq/scaling_cur_freq");
                // A zero or negative reading leaves the last good frequency in place.
                if (cpuFreqNow > 0) {
                    synchronized (CpuMonitor.this) {
                        cpuFreq = cpuFreqNow;
                    }
                }
                // On O and later only the frequency is refreshed, and the usage values keep
                // whatever they last held (0 at start).
                if (!BuildVersion.isAtLeast(Build.VERSION_CODES.O)) {
                    // The lists must be emptied first because readCpuStats appends to them.
                    // Without this, index 0 would stay the first snapshot ever taken.
                    idleTimes.clear();
                    totalTimes.clear();

                    readAppStat();//get usage info of app and total
                    // The second snapshot runs on the same handler after a delay of 15, so usage
                    // is measured over that short window.
                    HandlerScheduler.postDelayed(handler, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // An empty totalTimes means /proc/stat gave no cpu lines, and both
                                // usages then fall to 0.
                                if (null != totalTimes && totalTimes.size() > 0) {
                                    lastTotalTimes = (ArrayList<Long>)totalTimes.clone();
                                    lastAppTime = appTime;
                                    lastIdleTimes = (ArrayList<Long>)idleTimes.clone();

                                    // Clearing and re-reading produces the new snapshot. App usage
                                    // is then 100 × (appTime delta) / (aggregate total delta); for
                                    // example, 30 app ticks over 400 total ticks gives 7.
                                    totalTimes.clear();
                                    idleTimes.clear();
                                    readAppStat();

                                    //appUsage
                                    lastAppUsage = (int)(100.0F * (appTime - lastAppTime) / ((float) totalTimes.get(0) - lastTotalTimes.get(0)));

                                    //totalUsage
                                    float totalDiffTime = (float) totalTimes.get(0) - lastTotalTimes.get(0);
                                    // Total usage is the non-idle share of the aggregate delta: a
                                    // total delta of 400 with an idle delta of 300 gives 100 × 100
                                    // / 400 = 25.
                                    long idleDiffTime = idleTimes.get(0) - lastIdleTimes.get(0);
                                    lastTotalUsage = (int)(100.0F * (totalTimes.get(0) - lastTotalTimes.get(0) - idleDiffTime) / totalDiffTime);
                                } else {
                                    lastAppUsage = 0;
                                    lastTotalUsage = 0;
                                }

                                // Results outside 0..99, including exactly 100, are not published,
                                // and the previous values stay.
                                if (lastAppUsage >= 0 && lastAppUsage < 100
                                    && lastTotalUsage >= 0 && lastTotalUsage < 100) {
                                    synchronized (CpuMonitor.this) {
                                        totalUsage = lastTotalUsage;
                                        appUsage = lastAppUsage;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 15);
                }
                // Logs only when SystemMonitor.tickCount is a multiple of 30. Dividing the kHz
                // reading by 1e6 gives GHz, so 1800000 prints as "1.80".
                if (SystemMonitor.tickCount % 30 == 0) {
                    Trace.info("CPUMonitor", String.format(Locale.US, "cpu monitor stats " +
                        "[total cpu usage: %s,  app cpu usage: %s,  cpu freq: %s GHz]", totalUsage, appUsage,
                        String.format(Locale.US, "%.2f", cpuFreq / 1e6)));
                }
            }
        });
    }

    public synchronized int getTotalUsage() {
        return totalUsage;
    }

    public synchronized int getAppUsage() {
        return appUsage;
    }

    public synchronized long getCpuFreq() {
        return cpuFreq;
    }

    /*====================================================*/

    private StringBuilder statBuilder = new StringBuilder();

    /**
     * Sums fields 13–16 of the space-split process stat line (user, system, children's user and
     * children's system ticks) into appTime, then always calls readCpuStats. If the read fails,
     * appTime keeps its previous value.
     */
    final void readAppStat() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(statPath));
            // The builder is a reused field, so it is reset before each read.
            statBuilder.setLength(0);
            String line;
            while ((line = reader.readLine()) != null) {
                statBuilder.append(line).append("\n");
            }
            String[] statsStr = statBuilder.toString().split(" ");
            appTime = Long.parseLong(statsStr[13])
                + Long.parseLong(statsStr[14])
                + Long.parseLong(statsStr[15])
                + Long.parseLong(statsStr[16]);
        } catch (FileNotFoundException e) {
            Trace.warn("CPUMonitor", "FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(reader);
        }
        readCpuStats();
    }

    //读取 /proc/stat 开头各 cpu 行的空闲时间和总时间
    private void readCpuStats() {
        // Only the leading lines that start with "cpu" are read. Each one adds its idle column (4)
        // and a total that sums columns 1–7: user, nice, system, idle, iowait, irq and softirq.
        BufferedReader reader = null;
        String load;
        try {
            String pathCpuStat = "/proc/stat";
            reader = new BufferedReader(new FileReader(pathCpuStat));
            while (null != (load = reader.readLine()) && load.startsWith("cpu")) {
                String[] cpuStats = load.split("\\s+");
                idleTimes.add(Long.parseLong(cpuStats[4]));
                long totalTime =
                    Long.parseLong(cpuStats[1])
                        + Long.parseLong(cpuStats[2])
                        + Long.parseLong(cpuStats[3])
                        + Long.parseLong(cpuStats[4])
                        + Long.parseLong(cpuStats[6])
                        + Long.parseLong(cpuStats[5])
                        + Long.parseLong(cpuStats[7]);
                totalTimes.add(totalTime);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
