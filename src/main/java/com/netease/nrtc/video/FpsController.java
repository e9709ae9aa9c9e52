/*
 * Measures the incoming frame rate from recent frame timestamps and decides frame by frame whether
 * to drop, so that the output approaches the target rate. It also counts input frames and drops
 * for periodic log reports. recordFrame must be called for every arriving frame: it stores the
 * timestamp, refreshes the measured rate and may emit a report. shouldDrop then uses that rate,
 * and callers report their drops through onDropByFps and onDropByBuffer.
 */
package com.netease.nrtc.video;

import android.os.SystemClock;

import com.netease.nrtc.base.Trace;

import java.util.concurrent.atomic.AtomicInteger;

public class FpsController {
    private final String tag;
    private final Object lock;
    private int carry;          // 上次累积误差
    private int dropStreak;     // 连续丢帧计数
    private int burstCount;     // 距上次丢帧的帧计数（低丢帧率场景）
    private AtomicInteger targetFps;
    /**
     * Newest timestamp is at index 0; a zero entry marks a slot not yet filled.
     */
    private long[] frameTimes;  // 帧时间戳队列
    private float measuredFps;

    private int reportMultiplier = 1;  // 上报乘数，20s 的时间倍数
    private int reportCount = 0;       // 已报告次数，每 2 次增加上报乘数

    private long windowStart = 0;           // 统计窗口开始时间
    private long inputCount = 0;            // 窗口内输入视频帧数
    private long dropByBuffer = 0;          // buffer 丢帧
    private long dropByFps = 0;             // FPS 控制丢帧
    private int traceId;

    public FpsController(String tag) {
        this.lock = new Object();
        this.tag = "VideoFpsController-" + tag;
        this.traceId = -1;
        this.targetFps = new AtomicInteger(15);
        this.frameTimes = new long[90];
    }

    public void setTargetFrameRate(int frameRate) {
        Trace.logInfo(tag, traceId, "set target frame rate:" + frameRate);
        if (frameRate > 0) {
            targetFps.set(frameRate);
        }
    }

    public void recordFrame() {
        synchronized (lock) {
            inputCount++;
        }
        long now = SystemClock.elapsedRealtime();

        // 记录帧到达时间
        if (frameTimes[0] != 0) {
            // Shifts every stamp one slot older and discards the oldest; this is skipped for the
            // very first frame, when slot 0 is still empty.
            System.arraycopy(frameTimes, 0, frameTimes, 1, frameTimes.length - 1);
        }

        frameTimes[0] = now;

        updateFps(now);

        reportStats();
    }

    public boolean shouldDrop() {
        if (measuredFps <= 0) {
            return false;
        }

        int inputFps = (int) (measuredFps + 0.5f);
        int targetFps = this.targetFps.get();
        if (targetFps <= 0) {
            return true;
        }

        boolean shouldDrop = false;
        if (inputFps > targetFps) {
            // 累积误差
            int error = inputFps - targetFps;
            int accuError = carry + error;

            // A negative carry from case 1 can outweigh the current excess; clamping keeps the
            // pattern arithmetic from working with a negative error.
            if (accuError < 0) {
                accuError = 0;
                carry = 0;
            }

            if (accuError != 0 && 2 * accuError < inputFps) {
                // 情况1: 丢帧率 < 50%
                if (dropStreak != 0) {
                    // 上次处于情况2的丢帧模式，丢弃当前帧并复位
                    dropStreak = 0;
                    shouldDrop = true;
                } else {
                    // 保留 M 帧，丢 N 帧模式
                    int n = inputFps / accuError;
                    if (burstCount >= n) {
                        shouldDrop = true;

                        int m = inputFps % accuError;
                        // The remainder becomes a negative carry that lowers the next accumulated
                        // error; for m below 3 the integer division makes it zero.
                        carry = -m / 3;

                        burstCount = 1;
                    } else {
                        shouldDrop = false;
                        burstCount++;
                    }
                }
            } else {
                // 情况2: 丢帧率 >= 50%，丢 N 帧，保留 M 帧模式
                burstCount = 0;
                int m = targetFps;
                // Example: input 30 and target 10 give accuError 20 and n = 2, so two frames are
                // dropped and then one is kept, leaving 10 fps.
                int n = accuError / m;
                if (dropStreak < n) {
                    shouldDrop = true;
                    dropStreak++;
                } else {
                    shouldDrop = false;

                    carry = accuError % m;
                    dropStreak = 0;
                }
            }
        }

        return shouldDrop;
    }

