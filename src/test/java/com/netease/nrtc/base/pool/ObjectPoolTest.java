package com.netease.nrtc.base.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.netease.nrtc.video.EncodedFrame;

import org.junit.Test;

public class ObjectPoolTest {

    @Test
    public void reusesFramesAndSizesBuffersWithinTheByteBudget() {
        ObjectPool<EncodedFrame> pool = new ObjectPool<>(EncodedFrame.class, 2, 100);
        EncodedFrame a = pool.obtain(60);
        assertEquals(60, a.data.length);
        pool.recycle(a);
        // a kept frame comes back, its buffer grown only when too small
        assertSame(a, pool.obtain(40));
        assertEquals(60, a.data.length);
        pool.recycle(a);
        EncodedFrame b = pool.obtain(80);
        assertSame(a, b);
        assertEquals(80, b.data.length);
        // 80 + 60 bytes pass the budget of 100: the second frame is dropped
        EncodedFrame c = pool.obtain(60);
        assertNotSame(b, c);
        pool.recycleAll(java.util.Arrays.asList(b, c));
        assertSame(b, pool.obtain(1));
        assertTrue(pool.obtain(1) != c);
    }
}
