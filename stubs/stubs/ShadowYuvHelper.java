package stubs;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the natives of YuvHelper (the picture conversions of the maker's compiled
 * library) that the kit's frame buffers call: I420 crop and scale, NV21 to I420 (with crop and
 * scale, or with a rotation), I420 mirror and rotate, each pixel the nearest of the source. Planes
 * are read and written from each buffer's start, at the strides given; rotations are clockwise.
 * The arguments are read in the order the kit's callers pass them.
 */
@Implements(className = "com.netease.nrtc.sdk.common.YuvHelper", isInAndroidSdk = false)
public class ShadowYuvHelper {
    private static final int NV21 = 13;

    @Implementation
    protected static int nativeI420CropAndScale(ByteBuffer srcY, int srcYStride, ByteBuffer srcU, int srcUStride,
            ByteBuffer srcV, int srcVStride, int cropX, int cropY, int cropWidth, int cropHeight, ByteBuffer dstY,
            int dstYStride, ByteBuffer dstU, int dstUStride, ByteBuffer dstV, int dstVStride, int dstWidth,
            int dstHeight) {
        plane(srcY, 0, srcYStride, 1, cropX, cropY, cropWidth, cropHeight, dstY, dstYStride, dstWidth, dstHeight, 0,
                false, false);
        plane(srcU, 0, srcUStride, 1, cropX / 2, cropY / 2, half(cropWidth), half(cropHeight), dstU, dstUStride,
                half(dstWidth), half(dstHeight), 0, false, false);
        plane(srcV, 0, srcVStride, 1, cropX / 2, cropY / 2, half(cropWidth), half(cropHeight), dstV, dstVStride,
                half(dstWidth), half(dstHeight), 0, false, false);
        return 0;
    }

    @Implementation
    protected static int nativeNV21ToI420WithCropAndScale(int cropX, int cropY, int cropWidth, int cropHeight,
            int scaleWidth, int scaleHeight, ByteBuffer src, int width, int height, ByteBuffer dstY, int dstStrideY,
            ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV) {
        nv21(src, width, height, cropX, cropY, cropWidth, cropHeight, dstY, dstStrideY, dstU, dstStrideU, dstV,
                dstStrideV, scaleWidth, scaleHeight, 0);
        return 0;
    }

    @Implementation
    protected static int nativeConvertToI420(ByteBuffer src, int srcSize, ByteBuffer dstY, int dstYStride,
            ByteBuffer dstU, int dstUStride, ByteBuffer dstV, int dstVStride, int cropX, int cropY, int width,
            int height, int cropWidth, int cropHeight, int rotation, int format) {
        if (format != NV21) {
            return -1;
        }
        boolean turned = rotation % 180 != 0;
        nv21(src, width, height, cropX, cropY, cropWidth, cropHeight, dstY, dstYStride, dstU, dstUStride, dstV,
                dstVStride, turned ? cropHeight : cropWidth, turned ? cropWidth : cropHeight, rotation);
        return 0;
    }

    // A negative height mirrors left to right, a positive one upside down (as the kit passes it).
    @Implementation
    protected static int nativeI420Mirror(ByteBuffer srcY, int srcYStride, ByteBuffer srcU, int srcUStride,
            ByteBuffer srcV, int srcVStride, ByteBuffer dstY, int dstYStride, ByteBuffer dstU, int dstUStride,
            ByteBuffer dstV, int dstVStride, int width, int height) {
        boolean leftRight = height < 0;
        int h = Math.abs(height);
        int cw = half(width), ch = half(h);
        plane(srcY, 0, srcYStride, 1, 0, 0, width, h, dstY, dstYStride, width, h, 0, leftRight, !leftRight);
        plane(srcU, 0, srcUStride, 1, 0, 0, cw, ch, dstU, dstUStride, cw, ch, 0, leftRight, !leftRight);
        plane(srcV, 0, srcVStride, 1, 0, 0, cw, ch, dstV, dstVStride, cw, ch, 0, leftRight, !leftRight);
        return 0;
    }

    @Implementation
    protected static int nativeI420Rotate(ByteBuffer srcY, int srcYStride, ByteBuffer srcU, int srcUStride,
            ByteBuffer srcV, int srcVStride, ByteBuffer dstY, int dstYStride, ByteBuffer dstU, int dstUStride,
            ByteBuffer dstV, int dstVStride, int width, int height, int rotation) {
        boolean turned = rotation % 180 != 0;
        int w = turned ? height : width, h = turned ? width : height;
        plane(srcY, 0, srcYStride, 1, 0, 0, width, height, dstY, dstYStride, w, h, rotation, false, false);
        plane(srcU, 0, srcUStride, 1, 0, 0, half(width), half(height), dstU, dstUStride, half(w), half(h), rotation,
                false, false);
        plane(srcV, 0, srcVStride, 1, 0, 0, half(width), half(height), dstV, dstVStride, half(w), half(h), rotation,
                false, false);
        return 0;
    }

    /** An NV21 picture (Y, then V and U interleaved) to I420 planes of dstWidth x dstHeight. */
    private static void nv21(ByteBuffer src, int width, int height, int cropX, int cropY, int cropWidth,
            int cropHeight, ByteBuffer dstY, int dstYStride, ByteBuffer dstU, int dstUStride, ByteBuffer dstV,
            int dstVStride, int dstWidth, int dstHeight, int rotation) {
        int vu = width * height, vuStride = half(width) * 2;
        plane(src, 0, width, 1, cropX, cropY, cropWidth, cropHeight, dstY, dstYStride, dstWidth, dstHeight, rotation,
                false, false);
        plane(src, vu + 1, vuStride, 2, cropX / 2, cropY / 2, half(cropWidth), half(cropHeight), dstU, dstUStride,
                half(dstWidth), half(dstHeight), rotation, false, false);
        plane(src, vu, vuStride, 2, cropX / 2, cropY / 2, half(cropWidth), half(cropHeight), dstV, dstVStride,
                half(dstWidth), half(dstHeight), rotation, false, false);
    }

    /**
     * Fills a dstWidth x dstHeight plane from the region (x0, y0, w, h) of a source plane (samples
     * pixelStride bytes apart from offset): scaled to the nearest pixel, mirrored, then turned.
     */
    private static void plane(ByteBuffer src, int offset, int stride, int pixelStride, int x0, int y0, int w, int h,
            ByteBuffer dst, int dstStride, int dstWidth, int dstHeight, int rotation, boolean flipX, boolean flipY) {
        int turn = (rotation % 360 + 360) % 360;
        int outWidth = turn % 180 == 0 ? dstWidth : dstHeight, outHeight = turn % 180 == 0 ? dstHeight : dstWidth;
        for (int y = 0; y < dstHeight; y++) {
            for (int x = 0; x < dstWidth; x++) {
                // the pixel (u, v) of the unturned picture lands at (x, y)
                int u = turn == 90 ? y : turn == 180 ? outWidth - 1 - x : turn == 270 ? outWidth - 1 - y : x;
                int v = turn == 90 ? outHeight - 1 - x : turn == 180 ? outHeight - 1 - y : turn == 270 ? x : y;
                u = flipX ? outWidth - 1 - u : u;
                v = flipY ? outHeight - 1 - v : v;
                int sx = x0 + u * w / outWidth, sy = y0 + v * h / outHeight;
                dst.put(y * dstStride + x, src.get(offset + sy * stride + sx * pixelStride));
            }
        }
    }

    private static int half(int size) {
        return (size + 1) / 2;
    }
}
