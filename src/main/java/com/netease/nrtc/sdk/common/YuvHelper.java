/*
 * Converts, copies, rotates, mirrors, crops and scales raw YUV and RGBA frames held in ByteBuffers
 * by passing them to the native routines declared at the end of the class. Every public method is
 * static, and most forward their buffers, strides and sizes unchanged and return the native int
 * result as is. I420Copy, I420ToNV12, I420ToNV21 and the single-buffer I420Rotate instead take one
 * destination buffer, check its capacity and cut it into tightly packed planes by slicing at
 * computed offsets. NV21ToBitmap stays in Java and goes through a JPEG encode and decode.
 */
package com.netease.nrtc.sdk.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.netease.nrtc.base.IoUtils.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class YuvHelper {
  /**
   * Copies a three-plane I420 frame with any source strides into one packed destination laid out
   * as Y, then U, then V, with no padding between rows or planes.
   */
  public static int I420Copy(ByteBuffer srcY, int srcYStride, ByteBuffer srcU, int srcUStride, ByteBuffer srcV, int srcVStride,
                             ByteBuffer dst, int width, int height) {
    // Chroma planes are half size rounded up, so odd dimensions keep their last column and row: a
    // 5x3 frame has 3x2 chroma planes and needs 15 + 2 * 6 = 27 bytes.
    final int chromaHeight = (height + 1) / 2;
    final int chromaWidth = (width + 1) / 2;
    final int minSize = width * height + chromaWidth * chromaHeight * 2;
    // Capacity is checked rather than limit or remaining, because the planes are placed by
    // absolute position starting at index 0.
    if (dst.capacity() < minSize)
      throw new IllegalArgumentException("Expected destination buffer capacity to be at least " + minSize + " was "
          + dst.capacity());
    final int startY = 0;
    final int startU = height * width;
    final int startV = startU + chromaHeight * chromaWidth;
    // slice() starts at the current position, so moving the position first makes each view begin
    // at its plane's offset (for 5x3: Y at 0, U at 15, V at 21). dst's limit must reach startV or
    // position() throws; the views share dst's memory, and dst is left positioned at startV.
    dst.position(startY);
    final ByteBuffer dstY = dst.slice();
    dst.position(startU);
    final ByteBuffer dstU = dst.slice();
    dst.position(startV);
    final ByteBuffer dstV = dst.slice();
    // Destination strides equal the plane widths, which is what keeps the layout packed.
    int ret = nativeI420Copy(srcY, srcYStride, srcU, srcUStride, srcV, srcVStride, dstY,
        width, dstU, chromaWidth, dstV, chromaWidth, width, height);
    return ret;
  }

  /**
   * Writes Y followed by one interleaved chroma plane starting at width * height; the total size
   * matches I420.
   */
  public static int I420ToNV12(ByteBuffer srcY, int srcYStride, ByteBuffer srcU, int srcUStride, ByteBuffer srcV, int srcVStride,
                             ByteBuffer dst, int width, int height) {
    final int chromaWidth = (width + 1) / 2;
    final int chromaHeight = (height + 1) / 2;
    final int minSize = width * height + chromaWidth * chromaHeight * 2;
    if (dst.capacity() < minSize)
      throw new IllegalArgumentException("Expected destination buffer capacity to be at least " + minSize + " was "
          + dst.capacity());
    final int startY = 0;
    final int startUV = height * width;
    dst.position(startY);
    final ByteBuffer dstY = dst.slice();
    dst.position(startUV);
    final ByteBuffer dstUV = dst.slice();
    // Interleaved rows hold two bytes per chroma column, so the stride is chromaWidth * 2: 6 for a
    // 5-wide frame, one more than the luma width.
    int ret = nativeI420ToNV12(srcY, srcYStride, srcU, srcUStride, srcV, srcVStride, dstY,
        width, dstUV, chromaWidth * 2, width, height);
    return ret;
  }

  /**
   * The caller supplies three separate destination buffers and nothing here checks their size;
   * destination strides are width and (width + 1) / 2, and srcPixelStride is forwarded unchanged.
   */
  public static int Android420ToI420(ByteBuffer srcY, int srcYStride, ByteBuffer srcU, int srcUStride, ByteBuffer srcV, int srcVStride, int srcPixelStride,
                                     ByteBuffer dstY, ByteBuffer dstU, ByteBuffer dstV, int width, int height) {
      final int chromaWidth = (width + 1) / 2;
    int ret = nativeAndroid420ToI420(srcY, srcYStride, srcU, srcUStride, srcV, srcVStride, srcPixelStride,
                                     dstY, width, dstU, chromaWidth, dstV, chromaWidth, width, height);
    return ret;
  }

  /**
   * Same packing as I420ToNV12, but the interleaved plane at width * height is handed to the
   * native routine as the VU plane, the NV21 order.
   */
  public static int I420ToNV21(ByteBuffer srcY, int srcYStride, ByteBuffer srcU, int srcUStride, ByteBuffer srcV, int srcVStride,
                               ByteBuffer dst, int width, int height) {
    final int chromaWidth = (width + 1) / 2;
    final int chromaHeight = (height + 1) / 2;
    final int minSize = width * height + chromaWidth * chromaHeight * 2;
    if (dst.capacity() < minSize)
      throw new IllegalArgumentException("Expected destination buffer capacity to be at least " + minSize + " was "
          + dst.capacity());
    final int startY = 0;
    final int startVU = height * width;
    dst.position(startY);
    final ByteBuffer dstY = dst.slice();
    dst.position(startVU);
    final ByteBuffer dstVU = dst.slice();
    int ret = nativeI420ToNV21(srcY, srcYStride, srcU, srcUStride, srcV, srcVStride, dstY,
        width, dstVU, chromaWidth * 2, width, height);
    return ret;
  }

  /**
   * src must be array-backed, accessible and writable, since array() throws for direct or
   * read-only buffers. The whole backing array is used from index 0, whatever the position or
   * arrayOffset.
   */
  public static Bitmap NV21ToBitmap(ByteBuffer src, int width, int height) {
    YuvImage image = new YuvImage(src.array(), ImageFormat.NV21, width, height, null);
    // The source array length is only the starting capacity; the stream grows if the JPEG is
    // larger.
    ByteArrayOutputStream out = new ByteArrayOutputStream(src.array().length);
    // Returns null when JPEG compression fails. Quality 100 keeps the JPEG round trip as close to
    // the source as that format allows.
    if(!image.compressToJpeg(new Rect(0, 0, width, height), 100, out)) {
      return null;
    }
    byte[] imageBytes = out.toByteArray();
    StreamUtils.closeQuietly(out);
    // decodeByteArray returns null when the bytes cannot be decoded, so callers must handle null
    // from either step.
    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    return bitmap;
  }

  /**
   * Forwards every argument unchanged; no offset, stride or buffer size is checked on the Java
   * side.
   */
  public static int NV21ToI420WithCropAndScale(int width, int height, int cropX, int cropY, int cropWidth, int cropHeight, ByteBuffer src, int srcOffset, int srcStride,
                                               ByteBuffer dstY, int dstStrideY, ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV) {
    int ret = nativeNV21ToI420WithCropAndScale(width, height, cropX, cropY, cropWidth, cropHeight, src, srcOffset, srcStride,
            dstY, dstStrideY, dstU, dstStrideU, dstV, dstStrideV);
    return ret;
  }

  /**
   * Only a crop size is passed, with no crop origin, unlike NV21ToI420WithCropAndScale; crop and
   * scale go to the native side in one call.
   */
  public static int I420CropAndScale(ByteBuffer srcY, int srcYStride, ByteBuffer srcU, int srcUStride, ByteBuffer srcV, int srcVStride,
                                     int width, int height, int cropWidth, int cropHeight, ByteBuffer dstY, int dstYStride, ByteBuffer dstU, int dstUStride,
                                     ByteBuffer dstV, int dstVStride, int dstWidth, int dstHeight) {
    int ret = nativeI420CropAndScale(srcY, srcYStride, srcU, srcUStride, srcV, srcVStride,
            width, height, cropWidth, cropHeight, dstY, dstYStride, dstU, dstUStride, dstV, dstVStride, dstWidth, dstHeight);
    return ret;
  }

  /**
   * Source and destination strides are given separately, so the output planes may be padded
   * differently from the input.
   */
  public static int I420Mirror(ByteBuffer srcY, int srcYStride, ByteBuffer srcU, int srcUStride, ByteBuffer srcV, int srcVStride,
                                     ByteBuffer dstY, int dstYStride, ByteBuffer dstU, int dstUStride,
                                     ByteBuffer dstV, int dstVStride, int width, int height) {
    int ret = nativeI420Mirror(srcY, srcYStride, srcU, srcUStride, srcV, srcVStride, dstY, dstYStride, dstU, dstUStride, dstV, dstVStride, width, height);
    return ret;
  }

  /**
   * Forwards all sixteen arguments; what format and the aux buffer mean is decided entirely on the
   * native side.
   */
  public static int ConverToI420(ByteBuffer src, int srcStride, ByteBuffer dst, int dstStride, ByteBuffer aux, int auxStride,
                                 ByteBuffer out, int outStride, int srcWidth, int srcHeight,
                                 int cropX, int cropY, int cropWidth, int cropHeight, int rotation, int format) {
    int ret = nativeConvertToI420(src, srcStride, dst, dstStride, aux, auxStride, out, outStride,
                                  srcWidth, srcHeight, cropX, cropY, cropWidth, cropHeight, rotation, format);
    return ret;
  }

  /**
   * Two-plane input (Y plus interleaved UV) to three-plane output, with strides and sizes
   * forwarded unchecked.
   */
  public static int ConverNV12ToI420(ByteBuffer srcY, int srcYStride, ByteBuffer srcUV, int srcUVStride,
                                     ByteBuffer dstY, int dstYStride, ByteBuffer dstU, int dstUStride,
                                     ByteBuffer dstV, int dstVStride, int width, int height) {
    int ret = nativeNV12ToI420(srcY, srcYStride, srcUV, srcUVStride, dstY, dstYStride, dstU, dstUStride, dstV, dstVStride, width, height);
    return ret;
  }

  /**
   * Caller-managed overload: destination strides are whatever the caller passes, and width and
   * height stay the source size even when the rotation swaps them.
   */
  public static int I420Rotate(ByteBuffer srcY, int srcYStride, ByteBuffer srcU, int srcUStride, ByteBuffer srcV, int srcVStride,
                               ByteBuffer dstY, int dstYStride, ByteBuffer dstU, int dstUStride,
                               ByteBuffer dstV, int dstVStride, int srcWidth, int srcHeight, int rotationDegree) {
    int ret = nativeI420Rotate(srcY, srcYStride, srcU, srcUStride, srcV, srcVStride, dstY, dstYStride,
                               dstU, dstUStride, dstV, dstVStride, srcWidth, srcHeight, rotationDegree);
    return ret;
  }

  public static int I420Rotate(ByteBuffer srcY, int srcYStride, ByteBuffer srcU, int srcUStride, ByteBuffer srcV, int srcVStride,
                               ByteBuffer dst, int srcWidth, int srcHeight, int rotationDegree) {
    // Any rotationDegree that is not a multiple of 180 swaps the dimensions: 640x480 at 90 becomes
    // 480x640, while 180 or -180 keeps 640x480.
    final int dstWidth = rotationDegree % 180 == 0 ? srcWidth : srcHeight;
    final int dstHeight = rotationDegree % 180 == 0 ? srcHeight : srcWidth;
    final int dstChromaHeight = (dstHeight + 1) / 2;
    final int dstChromaWidth = (dstWidth + 1) / 2;
    // At 640x480 rotated by 90, this is 480 * 640 + 240 * 320 * 2 = 460800 bytes, the same total
    // as unrotated, but the plane offsets and strides follow the new width.
    final int minSize = dstWidth * dstHeight + dstChromaWidth * dstChromaHeight * 2;
    if (dst.capacity() < minSize)
      throw new IllegalArgumentException("Expected destination buffer capacity to be at least " + minSize + " was "
          + dst.capacity());
    final int startY = 0;
    final int startU = dstHeight * dstWidth;
    final int startV = startU + dstChromaHeight * dstChromaWidth;
    dst.position(startY);
    final ByteBuffer dstY = dst.slice();
    dst.position(startU);
    final ByteBuffer dstU = dst.slice();
    dst.position(startV);
    final ByteBuffer dstV = dst.slice();
    // Strides are the rotated plane widths, while the size arguments stay the source's, as in the
    // caller-managed overload.
    int ret = nativeI420Rotate(srcY, srcYStride, srcU, srcUStride, srcV, srcVStride, dstY,
            dstWidth, dstU, dstChromaWidth, dstV, dstChromaWidth, srcWidth, srcHeight, rotationDegree);
    return ret;
  }

  /**
   * Unlike the other helpers it returns no status, so the caller gets no result from the native
   * copy.
   */
  public static void copyPlane(ByteBuffer src, int srcStride, ByteBuffer dst, int dstStride, int width, int height) {
    nativeCopyPlane(src, srcStride, dst, dstStride, width, height);
  }

  public static int I420ToRGBA(ByteBuffer src_y, ByteBuffer src_u, ByteBuffer src_v, ByteBuffer dst, int width ,int height) {
    // Source strides come from width alone: Y uses width, U and V (width + 1) / 2, so a 640-wide
    // frame gives 640 and 320.
    final int chromaWidth = (width + 1) / 2;
    // The output buffer gets no stride of its own; only width and height describe it.
    int ret = nativeI420ToRGBA(src_y, width, src_u, chromaWidth, src_v, chromaWidth, dst, width, height);
    return ret;
  }

  /**
   * dstStrideRGBA goes in the argument slot that the width-only overload fills with width, and no
   * separate width is passed.
   */
  public static int 	I420ToRGBA(ByteBuffer srcY, int srcYStride, ByteBuffer srcU, int srcUStride, ByteBuffer srcV, int srcVStride, ByteBuffer dst,
                                   int dstStrideRGBA, int height) {
    return nativeI420ToRGBA(srcY, srcYStride, srcU, srcUStride, srcV, srcVStride, dst, dstStrideRGBA, height);
  }


  /**
   * No strides are passed; the native routine gets only the four buffers, width and height.
   */
  public static int RGBAToI420(ByteBuffer dst_y, ByteBuffer dst_u, ByteBuffer dst_v, ByteBuffer src_rgba, int width , int height) {
    int ret = nativeRGBAToI420(dst_y, dst_u, dst_v, src_rgba, width, height);
    return ret;
  }

  /**
   * This class never loads a library itself, so one providing these symbols must already be
   * loaded, or the first call throws UnsatisfiedLinkError.
   */
  private static native int nativeI420Copy(ByteBuffer srcY, int srcYStride, ByteBuffer srcU, int srcUStride,
                                           ByteBuffer srcV, int srcVStride, ByteBuffer dstY, int dstYStride,
                                           ByteBuffer dstU, int dstUStride, ByteBuffer dstV, int dstVStride,
                                           int width, int height);

  private static native int nativeI420ToNV12(ByteBuffer srcY, int srcYStride, ByteBuffer srcU, int srcUStride, ByteBuffer srcV, int srcVStride,
                                             ByteBuffer dstY, int dstYStride, ByteBuffer dstUV, int dstUVStride, int width, int height);

  private static native int nativeAndroid420ToI420(ByteBuffer srcY, int srcYStride, ByteBuffer srcU, int srcUStride, ByteBuffer srcV, int srcVStride, int srcPixelStride,
                                                   ByteBuffer dstY, int dstYStride, ByteBuffer dstU, int dstUStride, ByteBuffer dstV, int dstVStride, int width, int height) ;

  private static native int nativeI420ToNV21(ByteBuffer srcY, int srcYStride, ByteBuffer srcU, int srcUStride, ByteBuffer srcV, int srcVStride,
                                             ByteBuffer dstY, int dstYStride, ByteBuffer dstVU, int dstVUStride, int width, int height);

  private static native int nativeI420CropAndScale(ByteBuffer srcY, int srcYStride, ByteBuffer srcU, int srcUStride, ByteBuffer srcV, int srcVStride,
                                                   int width, int height, int cropWidth, int cropHeight, ByteBuffer dstY, int dstYStride, ByteBuffer dstU, int dstUStride,
                                                   ByteBuffer dstV, int dstVStride, int dstWidth, int dstHeight);

  private static native int nativeNV21ToI420WithCropAndScale(int width, int height, int cropX, int cropY, int cropWidth, int cropHeight, ByteBuffer src, int srcOffset, int srcStride,
                                                             ByteBuffer dstY, int dstStrideY, ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV);

  private static native int nativeI420Mirror(ByteBuffer srcY, int srcYStride, ByteBuffer srcU, int srcUStride, ByteBuffer srcV, int srcVStride,
                                             ByteBuffer dstY, int dstYStride, ByteBuffer dstU, int dstUStride, ByteBuffer dstV, int dstVStride,
                                             int width, int height);

  private static native int nativeConvertToI420(ByteBuffer src, int srcStride, ByteBuffer dst, int dstStride, ByteBuffer aux, int auxStride,
                                                ByteBuffer out, int outStride,
                                                int srcWidth, int srcHeight, int cropX, int cropY, int cropWidth, int cropHeight, int rotation, int format);

  private static native int nativeNV12ToI420(ByteBuffer srcY, int srcYStride, ByteBuffer srcUV, int srcUVStride,
                                             ByteBuffer dstY, int dstYStride, ByteBuffer dstU, int dstUStride,
                                             ByteBuffer dstV, int dstVStride, int width, int height);

  private static native int nativeI420Rotate(ByteBuffer srcY, int srcYStride, ByteBuffer srcU, int srcUStride, ByteBuffer srcV, int srcVStride,
                                             ByteBuffer dstY, int dstYStride, ByteBuffer dstU, int dstUStride, ByteBuffer dstV, int dstVStride,
                                             int width, int height, int rotationDegree);

  private static native void nativeCopyPlane(ByteBuffer src, int srcStride, ByteBuffer dst, int dstStride, int width, int height);

  private static native int nativeI420ToRGB565(ByteBuffer src_y, int width, ByteBuffer src_u, int width_u, ByteBuffer src_v, int width_v, ByteBuffer out, int dstStride, int dstWidth, int height);

  private static native int nativeI420ToRGBA(ByteBuffer src_y, int width, ByteBuffer src_u, int width_u, ByteBuffer src_v, int width_v, ByteBuffer out, int dstWidth, int height);

  private static native int nativeRGBAToI420(ByteBuffer dst_y, ByteBuffer dst_u, ByteBuffer dst_v, ByteBuffer src_rgba, int width, int height);
}
