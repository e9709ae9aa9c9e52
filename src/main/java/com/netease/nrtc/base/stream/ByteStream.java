/*
 * Renames Marshallable's push and pop calls to put and get; each put returns this so writes chain,
 * and setPosition moves the one cursor that puts and gets share.
 */
package com.netease.nrtc.base.stream;

import com.netease.yunxin.base.marshaller.Marshallable;

/**
 * Marshallable under the names the packet codecs call: little-endian puts and gets over a shared
 * array, with the puts chained.
 */
public class ByteStream extends Marshallable {

    /**
     * Both buffer setters call the same wrap, so read setup and write setup do the same thing and
     * there are no separate read and write buffers.
     */
    public void setWriteBuffer(byte[] buffer) {
        wrap(buffer);
    }

    public void setReadBuffer(byte[] buffer) {
        wrap(buffer);
    }

    public void setPosition(int position) {
        position(position);
    }

    public ByteStream putByte(byte b) {
        pushByte(b);
        return this;
    }

    public ByteStream putShort(short s) {
        pushShort(s);
        return this;
    }

    public ByteStream putInt(int i) {
        pushInt(i);
        return this;
    }

    /**
     * putLong and getLong go through the Int64 push and pop, not the Int ones that putInt and
     * getInt use.
     */
    public ByteStream putLong(long l) {
        pushInt64(l);
        return this;
    }

    public ByteStream putBytes(byte[] buffer, int len) {
        pushBytes(buffer, len);
        return this;
    }

    public byte getByte() {
        return popByte();
    }

    public short getShort() {
        return popShort();
    }

    public int getInt() {
        return popInt();
    }

    public long getLong() {
        return popInt64();
    }

    public void getBytes(byte[] buffer, int len) {
        popBytes(buffer, len);
    }
}
