package com.netease.nrtc.sdk.common;

import java.nio.ByteBuffer;

/**
 * Plain holder with no validation. format should be an ImageFormat value, and nothing ties dataLen
 * to width, height or buffer capacity.
 */
public class NRtcVideoFrame {
    /**
     * the format of the NRtcVideoframe
     */
    public interface ImageFormat {
        /**
         * I420类型
         */
        int I420 = 1;

        /**
         * NV21类型
         */
        int NV21 = 13;
    }

    /**
     * the format of the NRtcVideoframe
     */
    public int format;

    /**
     * image the data of the NRtcVideoframe
     */
    public ByteBuffer data;

    /**
     * the length of the NRtcVideoframe
     */
    public int dataLen;

    /**
     * the width of the NRtcVideoframe
     */
    public int width;

    /**
     * the height of the NRtcVideoframe
     */
    public int height;

    /**
     * the rotate of the NRtcVideoframe
     */
    public int rotate;
}
