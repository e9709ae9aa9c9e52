package com.netease.nrtc;

/**
 * Asks the channel server for the channel's config, off the main thread.
 */
final class JoinRequestTask implements Runnable {
    private final NRtcImpl owner;
    private final NRtcImpl.ChannelInfoRequest request;

    JoinRequestTask(NRtcImpl owner, NRtcImpl.ChannelInfoRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void run() {
        owner.runJoinRequest(request);
    }
}
