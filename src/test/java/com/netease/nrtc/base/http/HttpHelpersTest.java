package com.netease.nrtc.base.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpHelpersTest {
    private HttpServer server;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery()
                    + " " + body.toString("UTF-8");
            received.add(request);
            int status = exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200;
            byte[] answer = ("echo " + request).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void getSendsTheEncodedQueryAndReadsTheAnswer() throws Exception {
        String query = UrlEncoder.encode("appkey=k 1&cname=a&b=é", "UTF-8");
        assertEquals("appkey=k+1&cname=a&b=%C3%A9", query);

        HttpClient.HttpResponse response = HttpClient.get(url("/channel?" + query), 5000);

        assertEquals(200, response.statusCode);
        assertEquals("echo GET " + query + " ", response.body);
        // A status of 400 or above gives no response.
        assertNull(HttpClient.get(url("/missing"), 5000));
    }

    @Test
    public void multipartPostEndsWithTheClosingBoundary() {
        HttpClient.HttpResponse response = HttpClient.postMultipart(url("/report"), "XYZ", "\r\n", null,
                (writer, output) -> {
                    writer.append("--XYZ\r\n\r\nhead\r\n");
                    writer.flush();
                    output.write("raw".getBytes(StandardCharsets.UTF_8));
                });

        assertEquals(200, response.statusCode);
        String body = received.get(0);
        assertTrue(body, body.endsWith(" --XYZ\r\n\r\nhead\r\nraw--XYZ--\r\n"));
    }
}
