/*
 * Holds a width and height with a precomputed size tier and aspect ratio, and scores this
 * resolution against another as a sum of penalties, so a smaller result means a closer fit.
 */
package com.netease.nrtc.base;

public class VideoResolution {
    private final static int[] TIER_SIZES = new int[]{1080, 720, 480};
    private final int width;
    private final int height;
    private final int tierIndex;
    private final float aspectRatio;

    public VideoResolution(int width, int height) {
        this.width = width;
        this.height = height;
        this.tierIndex = tierOf(width, height);
        this.aspectRatio = 1.0F * width / height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Returns the index of the first tier both sides reach, or 3 when none is reached: 1280x720
     * gives 1, 640x360 gives 3.
     */
    private static int tierOf(int width, int height) {
        int i = 0;
        for (; i < TIER_SIZES.length; ++i) {
            int size = TIER_SIZES[i];
            if (width >= size && height >= size) {
                break;
            }
        }
        return i;
    }

    public int score(VideoResolution other, boolean ignoreRatio) {
        // A resolution smaller than other on either side gets the flat 65536 penalty; otherwise
        // the penalty is the total surplus in pixels.
        int sizePenalty = 1 << 16;
        int widthGap = this.width - other.width;
        int heightGap = this.height - other.height;
        if (widthGap >= 0 && heightGap >= 0) {
            sizePenalty = widthGap + heightGap;
        }
        if (ignoreRatio) {
            return sizePenalty;
        }
        // other's tier is capped at 2, so a target below every tier compares as the 480 tier.
        int matchTier = Math.min(other.tierIndex, TIER_SIZES.length - 1);
        int tierPenalty;
        if (this.tierIndex == matchTier) {
            tierPenalty = 0;
        } else {
            if (this.tierIndex < matchTier) {
                tierPenalty = this.width + this.height;
            } else {
                tierPenalty = 1 << 16;
            }
        }
        // Example: this 1280x720 against other 640x480 gives size 880, tier 2000 (tier 1 is above
        // tier 2) and ratio 888, so 3768.
        int ratioPenalty = (int) (Math.abs(other.aspectRatio - this.aspectRatio) * (this.width + this.height));
        return tierPenalty + ratioPenalty + sizePenalty;
    }

    public int distanceTo(VideoResolution other, boolean ignoreRatio) {
        return score(other, ignoreRatio);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (this == obj) return true;
        if (obj instanceof VideoResolution) {
            VideoResolution res = (VideoResolution) obj;
            // Equality and hashCode use only width and height; the derived fields follow from
            // them.
            return this.width == res.width && this.height == res.height;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
