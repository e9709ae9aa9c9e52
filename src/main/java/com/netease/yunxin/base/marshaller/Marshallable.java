/*
 * Reads and writes primitives in little-endian order in a wrapped byte array, with one cursor,
 * mPosition, shared by every push and pop. wrap or unmarshall attach an array and reset the cursor
 * to 0. Each push writes at the cursor and advances it by the value's width, and marshall copies
 * out what was written. Pops must follow the same order and widths as the pushes, since the bytes
 * carry no type marks.
 */
package com.netease.yunxin.base.marshaller;

import java.nio.ByteBuffer;

public class Marshallable implements IMarshallable {
    /**
     * Next index to read or write, so after pushes it equals the number of bytes written. Going
     * past mBuffer's end throws ArrayIndexOutOfBoundsException.
     */
    private int mPosition;
    private byte[] mBuffer;

    /**
     * The low byte goes first, so 0x01020304 is stored as 04 03 02 01 from pos.
     */
    void int2Byte(byte[] buffer, int pos, int val) {
        buffer[0 + pos] = (byte) (val >> 0);
        buffer[1 + pos] = (byte) (val >> 8);
        buffer[2 + pos] = (byte) (val >> 16);
        buffer[3 + pos] = (byte) (val >> 24);
    }

    void short2Byte(byte[] buffer, int pos, int val) {
        buffer[0 + pos] = (byte) (val >> 0);
        buffer[1 + pos] = (byte) (val >> 8);
    }

    void long2Byte(byte[] buffer, int pos, long val) {
        buffer[pos + 0] = (byte) (val);
        buffer[pos + 1] = (byte) (val >> 8);
        buffer[pos + 2] = (byte) (val >> 16);
        buffer[pos + 3] = (byte) (val >> 24);
        buffer[pos + 4] = (byte) (val >> 32);
        buffer[pos + 5] = (byte) (val >> 40);
        buffer[pos + 6] = (byte) (val >> 48);
        buffer[pos + 7] = (byte) (val >> 56);
    }

    /**
     * Masking with 0xFF stops sign extension. Without it, a byte 0xFF would widen to -1 and set
     * every higher bit.
     */
    int getInt(byte[] buffer, int pos) {
        return (buffer[0 + pos] & 0xFF) << 0 |
                (buffer[1 + pos] & 0xFF) << 8 |
                (buffer[2 + pos] & 0xFF) << 16 |
                (buffer[3 + pos] & 0xFF) << 24;
    }

    short getShort(byte[] buffer, int pos) {
        return (short) ((buffer[0 + pos] & 0xFF) << 0 |
                (buffer[1 + pos] & 0xFF) << 8);
    }

    /**
     * Each byte is widened to long before shifting, because an int shift takes its distance modulo
     * 32.
     */
    long getLong(byte[] buffer, int pos) {
        return ((long) ((buffer[0 + pos] & 0xFF))) |
                ((long) ((buffer[1 + pos] & 0xFF))) << 8 |
                ((long) ((buffer[2 + pos] & 0xFF))) << 16 |
                ((long) ((buffer[3 + pos] & 0xFF))) << 24 |
                ((long) ((buffer[4 + pos] & 0xFF))) << 32 |
                ((long) ((buffer[5 + pos] & 0xFF))) << 40 |
                ((long) ((buffer[6 + pos] & 0xFF))) << 48 |
                ((long) ((buffer[7 + pos] & 0xFF))) << 56;
    }

    public void wrap(byte[] buffer) {
        mBuffer = buffer;
        mPosition = 0;
    }

    /**
     * Returns the written count even when target is too short and nothing was copied, so callers
     * can compare it with target.length.
     */
    @Override
    public int marshall(byte[] target) {
        int position = mPosition;
        if (position <= target.length) {
            System.arraycopy(mBuffer, 0, target, 0, position);
        }
        return position;
    }

    @Override
    public void unmarshall(byte[] source) {
        mBuffer = source;
        mPosition = 0;
    }

    public Marshallable pushByte(byte b) {
        mBuffer[mPosition++] = b;
        return this;
    }

    public byte popByte() {
        return mBuffer[mPosition++];
    }

    public Marshallable pushShort(short s) {
        short2Byte(mBuffer, mPosition, s);
        mPosition += 2;
        return this;
    }

    public short popShort() {
        short s = getShort(mBuffer, mPosition);
        mPosition += 2;
        return s;
    }

    public Marshallable pushInt(int i) {
        int2Byte(mBuffer, mPosition, i);
        mPosition += 4;
        return this;
    }

    public int popInt() {
        int i = getInt(mBuffer, mPosition);
        mPosition += 4;
        return i;
    }

    public Marshallable pushInt64(long l) {
        long2Byte(mBuffer, mPosition, l);
        mPosition += 8;
        return this;
    }

    public long popInt64() {
        long l = getLong(mBuffer, mPosition);
        mPosition += 8;
        return l;
    }

    public Marshallable pushBytes(byte[] buffer, int len) {
        System.arraycopy(buffer, 0, mBuffer, mPosition, len);
        mPosition += len;
        return this;
    }

    /**
     * The rewind makes the read start at index 0 of buffer, and get advances buffer's position by
     * len.
     */
    public Marshallable pushBytes(ByteBuffer buffer, int len) {
        buffer.rewind();
        buffer.get(mBuffer, mPosition, len);
        mPosition += len;
        return this;
    }

    public void popBytes(byte[] buffer, int len) {
        System.arraycopy(mBuffer, mPosition, buffer, 0, len);
        mPosition += len;
    }

    /**
     * After the rewind, the len bytes overwrite the start of buffer.
     */
    public void popBytes(ByteBuffer buffer, int len) {
        buffer.rewind();
        buffer.put(mBuffer, mPosition, len);
        mPosition += len;
    }


    public void position(int i) {
        mPosition = i;
    }

    public int position() {
        return mPosition;
    }
}
