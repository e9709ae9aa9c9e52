package com.netease.nrtc.muxer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class MediaMuxerHelperTest {

    @Test
    public void avRecordingWritesAFile() {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "av.mp4");
        MediaMuxerHelper muxer = new MediaMuxerHelper();
        assertTrue(muxer.init(file.getAbsolutePath(), 0));
        ByteBuffer sps = ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x1e});
        ByteBuffer pps = ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80});
        assertTrue(muxer.addVideoTrack(320, 240, sps, pps) >= 0);
        assertTrue(muxer.addAudioTrack(44100, 1, ByteBuffer.wrap(new byte[]{0x12, 0x08})) >= 0);
        byte[] frame = new byte[64];
        assertEquals(1, muxer.writeVideo(ByteBuffer.wrap(frame), frame.length, 0, true));
        assertEquals(1, muxer.writeAudio(ByteBuffer.wrap(frame), frame.length, 0));
        muxer.release();
        assertTrue(file.length() > 0);
    }
}
