/*
 * Builds 8 kHz mono G.711 settings with bitrate 0; frameSize is counted in samples, e.g. 8000 × 60
 * / 1000 = 480.
 */
package com.netease.nrtc.voice.codecs;

import com.netease.nrtc.base.Trace;

class G711Codec extends Codec {

  private G711Codec(int sampleRate, int frameTimeMs) {
    codecType = 2;
    this.sampleRate = sampleRate;
    channelCount = 1;
    bitrate = 0;
    frameSize = (short) (this.sampleRate * frameTimeMs / 1000);
  }

  public static G711Codec create30ms() {
    Trace.i("CodecG711Inst", "create codec 30ms");
    return new G711Codec(8000, 30);
  }

  public static G711Codec create60ms() {
    Trace.i("CodecG711Inst", "create codec 60ms");
    return new G711Codec(8000, 60);
  }

  public static G711Codec createWithFrameSize(int ms) {
    Trace.i("CodecG711Inst", "create codec with fixed size " + ms + "ms");
    // Multiples of 10 up to 120 ms are kept; otherwise 45 falls back to 60 ms and -5 to 30 ms.
    if ((ms % 10) == 0 && ms > 0 && ms <= 120)
      return new G711Codec(8000, ms);
    if (ms <= 40)
      return create30ms();
    return create60ms();
  }
}
