package com.netease.nrtc.base.device;

import com.netease.nrtc.device.MemInfo;
import com.netease.nrtc.util.device.CPUInfo;

/**
 * CPUInfo's facts under the names the hardware level evaluator uses: the CPU type is the native
 * cpu family (arch), the family is the CPU implementer and the chipset is the CPU part.
 */
public class DeviceProfile {
    public static int getCpuType() {
        return CPUInfo.getArch();
    }

    public static long getCpuFeatures() {
        return CPUInfo.getFeatures();
    }

    public static int getCpuFamily() {
        return CPUInfo.getCpuImplementer();
    }

    public static int getChipset() {
        return CPUInfo.getCpuPart();
    }

    public static long getMaxCpuFrequency() {
        return CPUInfo.getMaxFreq();
    }

    public static int getCoreCount() {
        return CPUInfo.getCoreCount();
    }

    public static class MemoryInfo extends MemInfo {
    }
}
