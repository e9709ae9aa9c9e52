package com.netease.nrtc.utility.bitrate;

import java.util.HashMap;
import java.util.Map;

/**
 * The default send bitrate (bps) of each video type, from its encode size and frame rate: the
 * table gives the bitrate of a size at 15 fps, and other frame rates scale it linearly.
 */
public final class BitrateTable {
    private static final BitrateTable INSTANCE = new BitrateTable();

    // {max pixels, kbps at 15 fps}, by rising size
    private static final int[][] TABLE = {
            {240 * 160, 150},
            {352 * 288, 300},
            {480 * 320, 400},
            {640 * 480, 600},
            {960 * 540, 900},
            {1280 * 720, 1200},
            {1920 * 1080, 2000},
    };

    private final Map<Integer, Integer> bitrates = new HashMap<>();

    public static BitrateTable getInstance() {
        return INSTANCE;
    }

    public synchronized void configure(int width, int height, int fps, int videoType) {
        long pixels = (long) width * height;
        int kbps = TABLE[TABLE.length - 1][1];
        for (int[] row : TABLE) {
            if (pixels <= row[0]) {
                kbps = row[1];
                break;
            }
        }
        bitrates.put(videoType, kbps * 1000 * Math.max(fps, 1) / 15);
    }

    /** 0 for a type never configured. */
    public synchronized int getBitrate(int videoType) {
        Integer bitrate = bitrates.get(videoType);
        return bitrate == null ? 0 : bitrate;
    }
}
