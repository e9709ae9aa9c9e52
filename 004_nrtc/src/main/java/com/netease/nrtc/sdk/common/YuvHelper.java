/*
 * Thin Java wrappers around native YUV routines for converting, cropping, scaling and copying
 * image planes. The crop and scale entry points pass their arguments straight through to private
 * native methods. The copy and NV12 methods first check that one destination ByteBuffer is large
 * enough for a tightly packed frame. They then slice that buffer into per-plane views at computed
 * offsets and hand those views, with packed strides, to the native overloads. Each method returns
 * the native result code unchanged.
 */
package com.netease.nrtc.sdk.common;

import java.nio.ByteBuffer;

public class YuvHelper {
    /**
     * The caller sets the stride of each destination plane separately, so the planes may be padded
     * or point into different buffers.
     */
    public static int NV21ToI420WithCropAndScale(int src_frame_width, int src_frame_height,
                                                 int offset_x, int offset_y, int crop_width,
                                                 int crop_height, byte[] src_frame, int src_stride,
                                                 int src_frame_length, ByteBuffer dst_y, int dst_stride_y, ByteBuffer dst_u, int dst_stride_u, ByteBuffer dst_v, int dst_stride_v) {
        // Only crops; no scaling is done here.
        return NV21ToI420WithCrop(src_frame_width, src_frame_height, offset_x, offset_y,
                crop_width, crop_height, src_frame, src_stride, src_frame_length,
                dst_y, dst_stride_y, dst_u, dst_stride_u, dst_v, dst_stride_v);
    }

    public static int I420CropAndScale(ByteBuffer src_y, int src_stride_y,
                                       ByteBuffer src_u, int srs_stride_u,
                                       ByteBuffer src_v, int src_stride_v,
                                       int src_width, int src_height,
                                       int crop_width, int crop_height,
                                       ByteBuffer dst_y, int dst_stride_y,
                                       ByteBuffer dst_u, int dst_stride_u,
                                       ByteBuffer dst_v, int dst_stride_v,
                                       int scale_width, int scale_height) {
        // Arguments are forwarded in the same order, so crop_width/crop_height describe the source
        // region and scale_width/scale_height the output size. srs_stride_u is the stride of the U
        // plane.
        return I420Scale(src_y, src_stride_y, src_u, srs_stride_u, src_v, src_stride_v,
                src_width, src_height, crop_width, crop_height, dst_y, dst_stride_y,
                dst_u, dst_stride_u, dst_v, dst_stride_v, scale_width, scale_height);
    }

    public static int I420Copy(ByteBuffer src_y, int src_stride_y,
                               ByteBuffer src_u, int src_stride_u,
                               ByteBuffer src_v, int src_stride_v,
                               ByteBuffer dst_frame,
                               int width, int height) {
        // Chroma dimensions round up so that odd sizes keep their last column or row. For example,
        // width 641 gives 321 chroma columns.
        int chroma_width = (width + 1) / 2;
        int chroma_height = (height + 1) / 2;
        // For example, 640x480 needs 307200 Y bytes plus 76800 U bytes and 76800 V bytes, which is
        // 460800 in total.
        int minimum_size = width * height
                + chroma_width * chroma_height
                + chroma_width * chroma_height;
        // Capacity is checked instead of remaining(), because the plane positions below are
        // absolute offsets from zero.
        if (dst_frame.capacity() < minimum_size)
            throw new IllegalArgumentException("Expected destination buffer capacity to be at least " +
                    minimum_size + " was " + dst_frame.capacity());

        int startY = 0;
        // The planes are laid out back to back: Y, then U, then V. At 640x480, U starts at 307200
        // and V at 384000.
        int startU = height * width;
        int startV = startU + chroma_height * chroma_width;

        // slice() starts at the current position, so setting the position first makes each view
        // begin at its plane. Each slice runs to the buffer's limit. This leaves dst_frame's
        // position at startV when the method returns.
        dst_frame.position(startY);
        ByteBuffer dst_y = dst_frame.slice();
        dst_frame.position(startU);
        ByteBuffer dst_u = dst_frame.slice();
        dst_frame.position(startV);
        ByteBuffer dst_v = dst_frame.slice();
        // The destination strides are tightly packed: width for Y and chroma_width for both U and
        // V.
        return I420Copy(src_y, src_stride_y, src_u, src_stride_u, src_v, src_stride_v,
                dst_y, width, dst_u, chroma_width, dst_v, chroma_width, width, height);
    }


    public static int I420ToNV12(ByteBuffer src_y, int src_stride_y,
                                 ByteBuffer src_u, int src_stride_u,
                                 ByteBuffer src_v, int src_stride_v,
                                 ByteBuffer dst_frame,
                                 int width, int height) {
        int chroma_width = (width + 1) / 2;
        int chroma_height = (height + 1) / 2;
        int minimum_size = width * height
                + chroma_width * chroma_height
                + chroma_width * chroma_height;
        // The NV12 output needs the same total size as I420, because its interleaved UV plane
        // holds as many bytes as U and V together.
        if (dst_frame.capacity() < minimum_size)
            throw new IllegalArgumentException("Expected destination buffer capacity to be at least " +
                    minimum_size + " was " + dst_frame.capacity());

        int startY = 0;
        // NV12 has only two planes, and the interleaved UV plane follows Y directly. dst_frame's
        // position is left at startU afterwards.
        int startU = height * width;

        dst_frame.position(startY);
        ByteBuffer dst_y = dst_frame.slice();
        dst_frame.position(startU);
        ByteBuffer dst_u = dst_frame.slice();

        // The UV stride is chroma_width * 2 because each row alternates U and V bytes. For
        // example, width 640 gives a UV stride of 640.
        return I420ToNV12(src_y, src_stride_y, src_u, src_stride_u, src_v, src_stride_v,
                dst_y, width, dst_u, chroma_width * 2, width, height);
    }


    private static native int NV21ToI420WithCrop(int src_frame_width, int src_frame_height,
                                                 int offset_x, int offset_y, int crop_width,
                                                 int crop_heigh, byte[] src_frame, int src_stride,
                                                 int src_frame_length, ByteBuffer dst_y,
                                                 int dst_stride_y, ByteBuffer dst_u,
                                                 int dst_stride_u, ByteBuffer dst_v,
                                                 int dst_stride_v);

    private static native int I420Scale(ByteBuffer src_y, int src_stride_y,
                                        ByteBuffer src_u, int srs_stride_u,
                                        ByteBuffer src_v, int src_stride_v,
                                        int src_width, int src_height,
                                        int crop_width, int crop_height,
                                        ByteBuffer dst_y, int dst_stride_y,
                                        ByteBuffer dst_u, int dst_stride_u,
                                        ByteBuffer dst_v, int dst_stride_v,
                                        int scale_wdith, int scale_height);

    private static native int I420Copy(ByteBuffer src_y, int src_stride_y,
                                       ByteBuffer src_u, int src_stride_u,
                                       ByteBuffer src_v, int src_stride_v,
                                       ByteBuffer dst_y, int dst_stride_y,
                                       ByteBuffer dst_u, int dst_stride_u,
                                       ByteBuffer dst_v, int dst_stride_v,
                                       int width, int height);

    /**
     * Unlike I420Copy, this takes a single interleaved UV destination with one stride.
     */
    private static native int I420ToNV12(ByteBuffer src_y, int src_stride_y,
                                         ByteBuffer src_u, int src_stride_u,
                                         ByteBuffer src_v, int src_stride_v,
                                         ByteBuffer dst_y, int dst_stride_y,
                                         ByteBuffer dst_uv, int dst_stride_uv,
                                         int width, int height);
}
