/*
 * Tests CrashHandler, which after init with a crash-log folder is the default uncaught-exception
 * handler. setUp installs a recorder as the default handler beforehand, so the tests can see which
 * throwables are passed on. tearDown disposes the handler and restores the original default.
 * Uploads go to the stub's functions route as multipart bodies, and crashEvent pulls the
 * reporterHeader part out of one and returns its event.crash object. The tests cover four cases: a
 * crash uploaded with a _crash.zip and passed on, an old log sent at init, a repeated crash whose
 * log is uploaded once, and a crash from outside the kit that is not uploaded.
 */
package com.netease.nrtc.reporter.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.netease.nrtc.monitor.FunctionServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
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
public class CrashHandlerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final StubServer server = new StubServer();
    private final List<Throwable> passedOn = new ArrayList<>();
    private Thread.UncaughtExceptionHandler previous;

    @Before
    public void setUp() throws Exception {
        server.start();
        FunctionServer.setServerUrl(server.url(StubServer.FUNCTIONS));
        previous = Thread.getDefaultUncaughtExceptionHandler();
        // This recorder is installed before init, so CrashHandler finds it as the existing
        // default; passedOn collects every throwable that reaches it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
    }

    @After
    public void tearDown() {
        CrashHandler.dispose();
        Thread.setDefaultUncaughtExceptionHandler(previous);
        server.stop();
    }

    /**
     * Waits up to 100 × 50 ms for request number index. It then finds the part named
     * reporterHeader, skips the blank line ending that part's headers ("\r\n\r\n" is 4 characters)
     * and reads up to the next CRLF.
     */
    private JSONObject crashEvent(int index) throws Exception {
        for (int i = 0; i < 100 && server.requests(StubServer.FUNCTIONS).size() <= index; i++) {
            Thread.sleep(50);
        }
        String body = server.requests(StubServer.FUNCTIONS).get(index).text();
        int start = body.indexOf("\r\n\r\n", body.indexOf("name=\"reporterHeader\"")) + 4;
        return new JSONObject(body.substring(start, body.indexOf("\r\n", start)))
                .getJSONObject("event").getJSONObject("crash");
    }

    @Test
    public void uncaughtCrashIsRecordedReportedAndPassedOn() throws Exception {
        String dir = tmp.newFolder("crash").getAbsolutePath();
        CrashHandler.init(RuntimeEnvironment.getApplication(), dir);
        RuntimeException crash = new RuntimeException("boom");

        // The installed default handler is called directly on the test thread rather than by
        // throwing, so the test keeps running.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        JSONArray ids = crashEvent(0).getJSONArray("id");
        // One crash gives one id.
        assertEquals(1, ids.length());
        assertTrue(server.requests(StubServer.FUNCTIONS).get(0).text().contains("filename=\"_crash.zip\""));
        assertSame(crash, passedOn.get(0));
    }

    @Test
    public void crashRules() throws Exception {
        File dir = tmp.newFolder("crash");
        // A log left by an earlier run is sent when the handler starts.
        Files.write(new File(dir, "earlier.crashlog").toPath(), "trace".getBytes());
        CrashHandler.init(RuntimeEnvironment.getApplication(), dir.getAbsolutePath());
        assertEquals("earlier", crashEvent(0).getJSONArray("id").getString(0));

        // The same crash twice: its log goes up once.
        RuntimeException crash = new RuntimeException("twice");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(1, crashEvent(1).getJSONArray("id").length());
        // The repeat still produces an upload, but with an empty id list. With the earlier log
        // that makes three requests, the count checked below.
        assertEquals(0, crashEvent(2).getJSONArray("id").length());

        // A crash outside the kit is not reported, but still reaches the previous handler.
        RuntimeException appCrash = new RuntimeException("app");
        // The only stack frame names a class outside the kit's packages.
        appCrash.setStackTrace(new StackTraceElement[]{new StackTraceElement("app.Main", "run", "Main.java", 1)});
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), appCrash);
        // A fixed 300 ms wait gives any upload time to arrive before the count is checked.
        Thread.sleep(300);
        assertEquals(3, server.requests(StubServer.FUNCTIONS).size());
        assertSame(appCrash, passedOn.get(passedOn.size() - 1));
    }
}
