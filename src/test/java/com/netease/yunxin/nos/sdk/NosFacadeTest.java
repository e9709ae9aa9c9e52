/*
 * Runs NosFacade's synchronous uploads against a local StubServer that serves the token, LBS and
 * upload endpoints. The callback records only successes and failures as text lines. A log file
 * upload must succeed with a fetched token, store the file's exact bytes, and query LBS once. A
 * directory path, a token the server rejects, and a stopped server must each reach onFailure with
 * the code the test expects, in call order.
 */
package com.netease.yunxin.nos.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NosFacadeTest {
    /**
     * JUnit creates a new instance per test, so each test gets its own server, started in setUp
     * and stopped in tearDown.
     */
    private final StubServer server = new StubServer();
    private final List<String> results = new ArrayList<>();
    /**
     * Progress and cancel events are ignored; only outcomes are recorded.
     */
    private final UploadCallback<String> callback = new UploadCallback<String>() {
        public void onProgress(String tag, long byteUploaded, long byteCount) {
        }

        public void onSuccess(String tag, String url) {
            results.add(tag + " ok " + url);
        }

        public void onFailure(String tag, int errorCode, String errorMsg) {
            results.add(tag + " failed " + errorCode);
        }

        public void onCanceled(String tag) {
        }
    };

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Points the token and LBS URLs at the stub server. The download format "{bucket}/{object}"
     * makes a successful upload's URL read bucket/object, such as nrtc/v1.log.
     */
    private void setup(String uploadLink) {
        NosFacade.setupOnce(new NosComponent.Builder(RuntimeEnvironment.getApplication(), "appkey1")
                .tokenURL(server.url(StubServer.NOS_TOKEN)).lbsLink(server.url(StubServer.NOS_LBS))
                .uploadDefaultLink(uploadLink).downloadUrlFormat("{bucket}/{object}").build(), true);
    }

    @Test
    public void logFileIsUploadedWithAFetchedToken() throws Exception {
        setup(server.url(StubServer.NOS_UPLOAD));
        File log = File.createTempFile("nrtc", ".log");
        Files.write(log.toPath(), "line one\nline two\n".getBytes(StandardCharsets.UTF_8));

        // The callback has run by the time uploadSync returns, so results can be checked directly.
        NosFacade.uploadSync("nrtc", "v1.log", log.getAbsolutePath(), "log", null, callback);

        assertEquals("[log ok nrtc/v1.log]", results.toString());
        // The stub server must hold exactly the file's bytes under bucket/object.
        assertArrayEquals(Files.readAllBytes(log.toPath()), server.uploaded("nrtc/v1.log"));
        assertEquals(1, server.requests(StubServer.NOS_LBS).size());
    }

    @Test
    public void failuresReachTheCallback() throws Exception {
        File dir = Files.createTempDirectory("nrtc").toFile();
        File log = new File(dir, "a.log");
        Files.write(log.toPath(), new byte[]{1, 2, 3});
        // A token set by hand for v2.log, whose value the stub server answers with 403.
        NosToken stale = new NosToken();
        stale.setBucket("nrtc");
        stale.setObjectName("v2.log");
        stale.setToken("UPLOAD stale");

        setup(server.url(StubServer.NOS_UPLOAD));
        // a directory, a token the server does not know, an upload link that refuses
        NosFacade.uploadSync("nrtc", "v1.log", dir.getAbsolutePath(), "dir", null, callback);
        NosFacade.uploadSync("nrtc", "v2.log", log.getAbsolutePath(), "stale", stale, callback);
        // Stopping the server before the third upload makes it fail with -1.
        server.stop();
        NosFacade.uploadSync("nrtc", "v3.log", log.getAbsolutePath(), "down", null, callback);

        // Each upload adds one line, in call order, before the next upload starts.
        assertEquals("[dir failed -1, stale failed 403, down failed -1]", results.toString());
        // The rejected token leaves nothing stored under v2.log.
        assertNull(server.uploaded("nrtc/v2.log"));
    }
}
