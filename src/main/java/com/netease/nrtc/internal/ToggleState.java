/*
 * Holds two on/off flags and an int level as plain mutable state. reset() restores the same values
 * the field initializers give: both flags true and level 1.
 */
package com.netease.nrtc.internal;

public class ToggleState {
    private boolean primaryEnabled = true;
    private boolean secondaryEnabled = true;
    private int level = 1;

    public boolean getPrimaryEnabled() {
        return primaryEnabled;
    }

    public void setPrimaryEnabled(boolean primaryEnabled) {
        this.primaryEnabled = primaryEnabled;
    }

    public boolean getSecondaryEnabled() {
        return secondaryEnabled;
    }

    public void setSecondaryEnabled(boolean secondaryEnabled) {
        this.secondaryEnabled = secondaryEnabled;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Must stay in step with the field initializers, so that a reset object matches a newly built
     * one.
     */
    public void reset() {
        this.primaryEnabled = true;
        this.secondaryEnabled = true;
        level = 1;
    }

}
