package com.netease.nrtc.engine.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.netease.nrtc.engine.rawapi.EngineConfig;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.sdk.NRtcConstants;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RtcEngineImplTest {

    @Test
    public void createsAndDisposesTheEngine() throws Exception {
        StubServer server = new StubServer();
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            File logDir = new File(context.getFilesDir(), "nrtc");
            IRtcEventHandler handler = (IRtcEventHandler) Proxy.newProxyInstance(
                    IRtcEventHandler.class.getClassLoader(), new Class<?>[]{IRtcEventHandler.class},
                    (proxy, method, args) -> null);
            IRtcEngine engine = IRtcEngine.create(context, "app-key", logDir.getPath(),
                    new EngineConfig.Builder().serverAddresses(server.rtcAddresses()).build(), handler);

            assertTrue(engine instanceof RtcEngineImpl);
            assertEquals(NRtcConstants.ConnectStatus.NONE, engine.getConnectStatus());
            assertTrue(logDir.isDirectory());
            assertEquals(0, engine.dispose());
        } finally {
            server.stop();
        }
    }
}
