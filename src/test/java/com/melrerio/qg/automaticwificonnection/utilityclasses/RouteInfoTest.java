/*
 * Tests how RouteInfo derives a travel time from a directions answer, using a local HTTP server
 * that replies to every request with the body chosen for the case. The server is set as the JVM's
 * HTTP proxy, so requests that follow those proxy properties reach it whatever host they name.
 * Each case swaps the body, runs one lookup and checks the summed seconds or null.
 */
package com.melrerio.qg.automaticwificonnection.utilityclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class RouteInfoTest {

    private HttpServer server;
    private String body;

    @Before
    public void startServer() throws IOException {
        // Port 0 makes the system pick a free port on loopback; the chosen port is read back below
        // for the proxy setting.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The body field is read on each request, so changing it between lookups changes
                // the answer without restarting the server.
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        server.start();
        // Cleared again in stopServer so later tests are not sent to a stopped server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private String travelTime(String answer) {
        body = answer;
        RouteInfo routeInfo = new RouteInfo(new MyLocationPoints(45.0, 9.0));
        routeInfo.setFROMLocation(new MyLocationPoints(45.5, 9.0));
        return routeInfo.getTravelTimeToTargetLocation();
    }

    @Test
    public void sumsTheLegsOfAllRoutesAndGivesNullForAnyOtherAnswer() {
        // Legs of every route are added together: 600 + 900 + 600 = 2100.
        assertEquals("2100", travelTime("{\"routes\":[{\"legs\":[{\"duration\":{\"value\":600}},{\"duration\":{\"value\":900}}]},"
                + "{\"legs\":[{\"duration\":{\"value\":600}}]}]}"));
        // One route with an empty leg list makes the whole result null, even though another route
        // has a duration.
        assertNull(travelTime("{\"routes\":[{\"legs\":[{\"duration\":{\"value\":600}}]},{\"legs\":[]}]}"));
        assertNull(travelTime("{\"routes\":[],\"status\":\"ZERO_RESULTS\"}"));
        assertNull(travelTime("<html>Service unavailable</html>"));
        // With the server stopped the connection fails, and that failure also gives null.
        server.stop(0);
        assertNull(travelTime("{\"routes\":[{\"legs\":[{\"duration\":{\"value\":600}}]}]}"));
    }
}
