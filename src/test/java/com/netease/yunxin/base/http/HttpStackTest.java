package com.netease.yunxin.base.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpStackTest {
    @Test
    public void postReturnsStatusAndBodyAlsoForErrors() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            int status = exchange.getRequestMethod().equals("POST") ? 403 : 405;
            byte[] body = ("{\"q\":\"" + exchange.getRequestURI().getQuery() + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        try {
            HttpStack.HttpStackResponse response = HttpStack.doPost("http://127.0.0.1:" + port + "/rejoin?uid=7", 5000);
            assertEquals(403, response.code);
            assertEquals("{\"q\":\"uid=7\"}", response.result);
        } finally {
            server.stop(0);
        }
        // Nothing listens any more: no response at all.
        assertNull(HttpStack.doPost("http://127.0.0.1:" + port + "/rejoin", 1000));
    }
}
