package com.netease.nrtc.monitor;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CameraMonitorTest {
    private final StubServer server = new StubServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        FunctionServer.setServerUrl(server.url(StubServer.FUNCTIONS));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void usedFunctionsReachTheFunctionServerOncePerCall() throws Exception {
        CameraMonitor.recordValue(CameraMonitor.VIDEO_QUALITY, 3);
        CameraMonitor.recordValue(CameraMonitor.VIDEO_QUALITY, 5);
        ApiUsageMonitor.record(ApiUsageMonitor.MUTE_LOCAL_AUDIO);
        CameraMonitor.stop();
        CameraMonitor.stop();

        for (int i = 0; i < 100 && server.requests(StubServer.FUNCTIONS).isEmpty(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        assertEquals(1, server.requests(StubServer.FUNCTIONS).size());
        JSONObject sent = new JSONObject(server.requests(StubServer.FUNCTIONS).get(0).text());
        assertEquals("3", sent.getJSONObject(CameraMonitor.VIDEO_QUALITY).getString("ext"));
        assertEquals(1, sent.getJSONObject(ApiUsageMonitor.MUTE_LOCAL_AUDIO).getInt("value"));
    }
}
