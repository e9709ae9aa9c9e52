package com.netease.nrtc.trace;

import com.netease.nrtc.base.NativeLibLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrcTraceTest {

    @Test
    public void nativeTracerRunsInHostOnceTheEngineLibraryLoads() {
        NativeLibLoader.loadLibrary("nrtc_sdk");
        OrcTrace.acquire();
        OrcTrace.logInfo("OrcTraceTest", "through the native tracer");
        OrcTrace.setTraceFilter(OrcTrace.TraceLevel.kTraceInfo.level);
        OrcTrace.release();
    }
}
