package com.netease.nrtc.base;

/**
 * Checks a codec's color format against a list of formats.
 */
public final class CodecSupport {
    private CodecSupport() {
    }

    public static boolean isColorFormatSupported(int[] supportedFormats, int colorFormat) {
        for (int format : supportedFormats) {
            if (format == colorFormat) {
                return true;
            }
        }
        return false;
    }
}
