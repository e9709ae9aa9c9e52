/*
 * Checks that FeedbackReporter.feedback zips a log folder, posts the zip to the stub's functions
 * route and then deletes both the zip and the logs. One log file is written into a temporary
 * folder and feedback is called. The test then polls until a request has arrived and both files
 * are gone, and asserts each of the three conditions.
 */
package com.netease.nrtc.reporter.feedback;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.nrtc.monitor.FunctionServer;

import java.io.File;
import java.nio.file.Files;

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

    @Test
    public void theLogsAndTheirZipAreDeletedAfterThePost() throws Exception {
        File logDir = tmp.newFolder("log");
        Files.write(new File(logDir, "nrtc.log").toPath(), "a log line".getBytes());

        FeedbackReporter.feedback(RuntimeEnvironment.getApplication(), 100001, logDir.getAbsolutePath(), 9, "echo");

        // After the post of the zipped logs, the logs and the zip are gone.
        for (int i = 0; i < 200 && (server.requests(StubServer.FUNCTIONS).isEmpty()
                || new File(logDir + FeedbackReporter.FEEDBACK_ZIP).exists()
                || new File(logDir, "nrtc.log").exists()); i++) {
            // The wait lasts up to 200 × 50 ms = 10 s and ends early once a request exists and
            // neither file does.
            Thread.sleep(50);
        }
        assertTrue(server.requests(StubServer.FUNCTIONS).get(0).text().contains("filename=\"_feedback.zip\""));
        // The zip path is the folder path with FEEDBACK_ZIP appended as a plain string, not new
        // File(dir, name), so any separator must come from the constant itself.
        assertFalse(new File(logDir + FeedbackReporter.FEEDBACK_ZIP).exists());
        assertFalse(new File(logDir, "nrtc.log").exists());
    }
}
