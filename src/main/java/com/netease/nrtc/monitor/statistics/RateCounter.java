/*
 * Estimates packet and bit rates over a sliding two-second window. add pushes a timestamped bit
 * count onto the front of a fixed 90-slot history, update recomputes both rates from the recent
 * entries, and the getters return the last computed values; every method takes the same lock.
 */
package com.netease.nrtc.monitor.statistics;

import android.os.SystemClock;

import java.util.Arrays;

public final class RateCounter {

    private final Object lock = new Object();
    private long[] timestamps = new long[90];
    private long[] values = new long[90];

    private int packetRate;
    private long bitRate;

    /**
     * Clears only the history; packetRate and bitRate keep their last values until update runs
     * again.
     */
    public final void reset() {
        synchronized (lock) {
            Arrays.fill(timestamps, 0L);
            Arrays.fill(values, 0L);
        }
    }

    public final void add(long bytes) {
        synchronized (lock) {
            long now = SystemClock.elapsedRealtime();
            // Shifting starts once slot 0 holds a sample; with all 90 slots full the oldest entry
            // falls off the end.
            if (timestamps[0] != 0) {
                System.arraycopy(timestamps, 0,
                        timestamps, 1,
                        89);
                System.arraycopy(values, 0,
                        values, 1,
                        89);
            }
            timestamps[0] = now;
            // Bytes are stored as bits by shifting left 3, that is, multiplying by 8.
            values[0] = bytes << 3;
        }
    }

    public final void update() {
        synchronized (lock) {
            long now = SystemClock.elapsedRealtime();
            int index = 0;
            long sum = 0;
            while (index < 90) {
                // Entries are newest-first, so the scan stops at the first empty slot or the first
                // entry older than 2000 ms, since everything after it is older still.
                if (timestamps[index] <= 0 || now - timestamps[index] > 2000L) {
                    break;
                } else {
                    index++;
                    sum += values[index - 1];
                }
            }
            bitRate = 0;
            packetRate = 0;
            if (index > 0) {
                // Example: 10 entries, the oldest 500 ms ago, summing 80000 bits, give packetRate
                // 10*1000/500 = 20 and bitRate 80000*1000/500 = 160000 bits/s; a lone entry
                // stamped now gives time 0 and leaves both rates at 0.
                long time = now - timestamps[index - 1];
                if (time > 0) {
                    packetRate = (int) (index * 1000F / time);
                    bitRate = (long) (sum * 1000F / time);
                }
            }
        }
    }

    public final int getPacketRate() {
        synchronized (lock) {
            return packetRate;
        }
    }

    public final long getBitRate() {
        synchronized (lock) {
            // Returned as kilobits per second, from the bits-per-second value kept by update.
            return bitRate / 1000;
        }
    }
}
