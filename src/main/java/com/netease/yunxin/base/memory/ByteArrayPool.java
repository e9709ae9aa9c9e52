package com.netease.yunxin.base.memory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * ByteArrayPool is a source and repository of <code>byte[]</code> objects.
 * Its purpose is to supply those buffers to consumers who need to use them
 * for a short period of time and then dispose of them. The buffers are not
 * necessarily of a fixed size.
 *
 */
public class ByteArrayPool implements Pools.PoolWithCondition<byte[], Integer> {
    /**
     * The buffer pool, arranged both by last use and by buffer size
     */
    private List<byte[]> mBuffersByLastUse = new LinkedList<>();
    /**
     * Kept sorted by ascending length so acquire finds the smallest buffer that fits.
     */
    private List<byte[]> mBuffersBySize = new ArrayList<>(64);

    /**
     * The total size of the buffers in the pool
     */
    private int mCurrentSize = 0;

    /**
     * The maximum aggregate size of the buffers in the pool. Old buffers are discarded to stay
     * under this limit.
     */
    private final int mSizeLimit;

    /**
     * Compares buffers by size
     */
    protected static final Comparator<byte[]> BUF_COMPARATOR =
            new Comparator<byte[]>() {
                @Override
                public int compare(byte[] lhs, byte[] rhs) {
                    // Subtraction cannot overflow because array lengths are never negative.
                    return lhs.length - rhs.length;
                }
            };

    /**
     * Constructs a buffer pool with the specified byte size limit.
     *
     * @param sizeLimit the maximum size of the pool, in bytes
     */
    public ByteArrayPool(int sizeLimit) {
        mSizeLimit = sizeLimit;
    }

    /**
     * Returns a buffer from the pool if one is available in the requested size, or allocates a new
     * one if a pooled one is not available.
     *
     * @param condition minimum size of the buffer to be returned
     * @return a buffer of byte[] large enough to hold at least {@code condition} bytes
     */
    @Override
    public synchronized byte[] acquire(Integer condition) {
        // The first match is the smallest sufficient buffer. It leaves both lists and stops
        // counting toward mCurrentSize.
        for (int i = 0; i < mBuffersBySize.size(); i++) {
            byte[] buf = mBuffersBySize.get(i);
            if (buf.length >= condition) {
                mCurrentSize -= buf.length;
                mBuffersBySize.remove(i);
                mBuffersByLastUse.remove(buf);
                return buf;
            }
        }
        // A negative condition makes new byte[] throw NegativeArraySizeException.
        return newInstance(condition);
    }

    @Override
    public synchronized boolean release(byte[] buffer) {
        if (buffer != null) {
            if (buffer.length > mSizeLimit || isInPool(buffer)) {
                return false;
            }
        } else {
            return false;
        }
        mBuffersByLastUse.add(buffer);
        // When the length is absent, binarySearch returns -(insertion point) - 1. For example, -3
        // becomes slot 2, which keeps the ascending order.
        int pos = Collections.binarySearch(mBuffersBySize, buffer, BUF_COMPARATOR);
        if (pos < 0) {
            pos = -pos - 1;
        }
        mBuffersBySize.add(pos, buffer);
        mCurrentSize += buffer.length;
        // The new buffer may push the total over the limit. Trimming then evicts the oldest
        // releases, possibly this one.
        trim();
        return true;
    }

    @Override
    public synchronized void clear() {
        mCurrentSize = 0;
        mBuffersByLastUse.clear();
        mBuffersBySize.clear();
    }

    @Override
    public byte[] newInstance(Integer condition) {
        return new byte[condition];
    }

    /**
     * Removes buffers from the pool until it is under its size limit.
     */
    private synchronized void trim() {
        while (mCurrentSize > mSizeLimit) {
            // The by-last-use list is appended on release, so index 0 is the least recently
            // released buffer.
            byte[] buf = mBuffersByLastUse.remove(0);
            mBuffersBySize.remove(buf);
            mCurrentSize -= buf.length;
        }
    }


    private boolean isInPool(byte[] buffer) {
        for (byte[] it : mBuffersBySize) {
            if (it == null) {
                continue;
            }
            // The list is ascending, so once entries are longer than buffer, no identical array
            // can follow.
            if (buffer.length < it.length) {
                break;
            }

            if (buffer == it) {
                return true;
            }
        }
        return false;
    }
}
