/*
 * Gathers CPU facts once and caches them in static fields: core count, the highest per-core
 * maximum frequency, family and feature bits from native calls, and the implementer and part IDs
 * read from /proc/cpuinfo. Every public getter calls init first. init fills all fields under a
 * class lock and then sets a volatile flag, so later calls skip the work. File read and parse
 * failures are caught and leave the affected value at 0 or unchanged, so getters return numbers
 * rather than throwing.
 */
package com.netease.nrtc.util.device;

import android.util.Log;

import com.netease.nrtc.trace.OrcTrace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class CPUInfo
{
    private static int cpuCount;
    private static long maxFreq; // kHz
    private static int arch;
    private static int features;
    private static int cpuPart;
    private static int cpuImplementer;

    /**
     * Written last in init. The volatile write publishes the other fields, so a thread that sees
     * true on the unlocked check also sees their values.
     */
    private static volatile boolean initialized;

    static {
        CPUInfo.initialized = false;
        CPUInfo.cpuCount = 0;
        CPUInfo.maxFreq = 0L;
        CPUInfo.cpuPart = 0;
        CPUInfo.cpuImplementer = 0;
    }

    static native int getCpuCount();

    static native int getCpuFamily();

    static native int getCpuFeatures();

    public int hashCode() {
        return super.hashCode();
    }

    private static long readMaxFreq(final String path) {
        long freq = 0L;
        try {
            final BufferedReader bufferedReader = new BufferedReader(new FileReader(path));
            try {
                // readLine returns null on an empty file, and parsing null throws
                // NumberFormatException, which parseLongValue catches and turns into 0. A missing
                // or unreadable file also yields 0.
                freq = parseLongValue(bufferedReader.readLine());
            }
            finally {
                bufferedReader.close();
            }
        }
        catch (FileNotFoundException ex) {}
        catch (IOException ex) {}
        return freq;
    }

    private static long parseLongValue(final String line) {
        long value = 0L;
        try {
            value = Long.parseLong(line);
        }
        catch (NumberFormatException ex) {
            Log.e("CPUInfo", "parseLong error.", ex);
        }
        return value;
    }

    private static String parseValue(final String line) {
        final String[] split;
        // Only a line with exactly one colon yields a value: "CPU part\t: 0x10" gives "0x10". Any
        // other shape returns an empty string, which makes Integer.decode throw.
        if ((split = line.split(":")).length != 2) {
            return "";
        }
        return split[1].trim();
    }

    private static void parseCpuInfo() {
        final File file;
        // Without /proc/cpuinfo, part and implementer stay 0.
        if (!(file = new File("/proc/cpuinfo")).exists()) {
            return;
        }
        try {
            final BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
            try {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Matching needs a tab right before the colon, and other lines are skipped.
                if (line.contains("CPU implementer\t:")) {
                    try {
                        // Integer.decode accepts a 0x prefix, so 0x10 becomes 16. A failed decode
                        // is printed and the earlier value is kept. When several lines match, the
                        // last one wins.
                        CPUInfo.cpuImplementer = Integer.decode(parseValue(line));
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                else {
                    if (!line.contains("CPU part\t:")) {
                        continue;
                    }
                    try {
                        CPUInfo.cpuPart = Integer.decode(parseValue(line));
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            }
            finally {
                bufferedReader.close();
            }
        }
        catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static int getCoreCount() {
        init();
        return CPUInfo.cpuCount;
    }

    public static long getMaxFreq() {
        init();
        return CPUInfo.maxFreq;
    }

    public static int getCpuPart() {
        init();
        return CPUInfo.cpuPart;
    }

    public static int getCpuImplementer() {
        init();
        return CPUInfo.cpuImplementer;
    }

    public static int getArch() {
        init();
        return CPUInfo.arch;
    }

    public static int getFeatures() {
        init();
        return CPUInfo.features;
    }

    private static void init() {
        if (CPUInfo.initialized) {
            return;
        }
        synchronized (CPUInfo.class) {
            // Checked again under the lock because another thread may have finished init while
            // this one waited.
            if (CPUInfo.initialized) {
                return;
            }
            long highestFreq = 0L;
            CPUInfo.cpuCount = getCpuCount();
            for (int i = 0; i < getCpuCount(); ++i) {
                final long maxFreq;
                // Keeps the largest value over all cores: cores reporting 1800000 and 2400000 kHz
                // give maxFreq 2400000. A core whose file can't be read yields 0 and never raises
                // it.
                if ((maxFreq = readMaxFreq("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq")) > highestFreq) {
                    highestFreq = maxFreq;
                }
            }
            CPUInfo.maxFreq = highestFreq;
            CPUInfo.arch = getCpuFamily();
            CPUInfo.features = getCpuFeatures();
            parseCpuInfo();
            // Set only after every field is filled, so the fast path never returns partly filled
            // values.
            CPUInfo.initialized = true;
            OrcTrace.logInfo("CPUInfo_J", "cores:" + CPUInfo.cpuCount + ", max freq:" + CPUInfo.maxFreq + ", arch:" + CPUInfo.arch + ", features:" + CPUInfo.features + ", part:" + CPUInfo.cpuPart + ", implementer:" + CPUInfo.cpuImplementer);
        }
    }
}
