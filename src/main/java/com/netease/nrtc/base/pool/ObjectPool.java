package com.netease.nrtc.base.pool;

import com.netease.yunxin.base.memory.SynchronizedSimplePool;

import java.lang.reflect.Field;
import java.util.Collection;

/**
 * Keeps released objects for reuse, at most maxCount of them. Built with a type whose public
 * byte[] field "data" is its buffer (EncodedFrame), it also keeps the kept buffers under
 * maxBytes in all, and obtain(len) hands out an object whose buffer holds at least len bytes.
 * Without a type, a subclass builds the objects in create().
 */
public class ObjectPool<T> extends SynchronizedSimplePool<T> {
    private final Class<T> type;
    private final Field dataField;
    private final long maxBytes;
    private long bytes;

    public ObjectPool(int maxCount) {
        super(maxCount);
        this.type = null;
        this.dataField = null;
        this.maxBytes = Long.MAX_VALUE;
    }

    public ObjectPool(Class<T> type, int maxCount, int maxBytes) {
        super(maxCount);
        this.type = type;
        this.maxBytes = maxBytes;
        Field field;
        try {
            field = type.getField("data");
        } catch (NoSuchFieldException e) {
            field = null;
        }
        this.dataField = field != null && field.getType() == byte[].class ? field : null;
    }

    public T create() {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type, e);
        }
    }

    @Override
    public T newInstance() {
        return create();
    }

    @Override
    public synchronized T acquire() {
        T item = super.acquire();
        bytes -= bufferSize(item);
        if (bytes < 0) {
            bytes = 0;
        }
        return item;
    }

    /**
     * False, and the object is dropped, when the pool is full, already holds it, or its buffer
     * would take the kept bytes past maxBytes.
     */
    @Override
    public synchronized boolean release(T item) {
        if (item == null) {
            return false;
        }
        int size = bufferSize(item);
        if (bytes + size > maxBytes || !super.release(item)) {
            return false;
        }
        bytes += size;
        return true;
    }

    @Override
    public synchronized void clear() {
        super.clear();
        bytes = 0;
    }

    public T obtain(int len) {
        T item = acquire();
        if (dataField != null && bufferSize(item) < len) {
            try {
                dataField.set(item, new byte[len]);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return item;
    }

    public void recycle(T item) {
        release(item);
    }

    public void recycleAll(Collection<T> items) {
        for (T item : items) {
            release(item);
        }
    }

    private int bufferSize(T item) {
        if (dataField == null || item == null) {
            return 0;
        }
        try {
            byte[] data = (byte[]) dataField.get(item);
            return data == null ? 0 : data.length;
        } catch (IllegalAccessException e) {
            return 0;
        }
    }
}
