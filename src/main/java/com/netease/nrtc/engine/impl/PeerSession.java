package com.netease.nrtc.engine.impl;

/**
 * A user in the channel as the engine keeps it in remoteUsers: the local user is added on connect
 * with the negotiated protocol version, a remote one when the media engine reports its join.
 */
final class PeerSession {
    long uid;
    int protocolVersion;
    int clientType;
    /**
     * 0 marks a low-energy peer.
     */
    int powerMode;
    long joinTime;
}
