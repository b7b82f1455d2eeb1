/*
 * Stand-in for every bus-data host the app calls (the cities' bus-information servers, TDX and its token,
 * the IP-country look-up). One HTTP server on a free port of 127.0.0.1: the app's JieHttpClient sends
 * scheme://host/path?query to <base>/host/path?query when the system property jie.http.redirect is <base>,
 * and the Host registered under that host name computes the answer from the request and the data in stubs/data.
 * Run it alone with: mvn -q test-compile exec:java -Dexec.mainClass=com.evsafen.stub.JieStubServer -Dexec.classpathScope=test
 */
package com.evsafen.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class JieStubServer {

    public interface Host {
        String answer(Request request) throws Exception;
    }

    public static class Request {
        public String host;
        public String method;
        public String path;
        public Map<String, String> query = new LinkedHashMap<>();
        public String body = "";
        public Map<String, String> headers = new HashMap<>();

        /** The body read as an application/x-www-form-urlencoded form. */
        public Map<String, String> form() {
            return parseForm(body);
        }
    }

    /** Thrown by a Host to answer with an HTTP error status. */
    public static class Status extends RuntimeException {
        public final int code;

        public Status(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    private static final Map<String, Host> hosts = new HashMap<>();
    private static final Map<String, Integer> failing = new HashMap<>();
    private static HttpServer server;
    public static String country = "TW";

    public static void register(String host, Host handler) {
        hosts.put(host, handler);
    }

    /** Makes every request to host answer the given HTTP status until reset(). */
    public static synchronized void fail(String host, int status) {
        failing.put(host, status);
    }

    public static synchronized void reset() {
        failing.clear();
        country = "TW";
    }

    /** Starts the server once, points the app at it and returns its base URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            JieStubHosts.registerAll();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", JieStubServer::handle);
            server.setExecutor(Executors.newFixedThreadPool(4));
            server.start();
        }
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("jie.http.redirect", base);
        return base;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String text;
        try {
            Request request = new Request();
            String[] parts = exchange.getRequestURI().getRawPath().split("/", 3);
            request.host = parts.length > 1 ? parts[1] : "";
            request.path = "/" + (parts.length > 2 ? parts[2] : "");
            request.method = exchange.getRequestMethod();
            request.query = parseForm(exchange.getRequestURI().getRawQuery());
            request.body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            exchange.getRequestHeaders().forEach((k, v) -> request.headers.put(k.toLowerCase(), v.get(0)));
            Integer failure;
            synchronized (JieStubServer.class) {
                failure = failing.get(request.host);
            }
            Host host = hosts.get(request.host);
            if (failure != null) {
                throw new Status(failure);
            } else if (host == null) {
                throw new Status(404);
            }
            text = host.answer(request);
        } catch (Status status) {
            code = status.code;
            text = status.getMessage();
        } catch (Exception e) {
            code = 500;
            text = String.valueOf(e);
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i);
            String value = i < 0 ? "" : pair.substring(i + 1);
            map.put(decode(key), decode(value));
        }
        return map;
    }

    /** Decodes a query value; a value that arrives not URL-encoded is kept as it is. */
    public static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** Reads stubs/data/<name>.json. */
    public static JsonObject data(String name) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get("stubs", "data", name + ".json")), StandardCharsets.UTF_8);
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Seconds until the next bus reaches the stop at stopIndex (0 = the first stop of its direction):
     * buses leave the first stop every headwayMinutes, and each stop is two minutes from the one before.
     */
    public static int secondsToArrival(int stopIndex, int headwayMinutes) {
        long now = System.currentTimeMillis() / 1000;
        long headway = headwayMinutes * 60L;
        long sinceDeparture = Math.floorMod(now - stopIndex * 120L, headway);
        return (int) ((headway - sinceDeparture) % headway);
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Stand-in bus-data server at " + start());
        Thread.currentThread().join();
    }
}
