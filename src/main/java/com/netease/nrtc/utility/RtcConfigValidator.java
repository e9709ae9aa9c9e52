/*
 * Checks an RtcConfig field by field and throws IllegalArgumentException naming the first bad
 * field. Selected fields are logged only when every check passes. validateConfig is an alias for
 * validate.
 */
package com.netease.nrtc.utility;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.rawapi.RtcConfig;

public class RtcConfigValidator {
    public static void validate(RtcConfig config) {
        if (config.userId <= 0) {
            throw new IllegalArgumentException("RtcConfig invalid [id]");
        }
        if (config.turn == null || config.turn.size() == 0) {
            throw new IllegalArgumentException("RtcConfig invalid [turn]");
        }

        // Zero is the only rejected channel value; negative channel ids pass this check.
        if (config.channel == 0) {
            throw new IllegalArgumentException("RtcConfig invalid [channel]");
        }

        // Accepted user types are exactly 0, 1, 2, 3, 101 and 201.
        if (!(config.userType == 201
                || config.userType == 101
                || config.userType == 1
                || config.userType == 0
                || config.userType == 2
                || config.userType == 3)) {
            throw new IllegalArgumentException("RtcConfig invalid [userType]");
        }
        if (config.encryptToken == null) {
            throw new IllegalArgumentException("RtcConfig invalid [encryptToken]");
        }

        if (config.encrypt_type != 1
                && config.encrypt_type != 2
                && config.encrypt_type != 0) {
            throw new IllegalArgumentException("RtcConfig invalid [encrypt_type]");
        }

        // Reached only when no check threw, so a rejected config is never logged.
        logConfig(config);
    }

    private static void logConfig(RtcConfig config) {
        Trace.info("Config", "appkey source:" + config.appKeyChannel
                + ", userId:" + config.userId + ", userType:" + config.userType + ", remote_user_type:" + config.peerUserType);
        Trace.info("Config", "channel:" + config.channel);
        Trace.info("Config", "p2p:" + config.p2p + ", dTunnel:" + config.dTunnel);
        Trace.info("Config", "gpl:" + config.gpl + ", gray:" + config.grayReleased);
    }

    public static void validateConfig(RtcConfig config) {
        validate(config);
    }
}
