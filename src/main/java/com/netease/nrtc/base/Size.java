/*
 * An immutable width and height that compare by value, so sizes with equal dimensions match as
 * keys in hash collections.
 */
package com.netease.nrtc.base;

/**
 * A width and a height in pixels.
 */
public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Size)) {
            return false;
        }
        Size size = (Size) other;
        return width == size.width && height == size.height;
    }

    @Override
    public int hashCode() {
        // For example, 640x480 hashes to 65537*640+480 = 41944160.
        return 65537 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
