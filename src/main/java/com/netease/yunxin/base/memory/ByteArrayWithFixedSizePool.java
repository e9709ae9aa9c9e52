package com.netease.yunxin.base.memory;

import java.util.LinkedList;
import java.util.List;

/**
 * ByteArrayWithFixedSizePool is a source and repository of <code>byte[]</code> objects.
 * Its purpose is to supply those buffers to consumers who need to use them
 * for a short period of time and then dispose of them. All buffers are of
 * a fixed size.
 */
public class ByteArrayWithFixedSizePool implements Pools.PoolWithCondition<byte[],Integer> {

    /**
     * The buffer pool
     */
    private List<byte[]> mBuffersBySize = new LinkedList<>();

    /**
     * The byte size of every buffer in the pool.
     */
    private int mSizeOfItem;

    /**
     * The limit of buffer to store
     */
    private int mLimitOfBuffer;

    /**
     * Constructs a buffer pool with the specified length limit and item byte size limit.
     *
     * @param limitOfBuffer  the maximum amount of item to store
     * @param SizeOfItem    the  byte size of each item
     */
    public ByteArrayWithFixedSizePool(int limitOfBuffer, int SizeOfItem) {
        mSizeOfItem = SizeOfItem;
        mLimitOfBuffer = limitOfBuffer;
    }

    /**
     * Returns a buffer from the pool if one is available in the requested size, or null
     * if a pooled one is not available.
     *
     * @param condition the requested buffer size
     * @return a buffer of byte[] of what we need
     */
    @Override
    public synchronized byte[] acquire(Integer condition) {
        // the requested size is not match
        if (condition.intValue() != mSizeOfItem) {
            // Only the single configured size is served. Other sizes always get null.
            return null;
        }
        if (mBuffersBySize.size() > 0 && mSizeOfItem == condition.intValue()) {
            // Pooled buffers are handed out in release order.
            byte[] result =  mBuffersBySize.remove(0);
            if (result.length == condition) {
                return result;
            }
        }
        // newInstance always returns null, so an empty pool yields null rather than a fresh array.
        return newInstance(condition);
    }

    /**
     * return a buffer to the pool
     * @param buffer buffer to release
     */
    @Override
    public synchronized boolean release(byte[] buffer) {
        // The pool never holds more than mLimitOfBuffer arrays. Null and wrong-length arrays are
        // refused.
        if (buffer == null || mBuffersBySize.size() == mLimitOfBuffer) {
            return false;
        }
        if (buffer.length != mSizeOfItem) {
            return false;
        }
        // This keeps one array from being stored twice and then handed to two consumers.
        if (isInPool(buffer)) {
            return false;
        }
        mBuffersBySize.add(buffer);
        return true;
    }

    @Override
    public synchronized void clear() {
        mBuffersBySize.clear();
    }

    @Override
    public byte[] newInstance(Integer condition) {
        return null;
    }

    /**
     * clear the array and reset its new size
     *
     * @param limitOfBuffer the maximum amount of item to store
     * @param sizeOfItem    the  byte size of each item
     */
    public synchronized void reset(int limitOfBuffer, int sizeOfItem) {
        // Pooled arrays of the old size are dropped so acquire never returns a stale length.
        mBuffersBySize.clear();
        mLimitOfBuffer = limitOfBuffer;
        mSizeOfItem = sizeOfItem;
    }

    /**
     * check whether the buffer is in the pool
     * @param buffer buffer to check
     * @return true if buffer is in pool
     */
    private boolean isInPool(byte[] buffer) {
        // Every stored array has mSizeOfItem length, so the early break never fires. The loop is a
        // full identity scan.
        for (byte[] it : mBuffersBySize) {
            if (null != it) {
                if (buffer.length < it.length) {
                    break;
                }
            } else {
                continue;
            }
            if (buffer == it) {
                return true;
            }
        }
        return false;
    }
}
