/*
 * Stand-in for the Google Maps Directions web service
 * (http://maps.google.com/maps/api/directions/json), which can't be reached here: a small HTTP server
 * on loopback that answers that path with one route of one leg whose duration.value, in seconds, is
 * the distance between the origin and the destination it is given, travelled at SPEED. Point the JVM's
 * http.proxyHost and http.proxyPort at it, and RouteInfo's request reaches it unchanged.
 */
package com.google.maps.directions;

import android.location.Location;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class DirectionsServer {

    /** Travel speed in metres per second (50 km/h). */
    public static final double SPEED = 50 / 3.6;

    private final HttpServer server;

    /** Starts the server on a free loopback port. */
    public DirectionsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/maps/api/directions/json", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = directions(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The JSON answer for a query with origin=lat,lng and destination=lat,lng. */
    static String directions(String query) throws IOException {
        double[] origin = null, destination = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (name.equals("origin")) origin = point(value);
            if (name.equals("destination")) destination = point(value);
        }
        if (origin == null || destination == null) {
            return "{\"routes\":[],\"status\":\"INVALID_REQUEST\"}";
        }
        float[] distance = new float[1];
        Location.distanceBetween(origin[0], origin[1], destination[0], destination[1], distance);
        long seconds = Math.round(distance[0] / SPEED);
        return "{\"routes\":[{\"legs\":[{\"duration\":{\"text\":\"" + (seconds / 60) + " mins\",\"value\":" + seconds
                + "}}]}],\"status\":\"OK\"}";
    }

    private static double[] point(String text) {
        String[] parts = text.split(",");
        try {
            double lat = Double.parseDouble(parts[0].trim()), lng = Double.parseDouble(parts[1].trim());
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
