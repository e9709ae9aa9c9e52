/*
 * Holds an rtc_parameter by reference and passes it to the owner's notifyConnected when run.
 */
package com.netease.nrtc.net;

final class ParamTask implements Runnable {

    private final NetEngine owner;
    private final rtc_parameter params;

    ParamTask(NetEngine owner, rtc_parameter params) {
        this.owner = owner;
        this.params = params;
    }

    @Override
    public void run() {
        owner.notifyConnected(params);
    }
}
