package com.netease.nrtc.utility.audio;

/**
 * The send bitrate (bps) of the voice codec, as the current quality settings choose it: 64 kbps
 * in high quality or music mode, 20 kbps otherwise, the rates AudioCodecSettings uses for wide
 * and narrow band.
 */
public class AudioPolicy {

    public interface Listener {
    }

    public static class Config {
        public final int profile;

        Config(int profile) {
            this.profile = profile;
        }
    }

    private static final AudioPolicy INSTANCE = new AudioPolicy();

    private volatile Config current = new Config(20000);

    public static AudioPolicy getInstance() {
        return INSTANCE;
    }

    public void configure(boolean highQuality, boolean music) {
        current = new Config(highQuality || music ? 64000 : 20000);
    }

    public Config getCurrentConfig() {
        return current;
    }
}
