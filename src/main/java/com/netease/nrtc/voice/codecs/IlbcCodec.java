/*
 * Builds 8 kHz mono iLBC settings with bitrate 0. Only 30 ms (240 samples) or 60 ms (480 samples)
 * frames are produced: any request up to 40 ms, e.g. 20, gets 30 ms, and anything longer gets 60
 * ms.
 */
package com.netease.nrtc.voice.codecs;

import com.netease.nrtc.base.Trace;

class IlbcCodec extends Codec {

  private IlbcCodec(int sampleRate, int frameTimeMs) {
    codecType = 5;
    this.sampleRate = sampleRate;
    channelCount = 1;
    bitrate = 0;
    frameSize = (short) (this.sampleRate * frameTimeMs / 1000);
  }

  public static IlbcCodec create30ms() {
    Trace.i("CodecILBCInst", "create codec 30ms");
    return new IlbcCodec(8000, 30);
  }

  public static IlbcCodec create60ms() {
    Trace.i("CodecILBCInst", "create codec 60ms");
    return new IlbcCodec(8000, 60);
  }

  public static IlbcCodec createWithFrameSize(int ms) {
    if (ms <= 40) {
      return create30ms();
    }
    return create60ms();
  }
}
