/*
 * Robolectric tests for the NRtcEx kit. They point every server address of the kit at one local
 * stub HTTP server, and they record the name of each callback through a dynamic proxy. They then
 * check that network detection reaches the detect route and the listener, and that a SOCKS5 proxy
 * set on the kit arrives in the engine's login config. setUp starts the stub server before
 * create() so the route URLs it hands out are live. tearDown disposes the kit before stopping the
 * server. The await helper idles the main looper while it polls, so callbacks posted to that
 * looper get to run.
 */
package com.netease.nrtc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.netease.nrtc.internal.ClientSocks5Info;
import com.netease.nrtc.internal.NEMediaEngineConfig;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.ShadowNEMediaEngine;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NRtcNetworkTest {
    // Each test its own channel: the users of an earlier test leave theirs only as their engines dispose.
    final String room = "room-" + System.nanoTime();
    /**
     * JUnit makes a new instance for each test, so each test gets its own stub server and its own
     * room name.
     */
    private final StubServer server = new StubServer();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A thread-safe list, because the proxy may add names from kit threads while await reads the
     * list on the test thread.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private NRtcEx rtc;

    @Before
    public void setUp() throws Exception {
        server.start();
        NRtcServerAddresses a = new NRtcServerAddresses();
        // Every address is a route on the same stub server, so each request the kit makes can be
        // read back per route.
        a.channelServer = server.url(StubServer.CHANNEL);
        a.reLoginConfigServer = server.url(StubServer.REJOIN);
        a.netDetectServer = server.url(StubServer.DETECT);
        a.roomServer = server.url(StubServer.ROOMS);
        a.compatServer = server.url(StubServer.COMPAT);
        a.statisticsServer = server.url(StubServer.STATISTICS);
        a.functionServer = server.url(StubServer.FUNCTIONS);
        a.eventReportServer = server.url(StubServer.EVENTS);
        a.nosTokenServer = server.url(StubServer.NOS_TOKEN);
        a.nosLbsServer = server.url(StubServer.NOS_LBS);
        a.nosDefaultUploadSever = server.url(StubServer.NOS_UPLOAD);
        // Every call on the callback interface only appends the method name, so tests wait on
        // names and never on arguments.
        NRtcCallback callback = (NRtcCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{NRtcCallback.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        rtc = (NRtcEx) NRtc.create(app, "test-app-key", null, a, callback);
    }

    @After
    public void tearDown() {
        // The kit is disposed while the stub server still answers, and the server is stopped after
        // that.
        rtc.dispose();
        server.stop();
    }

    /**
     * Polls up to 250 times, sleeping 20 ms each time (about 5 s), and idles the main looper on
     * each round. It returns whether the item arrived rather than failing, so callers wrap it in
     * assertTrue.
     */
    private boolean await(List<?> list, Object item) throws InterruptedException {
        for (int i = 0; i < 250 && !list.contains(item); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return list.contains(item);
    }

    @Test
    public void netDetectFromNRtcExAsksTheDetectServerAndReachesTheCallback() throws Exception {
        // The listener appends taskId, code and loss in that order, so indexes 0, 1 and 2 hold the
        // first report's values.
        List<Object> results = new CopyOnWriteArrayList<>();
        // The kit's detect server is the one create() was given.
        String id = NRtcEx.startNetDetect(app, "test-app-key", 1,
                (taskId, code, loss, rttMax, rttMin, rttAvg, rttMdev, detail) -> {
                    results.add(taskId);
                    results.add(code);
                    results.add(loss);
                });

        // The wait is keyed on the task id that startNetDetect returned, which is the first value
        // the listener adds.
        assertTrue(await(results, id));
        assertEquals(200, results.get(1));
        assertEquals(0, results.get(2));
        // The first request recorded on the detect route must carry the app key as its appkey
        // query parameter.
        assertEquals("test-app-key", server.requests(StubServer.DETECT).get(0).query.get("appkey"));
    }

    @Test
    public void networkProxyIsKeptAndHandedToTheLogin() throws Exception {
        NRtcNetworkProxy proxy = new NRtcNetworkProxy();
        proxy.scheme = "socks5";
        proxy.host = "127.0.0.1";
        proxy.port = 1080;
        proxy.userName = "user";
        proxy.userPassword = "secret";
        rtc.setNetworkProxy(proxy);
        // assertSame checks that the kit keeps the very object it was given.
        assertSame(proxy, rtc.getNetworkProxy());

        // A return of 0 only means the join was accepted; the join itself is reported later
        // through onJoinedChannel.
        assertEquals(0, rtc.joinChannel(null, room, 7));
        assertTrue(await(calls, "onJoinedChannel"));

        // The shadow engine keeps each login config by uid, and 7 is the uid passed to
        // joinChannel.
        NEMediaEngineConfig login = ShadowNEMediaEngine.loginConfig(7);
        assertTrue(login.isUseSocks5Proxy());
        ClientSocks5Info socks5 = login.getSocks5Info();
        assertEquals("socks5", socks5.getType());
        assertEquals("127.0.0.1:1080", socks5.getSocks5Addr());
        assertEquals("user", socks5.getUserName());
        assertEquals("secret", socks5.getPassword());
        rtc.leaveChannel();
    }
}
