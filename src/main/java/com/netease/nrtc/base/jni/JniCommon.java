package com.netease.nrtc.base.jni;

import java.nio.ByteBuffer;

/**
 * Memory shared with the native engine. A frame buffer is a direct ByteBuffer, which native code
 * reaches by address and which is freed once no Java reference holds it; a native object's
 * lifetime is counted by the engine through AddRef and ReleaseRef.
 */
public class JniCommon {

    public static native void AddRef(long nativeRef);

    public static native void ReleaseRef(long nativeRef);

    public static ByteBuffer allocateNativeByteBuffer(int size) {
        return ByteBuffer.allocateDirect(size);
    }

    /**
     * The buffer's memory goes back when its last reference does; this only marks it empty.
     */
    public static void freeNativeByteBuffer(ByteBuffer buffer) {
        buffer.clear().limit(0);
    }
}
