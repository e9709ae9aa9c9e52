/*
 * Builds 16 kHz mono G.722 settings with bitrate 0; 60 ms gives 16000 × 60 / 1000 = 960 samples.
 */
package com.netease.nrtc.voice.codecs;

import com.netease.nrtc.base.Trace;

class G722Codec extends Codec {

  private G722Codec(int sampleRate, int frameTimeMs) {
    codecType = 3;
    this.sampleRate = sampleRate;
    channelCount = 1;
    bitrate = 0;
    frameSize = (short) (this.sampleRate * frameTimeMs / 1000);
  }

  public static G722Codec create30ms() {
    Trace.i("CodecG722Inst", "create codec 30ms");
    return new G722Codec(16000, 30);
  }

  public static G722Codec create60ms() {
    Trace.i("CodecG722Inst", "create codec 60ms");
    return new G722Codec(16000, 60);
  }

  public static G722Codec createWithFrameSize(int ms) {
    Trace.i("CodecG722Inst", "create codec with fixed size " + ms + "ms");
    // Multiples of 10 up to 120 ms are kept; otherwise 25 becomes 30 ms and 130 becomes 60 ms.
    if ((ms % 10) == 0 && ms > 0 && ms <= 120)
      return new G722Codec(16000, ms);
    if (ms <= 40)
      return create30ms();
    return create60ms();
  }
}
