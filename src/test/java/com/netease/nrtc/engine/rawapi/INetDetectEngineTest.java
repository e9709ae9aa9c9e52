/*
 * Runs INetDetectEngine against an in-process JDK HttpServer that plays the detect server, set up
 * through setCustomNetDetectServer in setUp. For each request the server handler records the
 * appkey, then answers with one of three bodies after an optional delay: the answer field when
 * set, a 414 code for an empty key, or otherwise a success body that lists the server's own
 * address as the only turn address. Results come back through the handler lambda, which appends
 * them to results, and awaitResult polls that list while idling Robolectric's main looper. The
 * tests check the fields of a success and the code returned for each failure case, including a
 * task stopped mid-probe.
 */
package com.netease.nrtc.engine.rawapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class INetDetectEngineTest {
    private HttpServer server;
    private String turnAddr;
    /** Body the detect server answers; null answers from the request's appkey. */
    private volatile String answer;
    private volatile int delayMs;
    private final List<String> appKeys = new ArrayList<>();
    private final List<Object[]> results = new ArrayList<>();
    private final IRtcNetDetectHandler handler = (code, result) -> results.add(new Object[]{code, result});
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and turnAddr is read back from the bound
        // address so that the success body can name this same server as the turn address to probe.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // With a cached pool, each exchange runs on its own pooled thread, so a delayed answer
        // does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        turnAddr = "127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/nrtc/detect.action", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            // "appkey=" is 7 characters, and the substring runs to the end of the query. For
            // "...&appkey=key-1" it yields "key-1", so appkey has to be the query's last
            // parameter.
            String appKey = query.substring(query.indexOf("appkey=") + 7);
            // Server threads add to this plain ArrayList, so each add is synchronized.
            synchronized (appKeys) {
                appKeys.add(appKey);
            }
            // An explicit answer comes first, then the 414 for an empty key, then the success body
            // pointing at turnAddr.
            String body = answer != null ? answer : appKey.isEmpty() ? "{\"code\":414}"
                    : "{\"code\":200,\"turnaddrs\":[\"" + turnAddr + "\"],\"proxyaddrs\":[]}";
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException ignored) {
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // For HttpServer a length of -1 means no body at all, while 0 would mean a chunked
            // body. The empty-body case therefore sends -1.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
        // The address is set through a static method, so it stays in effect for every later
        // startNetDetect in the test.
        INetDetectEngine.setCustomNetDetectServer("http://" + turnAddr + "/nrtc/detect.action");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Polls every 20 ms for up to ms/20 rounds (10000 gives 500 rounds). Each round idles the main
     * looper so that callbacks posted to it run. It returns the oldest result, taking it out of
     * the list, or null if none came.
     */
    private Object[] awaitResult(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 20 && results.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results.isEmpty() ? null : results.remove(0);
    }

    /**
     * Starts a detection, waits up to 10 s and returns the code. The uuid check shows that error
     * results also carry an RtcNetDetectResult with the task's id.
     */
    private int detectCode(String appKey) throws InterruptedException {
        String id = INetDetectEngine.startNetDetect(context, appKey, "logs", 0, 1, handler);
        Object[] r = awaitResult(10000);
        assertEquals(id, ((RtcNetDetectResult) r[1]).uuid);
        return (Integer) r[0];
    }

    @Test
    public void netDetectAsksServerProbesTurnAndHandsResult() throws Exception {
        String id = INetDetectEngine.startNetDetect(context, "key-1", "logs", 0, 1, handler);

        Object[] r = awaitResult(10000);
        assertNotNull(r);
        RtcNetDetectResult result = (RtcNetDetectResult) r[1];
        assertEquals(200, r[0]);
        assertEquals(id, result.uuid);
        assertEquals(turnAddr, result.ip);
        assertEquals(0, result.loss);
        assertEquals("AOS", result.osType);
        // The server saw the app key exactly as it was passed to startNetDetect.
        assertEquals("key-1", appKeys.get(0));
    }

    @Test
    public void detectRulesErrorsTimeoutAndStop() throws Exception {
        // The server's own error code for an empty app key, then the body rules.
        assertEquals(414, detectCode(""));
        // Each case sets answer before calling detectCode, and that answer stays in force until
        // the next case changes it.
        answer = "{\"code\":200,\"turnaddrs\":[]}";
        assertEquals(-4, detectCode("k"));
        answer = "not json";
        assertEquals(-3, detectCode("k"));
        answer = "";
        assertEquals(-2, detectCode("k"));
        // No answer within the request timeout.
        answer = null;
        delayMs = 3500;
        assertEquals(-1, detectCode("k"));
        // The delay goes back to 0 so that the stop case below is answered at once.
        delayMs = 0;

        // A task stopped while it probes hands nothing on.
        try (ServerSocket turn = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            turn.setSoTimeout(10000);
            answer = "{\"code\":200,\"turnaddrs\":[\"127.0.0.1:" + turn.getLocalPort() + "\"]}";
            String id = INetDetectEngine.startNetDetect(context, "k", "logs", 0, 1, handler);
            turn.accept().close();
            Thread.sleep(50);
            INetDetectEngine.stopNetDetect(id);
        }
        // Waits 1.5 s and expects nothing to be delivered for the stopped task.
        assertNull(awaitResult(1500));
    }
}
