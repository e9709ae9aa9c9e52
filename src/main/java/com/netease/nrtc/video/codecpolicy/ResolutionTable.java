package com.netease.nrtc.video.codecpolicy;

/**
 * The send size of each codec level. VideoCodecPolicy.remapLevel maps the video levels 1..7 to the
 * codec levels 2, 3, 5, 6, 10, 8, 11, and levelForSize names the size of each video level; a codec
 * level between two of these takes the size of the one below it.
 */
public final class ResolutionTable {
    private static final int DEFAULT_FPS = 15;

    // {codec level, width, height}, by rising level
    private static final int[][] TABLE = {
            {2, 240, 160},
            {3, 352, 288},
            {5, 480, 320},
            {6, 640, 480},
            {8, 960, 540},
            {10, 1280, 720},
            {11, 1920, 1080},
    };

    private ResolutionTable() {
    }

    public static VideoFormat get(int codecLevel) {
        int[] row = TABLE[0];
        for (int[] r : TABLE) {
            if (r[0] <= codecLevel) {
                row = r;
            }
        }
        return new VideoFormat(row[1], row[2], DEFAULT_FPS);
    }
}
