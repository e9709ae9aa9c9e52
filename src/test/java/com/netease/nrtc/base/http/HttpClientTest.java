/*
 * Tests HttpClient.post against a local StubServer that is started before and stopped after each
 * test. One test posts a JSON body marked with a gzip Content-Encoding header, then checks the
 * status, the "size" the server answers and the text the server recorded. The other posts to a
 * path no route answers and expects the 404 in the response's statusCode.
 */
package com.netease.nrtc.base.http;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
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
    public void gzippedPostReachesTheServerWhole() throws Exception {
        // The JSON holds only ASCII, so json.length() equals its UTF-8 byte count, which is the
        // figure the "size" assertion compares against.
        String json = new JSONObject().put("uid", 42).put("cid", 100001).toString();
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json;charset=utf-8");
        headers.put("Content-Encoding", "gzip");

        HttpClient.HttpResponse response = HttpClient.post(server.url(StubServer.STATISTICS), headers,
                json.getBytes(StandardCharsets.UTF_8), 5000);

        assertEquals(200, response.statusCode);
        assertEquals(json.length(), new JSONObject(response.body).getInt("size"));
        // The server's recorded text must equal the uncompressed JSON, even though the request
        // carried a gzip Content-Encoding header.
        assertEquals(json, server.requests(StubServer.STATISTICS).get(0).text());
    }

    @Test
    public void statusOf400OrAboveKeepsItsCode() {
        // No route of the server answers this path: 404.
        assertEquals(404, HttpClient.post(server.url("/missing"), null, null, 5000).statusCode);
    }
}
