/*
 * Holds a send rate captured at construction and, when run, passes it to the owning NetEngine's
 * notifyAudioSendRate.
 */
package com.netease.nrtc.net;

final class AudioSendRateTask implements Runnable {

    private final NetEngine owner;
    private final int sendRate;

    AudioSendRateTask(NetEngine owner, int sendRate) {
        this.owner = owner;
        this.sendRate = sendRate;
    }

    @Override
    public void run() {
        owner.notifyAudioSendRate(sendRate);
    }
}
