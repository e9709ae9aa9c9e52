package com.netease.nrtc.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {
    private final StubServer server = new StubServer();

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() {
        ConfigStore.reset();
        server.stop();
    }

    @Test
    public void compatAnswerIsStoredAndReadOnTheNextInit() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server.putCompat("common", "video.init.bitrate", 600);
        server.putCompat("common", "audio.decoder.mime.blacklist", new JSONArray().put("audio/flac"));
        server.putCompat("common", "audio.profile.voip", new JSONObject().put("audio.mode", 1));
        server.putCompat(Build.MODEL, "audio.aec.type", 0);
        server.putCompat("another-model", "audio.codec", "opus");
        String url = server.url(StubServer.COMPAT);

        // As the engine does: init, then apply the defaults and the voip profile section. The
        // first init fetches in the background and only stores the answer.
        ConfigStore.init(context, url);
        ConfigStore.set(false, 0);
        assertFalse(ConfigStore.contains(ConfigKey.QOS_VIDEO_INIT_BITRATE_MODE));
        File dir = context.getExternalFilesDir("nrtc_config");
        awaitStored(new File(dir != null ? dir : context.getCacheDir(), "official_config"));

        ConfigStore.reset();
        ConfigStore.init(context, url);
        ConfigStore.set(false, 0);
        assertEquals(600, ConfigStore.getInt(ConfigKey.QOS_VIDEO_INIT_BITRATE_MODE, 0));
        assertEquals(0, ConfigStore.getInt(ConfigKey.AEC_POLICY, 4));
        assertFalse(ConfigStore.has(ConfigKey.AUDIO_CODEC));
        assertEquals(Collections.singletonList("audio/flac"), ConfigStore.getList(ConfigKey.DECODER_MIME_BLACKLIST));
        assertEquals(1, ConfigStore.getInt(ConfigKey.AUDIO_MODE_COMPAT, -1));

        // The stored copy is fresh, so the second init asked the server nothing.
        List<StubServer.Request> requests = server.requests(StubServer.COMPAT);
        assertEquals(1, requests.size());
        assertEquals(Build.MODEL, requests.get(0).query.get("model"));
    }

    private static void awaitStored(File cache) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(cache))) {
                in.readInt();
                in.readUTF();
                in.readObject();
                return;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("compat answer not stored in " + cache);
    }
}
