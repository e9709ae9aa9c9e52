/*
 * Selects a point from a list by distance to a target: findNearest ranks points by Manhattan
 * distance through a key-scoring comparator, and findClosestRegion scans region entries against a
 * target scaled by 1000.
 */
package com.netease.nrtc.video.camera;

import com.netease.nrtc.base.Point;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class PointPicker {

    public static Point findNearest(List<Point> list, final int x, final int y) {
        // Collections.min throws NoSuchElementException on an empty list, so callers must pass at
        // least one point.
        return Collections.min(list, new KeyComparator<Point>() {
            @Override
            final int score(Point point) {
                return Math.abs(x - point.x) + Math.abs(y - point.y);
            }
        });
    }

    // Picks the entry whose bounds lie closest to the requested value scaled by 1000.
    public static CaptureRegion.RegionPoint findClosestRegion(List<CaptureRegion.RegionPoint> list, int fpsType) {
        int fps = fpsType * 1000;
        // Entries whose distance is at or above this ceiling are never picked; for fpsType 30, fps
        // is 30000 and the ceiling is 3000000.
        int minDiff = fps * 100;
        CaptureRegion.RegionPoint minPoint = null;
        for (CaptureRegion.RegionPoint point : list) {
            int currentDiff = Math.abs(fps - point.x) + Math.abs(fps - point.y);
            // Strict comparison keeps the first of equally close entries; returns null when the
            // list is empty or nothing beats the ceiling.
            if (currentDiff < minDiff) {
                minDiff = currentDiff;
                minPoint = point;
            }
        }
        return minPoint;
    }

    private static abstract class KeyComparator<T> implements Comparator<T> {
        private KeyComparator() {
        }

        abstract int score(T t);

        @Override
        public int compare(T p1, T p2) {
            // Orders by score difference, so lower scores sort first.
            return score(p1) - score(p2);
        }
    }
}
