package com.netease.yunxin.base.marshaller;

/**
 * A value that writes itself into a byte array and reads itself back.
 */
public interface IMarshallable {
    int marshall(byte[] target);

    void unmarshall(byte[] source);
}
