/*
 * Turns accelerometer readings into a screen rotation index from 0 to 3 and reports changes
 * through the abstract onOrientationChanged. enable resets and registers the inner
 * AccelerometerListener on the given Handler, and disable unregisters it. Both methods, and every
 * sensor callback, run under one shared lock. Each sample is low-pass filtered, converted to pitch
 * and roll, and checked against tilt, per-rotation pitch limits and snap hysteresis. The result is
 * held as a pending rotation, committed only once it and recent motion have settled. Without an
 * accelerometer, enable and disable only log an error.
 */
package com.netease.nrtc.utility;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.netease.nrtc.base.Trace;

public abstract class WindowOrientationListener {
    private SensorManager sensorManager;
    private Sensor sensor;
    private boolean enabled;
    private BaseSensorListener listener;
    private int sensorDelay;
    private Handler callbackHandler;
    /**
     * Last committed non-negative rotation, -1 until the first one. reset leaves it alone, so snap
     * hysteresis still uses the previously reported rotation after a restart.
     */
    private int currentRotation = -1;
    /**
     * Shared by enable, disable and onSensorChanged, so the enabled flag and the listener's filter
     * state are never changed by two threads at once.
     */
    private final Object lock = new Object();

    public WindowOrientationListener(Context context, Handler callbackHandler) {
        this(context, callbackHandler, SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Sensor callbacks arrive on callbackHandler's thread; rate is always SENSOR_DELAY_UI, because
     * only the public constructor calls this one.
     */
    private WindowOrientationListener(Context context, Handler callbackHandler, int rate) {
        this.callbackHandler = callbackHandler;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorDelay = rate;
        if (listener == null) {
            this.sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (this.sensor != null) {
                listener = new AccelerometerListener(context);
            }
        }
    }

    public void enable() {
        synchronized (lock) {
            if (sensor == null) {
                Trace.error("WindowOrientationListener_J", "Cannot detect sensors. Not enabled");
                return;
            }
            // Resets before registering so that filter values and timestamps from an earlier
            // session are not blended into the first new sample.
            if (enabled == false) {
                listener.reset();
                sensorManager.registerListener(listener, sensor, sensorDelay, callbackHandler);
                enabled = true;
            }
        }
    }

    public void disable() {
        synchronized (lock) {
            if (sensor == null) {
                Trace.error("WindowOrientationListener_J", "Cannot detect sensors. Invalid disable");
                return;
            }
            if (enabled == true) {
                sensorManager.unregisterListener(listener);
                enabled = false;
            }
        }
    }

    /**
     * Receives the quadrant index 0-3 derived from roll, not degrees. It runs outside the lock and
     * fires again for the same index after a stretch with no rotation (-1).
     */
    public abstract void onOrientationChanged(int rotation);

    abstract class BaseSensorListener implements SensorEventListener {
        public abstract void reset();
    }

    final class AccelerometerListener extends BaseSensorListener {
        // Rotation constants.
        private static final int ROTATION_90 = 90;
        /**
         * Filter time constant in milliseconds: alpha = dt / (200 + dt), so a 20 ms gap gives
         * alpha of about 0.09.
         */
        private static final float EXP_WEIGHT = 200;
        /**
         * Allowed pitch range in degrees for rotation indexes 0 to 3: each starts at -25 and goes
         * up to 70, 65, 60 and 65 respectively.
         */
        private final int[][] rotationRanges = new int[][] {
                { -25, 70 }, { -25, 65 }, { -25, 60 }, { -25, 65 } };
        private final float RADIANS_TO_DEGREES = (float) (180 / Math.PI);
        private float filteredX;
        private float filteredY;
        private float filteredZ;
        private long lastSampleTime;
        private int rotation;

        private int pendingRotation;
        private long pendingSince;
        private long lastLevelTime;
        private boolean levelFlag;
        private long lastCrossTime;
        private boolean crossFlag;
        private long lastMagnitudeTime;
        private boolean magnitudeFlag;
        private boolean tiltFlag;
        private static final int HISTORY_LEN = 200;
        /**
         * Ring buffers of recent pitch samples and their timestamps; a Long.MIN_VALUE timestamp
         * marks where valid history ends.
         */
        private float[] pitchHistory = new float[HISTORY_LEN];
        private long[] timeHistory = new long[HISTORY_LEN];
        private int historyIndex;

        public AccelerometerListener(Context context) {
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            int oldRotation;
            int newRotation;
            synchronized (WindowOrientationListener.this.lock) {
                float x;
                float y;
                float z;
                x = event.values[0];
                y = event.values[1];
                z = event.values[2];
                boolean dataReset = false;
                // reset
                long now = event.timestamp;
                float timeDiff;
                // Timestamps are nanoseconds. A clock going backwards, or a gap over one second,
                // restarts filtering; otherwise the gap is converted to milliseconds.
                if ((now < lastSampleTime)
                        || (now > lastSampleTime + 1000000000)) {
                    reset();
                    dataReset = true;
                    timeDiff = 0;
                } else {
                    timeDiff = (now - lastSampleTime) * 1.0E-06f;
                }
                // An all-zero vector is treated as invalid data and also restarts filtering.
                if (x == 0 && y == 0 && z == 0) {
                    // data reset
                    reset();
                    dataReset = true;
                }
                lastSampleTime = now;
                // After a restart the raw sample seeds the filter directly instead of being
                // blended.
                if (dataReset == false) {
                    float alpha = timeDiff / (EXP_WEIGHT + timeDiff);
                    x = filteredX + alpha * (x - filteredX);
                    y = filteredY + alpha * (y - filteredY);
                    z = filteredZ + alpha * (z - filteredZ);
                }
                filteredX = x;
                filteredY = y;
                filteredZ = z;

                boolean candidateMagFlag = false;
                boolean candidateLevelFlag = false;
                boolean candidateCrossFlag = false;
                if (dataReset == false) {
                    float magnitude = (float) Math.sqrt(x * x + y * y + z * z);
                    // A magnitude under 1 carries no usable direction, so this sample proposes no
                    // rotation.
                    if (magnitude < 1) {
                        // data reset
                        resetPending();
                    } else {
                        // Readings more than 4 away from standard gravity 9.80665 mean the device
                        // is accelerating; the time is kept so that committing a rotation is
                        // delayed.
                        if (isHighMagnitude(magnitude)) {
                            // high magnitude
                            candidateMagFlag = true;
                            lastMagnitudeTime = now;
                        }
                        // Pitch is the angle between the vector and the screen plane: 90 when the
                        // z axis carries all of gravity, 0 when the vector lies in the plane.
                        int pitch = (int) Math.round(Math.asin(z / magnitude)
                                * RADIANS_TO_DEGREES);
                        recordSample(now, pitch);

                        if (hasRecentLevel(now)) {
                            candidateLevelFlag = true;
                            lastLevelTime = now;
                        }
                        if (hasRecentJump(now, pitch)) {
                            candidateCrossFlag = true;
                            lastCrossTime = now;
                        }

                        // filtering
                        if (pitch <= -40) {
                            tiltFlag = true;
                        } else if (pitch >= -15) {
                            tiltFlag = false;
                        }

                        if (tiltFlag) {
                            resetPending();
                        } else if (Math.abs(pitch) > 80) {
                            resetPending();
                        } else {
                            // Roll is normalised to 0-359 and then rounded to the nearest
                            // quadrant: roll 100 gives (100+45)/90 = 1, and roll 350 gives 395/90
                            // = 4, which wraps to 0.
                            int roll = (int) Math.round(-Math.atan2(-x, y)
                                    * RADIANS_TO_DEGREES);
                            if (roll < 0) {
                                roll += 360;
                            }
                            int index = ((roll + ROTATION_90 / 2) / ROTATION_90) % 4;
                            if (!isAngleInRange(index, pitch)) {
                                resetPending();
                            } else {
                                if (isRotationAllowed(index, roll)) {
                                    setPendingRotation(now, index);
                                } else {
                                    resetPending();
                                }
                            }
                        }
                    }
                }
                // These flags describe only this sample; the last*Time fields keep the history
                // that isStabilized checks.
                crossFlag = candidateCrossFlag;
                levelFlag = candidateLevelFlag;
                magnitudeFlag = candidateMagFlag;
                oldRotation = this.rotation;
                // Losing the pending rotation clears the committed one at once, while a new
                // pending rotation is committed only after isStabilized agrees.
                if (pendingRotation < 0 || isStabilized(now)) {
                    this.rotation = pendingRotation;
                }
                newRotation = this.rotation;
                if (newRotation >= 0) {
                    currentRotation = newRotation;
                }
            }
            // Called after the lock is released, so the subclass handler does not run while
            // holding the lock shared with enable and disable.
            if (newRotation != oldRotation && newRotation >= 0) {
                onOrientationChanged(newRotation);
            }
        }

        /**
         * Long.MIN_VALUE timestamps make every elapsed-time check in isStabilized pass. They also
         * force the next sample to restart, since any timestamp exceeds MIN_VALUE plus one second.
         */
        @Override
        public void reset() {
            lastSampleTime = Long.MIN_VALUE;
            rotation = -1;
            lastLevelTime = Long.MIN_VALUE;
            levelFlag = false;
            lastCrossTime = Long.MIN_VALUE;
            crossFlag = false;
            lastMagnitudeTime = Long.MIN_VALUE;
            magnitudeFlag = false;
            tiltFlag = false;
            resetPending();
            clearHistory();
        }

        private boolean isAngleInRange(int index, int pitch) {
            return pitch >= rotationRanges[index][0]
                    && pitch <= rotationRanges[index][1];
        }

        /**
         * Snap hysteresis around the last reported rotation: moving into the next or previous
         * quadrant needs roll at least 22 degrees past the 45-degree boundary. Example: from
         * rotation 0, roll 50 maps to index 1, but snapOffset is 90 - 45 + 22 = 67, so the move is
         * rejected until roll reaches 67.
         */
        private boolean isRotationAllowed(int index, int roll) {
            int oldRotationIndex = currentRotation;
            if (oldRotationIndex >= 0) {
                if (index == oldRotationIndex
                        || index == (oldRotationIndex + 1) % 4) {
                    int snapOffset = index * ROTATION_90 - ROTATION_90 / 2 + 22;
                    if (index == 0) {
                        if (roll >= 315 && roll < snapOffset + 360) {
                            return false;
                        }
                    } else {
                        if (roll < snapOffset) {
                            return false;
                        }
                    }
                }
                if (index == oldRotationIndex
                        || index == (oldRotationIndex + 4 - 1) % 4) {
                    int snapOffset = index * ROTATION_90 + ROTATION_90 / 2 - 22;
                    if (index == 0) {
                        if (roll <= 45 && roll > snapOffset) {
                            return false;
                        }
                    } else {
                        if (roll > snapOffset) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }

        /**
         * All times are nanoseconds. The pending rotation must be held for 40 ms, and the last
         * level, pitch jump and off-gravity magnitude must be at least 500 ms, 300 ms and 500 ms
         * old.
         */
        private boolean isStabilized(long now) {
            if (now < pendingSince + 40000000) {
                return false;
            }
            if (now < lastLevelTime + 500000000) {
                return false;
            }
            if (now < lastCrossTime + 300000000) {
                return false;
            }
            if (now < lastMagnitudeTime + 500000000) {
                return false;
            }
            return true;
        }

        private void resetPending() {
            pendingRotation = -1;
            pendingSince = Long.MIN_VALUE;
        }

        /**
         * pendingSince restarts only when the proposed rotation changes, so a steady proposal
         * builds up hold time.
         */
        private void setPendingRotation(long now, int rotationIndex) {
            if (pendingRotation != rotationIndex) {
                pendingRotation = rotationIndex;
                pendingSince = now;
            }
        }

        private boolean isHighMagnitude(float magnitude) {
            return magnitude < 5.80665f
                    || magnitude > 13.80665f;
        }

        /**
         * Index 0 holds the end marker and writing resumes at index 1, so a backward walk finds no
         * samples.
         */
        private void clearHistory() {
            timeHistory[0] = Long.MIN_VALUE;
            historyIndex = 1;
        }

        /**
         * The slot after the newest sample is marked Long.MIN_VALUE, so backward walks stop there
         * instead of reading overwritten entries once the 200-slot buffer wraps.
         */
        private void recordSample(long now, float sample) {
            pitchHistory[historyIndex] = sample;
            timeHistory[historyIndex] = now;
            historyIndex = (historyIndex + 1) % HISTORY_LEN;
            // tail
            timeHistory[historyIndex] = Long.MIN_VALUE;
        }

        /**
         * True only when, walking from newest to oldest, every pitch is at least 80 until a sample
         * one second or more old is reached; a shorter flat history returns false.
         */
        private boolean hasRecentLevel(long now) {
            int startIndex = historyIndex;
            int index = startIndex;
            while ((index = previousIndex(index)) >= 0) {
                if (pitchHistory[index] < 80) {
                    return false;
                }
                if (timeHistory[index] + 1000000000 <= now) {
                    return true;
                }
            }
            return false;
        }

        /**
         * True when any sample from the last 300 ms has a pitch at least 20 degrees below the
         * current one; the newest entry is the current sample itself and never matches.
         */
        private boolean hasRecentJump(long now, float pitch) {
            int startIndex = historyIndex;
            int index = startIndex;
            while ((index = previousIndex(index)) >= 0) {
                if (timeHistory[index] + 300000000 < now) {
                    return false;
                }
                if (pitchHistory[index] + 20 <= pitch) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Steps back one slot, wrapping from 0 to 199, and returns -1 at the end marker.
         */
        private int previousIndex(int index) {
            index = (index == 0 ? HISTORY_LEN : index) - 1;
            return timeHistory[index] != Long.MIN_VALUE ? index : -1;
        }
    }
}
