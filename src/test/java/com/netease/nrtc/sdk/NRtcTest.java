/*
 * Robolectric tests of the public NRtc API, run against a stub server and a shadowed media engine.
 * They cover the create overloads and compat settings, the join and leave state machine with its
 * error codes, rejoin after a dropped connection, typed parameters, and publish, subscribe and
 * main-area commands. Each kit made through track is listed in created, so tearDown disposes it
 * even after a failed assertion; it then resets ConfigStore and stops the server. Heard records
 * each callback as a "name [args]" string so a test can wait for one by prefix. The static await
 * polls a condition while idling the main looper and fails after about 5 s. All kits in one test
 * join the same room, so they meet there.
 */
package com.netease.nrtc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Application;

import com.netease.nrtc.compat.ConfigKey;
import com.netease.nrtc.compat.ConfigStore;
import com.netease.nrtc.engine.rawapi.RtcServerAddresses;
import com.netease.nrtc.internal.NEMediaEngineConfig;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import stubs.AppAssets;
import stubs.ShadowNEMediaEngine;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NRtcTest {
    // Each test its own channel: the users of an earlier test leave theirs only as their engines dispose.
    final String room = "room-" + System.nanoTime();
    /**
     * The same app key is used by every kit, so the tests' users land in the same app's rooms.
     */
    private static final String KEY = "test-app-key";
    private final StubServer server = new StubServer();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every kit made through track, including the kits made by joined. The five kits in the
     * create-forms loop are not listed, because that test disposes them at once.
     */
    private final List<NRtc> created = new CopyOnWriteArrayList<>();

    /** The callbacks one NRtc heard, each as "name [args]". */
    private static final class Heard {
        /**
         * A thread-safe list, because callbacks may be added from kit threads while await iterates
         * it.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Each call becomes its name plus Arrays.deepToString(args). For example, onUserJoined
         * with uid 12 is stored as "onUserJoined [12]", and a call with no arguments gets "null"
         * as its argument text.
         */
        final NRtcCallback callback = (NRtcCallback) Proxy.newProxyInstance(NRtcCallback.class.getClassLoader(),
                new Class<?>[]{NRtcCallback.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + " " + Arrays.deepToString(args));
                    // A boolean-returning callback gets false, because a proxy returning null for
                    // a primitive return type would throw when unboxing.
                    return method.getReturnType() == boolean.class ? false : null;
                });

        /**
         * Returns the first recorded call, in arrival order, that starts with the prefix. A prefix
         * can include arguments, as "onJoinedChannel [100001," does to match on the channel id.
         */
        String await(String prefix) {
            String[] found = new String[1];
            try {
                NRtcTest.await(() -> {
                    for (String call : calls) {
                        if (call.startsWith(prefix)) {
                            found[0] = call;
                            return true;
                        }
                    }
                    return false;
                }, prefix);
            } catch (AssertionError e) {
                // The timeout message is extended with everything this callback heard, to show
                // what came instead.
                throw new AssertionError(e.getMessage() + ", heard " + calls);
            }
            return found[0];
        }
    }

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() {
        // The kit keeps process-wide parts (compat, device and network monitors): a test that
        // failed half way must not leave them to the next one.
        for (NRtc rtc : created) {
            // Each kit gets its own try, so a failure disposing one kit still lets the others be
            // disposed.
            try {
                rtc.dispose();
            } catch (RuntimeException ignored) {
                // already disposed
            }
        }
        // Done after the disposes, so the next test starts without this test's compat settings.
        ConfigStore.reset();
        server.stop();
    }

    /**
     * Returns its argument, so that creating a kit and tracking it fit in one expression.
     */
    private NRtc track(NRtc rtc) {
        created.add(rtc);
        return rtc;
    }

    /**
     * Static so that the static nested Heard can use it. The condition is checked after each
     * looper idle and before the 20 ms sleep; 250 rounds come to about 5 s. Interruption becomes
     * an AssertionError because a BooleanSupplier can't throw a checked exception.
     */
    static void await(BooleanSupplier done, String what) {
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // fail throws an AssertionError, and Heard.await catches it to add the calls it heard.
        fail("never heard " + what);
    }

    /**
     * Copies each of the eleven server fields from the stub's RtcServerAddresses into the public
     * NRtcServerAddresses type that the create overloads take.
     */
    private NRtcServerAddresses addresses() {
        RtcServerAddresses a = server.rtcAddresses();
        NRtcServerAddresses n = new NRtcServerAddresses();
        n.channelServer = a.channelServer;
        n.compatServer = a.compatServer;
        n.functionServer = a.functionServer;
        n.netDetectServer = a.netDetectServer;
        n.roomServer = a.roomServer;
        n.statisticsServer = a.statisticsServer;
        n.nosLbsServer = a.nosLbsServer;
        n.nosDefaultUploadSever = a.nosDefaultUploadSever;
        n.nosTokenServer = a.nosTokenServer;
        n.reLoginConfigServer = a.reLoginConfigServer;
        n.eventReportServer = a.eventReportServer;
        return n;
    }

    /**
     * Creates a tracked kit, applies the parameters when given, and joins the shared room as uid.
     * It returns only after onJoinedChannel has been heard.
     */
    private NRtc joined(Heard heard, long uid, NRtcParameters parameters) throws Exception {
        NRtc rtc = track(NRtc.create(app, KEY, null, addresses(), heard.callback));
        if (parameters != null) {
            rtc.setParameters(parameters);
        }
        assertEquals(0, rtc.joinChannel(null, room, uid));
        heard.await("onJoinedChannel");
        return rtc;
    }

    /**
     * Multi mode on; joinRulesRoleAndProfile shows that a kit with these parameters logs in as
     * audience.
     */
    private static NRtcParameters meeting() {
        NRtcParameters parameters = new NRtcParameters();
        parameters.setBoolean(NRtcParameters.KEY_SESSION_MULTI_MODE, true);
        return parameters;
    }

    // Create in every form, EngineConfig reaches the engine, dispose; version; permissions;
    // compat settings fetched by initCompat from the server that the app's server.conf names, and
    // read from the stored copy by the next initCompat.
    @Test
    public void createsInEveryFormAndReadsCompat() throws Exception {
        assertTrue(NRtc.version().versionCode > 0);
        // checkPermission lists what is still missing. Camera and record-audio are both missing at
        // first; once camera is granted, only record-audio remains.
        List<String> missing = NRtc.checkPermission(app);
        assertTrue(missing.containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)));
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        missing = NRtc.checkPermission(app);
        assertFalse(missing.contains(Manifest.permission.CAMERA));
        assertTrue(missing.contains(Manifest.permission.RECORD_AUDIO));

        // The compat value served for "common" is later read back through
        // QOS_VIDEO_INIT_BITRATE_MODE as 600.
        server.putCompat("common", "video.init.bitrate", 600);
        // initCompat finds the compat server through the compat_server entry of the app's
        // server.conf asset.
        AppAssets.add(app, "server.conf", new JSONObject().put("compat_server", server.url(StubServer.COMPAT)).toString());
        ConfigStore.reset(); // compat is set up once a process: forget an earlier test's
        NRtc.initCompat(app);
        // The stored copy lives under the external files dir "nrtc_config", or under the cache dir
        // when no external dir exists. The test waits until that file is non-empty.
        File dir = app.getExternalFilesDir("nrtc_config");
        File stored = new File(dir != null ? dir : app.getCacheDir(), "official_config");
        await(() -> stored.length() > 0, "the stored compat settings");
        // Exactly one fetch; the count is checked again after the reread below to show no second
        // fetch happened.
        assertEquals(1, server.requests(StubServer.COMPAT).size());
        Heard heard = new Heard();
        // This overload takes a low-energy flag (true) and an OS category (TV); the login config
        // must show both.
        NRtc rtc = track(NRtc.create(app, KEY, null, true, NRtcConstants.OSCategory.TV, addresses(), heard.callback));
        assertEquals(0, rtc.joinChannel(null, room, 7));
        // 100001 is the channel id the stub channel server hands out, and it is asserted again in
        // the login config.
        heard.await("onJoinedChannel [100001,");
        NEMediaEngineConfig login = ShadowNEMediaEngine.loginConfig(7);
        assertEquals(NRtcConstants.OSCategory.TV, login.getOsType());
        assertTrue(login.isLowEnergy());
        assertEquals(100001, login.getChannelId());
        assertEquals(0, rtc.leaveChannel());
        heard.await("onLeftChannel");
        assertEquals(0, rtc.dispose());

        // Five more create overloads. Each one only has to create a kit and then dispose it
        // returning 0; none of them joins.
        for (NRtc other : new NRtc[]{NRtc.create(app, KEY, heard.callback),
                NRtc.create(app, KEY, false, heard.callback),
                NRtc.create(app, KEY, null, false, addresses(), heard.callback),
                NRtc.create(app, KEY, false, 1, heard.callback),
                NRtc.create(app, KEY, null, new EngineConfig.Builder().serverAddresses(addresses()).build(), heard.callback)}) {
            assertEquals(0, other.dispose());
        }

        // The engines were disposed; the settings come back from the stored copy alone.
        ConfigStore.reset();
        NRtc.initCompat(app);
        ConfigStore.set(false, 0);
        assertEquals(600, ConfigStore.getInt(ConfigKey.QOS_VIDEO_INIT_BITRATE_MODE, 0));
        assertEquals(1, server.requests(StubServer.COMPAT).size());
        ConfigStore.reset();
    }

    // Channel info, login, joined; a second user arrives and leaves; the server drops the
    // connection and the rejoin server's addresses reach the engine; leave.
    @Test
    public void joinsMeetsAnotherUserRejoinsAndLeaves() throws Exception {
        Heard first = new Heard(), second = new Heard();
        NRtc rtc = joined(first, 11, meeting());
        // A single channel-info request, which names the joining uid in its query.
        assertEquals(1, server.requests(StubServer.CHANNEL).size());
        assertEquals("11", server.requests(StubServer.CHANNEL).get(0).query.get("uid"));
        NRtc peer = joined(second, 12, meeting());
        first.await("onUserJoined [12]");
        second.await("onUserJoined [11]");
        // Waits for a network-quality report about user 12 whose next argument starts with 0.
        first.await("onNetworkQuality [12, 0");

        NEMediaEngineConfig before = ShadowNEMediaEngine.loginConfig(11);
        // The shadow engine drops user 11's connection on the channel it logged into.
        ShadowNEMediaEngine.dropConnection(before.getChannelId(), 11, 1);
        // The configs are compared by reference, so this waits until the kit has logged in again
        // with a new config built after the rejoin request.
        await(() -> ShadowNEMediaEngine.loginConfig(11) != before, "the new login config");
        // The rejoin request names the dropped user and the channel it was in.
        StubServer.Request rejoin = server.requests(StubServer.REJOIN).get(0);
        assertEquals("11", rejoin.query.get("uid"));
        assertEquals(String.valueOf(before.getChannelId()), rejoin.query.get("channelId"));
        // The rejoin must happen without any onError reaching the app.
        assertFalse(first.calls.stream().anyMatch(c -> c.startsWith("onError")));
        await(() -> rtc.getConnectStatus() == NRtcConstants.ConnectStatus.CONNECTED, "connected again");

        // The peer leaves first, so the first user hears onUserLeft before leaving itself.
        assertEquals(0, peer.leaveChannel());
        first.await("onUserLeft [12");
        second.await("onLeftChannel");
        assertEquals(0, rtc.leaveChannel());
        first.await("onLeftChannel");
        assertEquals(0, peer.dispose());
        assertEquals(0, rtc.dispose());
    }

    // Role and channel profile; the join state machine and its error codes.
    @Test
    public void joinRulesRoleAndProfile() throws Exception {
        Heard heard = new Heard();
        NRtc rtc = track(NRtc.create(app, KEY, null, addresses(), heard.callback));
        // An empty channel name or uid 0 gives -400. Leaving before any join gives -500. Profile 2
        // is refused with -400 while 1 is accepted, and with profile 1 setRole(1) returns -2.
        assertEquals(-400, rtc.joinChannel(null, "", 1));
        assertEquals(-400, rtc.joinChannel(null, room, 0));
        assertEquals(-500, rtc.leaveChannel());
        assertEquals(-400, rtc.setChannelProfile(2));
        assertEquals(0, rtc.setChannelProfile(1));
        assertEquals(-2, rtc.setRole(1));

        assertEquals(0, rtc.joinChannel(null, room, 21));
        // A second join while the first is in progress gives -500.
        assertEquals(-500, rtc.joinChannel(null, room, 21));
        heard.await("onJoinedChannel");
        // The profile can't change while in a channel (-500), and any call after dispose gives
        // -501.
        assertEquals(-500, rtc.setChannelProfile(0));
        assertEquals(0, rtc.leaveChannel());
        heard.await("onLeftChannel");
        assertEquals(0, rtc.dispose());
        assertEquals(-501, rtc.setChannelProfile(0));

        // A meeting's member joins as audience and may take the normal role in the channel.
        NRtc member = joined(new Heard(), 22, meeting());
        // The meeting member logs in as audience and getRole reports that; the normal role is then
        // accepted while in the channel.
        assertTrue(ShadowNEMediaEngine.loginConfig(22).isAudience());
        assertEquals(NRtcConstants.UserRole.AUDIENCE, member.getRole());
        assertEquals(0, member.setRole(NRtcConstants.UserRole.NORMAL));
        assertEquals(NRtcConstants.UserRole.NORMAL, member.getRole());
        assertEquals(0, member.leaveChannel());
        assertEquals(0, member.dispose());
    }

    // A join left while its channel info is still on the way, then made to another
    // channel, enters that other channel.
    @Test
    public void joinLeftAndMadeAgainEntersTheLaterChannel() throws Exception {
        Heard heard = new Heard();
        NRtc rtc = track(NRtc.create(app, KEY, null, addresses(), heard.callback));
        assertEquals(0, rtc.joinChannel(null, room + "-left", 23));
        // Leaving right after the join, while the channel info is still on the way, gives -500,
        // yet the next join to another room is accepted.
        assertEquals(-500, rtc.leaveChannel());
        assertEquals(0, rtc.joinChannel(null, room, 23));
        heard.await("onJoinedChannel");
        // User 24 joins the room by name. The two login configs must share a channel id, which
        // shows that user 23 ended up in the later room and not in the "-left" one.
        joined(new Heard(), 24, null);
        assertEquals(ShadowNEMediaEngine.loginConfig(24).getChannelId(), ShadowNEMediaEngine.loginConfig(23).getChannelId());
        assertFalse(heard.calls.toString(), heard.calls.stream().anyMatch(c -> c.startsWith("onError")));
        assertEquals(0, rtc.leaveChannel());
    }

    // Parameters are kept and read back by key type; wrong types and values are refused.
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void parametersAreKeptAndCheckedByType() throws Exception {
        NRtc rtc = track(NRtc.create(app, KEY, null, addresses(), new Heard().callback));
        NRtcParameters parameters = new NRtcParameters();
        parameters.setInteger(NRtcParameters.KEY_VIDEO_FRAME_RATE, 20);
        parameters.setBoolean(NRtcParameters.KEY_VIDEO_FPS_REPORTED, true);
        rtc.setParameters(parameters);
        rtc.setParameter(NRtcParameters.KEY_VIDEO_MAX_BITRATE, 800000);
        assertEquals(Integer.valueOf(20), rtc.getParameter(NRtcParameters.KEY_VIDEO_FRAME_RATE));
        assertEquals(Integer.valueOf(800000), rtc.getParameter(NRtcParameters.KEY_VIDEO_MAX_BITRATE));
        // getParameters returns a parameter set that holds the value of each key it was asked for.
        NRtcParameters read = rtc.getParameters(new NRtcParameters().setRequestKey(NRtcParameters.KEY_VIDEO_FPS_REPORTED));
        assertTrue(read.getBoolean(NRtcParameters.KEY_VIDEO_FPS_REPORTED));

        // Each pair must be refused with IllegalArgumentException: a string for an integer key,
        // the value 12 for frame rate, and a boolean for the hardware-encoder key. After these,
        // frame rate must still read 20.
        for (Object[] wrong : new Object[][]{{NRtcParameters.KEY_VIDEO_FRAME_RATE, "20"},
                {NRtcParameters.KEY_VIDEO_FRAME_RATE, 12},
                {NRtcParameters.KEY_VIDEO_SUPPORTED_HW_ENCODER, true}}) {
            try {
                // The pairs are held as Object, hence the raw Key cast and the warnings suppressed
                // on the test.
                rtc.setParameter((NRtcParameters.Key) wrong[0], wrong[1]);
                fail(wrong[0] + " = " + wrong[1] + " was accepted");
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
        assertEquals(Integer.valueOf(20), rtc.getParameter(NRtcParameters.KEY_VIDEO_FRAME_RATE));
        assertEquals(0, rtc.dispose());
    }

    // Publish and subscribe in a meeting, simulcast model and fallback option before
    // joining, and the main area through the room server.
    @Test
    public void publishesSubscribesAndSetsTheMainArea() throws Exception {
        Heard pub = new Heard(), sub = new Heard();
        NRtcParameters live = meeting();
        // Live mode and a push URL are added on top of multi mode.
        live.setBoolean(NRtcParameters.KEY_SESSION_LIVE_MODE, true);
        live.setString(NRtcParameters.KEY_SESSION_LIVE_URL, "rtmp://127.0.0.1/live/31");
        NRtc publisher = track(NRtc.create(app, KEY, null, addresses(), pub.callback));
        publisher.setParameters(live);
        assertEquals(0, publisher.setRole(NRtcConstants.UserRole.NORMAL));
        // Simulcast model 5 is refused with -1 and 1 is accepted. Once joined, simulcast and
        // fallback changes are both refused with -1, and the login config keeps fallback option 1.
        assertEquals(-1, publisher.setLocalVideoSimulcastModel(5));
        assertEquals(0, publisher.setLocalVideoSimulcastModel(1));
        assertEquals(0, publisher.setPublishFallbackOption(1));
        // With false as the first argument, the kit reports isAutoPublishVideo false after
        // joining, so publishing below is manual.
        assertEquals(0, publisher.setAutoPublish(false, true));
        assertEquals(0, publisher.enableVideo());
        assertEquals(0, publisher.joinChannel(null, room, 31));
        pub.await("onJoinedChannel");
        assertEquals(-1, publisher.setLocalVideoSimulcastModel(0));
        assertEquals(-1, publisher.setPublishFallbackOption(0));
        assertEquals(1, ShadowNEMediaEngine.loginConfig(31).getPublishFallbackOption());
        assertFalse(publisher.isAutoPublishVideo());

        NRtc subscriber = track(NRtc.create(app, KEY, null, addresses(), sub.callback));
        subscriber.setParameters(meeting());
        assertEquals(0, subscriber.setRole(NRtcConstants.UserRole.NORMAL));
        assertEquals(0, subscriber.setAutoPublish(true, false));
        assertEquals(0, subscriber.enableVideo());
        assertEquals(0, subscriber.joinChannel(null, room, 32));
        sub.await("onJoinedChannel");
        sub.await("onUserJoined [31]");

        assertEquals(0, publisher.publishVideo());
        pub.await("onPublishVideoResult [0]");
        // The subscriber is told that 31 publishes video with the list [0, 2]. Subscribing to 0
        // succeeds, while 2 gives -700.
        assertEquals("onRemotePublishVideo [31, [0, 2]]", sub.await("onRemotePublishVideo"));
        assertEquals(0, subscriber.subscribeVideo(31, 0));
        sub.await("onSubscribeVideoResult [31, 0, 0]");
        assertEquals(-700, subscriber.subscribeVideo(31, 2));
        assertEquals(0, subscriber.subscribeActiveAudio());
        sub.await("onSubscribeAudioResult [0]");
        // The publisher's video subscription to 32 is refused with -500.
        assertEquals(-500, publisher.subscribeVideo(32, 0));

        assertEquals(0, publisher.unpublishVideo());
        pub.await("onUnpublishVideoResult [0]");
        sub.await("onRemoteUnpublishVideo [31]");

        // An array so the lambda can write to it. The value 0 means no answer yet, since the
        // answers checked are 200 and 300.
        int[] result = {0};
        publisher.setAsMainArea(32, (code, desc) -> result[0] = code);
        await(() -> result[0] != 0, "the main area result");
        assertEquals(200, result[0]);
        StubServer.Request command = server.requests(StubServer.ROOMS).get(0);
        // The room server's command body names uid 32, the user that was asked to become the main
        // area.
        assertTrue(command.text(), command.text().contains("\"uid\":32"));
        result[0] = 0;
        subscriber.setAsMainArea(31, (code, desc) -> result[0] = code);
        await(() -> result[0] != 0, "the main area refusal");
        // The subscriber's request is answered with 300, which is the refusal.
        assertEquals(300, result[0]);

        assertEquals(0, subscriber.leaveChannel());
        assertEquals(0, publisher.leaveChannel());
        assertEquals(0, subscriber.dispose());
        assertEquals(0, publisher.dispose());
    }
}
