/*
 * Deprecated plain holder of a frame's bytes, size, rotation, format and timing values, plus a
 * dualInput flag and a second byte array.
 */
package com.netease.nrtc.sdk.common;

@Deprecated
public class VideoFrame {
  public byte[] data; 
  public int width; 
  public int height; 
  public int dataLen; 
  public int rotation; 
  public int format; 
  public int encodeCostTimeMs; 
  public int frameCaptureIntervalMs; 
  public boolean dualInput;
  public byte[] dataMirror;
}
