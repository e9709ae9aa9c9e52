/*
 * Scores the device's CPU and memory into a point value and maps it to a level from 1 to 10. The
 * first getHardwareLevel call computes the point once under a class lock from DeviceProfile
 * readings and keeps the larger of the CPU and memory scores. That value is cached for the life of
 * the class, and later calls reuse it. The CPU score depends on CPU type: either cores plus
 * frequency on a base of 17 or 25, or a chipset-based score.
 */
package com.netease.nrtc.utility;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.device.DeviceProfile;
import com.netease.nrtc.base.device.DeviceProfile.MemoryInfo;

public class HardwareLevelEvaluator {

    private static final String TAG = "HardwareLevel_J";

    /**
     * volatile so that the write of cachedPoint, made before initialized is set to true, is
     * visible to threads that take the unlocked fast path.
     */
    private static volatile boolean initialized = false;
    private static int cachedPoint;

    private static int getPoint() {
        initPoint();
        return cachedPoint;
    }

    /**
     * Buckets of ten: a point of 0-9 gives 1, 50-59 gives 6, and 90 or more gives 10. Worked
     * example: a type-0 CPU with 4 cores and max frequency 2000000 plus 2 GB of memory gives cpu
     * 17+20+10=47 and memory 50, so the point is 50 and the level is 6.
     */
    public static int getHardwareLevel() {
        int level;
        int point = getPoint();
        if (point < 10) {
            level = 1;
        } else if (point < 20) {
            level = 2;
        } else if (point < 30) {
            level = 3;
        } else if (point < 40) {
            level = 4;
        } else if (point < 50) {
            level = 5;
        } else if (point < 60) {
            level = 6;
        } else if (point < 70) {
            level = 7;
        } else if (point < 80) {
            level = 8;
        } else if (point < 90) {
            level = 9;
        } else {
            level = 10;
        }
        return level;
    }

    /**
     * Double-checked locking: the unlocked test skips synchronization after the first run, and the
     * locked test stops a second waiting thread from recomputing.
     */
    private static void initPoint() {
        if (!initialized) {
            synchronized (HardwareLevelEvaluator.class) {
                if (!initialized) {
                    int cpuPoint = 0;
                    // CPU types not listed here leave cpuPoint at 0, so memory alone sets the
                    // point.
                    switch (DeviceProfile.getCpuType()) {
                        case 0:
                            cpuPoint = getBaseCpuPoint();
                            break;
                        case 1:
                        case 4:
                            cpuPoint = getMidCpuPoint();
                            break;
                        case 2:
                        case 3:
                            cpuPoint = getBaseCpuPoint();
                            break;
                        case 5:
                        case 6:
                            cpuPoint = getHighCpuPoint();
                            break;
                    }
                    Trace.info(TAG, "cpu point ->" + cpuPoint);
                    int memPoint = getMemoryPoint();
                    Trace.info(TAG, "mem point ->" + memPoint);
                    // The stronger of the two scores wins; cachedPoint is assigned before
                    // initialized so that the volatile write publishes it.
                    cachedPoint = Math.max(memPoint, cpuPoint);
                    initialized = true;
                    Trace.info(TAG, "point ->" + cachedPoint);
                }
            }
        }
    }

    //根据内存总量打分
    private static int getMemoryPoint() {
        // Memory tiers: a non-positive total scores 0, up to 512 MB scores 30, up to 1 GB 40, up
        // to 1.5 GB 45, up to 2 GB 50, and anything larger 60.
        int point = 0;
        long memory = MemoryInfo.getTotalMemory();
        // Kept as long so that products such as 3 * 1024 * MB are computed in long arithmetic.
        long MB = 1024 * 1024;
        if (memory <= 0) {
            point = 0;
        } else if (memory <= 512 * MB) {
            point = 30;
        } else if (memory <= 1024 * MB) {
            point = 40;
        } else if (memory <= 1536 * MB) {
            point = 45;
        } else if (memory <= 2048 * MB) {
            point = 50;
        } else if (memory <= 3 * 1024 * MB) {
            point = 60;
        } else {
            point = 60;
        }
        return point;
    }

