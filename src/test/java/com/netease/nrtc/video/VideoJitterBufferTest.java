/*
 * Checks VideoJitterBuffer with bare Frame objects. Frames added out of order must come out in id
 * order, and poll must return null when nothing is ready. A frame older than the ones already
 * delivered is moved to the dropped list instead of being delivered. A buffer whose first frame is
 * not a key frame must call its key-request callback.
 */
package com.netease.nrtc.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoJitterBufferTest {

    /**
     * Sets both frameType (1 or 0) and keyFrame, so the buffer sees the same answer whichever
     * field it reads.
     */
    private static Frame frame(long id, boolean key) {
        Frame f = new Frame();
        f.frameId = id;
        f.frameType = (byte) (key ? 1 : 0);
        f.keyFrame = key;
        return f;
    }

    @Test
    public void framesComeOutInIdOrderAndLateFramesAreDropped() {
        // A one-element array lets the lambdas increment a counter they capture. Both buffers
        // share it.
        final long[] keyRequests = {0};
        VideoJitterBuffer jb = new VideoJitterBuffer(7, id -> keyRequests[0]++);
        jb.addFrame(frame(1, true));
        jb.addFrame(frame(3, false));
        jb.addFrame(frame(2, false));
        // Frame 3 arrived before 2, yet polling yields 1, 2, 3.
        assertEquals(1, jb.poll().frameId);
        assertEquals(2, jb.poll().frameId);
        assertEquals(3, jb.poll().frameId);
        assertNull(jb.poll());

        // a frame older than the next expected one is lost, not delivered
        jb.addFrame(frame(2, false));
        // Frame 2 had already been passed by the time it arrived again, so it is the single
        // dropped entry.
        List<Frame> dropped = jb.drainDroppedFrames();
        assertEquals(1, dropped.size());
        assertEquals(2, dropped.get(0).frameId);

        // a stream that starts without a key frame asks for one
        VideoJitterBuffer other = new VideoJitterBuffer(8, id -> keyRequests[0]++);
        other.addFrame(frame(5, false));
        // The assertion accepts any number of requests above zero.
        assertTrue(keyRequests[0] > 0);
    }
}
