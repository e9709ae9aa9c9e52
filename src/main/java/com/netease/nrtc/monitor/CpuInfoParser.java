/*
 * Reads a text dump of top output and extracts the overall CPU load and the per-thread load for
 * the current process. parse() feeds each trimmed, non-empty line first to parseCpuLine and then
 * to parseThreadLine. parseCpuLine takes the first line carrying both a "%cpu" and a "%idle"
 * token. parseThreadLine keeps looking for a header naming CPU and THREAD columns, and once both
 * are known it records rows whose first token is this process's pid. The column positions and the
 * total-load flag live in the CpuInfo being filled, so later lines depend on what earlier lines
 * set.
 */
package com.netease.nrtc.monitor;

import android.os.Process;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

public class CpuInfoParser {

    /**
     * Returns null only when the file does not exist. An IOException while reading is printed and
     * the partly filled CpuInfo is still returned. A NumberFormatException from the numeric
     * parsing is not caught here and reaches the caller.
     */
    public static CpuInfo parse(String filePath)
    {
        CpuInfo info = null;
        File f = new File(filePath);
        if(!f.exists()) {
            return info;
        }

        info = new CpuInfo();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (TextUtils.isEmpty(line)) continue;
                parseCpuLine(line, info);
                parseThreadLine(line, info);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return info;
    }

    private static void parseThreadLine(String line, CpuInfo info)
    {
        if (!info.hasColumns()) {
            // Both columns are set together, so a header is accepted only when one line contains
            // both "CPU" and "THREAD"; otherwise both stay -1 and the next line is tried.
            info.setColumns(findCpuColumn(line), findThreadColumn(line));
        }
        if (!info.hasColumns()) return;
        int cpuColumn = info.getCpuColumn();
        int threadColumn = info.getThreadColumn();

        int pid = Process.myPid();
        // Rows are matched on their first whitespace-separated token, so the pid must be the
        // leading column.
        if (line.split("\\s+")[0].equals(String.valueOf(pid))) {
            String[] items = line.split("\\s+");
            // Skips rows too short to hold either column.
            if (items.length <= Math.max(cpuColumn, threadColumn)) return;
            String cpu = items[cpuColumn];
            if (cpu.endsWith("%")) {
                cpu = cpu.substring(0, cpu.lastIndexOf("%"));
            }
            // The top percentage is divided by the core count and by 100, e.g. "12.5%" on 4 cores
            // gives 0.03125.
            float usage = (Float.parseFloat(cpu) / Runtime.getRuntime().availableProcessors()) / 100.0f;
            info.addThread(items[threadColumn], usage);
        }
    }

    private static void parseCpuLine(String line, CpuInfo info)
    {
        // Only the first line that yields a total is used.
        if (info.hasTotalCpu()) return;

        if (line.contains("%cpu") && line.contains("%idle")) {
            int totalCpuPecent = 0;
            int idelPercent = 0;
            float cpu;
            String[] items = line.split("\\s+");
            for (String item : items) {
                if (item.contains("%cpu")) {
                    totalCpuPecent = Integer.parseInt(item.replaceAll("%cpu", ""));
                }
                else if (item.contains("%idle")) {
                    idelPercent = Integer.parseInt(item.replaceAll("%idle", ""));
                }
            }
            // A zero or missing total leaves the flag unset, so a later line can still supply it.
            if (totalCpuPecent != 0) {
                // Busy share of the total, e.g. "800%cpu" with "600%idle" gives (800 - 600) / 800
                // = 0.25.
                cpu = (totalCpuPecent - idelPercent) * 1.0f / totalCpuPecent;
                info.setTotalCpu(cpu);
            }
        }
    }

    /**
     * Returns the index of the first token containing "CPU", so "%CPU" also matches, or -1 when
     * there is none.
     */
    private static int findCpuColumn(String line)
    {
        if (line.contains("CPU")) {
            String[] items = line.split("\\s+");
            for (int i=0;i<items.length; ++i) {
                String item = items[i];
                if (item.contains("CPU")) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static int findThreadColumn(String line)
    {
        if (line.contains("THREAD")) {
            String[] items = line.split("\\s+");
            for (int i=0;i<items.length; ++i) {
                String item = items[i];
                if (item.contains("THREAD")) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Holds the parse result plus the header column positions found so far; -1 means a column has
     * not been found yet.
     */
    public static class CpuInfo {
        private float totalCpu;    // 0.0~1.0
        private boolean hasTotalCpu;
        private int cpuColumn = -1;
        private int threadColumn= -1;

        private List<CpuThreadInfo> threads;

        public CpuInfo() {
            threads = new LinkedList<>();
        }

        void setTotalCpu(float totalCpu) {
            this.totalCpu = totalCpu; hasTotalCpu = true;
        }

        boolean hasTotalCpu() {
            return hasTotalCpu;
        }

        void setColumns(int cpuColmun, int threadColumn) {
            this.cpuColumn = cpuColmun; this.threadColumn = threadColumn;
        }

        boolean hasColumns() {
            return cpuColumn != -1 && threadColumn != -1;
        }

        int getCpuColumn() {
            return cpuColumn;
        }

        int getThreadColumn() {
            return threadColumn;
        }

        void  addThread(String name, float cpu) {
            threads.add(new CpuThreadInfo(name, cpu));
        }

        public float getTotalCpu() {
            return totalCpu;
        }

        public List<CpuThreadInfo> getThreads() {
            return threads;
        }

        @Override
        public String toString() {
            return "CpuInfo{" +
                    "cpu=" + totalCpu +
                    ", threads=" + threads +
                    '}';
        }
    }

    public static class CpuThreadInfo {
        private String name;
        private float cpu;

        CpuThreadInfo(String name, float cpu) {
            this.name = name;
            this.cpu = cpu;
        }

        public String getName() {
            return name;
        }

        public float getCpu() {
            return cpu;
        }

        @Override
        public String toString() {
            return "CpuThreadInfo{" +
                    "name='" + name + '\'' +
                    ", cpu=" + cpu +
                    '}';
        }
    }
}
