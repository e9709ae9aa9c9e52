/*
 * Checks that ReportScheduler sends queued items in one request to the event server when stopped,
 * in the order they were added. The singleton is started, given an ActionItem and a ReportEvent,
 * then stopped twice. After a one-second wait exactly one request is expected. The JSON is cut out
 * of the body between its first '{' and its last '}', and each action's name and value are
 * checked, with true becoming 1 and false becoming 0.
 */
package com.netease.nrtc.reporter.batch;

import static org.junit.Assert.assertEquals;

import com.netease.nrtc.engine.impl.EngineGlobals;
import com.netease.nrtc.monitor.FunctionServer;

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
public class ReportSchedulerTest {
    private final StubServer server = new StubServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        EngineGlobals.appContext = RuntimeEnvironment.getApplication();
        // Event reports go to whatever FunctionServer's URL is set to, here the stub's EVENTS
        // route.
        FunctionServer.setServerUrl(server.url(StubServer.EVENTS));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void actionsGoOutTogetherInOrderAndOnlyWhenThereAreAny() throws Exception {
        ReportScheduler scheduler = ReportScheduler.getInstance();
        scheduler.start();
        scheduler.addItem(new ActionItem(ReportScheduler.SELF_MUTE, true));
        scheduler.addItem(new ReportEvent(ReportScheduler.START_EAR_BACK, false));
        scheduler.stop();
        // Nothing is queued by the second stop, and the count of 1 below shows that an empty queue
        // sends no request.
        scheduler.stop();

        // A fixed one-second wait rather than polling; the count is taken only afterwards.
        Thread.sleep(1000);
        assertEquals(1, server.requests(StubServer.EVENTS).size());
        String body = server.requests(StubServer.EVENTS).get(0).text();
        // The body carries text around the JSON object, so the substring runs from the first '{'
        // through the last '}'.
        JSONArray actions = new JSONObject(body.substring(body.indexOf('{'), body.lastIndexOf('}') + 1))
                .getJSONObject("event").getJSONArray("action");
        assertEquals("self_mute", actions.getJSONObject(0).getString("action"));
        assertEquals(1, actions.getJSONObject(0).getInt("value"));
        assertEquals("start_ear_back", actions.getJSONObject(1).getString("action"));
        assertEquals(0, actions.getJSONObject(1).getInt("value"));
    }
}
