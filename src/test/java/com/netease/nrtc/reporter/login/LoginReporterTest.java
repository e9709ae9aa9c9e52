package com.netease.nrtc.reporter.login;

import static org.junit.Assert.assertEquals;

import com.netease.nrtc.monitor.FunctionServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginReporterTest {
    private final StubServer server = new StubServer();

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginReportReachesTheFunctionServer() throws Exception {
        FunctionServer.setServerUrl(server.url(StubServer.FUNCTIONS));
        LoginReportInfo info = new LoginReportInfo();
        info.setUid("42");
        info.setChannel("100001");
        info.setResultCode(200);

        new LoginReporter(RuntimeEnvironment.getApplication(), info).report();

        for (int i = 0; i < 100 && server.requests(StubServer.FUNCTIONS).isEmpty(); i++) {
            Thread.sleep(50);
        }
        String body = server.requests(StubServer.FUNCTIONS).get(0).text();
        String header = body.substring(body.indexOf('{'), body.lastIndexOf('}') + 1);
        JSONObject login = new JSONObject(header).getJSONObject("event").getJSONObject("login");
        assertEquals("42", login.getString("uid"));
        assertEquals("100001", login.getString("cid"));
        assertEquals(200, login.getInt("result"));
        assertEquals("nrtc", new JSONObject(header).getJSONObject("common").getString("sdk_type"));
    }
}
