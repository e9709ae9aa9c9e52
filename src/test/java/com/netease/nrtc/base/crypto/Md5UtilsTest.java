package com.netease.nrtc.base.crypto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Md5UtilsTest {
    @Test
    public void md5IsTheLowerCaseHexDigest() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5Utils.md5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils.md5("abc"));
        // UTF-8 bytes: "é" is C3 A9.
        assertEquals(32, Md5Utils.md5("é").length());
    }
}
