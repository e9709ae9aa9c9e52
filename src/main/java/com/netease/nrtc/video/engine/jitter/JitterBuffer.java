/*
 * Paces the playback of buffered video frames. updateRenderDelay stamps each frame it is given
 * with a render time, measures how far the current frame's timestamp runs ahead of the wall time
 * since the last render, and computes a deviation from the delay history. It then scales the
 * estimated render interval by a factor chosen from the remaining slack. computeBufferDelay
 * returns that interval, trimmed by any overrun of the previous wait, or a fixed 20 ms when not
 * adaptive. Both methods run under one ReentrantLock, which serializes their access to the shared
 * delay and strategy state.
 */
package com.netease.nrtc.video.engine.jitter;

import android.os.SystemClock;

import com.netease.nrtc.base.Trace;

import java.util.Comparator;
import java.util.concurrent.locks.ReentrantLock;

public final class JitterBuffer {
    private final String TAG = "NrtcVideoJitter";
    /**
     * Orders frames by ascending sequence number. The same instance compares as 0, and so do two
     * frames with equal sequences, so a TreeSet or TreeMap using this comparator would treat them
     * as one key.
     */
    public final Comparator<FrameInfo> frameComparator = new Comparator<FrameInfo>() {
        @Override
        public final int compare(FrameInfo first, FrameInfo second) {
            if (first == second) {
                return 0;
            } else {
                return first.sequence < second.sequence ? -1 : (first.sequence == second.sequence ? 0 : 1);
            }
        }
    };
    /**
     * Guards every field read or written by updateRenderDelay and computeBufferDelay; each method
     * takes it on entry and releases it in finally.
     */
    public final ReentrantLock lock = new ReentrantLock();
    public FrameInfo currentFrame = new FrameInfo();
    public DelayParams delayParams = new DelayParams();
    public BufferStats bufferStats = new BufferStats();
    public JitterConfig jitterStats = new JitterConfig();
    public long renderIntervalEstimate = 0L;
    private DelayState delayState = new DelayState();
    private StrategyState strategyState = new StrategyState();
    private long targetDelay = 0L;
    private long realTimeInBuffer = 0L;
    private long delayMse = 0L;
    private long lastStatusTime = 0L;

