/*
 * Builds mono Opus settings: 48 kHz when wideband, otherwise 16 kHz. Application mode is 2 in
 * music mode and 1 otherwise, with DTX and noise suppression on and the maximum sample rate equal
 * to the sample rate.
 */
package com.netease.nrtc.voice.codecs;

import com.netease.nrtc.base.Trace;

class OpusCodec extends Codec {

  private OpusCodec(int sampleRate, int applicationMode, int frameTimeMs) {
    codecType = 4;
    this.sampleRate = sampleRate;
    channelCount = 1;
    // 48 kHz gets 64000 bps and 16 kHz gets 20000; a 20 ms frame at 48 kHz is 960 samples.
    bitrate = (this.sampleRate > 16000) ? 64000 : 20000;
    frameSize = (short) (this.sampleRate * frameTimeMs / 1000);
    processingMode = 5;
    this.applicationMode = applicationMode;
    lowLatency = false;
    enableNs = true;
    maxSampleRate = sampleRate;
    enableDtx = true;
  }

  private static OpusCodec create20ms(boolean enableWideband, boolean musicMod) {
    Trace.i("CodecOpusInst", "create codec 20ms, music:" + musicMod);
    return new OpusCodec(
        enableWideband ? 48000 : 16000,
        musicMod ? 2 : 1, 20);
  }

  private static OpusCodec create40ms(boolean enableWideband, boolean musicMod) {
    Trace.i("CodecOpusInst", "create codec 40ms, music:" + musicMod);
    return new OpusCodec(
        enableWideband ? 48000 : 16000,
        musicMod ? 2 : 1, 40);
  }

  private static OpusCodec create60ms(boolean enableWideband, boolean musicMod) {
    Trace.i("CodecOpusInst", "create codec 60ms, music:" + musicMod);
    return new OpusCodec(
        enableWideband ? 48000 : 16000,
        musicMod ? 2 : 1, 60);
  }

  /**
   * Wideband defaults to 20 ms frames, narrowband to 60 ms.
   */
  static OpusCodec createDefault(boolean enableWideband, boolean musicMod) {
    if (enableWideband)
      return create20ms(true, musicMod);
    return create60ms(false, musicMod);
  }

  /**
   * 20, 40 and 60 ms are used as given; other values below 40, e.g. 10, become 40 ms, and anything
   * else, e.g. 100, becomes 60 ms.
   */
  static OpusCodec createWithFrameSize(int ms, boolean enableWideband, boolean musicMod) {
    if (ms == 20)
      return create20ms(enableWideband, musicMod);
    if (ms == 40)
      return create40ms(enableWideband, musicMod);
    if (ms == 60)
      return create60ms(enableWideband, musicMod);
    if (ms < 40)
      return create40ms(enableWideband, musicMod);
    return create60ms(enableWideband, musicMod);
  }
}
