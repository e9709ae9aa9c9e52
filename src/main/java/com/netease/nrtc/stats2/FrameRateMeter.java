/*
 * Measures frame rate and bitrate over the last 2000 ms. addSample pushes each frame's time and
 * bit count to the front of two parallel 90-slot arrays, dropping the oldest. update scans from
 * newest to oldest and stores fps and bits per second for the getters. Every method synchronizes
 * on lock.
 */
package com.netease.nrtc.stats2;

import android.os.SystemClock;

import java.util.Arrays;

/**
 * 视频帧率测量
 */
public final class FrameRateMeter {
    // 统计时间窗口
    private static final int FRAME_TIME_INTERVAL_MS = 2000;
    // 测量队列保存帧的数量
    private static final int FRAME_QUEUE_SIZE = 30 * 3;

    private final Object lock = new Object();
    // 各帧输出的时间戳
    private long[] timestamps;
    // 各帧实际传送的有效数据
    private long[] values;
    // 当前帧率为Frame Per Second
    private int fps;
    // 当前码率为bits per second
    private long bitrate;

    public FrameRateMeter() {
        timestamps = new long[FRAME_QUEUE_SIZE];
        values = new long[FRAME_QUEUE_SIZE];
    }

    // 主动重置
    public void reset() {
        synchronized (lock) {
            Arrays.fill(timestamps, 0);
            Arrays.fill(values, 0);
        }
    }

    /**
     * 记录当前帧
     */
    public void addSample(long size) {
        synchronized (lock) {
            long time = SystemClock.elapsedRealtime();
            // 数据迁移
            if (timestamps[0] != 0) {
                System.arraycopy(timestamps, 0, timestamps, 1, timestamps.length - 1);
                System.arraycopy(values, 0, values, 1, values.length - 1);
            }
            // 将当前帧记录在队列头部
            timestamps[0] = time;
            // Shifting left by 3 multiplies by 8, turning a byte count into bits; 1000 bytes is
            // stored as 8000.
            values[0] = size << 3;
        }
    }

    // 更新码率、帧率
    public void update() {
        synchronized (lock) {
            long time = SystemClock.elapsedRealtime();
            int count = 0, index = 0;
            long totalSize = 0;
            // 计算在时间窗口内的帧数
            for (; index < timestamps.length; index++) {
                if (timestamps[index] <= 0) {
                    break;
                } else if (time - timestamps[index] > FRAME_TIME_INTERVAL_MS) {
                    // Counting stops at the first empty slot or the first frame older than 2000
                    // ms. Because the arrays run newest to oldest, every later slot would fail
                    // too.
                    break;
                }
                count++;
                totalSize += values[index];
            }

            bitrate = 0L;
            fps = 0;
            if (index > 0) {
                // 计算统计时长
                long span = time - timestamps[index - 1];
                if (span > 0) {
                    fps = (int) (count * 1000f / span);
                    bitrate = (long) (totalSize * 1000f / span);
                }
            }
        }
    }

    // 获取当前帧率
    public int getFps() {
        synchronized (lock) {
            return fps;
        }
    }

    // 获取当前码率(Kb/s)
    public long getBitrate() {
        synchronized (lock) {
            // The value is stored as bits per second; dividing by 1000 gives truncated kilobits
            // per second.
            return bitrate / 1000;
        }
    }
}
