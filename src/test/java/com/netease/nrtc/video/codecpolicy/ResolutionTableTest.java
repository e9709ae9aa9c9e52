package com.netease.nrtc.video.codecpolicy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResolutionTableTest {

    @Test
    public void codecLevelsPickTheirSendSize() {
        VideoFormat hd = ResolutionTable.get(10);
        assertEquals(1280, hd.width);
        assertEquals(720, hd.height);
        assertEquals(352, ResolutionTable.get(3).width);
        // between two levels the lower size holds; below the table its first size
        assertEquals(960, ResolutionTable.get(9).width);
        assertEquals(240, ResolutionTable.get(0).width);
        assertEquals(1920, ResolutionTable.get(12).width);
    }
}
