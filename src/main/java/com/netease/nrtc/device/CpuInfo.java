/*
 * Collects CPU facts once, lazily. The native DeviceUtils calls supply the core count,
 * architecture family and feature flags. The highest per-core maximum frequency comes from sysfs,
 * and the implementer and part ids from /proc/cpuinfo. ensureInitialized fills all the static
 * fields under a class lock the first time a getter runs, then logs them. getCpuFamily is the only
 * public reader.
 */
package com.netease.nrtc.device;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.IoUtils.StreamUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class CpuInfo {

    private static int cpuFamily;
    private static long cpuFeatures;
    /* cpu核数 */
    private static int cpuCores = 0; // device cpu number
    /* cpu 主频 */
    private static long maxFreqHz = 0; // max CPU freq
    private static int cpuImplementer = 0; // cpuImplementer id
    private static int cpuPart = 0; // cpuPart id
    /**
     * Volatile and written after every other field, so a thread that sees true also sees the
     * collected values.
     */
    private static volatile boolean initialized = false; // if all data has collected

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Returns the largest cpuinfo_max_freq over cores 0 to count-1. Unreadable files read as 0 and
     * never win: cores reporting 1800000, 2400000 and a missing file give 2400000. The native core
     * count is queried again on each loop pass.
     */
    private static long getMaxCpuFreq() {
        long maxFreq = 0;         
        long curr = 0;
        for (int i = 0; i < DeviceUtils.getCpuCount(); i++) { /* loop for each core */     
            curr = DeviceUtils.readLongFile("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq" );
            if(curr > maxFreq) { /* get max freq */
                maxFreq = curr;
            }
        }        
        return maxFreq;
    }
    
    /**
     * Scans every line of /proc/cpuinfo. Later matching lines overwrite earlier ones, so on a
     * multi-core listing the last values remain. A missing file leaves both ids at 0.
     */
    private static void readCpuInfo() {
         File file = new File("/proc/cpuinfo");
         if (!file.exists()) {
             return;
         }
         BufferedReader reader = null;
         try {
	         reader = new BufferedReader(new FileReader(file));
	         String line;	
	         while ((line = reader.readLine()) != null) {
	             if (line.contains("CPU implementer\t:")) {
	         	    try {
	                    // Integer.decode accepts hex, so a field value of 0x10 becomes 16. An
	                    // empty or malformed value throws, the exception is printed, and the
	                    // previous id is kept.
	                    cpuImplementer = Integer.decode(DeviceUtils.parseFieldValue(line));
	         	    } catch (Exception e) {
                        e.printStackTrace();
                    }
	             } else if (line.contains("CPU part\t:")) {
	         	    try {
	                    cpuPart = Integer.decode(DeviceUtils.parseFieldValue(line));
	         	    } catch (Exception e) {
                        e.printStackTrace();
                    }
	             }
	         }
         } catch (Exception e) {
             e.printStackTrace();
         } finally {
             StreamUtils.closeQuietly(reader);
         }
    }
    
    public static int getCpuFamily() {
        ensureInitialized();
        return cpuFamily;
    }

    /**
     * Double-checked locking: the unsynchronized check keeps later calls cheap, and the second
     * check stops two racing threads from both collecting.
     */
    private static void ensureInitialized() {
        if (!initialized) {
            synchronized(CpuInfo.class) {
                if (!initialized) {
                    /* CPU Core count */
                    cpuCores = DeviceUtils.getCpuCount();

                    /* max CPU freq over all cores */
                    maxFreqHz = getMaxCpuFreq();

                    /* CPU architecture family from native code */
                    cpuFamily = DeviceUtils.getCpuFamily();

                    /* CPU feature bit flags from native code */
                    cpuFeatures = DeviceUtils.getCpuFeatures();

                    readCpuInfo(); // read part and implementer
                    initialized = true;
                    Trace.i("CPUInfo", "cores:" + cpuCores + ", max freq:" + maxFreqHz + ", arch:" +
                            cpuFamily + ", features:" + cpuFeatures + ", part:" + cpuPart + ", implementer:" + cpuImplementer);
                }
            }
        }
    }
}