    /**
     * Called with the frame about to be shown; it sets the frame's renderTime and returns the wait
     * before the next render. The target delay reads currentFrame.timestamp, while the stored
     * lastRenderTimestamp comes from the frame argument, so the result depends on what the caller
     * has placed in currentFrame.
     */
    public final long updateRenderDelay(FrameInfo frame) {
        this.lock.lock();

        try {
            long frameTimestamp = this.currentFrame.timestamp;
            long now = SystemClock.elapsedRealtime();
            // The target delay is the media-time gap since the last render minus the wall time
            // already spent. For example, timestamps 1100 and 1000 with 40 ms elapsed give 60, and
            // a negative result is clamped to 0.
            this.targetDelay = frameTimestamp - this.delayParams.lastRenderTimestamp;
            this.targetDelay -= now - this.delayParams.lastRenderTime;
            this.targetDelay = this.targetDelay > 0L ? this.targetDelay : 0L;
            // totalDelay adds the buffer's momentary delay to the target delay and is only stored
            // in delayState here.
            long totalDelay = this.bufferStats.momentDelay + this.targetDelay;
            this.delayState.totalDelay = totalDelay;
            if (this.jitterStats.statusLogEnabled) {
                now = SystemClock.elapsedRealtime();
                // The first logging pass only arms the timer; later passes log at most once every
                // 500 ms.
                if (this.lastStatusTime == 0L) {
                    this.lastStatusTime = now;
                } else if (now - this.lastStatusTime >= 500L) {
                    this.lastStatusTime = now;
                    Trace.info(this.TAG, String.format("[JB][status][%d]moment_delay=%d,delay=%d,delay_mse=%d,data_delay=%d,real_time_in_buffer=%d,estimate_render_interval=%d,render_interval=%d,real_render_delay=%d\n", this.jitterStats.streamId, this.bufferStats.momentDelay, this.bufferStats.delay, this.delayMse, this.targetDelay, this.realTimeInBuffer, this.delayParams.estimatedRenderInterval, this.delayParams.renderInterval, this.delayParams.realRenderDelay));
                }
            }

            long estimatedInterval = this.delayParams.estimatedRenderInterval;
            // standard deviation of the recorded delay samples
            long deviation;
            // All of this uses integer arithmetic, so the mean and the variance are both
            // truncated. For example, a history of 10, 20 and 30 gives a mean of 20, a square sum
            // of 200, a variance of 66 and a deviation of 8. An empty history yields 0.
            if (this.bufferStats.history.size() == 0) {
                deviation = 0L;
            } else {
                int count = this.bufferStats.history.size();
                long mean = 0L;

                int index;
                for (index = 0; index < count; ++index) {
                    mean += this.bufferStats.history.get(index);
                }

                mean /= count;
                long squareSum = 0L;

                for (index = 0; index < count; ++index) {
                    squareSum += (this.bufferStats.history.get(index) - mean) * (this.bufferStats.history.get(index) - mean);
                }

                deviation = (long) Math.sqrt(squareSum / count);
            }

            // delayMse holds the standard deviation just computed, in the same units as the
            // history samples.
            this.delayMse = deviation;
            long spareDelay = 0L;
            // Only strategy 1 fills the factor table and computes the slack as the target delay
            // minus 1.5 deviations. For any other strategy spareDelay stays 0, so factorDefault is
            // used with whatever value delayParams already holds.
            if (this.jitterStats.strategy == JitterStrategy.kVideoJBStrategy1) {
                this.delayParams.factorAbove400 = 0.2D;
                this.delayParams.factorAbove200 = 0.2D;
                this.delayParams.factorAbove100 = 0.2D;
                this.delayParams.factorAbove0 = 0.95D;
                this.delayParams.factorDefault = 1.2D;
                spareDelay = this.targetDelay - (long) ((double) this.delayMse * 1.5D);
            }

            // A larger slack picks a smaller factor and so shortens the wait between renders. With
            // strategy 1, a target of 60 and a deviation of 8 give a slack of 48 and a factor of
            // 0.95, so an estimated interval of 40 becomes 38. A slack above 100 gives 0.2, which
            // is 8, and a slack of 0 or less gives 1.2, which is 48.
            if (spareDelay > 400L) {
                this.delayParams.intervalFactor = this.delayParams.factorAbove400;
            } else if (spareDelay > 200L) {
                this.delayParams.intervalFactor = this.delayParams.factorAbove200;
            } else if (spareDelay > 100L) {
                this.delayParams.intervalFactor = this.delayParams.factorAbove100;
            } else if (spareDelay > 0L) {
                this.delayParams.intervalFactor = this.delayParams.factorAbove0;
            } else {
                this.delayParams.intervalFactor = this.delayParams.factorDefault;
            }

            this.delayParams.renderInterval = (long) ((double) estimatedInterval * this.delayParams.intervalFactor);
            long renderTime = SystemClock.elapsedRealtime();
            // The time this frame spent between its arrival and this render.
            this.realTimeInBuffer = renderTime - frame.arrivalTime;
            // The gap between consecutive renders is measured only once a previous render time is
            // positive; otherwise realRenderDelay keeps its prior value.
            if (this.delayParams.lastRenderTime > 0L) {
                this.delayParams.realRenderDelay = renderTime - this.delayParams.lastRenderTime;
            }

            Trace.info("VideoBuffer", 0L, "#R #add frame real_render_delay_ " + this.delayParams.realRenderDelay);
            if (this.delayParams.realRenderDelay > 200L) {
                Trace.info("VideoBuffer", 0L, "#to_long #R #add frame real_render_delay_ " + this.delayParams.realRenderDelay);
            }

            // This render's wall time and timestamp become the baseline for the next target-delay
            // calculation and for the overrun check in computeBufferDelay.
            this.delayParams.lastRenderTime = renderTime;
            this.delayParams.lastRenderTimestamp = frame.timestamp;
            frame.renderTime = renderTime;
            // Render gaps above 200 ms or below 20 ms are logged as warnings.
            if (this.delayParams.realRenderDelay > 200L || this.delayParams.realRenderDelay < 20L) {
                Trace.warn(this.TAG, String.format("[JB][render][%d]real_time_in_buffer=%d,estimate_render_interval=%d,render_interval=%d,real_render_delay=%d\n", this.jitterStats.streamId, this.realTimeInBuffer, this.delayParams.estimatedRenderInterval, this.delayParams.renderInterval, this.delayParams.realRenderDelay));
            }

            return this.delayParams.renderInterval;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Non-adaptive callers always get 20 ms. Adaptive callers get the interval last computed by
     * updateRenderDelay, reduced by however far the time since the last render exceeds the
     * previously returned interval.
     */
    public final long computeBufferDelay(boolean adaptive) {
        this.lock.lock();
        // This read happens after the lock is taken, so it cannot interleave with an update of
        // renderInterval.
        long interval = this.delayParams.renderInterval;

        try {
            long now = SystemClock.elapsedRealtime();
            if (adaptive) {
                // The first adaptive request has no earlier request, so it returns renderInterval
                // unchanged and leaves lastInterval unset.
                if (this.strategyState.lastRequestTime != 0L) {
                    // shorten the interval by how much the last render overran it, keeping at least 20 ms
                    long elapsed = now - this.delayParams.lastRenderTime;
                    // Example: with a renderInterval of 38, a previous interval of 30 and 45 ms
                    // since the last render, the overrun is 15 and the result is 23. With 60 ms
                    // elapsed the result would be 8, which is raised to 20.
                    if (elapsed > this.strategyState.lastInterval) {
                        interval -= elapsed - this.strategyState.lastInterval;
                    }

                    if (interval < 20L) {
                        interval = 20L;
                    }

                    this.strategyState.lastInterval = interval;
                }
            } else {
                interval = 20L;
            }

            // This is recorded in both modes, so a non-adaptive call also enables the adaptive
            // adjustment on the next call.
            this.strategyState.lastRequestTime = now;
            return interval;
        } finally {
            this.lock.unlock();
        }
    }
}
