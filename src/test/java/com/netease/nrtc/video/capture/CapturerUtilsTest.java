/*
 * Checks CapturerUtils' choice of capture size and frame rate range from unsorted candidate lists.
 * A target between sizes picks the next size up, and an exact match picks itself. Frame rate
 * ranges are given in thousandths of a frame per second while the target is whole frames per
 * second. An empty range list yields null.
 */
package com.netease.nrtc.video.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.netease.nrtc.base.VideoResolution;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CapturerUtilsTest {

    @Test
    public void captureFormatChoice() {
        List<VideoResolution> sizes = Arrays.asList(new VideoResolution(320, 240),
                new VideoResolution(1280, 720), new VideoResolution(640, 480));
        // The smallest size that covers the target wins over a bigger one and one too small.
        assertEquals(new VideoResolution(640, 480), CapturerUtils.findClosestSize(sizes, 640, 360));
        // An exact match is returned as is.
        assertEquals(new VideoResolution(1280, 720), CapturerUtils.findClosestSize(sizes, 1280, 720));

        // Bounds are scaled by 1000, so 15000–30000 covers 15 to 30 fps.
        CaptureFormat.FpsRange wide = new CaptureFormat.FpsRange(15000, 30000);
        CaptureFormat.FpsRange fixed15 = new CaptureFormat.FpsRange(15000, 15000);
        CaptureFormat.FpsRange fixed30 = new CaptureFormat.FpsRange(30000, 30000);
        List<CaptureFormat.FpsRange> ranges = Arrays.asList(wide, fixed15, fixed30);
        // The target of 15 picks the fixed 15000–15000 range over the wide one that also contains
        // it.
        assertEquals(fixed15, CapturerUtils.findClosestFpsRange(ranges, 15));
        // The target of 24 lies inside the wide range, yet the fixed 30 range is the expected
        // pick.
        assertEquals(fixed30, CapturerUtils.findClosestFpsRange(ranges, 24));
        assertNull(CapturerUtils.findClosestFpsRange(Collections.emptyList(), 15));
    }
}
