/*
 * Checks RtcParameters' validation and access rules. One test stores a valid frame rate and
 * encoder mode. It then shows setObject throwing IllegalArgumentException in four cases: a rate
 * outside the allowed list, a value of the wrong Java type, a string outside the allowed
 * constants, and an unknown key. The stored rate survives all four. The other test checks the
 * static rules: privilege per key, write support, the writable subset of a key set for a given
 * privilege, and a key's declared type.
 */
package com.netease.nrtc.engine.rawapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.netease.yunxin.base.annotation.Privilege;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class RtcParametersTest {

    /**
     * Passes only when setObject throws IllegalArgumentException with a message containing the
     * fragment. If the call returns normally, fail() raises an AssertionError, which this catch
     * does not take. Any other exception type propagates and fails the test.
     */
    private static void assertRejected(RtcParameters parameters, String key, Object value, String message) {
        try {
            parameters.setObject(key, value);
            fail(key + " = " + value + " was accepted");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void keysAreCheckedByTypeAndAllowedValues() {
        RtcParameters parameters = new RtcParameters();
        parameters.setInteger(RtcParameters.KEY_VIDEO_FRAME_RATE, 15);
        parameters.setString(RtcParameters.KEY_VIDEO_ENCODER_MODE, RtcParameters.MEDIA_CODEC_HARDWARE);
        assertEquals(15, parameters.getInteger(RtcParameters.KEY_VIDEO_FRAME_RATE));
        assertEquals(RtcParameters.MEDIA_CODEC_HARDWARE, parameters.getObject(RtcParameters.KEY_VIDEO_ENCODER_MODE));

        // 12 is not among the listed rates, and the message names the allowed ones.
        assertRejected(parameters, RtcParameters.KEY_VIDEO_FRAME_RATE, 12, "please use [5, 8, 10, 15, 20, 25, 30]");
        // "15" is a String while the frame-rate key holds an integer, so the rejection is about
        // the type, not the number.
        assertRejected(parameters, RtcParameters.KEY_VIDEO_FRAME_RATE, "15", "target type illegal");
        assertRejected(parameters, RtcParameters.KEY_VIDEO_ENCODER_MODE, "media_codec_other", "target value illegal");
        assertRejected(parameters, "key_not_defined", 1, "unsupported");
        // A rejected value leaves the stored one in place.
        assertEquals(15, parameters.getInteger(RtcParameters.KEY_VIDEO_FRAME_RATE));
    }

    @Test
    public void privilegeAndAccessRulesGateTheKeys() {
        assertTrue(RtcParameters.checkPrivilege(RtcParameters.KEY_VIDEO_FRAME_RATE, Privilege.PUBLIC));
        assertFalse(RtcParameters.checkPrivilege(RtcParameters.KEY_NET_P2P, Privilege.PUBLIC));
        assertTrue(RtcParameters.checkPrivilege(RtcParameters.KEY_NET_P2P, Privilege.PROTECTED));

        assertFalse(RtcParameters.writeSupported(RtcParameters.KEY_VIDEO_SUPPORTED_HW_ENCODER));
        // Of the three keys only the frame rate passes. The encoder key is not writable at all,
        // and the p2p key needs more than PUBLIC, as checked above.
        assertEquals(new HashSet<>(Arrays.asList(RtcParameters.KEY_VIDEO_FRAME_RATE)),
                RtcParameters.getWritableKeys(new HashSet<>(Arrays.asList(RtcParameters.KEY_VIDEO_FRAME_RATE,
                        RtcParameters.KEY_VIDEO_SUPPORTED_HW_ENCODER, RtcParameters.KEY_NET_P2P)), Privilege.PUBLIC));
        assertEquals(Boolean.class, RtcParameters.getKeyType(RtcParameters.KEY_NET_P2P));
    }
}
