package com.netease.nrtc.base;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closing streams without the caller handling the close error. StreamUtils is the other name
 * callers use for it.
 */
public class IoUtils {
    /**
     * Null-safe; an IOException from close is dropped.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // ignore
        }
    }

    public static void close(Closeable closeable) {
        closeQuietly(closeable);
    }

    public static class StreamUtils extends IoUtils {
    }
}
