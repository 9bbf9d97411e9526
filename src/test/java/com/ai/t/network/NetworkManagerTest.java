/*
 * Drives NetworkManager's synchronous send against an HttpServer that each test starts on a free
 * loopback port. The server logs every request as a line of method, URI, Authorization header and
 * body in received. It answers by path prefix: /denied gets 401 with no body, /missing gets 404
 * with plain text, and any other path gets 200 with a fixed JSON item. Each test builds a
 * RestRequest through its builder, sends it, then checks the status, the parsed object or error
 * body, the logged request line, or the order in which the callbacks ran.
 */
package com.ai.t.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The HTTP layer as ServerAPI drives it, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    /**
     * Its field names match the keys of the server's JSON reply, so a 200 answer parses into name
     * "lamp" and count 3.
     */
    static class Item {
        String name;
        int count;
    }

    private HttpServer server;
    private String baseUrl;
    /**
     * Synchronized because the server's handler threads add to it while the test thread reads it.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the actual port is read back when baseUrl is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            // A GET with no body logs as "GET /items/1?limit=50 Bearer t1 ", with a trailing
            // space; a request without an Authorization header logs the word null in that place.
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Authorization") + " " + body.toString("UTF-8"));
            String path = exchange.getRequestURI().getPath();
            // Only the prefix is matched, so /missing/7 also gets 404, and every path other than
            // /denied or /missing gets 200.
            int status = path.startsWith("/denied") ? 401 : path.startsWith("/missing") ? 404 : 200;
            byte[] answer = path.startsWith("/missing") ? "no such item".getBytes(StandardCharsets.UTF_8)
                    : status == 200 ? "{\"name\":\"lamp\",\"count\":3}".getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 tells HttpServer there is no response body, as the 401 case needs.
            // Any other answer is sent with its exact byte count.
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void jsonGetWithParamsIsParsedIntoTheResponseClass() {
        RestRequest<Item> req = RestRequest.createRequestBuilder(Item.class)
                .setBaseUrl(baseUrl).setHttpMethod("GET").setResUrl("items/1")
                .addHeader("Authorization", "Bearer t1").addParam("limit", "50").build();
        RestResponse<Item> response = NetworkManager.getInstance().sendRequestSync(req);

        assertEquals(200, response.getStatusCode());
        assertEquals("lamp", response.getResponseObj().name);
        assertEquals(3, response.getResponseObj().count);
        // The base URL and resUrl join into /items/1, the param becomes the query string, and the
        // empty body leaves the trailing space.
        assertEquals("GET /items/1?limit=50 Bearer t1 ", received.get(0));
    }

    @Test
    public void jsonPostSendsTheWholeBody() {
        Item item = new Item();
        item.name = "sofa";
        item.count = 2;
        RestRequest<String> req = RestRequest.createRequestBuilder(String.class)
                .setBaseUrl(baseUrl).setHttpMethod("POST").setResUrl("items")
                .addHeader("Content-Type", "application/json").setJsonObjectBody(Collections.singletonList(item)).build();
        RestResponse<String> response = NetworkManager.getInstance().sendRequestSync(req);

        assertEquals(200, response.getStatusCode());
        // No Authorization header was added, so null is logged. The singleton list is sent as a
        // JSON array holding the one item.
        assertEquals("POST /items null [{\"name\":\"sofa\",\"count\":2}]", received.get(0));
    }

    @Test
    public void errorStatusComesBackWithTheServersStatusAndBody() {
        RestResponse<String> missing = NetworkManager.getInstance().sendRequestSync(
                RestRequest.createRequestBuilder(String.class).setBaseUrl(baseUrl).setResUrl("missing").build());
        // Casting to Object lets the instanceof check compile whatever the declared generic types
        // are.
        assertTrue((Object) missing instanceof RestError);
        assertEquals(404, missing.getStatusCode());
        // The 404 body comes back as raw text rather than being parsed.
        assertEquals("no such item", missing.getResponseObj());

        // No body at all: the status still reaches the caller, as ServerAPI's token refresh needs.
        RestResponse<String> denied = NetworkManager.getInstance().sendRequestSync(
                RestRequest.createRequestBuilder(String.class).setBaseUrl(baseUrl).setResUrl("denied").build());
        assertEquals(401, denied.getStatusCode());
    }

    @Test
    public void aBodyCutOffWhileReadIsAnError() {
        server.createContext("/stalled", exchange -> {
            // Promises 10 bytes but sends 3, then holds the connection for 1500 ms, which is
            // longer than the 500 ms timeout set below. The read therefore times out partway
            // through the body, and the status expected is -1, not the 200 already sent.
            exchange.sendResponseHeaders(200, 10);
            exchange.getResponseBody().write("abc".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        RestRequest<byte[]> req = RestRequest.createRequestBuilder(byte[].class).setBaseUrl(baseUrl).setResUrl("stalled").build();
        req.setRequestTimeoutMilis(500);
        RestResponse<byte[]> response = NetworkManager.getInstance().sendRequestSync(req);

        assertTrue((Object) response instanceof RestError);
        assertEquals(-1, response.getStatusCode());
    }

    @Test
    public void callbacksRunInOrderUntilOneStops() {
        List<String> calls = new ArrayList<>();
        RestRequest<Item> req = RestRequest.createRequestBuilder(Item.class).setBaseUrl(baseUrl).setResUrl("items").build();
        req.addCallback(callback("first", false, calls));
        req.addCallback(callback("second", true, calls));
        req.addCallback(callback("third", false, calls));
        NetworkManager.getInstance().sendRequestSync(req);
        // The second callback returns true, which stops the chain, so the third one is never
        // called.
        assertEquals(List.of("first finished", "second finished"), calls);

        RestRequest<Item> failing = RestRequest.createRequestBuilder(Item.class).setBaseUrl(baseUrl).setResUrl("denied").build();
        failing.addCallback(callback("first", true, calls));
        failing.addCallback(callback("second", false, calls));
        NetworkManager.getInstance().sendRequestSync(failing);
        // The first run left two entries. On 401 the first callback logs its error at index 2 and
        // returns true, so the second is skipped and the size stays 3; the callbacks are still
        // registered after the send.
        assertEquals("first error 401", calls.get(2));
        assertEquals(3, calls.size());
        assertFalse(failing.getCallbacks().isEmpty());
    }

    /**
     * Records the callback's name and which event reached it, and returns the given stop flag to
     * decide whether later callbacks run.
     */
    private static NetworkCallback<Item> callback(String name, boolean stop, List<String> calls) {
        return new NetworkCallback<Item>() {
            @Override
            public boolean onNetFinished(RestResponse<Item> response) {
                calls.add(name + " finished");
                return stop;
            }

            @Override
            public boolean onNetError(RestError error) {
                calls.add(name + " error " + error.getStatusCode());
                return stop;
            }
        };
    }
}
