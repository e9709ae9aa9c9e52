/*
 * Stores a frequency value at construction and hands it to the owner's notifySendFrequency when
 * the task runs.
 */
package com.netease.nrtc.net;

final class SendFrequencyTask implements Runnable {

    private final NetEngine owner;
    private final int sendFreq;

    SendFrequencyTask(NetEngine owner, int sendFreq) {
        this.owner = owner;
        this.sendFreq = sendFreq;
    }

    @Override
    public void run() {
        owner.notifySendFrequency(sendFreq);
    }
}
