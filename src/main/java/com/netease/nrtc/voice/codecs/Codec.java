package com.netease.nrtc.voice.codecs;

/**
 * Plain settings holder; the fields are public and callers such as createCodecInst overwrite them
 * after the factory returns.
 */
public abstract class Codec {
  // type of codec
  public short codecType = 4;

  // Sampling frequency of audio signal
  public int sampleRate = 16000;

  public short channelCount = 1;

  // Bitrate in bits per second (bps)
  public int bitrate = 32000;

  // Number of audio samples per frame
  public short frameSize = 480;

  // Enable discontinuous transmission.
  public boolean enableDtx = true;

  // Encoder application mode, 2 in music mode
  public int applicationMode = 1;

  // Set from the device performance level
  public int processingMode = 5;

  // enable noise suppression
  public boolean enableNs = true;

  // low latency mode
  public boolean lowLatency = false;

  // max audio bandwidth
  public int maxSampleRate = 48000;

  /**
   * 60 ms iLBC at 8000 Hz, giving 480 samples per frame.
   */
  public static Codec createDefaultCodec() {
    return IlbcCodec.create60ms();
  }

  /**
   * Types: 2 is G711, 3 is G722, 4 is Opus, 5 is iLBC. Any other type returns null, and callers
   * must handle that.
   */
  public static Codec createCodec(int codecType, boolean enableWideband, boolean musicMod) {
    Codec c = null;
    switch (codecType) {
      case 2:
        c = G711Codec.create60ms();
        break;
      case 3:
        c = G722Codec.create60ms();
        break;
      case 5:
        c = IlbcCodec.create60ms();
        break;
      case 4:
        c = OpusCodec.createDefault(enableWideband, musicMod);
        break;
      default:
        return null;
    }
    return c;
  }

  /**
   * frameSize is in milliseconds. Each subclass maps it to a frame length it supports.
   */
  public static Codec createCodecWithFrameSize(int codecType, int frameSize, boolean enableWideband, boolean musicMod) {
    Codec c = null;
    switch (codecType) {
      case 2:
        c = G711Codec.createWithFrameSize(frameSize);
        break;
      case 3:
        c = G722Codec.createWithFrameSize(frameSize);
        break;
      case 5:
        c = IlbcCodec.createWithFrameSize(frameSize);
        break;
      case 4:
        c = OpusCodec.createWithFrameSize(frameSize, enableWideband, musicMod);
        break;
      default:
        return null;
    }
    return c;
  }
}
