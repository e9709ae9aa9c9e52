/*
 * Mutable holder for two on/off flags and an integer mode, read and written through plain
 * accessors, with a reset back to the starting values.
 */
package com.netease.nrtc.internal;

public class ProcessingConfig {
    private boolean firstEnabled;
    private boolean secondEnabled;
    private int mode;

    /**
     * The starting values are both flags on and mode 1, and reset must restore exactly these so
     * that a reused instance matches a new one.
     */
    public ProcessingConfig() {
        this.firstEnabled = true;
        this.secondEnabled = true;
        this.mode = 1;
    }

    public boolean isFirstEnabled() {
        return firstEnabled;
    }

    public void setFirstEnabled(boolean firstEnabled) {
        this.firstEnabled = firstEnabled;
    }

    public boolean isSecondEnabled() {
        return secondEnabled;
    }

    public void setSecondEnabled(boolean secondEnabled) {
        this.secondEnabled = secondEnabled;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void reset() {
        firstEnabled = true;
        secondEnabled = true;
        mode = 1;
    }
}
