/*
 * Captures a start and an end value and, when run, passes them in that order to the owner's
 * notifyAudioArqDelay.
 */
package com.netease.nrtc.net;

final class RangeTask implements Runnable {

    private final NetEngine owner;
    private final long start;
    private final long end;

    RangeTask(NetEngine owner, long start, long end) {
        this.owner = owner;
        this.start = start;
        this.end = end;
    }

    @Override
    public void run() {
        owner.notifyAudioArqDelay(start, end);
    }
}
