package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.Keep;

/**
 * What the engine tells of a remote user who joins: the protocol version of its kit, its client
 * type and its power mode (0 for a low-energy device).
 */
@Keep
public class PeopleJoinInfo {
    private final long protocolVersion;
    private final int clientType;
    private final int powerMode;

    @Keep
    public PeopleJoinInfo(long protocolVersion, int clientType, int powerMode) {
        this.protocolVersion = protocolVersion;
        this.clientType = clientType;
        this.powerMode = powerMode;
    }

    public long getProtocolVersion() {
        return protocolVersion;
    }

    public int getClientType() {
        return clientType;
    }

    public int getPowerMode() {
        return powerMode;
    }

    @Override
    public String toString() {
        return "PeopleJoinInfo{protocolVersion=" + protocolVersion + ", clientType=" + clientType
                + ", powerMode=" + powerMode + '}';
    }
}
