package com.netease.nrtc.reporter.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.nrtc.monitor.FunctionServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackReporterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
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

    private List<StubServer.Request> awaitPosts(int count) throws InterruptedException {
        for (int i = 0; i < 100 && server.requests(StubServer.FUNCTIONS).size() < count; i++) {
            Thread.sleep(50);
        }
        return server.requests(StubServer.FUNCTIONS);
    }

    @Test
    public void rateSendsScoreCommentAndZippedLogs() throws Exception {
        File logDir = tmp.newFolder("log");
        Files.write(new File(logDir, "nrtc.log").toPath(), "a log line".getBytes());

        FeedbackReporter.feedback(RuntimeEnvironment.getApplication(), 100001, logDir.getAbsolutePath(), 9, "echo");

        String body = awaitPosts(1).get(0).text();
        int start = body.indexOf("\r\n\r\n", body.indexOf("name=\"reporterHeader\"")) + 4;
        JSONObject feedback = new JSONObject(body.substring(start, body.indexOf("\r\n", start)))
                .getJSONObject("event").getJSONObject("feedback");
        // The score is held to 1..5.
        assertEquals(5, feedback.getInt("rate"));
        assertEquals(100001, feedback.getLong("cid"));
        assertEquals("echo", feedback.getString("description"));
        assertTrue(body.contains("name=\"feedback\"; filename=\"_feedback.zip\""));
        // After the post the logs and the zip are gone.
        for (int i = 0; i < 200 && (new File(logDir + FeedbackReporter.FEEDBACK_ZIP).exists()
                || new File(logDir, "nrtc.log").exists()); i++) {
            Thread.sleep(50);
        }
        assertFalse(new File(logDir + FeedbackReporter.FEEDBACK_ZIP).exists());
        assertFalse(new File(logDir, "nrtc.log").exists());
    }
}
