/*
 * Bounded ring buffer of up to 10 encoded frames, shared between threads under one ReentrantLock.
 * offer appends at the tail, poll takes the oldest frame from the head, and drain empties the
 * whole queue into a list in order. drain and requireKeyFrame set a flag that makes offer reject
 * non-key frames with -2 until a key frame is accepted, so whatever follows a flush starts at a
 * key frame. A null frame or a full queue yields -1.
 */
package com.netease.nrtc.video;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class FrameQueue {
    private final static int CAPACITY = 10;

    private int head;
    private int tail;
    /**
     * Needed because head equals tail both when the queue is empty and when it is full.
     */
    private int count;

    private final EncodedFrame[] frames = new EncodedFrame[CAPACITY];
    private final ReentrantLock lock = new ReentrantLock();
    private boolean needKeyFrame;

    public FrameQueue() {
        head = 0;
        tail = 0;
        count = 0;
    }

    private void pushSlot(EncodedFrame frame) {
        frames[tail] = frame;
        if (++tail == frames.length) tail = 0;
        ++count;
    }

    private EncodedFrame popSlot() {
        EncodedFrame frame = frames[head];
        // Clears the slot so the queue holds no reference to frames already handed out.
        frames[head] = null;
        if (++head == frames.length) head = 0;
        --count;
        return frame;
    }

    public int offer(EncodedFrame frame) {
        if (frame == null) return -1;

        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            if (count == frames.length) {
                // queue is full
                return -1;
            } else if (needKeyFrame && !frame.keyFrame) {
                // need new key frame
                return -2;
            } else {
                needKeyFrame = false;
                pushSlot(frame);
                return 0;
            }
        } finally {
            lock.unlock();
        }
    }

    public EncodedFrame poll() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return (count == 0) ? null : popSlot();
        } finally {
            lock.unlock();
        }
    }

    public List<EncodedFrame> drain() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            List<EncodedFrame> list = new ArrayList<>(count);
            if (count > 0) {
                final EncodedFrame[] items = this.frames;
                int stop = tail, i = head;
                // A do-while is required here: when the queue is full, head equals tail, so a loop
                // checked first would copy nothing.
                do {
                    list.add(items[i]);
                    items[i] = null;
                    if (++i == items.length) i = 0;
                } while (i != stop);
                // Leaves head equal to tail with count 0, which is the empty state.
                head = stop;
                count = 0;
            }
            needKeyFrame = true;
            return list;
        } finally {
            lock.unlock();
        }
    }

    public void requireKeyFrame() {
        final ReentrantLock lock = this.lock;
        try {
            lock.lock();
            needKeyFrame = true;
        } finally {
            lock.unlock();
        }
    }
}
