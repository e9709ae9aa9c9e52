/*
 * Picks, from lists of supported values, the resolution and the frame-rate range that come closest
 * to a requested one.
 */
package com.netease.nrtc.video.capture;

import com.netease.nrtc.base.VideoResolution;
import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.video.camera.Camera1Helper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CapturerUtils {
    public static int getDefaultFps(){
        return Camera1Helper.getNumberOfCameras();
    }

    /**
     * Orders items by subtracting their scores, which is correct as long as the difference fits in
     * an int.
     */
    static private abstract class ScoreComparator<T> implements Comparator<T> {
        abstract int score(T i);

        @Override
        public int compare(T i1, T i2) {
            return score(i1) - score(i2);
        }
    }

    /**
     * Distance comes from VideoResolution.distanceTo, which also takes the global lowEnergy flag.
     * Collections.min throws NoSuchElementException when the list is empty.
     */
    public static VideoResolution findClosestSize(List<VideoResolution> sizes, final int width, final int height) {
        final VideoResolution target = new VideoResolution(width, height);
        return Collections.min(sizes, new ScoreComparator<VideoResolution>() {
            @Override
            int score(VideoResolution i) {
                return i.distanceTo(target, EngineGlobals.lowEnergy);
            }
        });
    }

    /**
     * Example: for fps 15 the target is 15000. The range [15000,30000] scores 0+15000 = 15000 and
     * [10000,15000] scores 5000+0 = 5000, so the second wins. A later range must score strictly
     * lower to replace the best, so on a tie the first one is kept. An empty list returns null.
     */
    public static CaptureFormat.FpsRange findClosestFpsRange(List<CaptureFormat.FpsRange> targets, int fps){
        int expectedFps = fps * 1000;
        int bestScore = expectedFps * 100;
        CaptureFormat.FpsRange bestPreviewFpsRange = null;
        for(CaptureFormat.FpsRange range:targets){
            int score = Math.abs(expectedFps - range.min) + Math.abs(expectedFps - range.max);
            if(score < bestScore){
                bestScore = score;
                bestPreviewFpsRange = range;
            }
        }

        return bestPreviewFpsRange;
    }
}
