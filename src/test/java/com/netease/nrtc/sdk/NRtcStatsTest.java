package com.netease.nrtc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import com.netease.nrtc.TelemetryManager;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.utility.CrashCatchPrefs;
import com.netease.yunxin.nos.sdk.NosFacade;
import com.netease.yunxin.nos.sdk.UploadCallback;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NRtcStatsTest {
    // Each test its own channel: the users of an earlier test leave theirs only as their engines dispose.
    final String room = "room-" + System.nanoTime();
    private final StubServer server = new StubServer();
    private final Application app = RuntimeEnvironment.getApplication();
    /** Each callback as {name, args...}. */
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();
    private NRtcServerAddresses addresses;
    private NRtc rtc;

    @Before
    public void setUp() throws Exception {
        server.start();
        addresses = new NRtcServerAddresses();
        addresses.channelServer = server.url(StubServer.CHANNEL);
        addresses.reLoginConfigServer = server.url(StubServer.REJOIN);
        addresses.netDetectServer = server.url(StubServer.DETECT);
        addresses.roomServer = server.url(StubServer.ROOMS);
        addresses.compatServer = server.url(StubServer.COMPAT);
        addresses.statisticsServer = server.url(StubServer.STATISTICS);
        addresses.functionServer = server.url(StubServer.FUNCTIONS);
        addresses.eventReportServer = server.url(StubServer.EVENTS);
        addresses.nosTokenServer = server.url(StubServer.NOS_TOKEN);
        addresses.nosLbsServer = server.url(StubServer.NOS_LBS);
        addresses.nosDefaultUploadSever = server.url(StubServer.NOS_UPLOAD);
    }

    @After
    public void tearDown() {
        if (rtc != null) {
            rtc.dispose();
        }
        server.stop();
    }

    private void create() throws Exception {
        NRtcCallback callback = (NRtcCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{NRtcCallback.class}, (proxy, method, args) -> {
                    Object[] call = new Object[1 + (args == null ? 0 : args.length)];
                    call[0] = method.getName();
                    if (args != null) {
                        System.arraycopy(args, 0, call, 1, args.length);
                    }
                    calls.add(call);
                    return null;
                });
        rtc = NRtc.create(app, "test-app-key", null, addresses, callback);
    }

    /** The last call of that name, waiting (main looper idled) up to 5 s for it. */
    private Object[] await(String name) throws InterruptedException {
        return await(name, 250);
    }

    private Object[] await(String name, int polls) throws InterruptedException {
        return await(name, polls, call -> true);
    }

    /** The last call of that name that the test takes, waiting up to polls times 20 ms. */
    private Object[] await(String name, int polls, Predicate<Object[]> taken) throws InterruptedException {
        for (int i = 0; i < polls; i++) {
            ShadowLooper.idleMainLooper();
            for (int c = calls.size() - 1; c >= 0; c--) {
                if (calls.get(c)[0].equals(name) && taken.test(calls.get(c))) {
                    return calls.get(c);
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** The first request to the route whose body holds the text, waiting up to 5 s for it. */
    private String awaitRequest(String route, String text) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            for (StubServer.Request r : server.requests(route)) {
                if (r.text().contains(text)) {
                    return r.text();
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void statsReachTheCallbackAndTheServersAndRateSendsTheFeedback() throws Exception {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        create();
        // A meeting is connected once logged in; a second user brings the network quality, and
        // the two (not audience) send each other audio.
        rtc.setParameter(NRtcParameters.KEY_SESSION_MULTI_MODE, true);
        rtc.setParameter(NRtcParameters.KEY_SESSION_MULTI_MODE_USER_ROLE, NRtcConstants.UserRole.NORMAL);
        assertEquals(0, rtc.joinChannel(null, room, 7));
        assertNotNull(await("onJoinedChannel"));
        NRtc peer = NRtc.create(app, "test-app-key", null, addresses, (NRtcCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{NRtcCallback.class}, (proxy, method, args) -> null));
        try {
            peer.setParameter(NRtcParameters.KEY_SESSION_MULTI_MODE, true);
            peer.setParameter(NRtcParameters.KEY_SESSION_MULTI_MODE_USER_ROLE, NRtcConstants.UserRole.NORMAL);
            assertEquals(0, peer.joinChannel(null, room, 8));
            Object[] quality = await("onNetworkQuality", 250, call -> call[1].equals(8L));
            assertNotNull(quality[3]);

            // The statistics monitor ticks every 2 s while the session runs: the audio carried
            // both ways is counted in bytes and packets (two such ticks: a tick collects the
            // packets received up to the one before).
            Predicate<Object[]> carried = call -> {
                SessionStats s = call[0].equals("onSessionStats") ? (SessionStats) call[1] : new SessionStats();
                return s.rxBytes > 0 && s.txBytes > 0 && s.rxAudioPacketsPerSecond > 0 && s.txAudioPacketsPerSecond > 0;
            };
            long end = System.currentTimeMillis() + 10000;
            while (calls.stream().filter(carried).count() < 2 && System.currentTimeMillis() < end) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(500));
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            SessionStats running = (SessionStats) await("onSessionStats", 1, carried)[1];
            assertEquals(SessionStats.State.RUNNING, running.sessionState);
        } finally {
            peer.dispose();
        }
        rtc.setSpeaker(true);

        assertEquals(0, rtc.leaveChannel());
        SessionStats left = (SessionStats) await("onLeftChannel")[1];
        assertTrue(left.rxBytes > 0 && left.txBytes > 0 && left.audioTotalPacket > 0);
        // Leaving sends what the monitor collected to the statistics server.
        String report = awaitRequest(StubServer.STATISTICS, "\"tx_bytes\":");
        assertTrue(report.matches("(?s).*\"rx_bytes\":[1-9].*") && report.matches("(?s).*\"tx_bytes\":[1-9].*"));

        // The rating of the call just left goes to the function server, clamped to 1..5.
        rtc.rate(9, "fine call");
        String feedback = awaitRequest(StubServer.FUNCTIONS, "\"feedback\"");
        assertTrue(feedback.contains("\"cid\":100001"));
        assertTrue(feedback.contains("\"rate\":5"));
        assertTrue(feedback.contains("fine call"));

        // The actions of the call go to the function server in one batch at the latest on dispose.
        rtc.dispose();
        rtc = null;
        assertNotNull(awaitRequest(StubServer.FUNCTIONS, "set_speaker"));
    }

    @Test
    public void crashesAreReportedAndLogsUploadToNos() throws Exception {
        // A crash catch flag stored by an earlier login installs the crash handlers at create.
        CrashCatchPrefs.setCrashCatchEnabled(app, true);
        List<Throwable> passedOn = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler appHandler = (t, e) -> passedOn.add(e);
        Thread.setDefaultUncaughtExceptionHandler(appHandler);
        // NOS is set up once a process: forget what an earlier test's kit set up.
        ReflectionHelpers.setStaticField(NosFacade.class, "sNosComponent", null);
        try {
            create();
            assertEquals(0, rtc.joinChannel(null, room, 31));
            assertNotNull(await("onJoinedChannel"));
            // A crash in the kit's code goes to the function and event servers (with the user of
            // the call), then to the app.
            IllegalStateException crash = new IllegalStateException("kit crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertNotNull(awaitRequest(StubServer.FUNCTIONS, "\"crash\""));
            assertTrue(awaitRequest(StubServer.EVENTS, "kit crash").contains("\"uid\":31"));
            assertSame(crash, passedOn.get(0));

            // A log file goes to NOS through the servers the kit was created with.
            File log = new File(app.getFilesDir(), "nrtc.log");
            Files.write(log.toPath(), "log line".getBytes(StandardCharsets.UTF_8));
            String[] url = new String[1];
            TelemetryManager.uploadFile(log.getPath(), "tag", null, new UploadCallback() {
                @Override
                public void onProgress(Object tag, long uploaded, long total) {
                }

                @Override
                public void onSuccess(Object tag, String u) {
                    url[0] = u;
                }

                @Override
                public void onFailure(Object tag, int code, String msg) {
                    url[0] = "failed " + code + " " + msg;
                }

                @Override
                public void onCanceled(Object tag) {
                }
            });
            // The object is named after the kit's version, in the "nrtc" bucket.
            String object = url[0].substring(url[0].lastIndexOf('/') + 1);
            assertEquals("log line", new String(server.uploaded("nrtc/" + object), StandardCharsets.UTF_8));

            rtc.dispose();
            rtc = null;
            assertSame(appHandler, Thread.getDefaultUncaughtExceptionHandler());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