    public int getControlledFps() {
        long now = SystemClock.elapsedRealtime();
        updateFps(now);

        int fps = (int) (measuredFps + 0.5f);
        // Reports the lower of the target and measured rates, since dropping can never raise the
        // output above the input.
        return Math.min(targetFps.get(), fps);
    }

    public int getMeasuredFps() {
        long now = SystemClock.elapsedRealtime();
        updateFps(now);

        return (int) (measuredFps + 0.5f);
    }

    public int getTargetFps() {
        return targetFps.get();
    }

    public void onDropByFps() {
        synchronized (lock) {
            dropByFps++;
        }
    }

    public void onDropByBuffer() {
        synchronized (lock) {
            dropByBuffer++;
        }
    }

    public void resetReportMultiplier() {
        synchronized (lock) {
            reportMultiplier = 1;
        }
    }

    public void resetWindow() {
        synchronized (lock) {
            this.windowStart = SystemClock.elapsedRealtime();
        }
    }

    private void updateFps(long now) {
        int index = 1;
        int count = 0;
        // Counts consecutive stamps from index 1 that are non-zero and at most 2000 ms old. The
        // loop stops before the last slot, so at most 88 are counted.
        while (index < frameTimes.length - 1) {
            if (frameTimes[index] > 0 && now - frameTimes[index] <= 2 * 1000) {
                count++;
                index++;
            } else {
                break;
            }
        }

        if (index > 1) {
            // The rate is the counted intervals over the span to the oldest counted stamp. For
            // example, frames every 50 ms give count 40 over 2000 ms, which is 20 fps.
            long delta = now - frameTimes[index - 1];
            measuredFps = 1.0f;
            if (delta > 0) {
                measuredFps = count * 1000.0f / delta;
            }
        } else {
            // When no earlier stamp is in range, count is 0 here, so the rate becomes 0 and
            // shouldDrop keeps every frame.
            measuredFps = count;
        }
    }

    private void reportStats() {
        synchronized (lock) {
            long now = SystemClock.elapsedRealtime();
            long elapsed = now - windowStart;
            // The window grows with reportMultiplier, which rises after every second report, so
            // reports come at intervals of 20 s, 20 s, 40 s, 40 s, 60 s and so on.
            if (elapsed >= 20000 * reportMultiplier) {
                // Average input rate rounded to the nearest integer: 301 frames in 20000 ms give
                // (10000 + 301000) / 20000 = 15.
                int inputFps = (int) ((elapsed / 2 + 1000 * inputCount) / elapsed);
                Trace.logInfo(tag, traceId, "Input:" + inputCount
                        + ", DropByBuffer:" + dropByBuffer
                        + ", DropByFPS:" + dropByFps);
                Trace.logInfo(tag, traceId, "Input Fps:" + inputFps
                        + ", Controller In: " + getMeasuredFps()
                        + ", Controller Out: " + getControlledFps()
                        + ", Target Fps: " + targetFps.get());

                reportCount++;
                if (reportCount % 2 == 0) {
                    reportMultiplier++;
                }

                inputCount = 0;
                dropByFps = 0;
                dropByBuffer = 0;
                this.windowStart = SystemClock.elapsedRealtime();
            }
        }
    }

    public void setTraceId(int traceId) {
        this.traceId = traceId;
    }
}
