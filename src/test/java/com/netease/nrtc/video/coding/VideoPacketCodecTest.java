/*
 * Round-trips one 5-byte EncodedFrame through VideoPacker and VideoUnpacker under header versions
 * 0, 1 and 2. Width, height and timestamp must survive version 2, and width must survive version
 * 1. Rotation survives only version 2 and decodes as 0 under version 1. The packed length is a
 * 24-byte header plus payload under version 2 and a 20-byte header plus payload under version 0.
 * pack returns -1 for an output array too short or an unknown version.
 */
package com.netease.nrtc.video.coding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.netease.nrtc.video.EncodedFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoPacketCodecTest {

    private static EncodedFrame frame(int rotation) {
        EncodedFrame f = new EncodedFrame();
        f.data = new byte[]{1, 2, 3, 4, 5};
        f.dataLen = 5;
        f.timestamp = 123456789L;
        f.width = 640;
        f.height = 360;
        f.rotation = rotation;
        return f;
    }

    /**
     * The 16-byte output array must hold the payload. The unpacker's return value must equal the
     * packed length, meaning it consumed the whole packet.
     */
    private static EncodedFrame unpack(byte[] packet, int len, int ver) {
        EncodedFrame out = new EncodedFrame();
        out.data = new byte[16];
        assertEquals(len, new VideoPacketCodec.VideoUnpacker().unpack(packet, len, out, ver));
        return out;
    }

    @Test
    public void headerVersionsCarrySizeTimeAndOnlyVersion2TheRotation() {
        VideoPacketCodec.VideoPacker packer = new VideoPacketCodec.VideoPacker();
        byte[] packet = new byte[64];

        int len = packer.pack(frame(270), packet, 2);
        // Version 2: 24 header bytes plus the 5 payload bytes, 29 in all.
        assertEquals(24 + 5, len);
        EncodedFrame v2 = unpack(packet, len, 2);
        assertEquals(270, v2.rotation);
        assertEquals(640, v2.width);
        assertEquals(360, v2.height);
        assertEquals(123456789L, v2.timestamp);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Arrays.copyOf(v2.data, v2.dataLen));

        len = packer.pack(frame(90), packet, 1);
        EncodedFrame v1 = unpack(packet, len, 1);
        // Version 1 carries no rotation, so the 90 that was packed comes back as 0.
        assertEquals(0, v1.rotation);
        assertEquals(640, v1.width);

        len = packer.pack(frame(90), packet, 0);
        // Version 0: a 20-byte header plus 5 payload bytes.
        assertEquals(20 + 5, len);
        assertEquals(5, unpack(packet, len, 0).dataLen);

        // too small an output, or an unknown version, packs nothing
        assertEquals(-1, packer.pack(frame(0), new byte[20], 2));
        assertEquals(-1, packer.pack(frame(0), packet, 3));
    }
}