    //按核数和频率打分
    private static int getBaseCpuPoint() {
        return 17 + getCoreCountPoint() + getFrequencyPoint();
    }

    private static int getHighCpuPoint() {
        return 25 + getCoreCountPoint() + getFrequencyPoint();
    }

    /**
     * Reached only for types 1 and 4. Type 4 always uses the chipset score, while type 1 uses it
     * only when the lowest feature bit is set and otherwise falls back to cores plus frequency
     * with no base.
     */
    private static int getMidCpuPoint() {
        int point = 0;
        if (DeviceProfile.getCpuType() == 4) {
            point = getType4CpuPoint();
        } else if ((DeviceProfile.getCpuFeatures() & 1L) != 0) {
            point = getFeatureCpuPoint();
        } else {
            point = getLowCpuPoint();
        }
        return point;
    }

    private static int getLowCpuPoint() {
        return getCoreCountPoint() + getFrequencyPoint();
    }

    //按照芯片+核数+频率打分
    private static int getFeatureCpuPoint() {
        return getChipsetPoint() + getCoreCountPoint() + getFrequencyPoint();
    }

    private static int getType4CpuPoint() {
        return getChipsetPoint() + getCoreCountPoint() + getFrequencyPoint();
    }

    /**
     * Starts from the first chipset table. For CPU family 81, the second table replaces the score
     * when the chipset is listed there. A chipset found in neither table leaves 0, which then
     * falls back to 37 for type 4 and 17 otherwise.
     */
    private static int getChipsetPoint() {
        int chipset = DeviceProfile.getChipset();
        int cpu = DeviceProfile.getCpuFamily();
        int type = DeviceProfile.getCpuType();
        int point = 0;
        switch (chipset) {
            case 3077:
                point = 11;
                break;
            case 3079:
                point = 15;
                break;
            case 3080:
                point = 15;
                break;
            case 3081:
                point = 17;
                break;
            case 3084:
                point = 19;
                break;
            case 3086:
                point = 25;
                break;
            case 3087:
                point = 25;
                break;
            case 3331:
                point = 16;
                break;
            case 3335:
                point = 37;
                break;
            case 3336:
                point = 45;
                break;
            case 3337:
                point = 54;
                break;
        }

        //CPU 81时按芯片重新打分
        if (cpu == 81) {
            switch (chipset) {
                case 15:
                    point = 10;
                    break;
                case 45:
                    point = 16;
                    break;
                case 77:
                    point = 19;
                    break;
                case 111:
                    point = 24;
                    break;
                case 517:
                    point = 48;
                    break;
            }
        }

        if (point == 0) {
            //未识别的芯片
            if (cpu == 81) {
                point = type == 4 ? 37 : 17;
            } else {
                point = type == 4 ? 37 : 17;
            }
        }

        return point;
    }

    /**
     * Only frequency above 1500000 counts, at 2 points per 100000: 1500000 or less gives 0, and
     * 2300000 gives (800000*2)/100000 = 16.
     */
    private static int getFrequencyPoint() {
        long freq = DeviceProfile.getMaxCpuFrequency();
        long startPoint = 1500000;
        if ((freq - startPoint) >= 0) {
            freq = freq - startPoint;
        } else {
            freq = 0;
        }
        int point = (int) (freq * 2 / 100000);
        return point;
    }

    /**
     * Four or more cores give 20, two or three give 10, and fewer give 0.
     */
    private static int getCoreCountPoint() {
        int cores = DeviceProfile.getCoreCount();
        int point = 0;
        if (cores >= 4) {
            point = 20;
        } else if (cores >= 2) {
            point = 10;
        } else {
            point = 0;
        }

        return point;
    }

    /**
     * The name the voice and video policies use for getHardwareLevel.
     */
    public static class DeviceLevelUtils extends HardwareLevelEvaluator {
        public static int getDeviceLevel() {
            return getHardwareLevel();
        }
    }
}
