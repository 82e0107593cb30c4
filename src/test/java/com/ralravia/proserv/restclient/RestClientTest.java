/*
 * Runs RestClient against the echo service, which is started once on a free port, so each test
 * reads back exactly what the client sent: method, path, raw query, lower-cased headers and body.
 * The shared server and client are static and are set up before all tests and stopped after them.
 * Tests that need client-wide authentication build their own client on the same port, so the
 * shared one stays without it.
 */
package com.ralravia.proserv.restclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.ralravia.proserv.restclient.authentication.BasicAuthentication;
import com.ralravia.proserv.restclient.authentication.BearerAuthentication;
import com.ralravia.proserv.restclient.authentication.NoAuthentication;
import com.ralravia.proserv.restclient.authentication.TokenAuthentication;
import com.ralravia.proserv.restclient.stub.EchoService;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RestClientTest {

    private static HttpServer service;
    private static RestClient client;

    @BeforeAll
    static void startService() throws Exception {
        // Port 0 makes the server choose a free port, and the client then reads that port back
        // from the server's address.
        service = EchoService.start(0);
        client = new RestClient("http://localhost", service.getAddress().getPort());
    }

    @AfterAll
    static void stopService() {
        service.stop(0);
    }

    /**
     * The map is raw because Gson turns the echoed headers into lists of values, and lookups must
     * use lower-case names such as "x-trace".
     */
    private static Map headers(SimpleResponse response) {
        return (Map) response.getBodyAsMap().get("headers");
    }

    @Test
    void constructorRejectsBadPortEmptyHostAndHostWithoutScheme() {
        // Each case must fail at construction: port 0, a blank host, and a host with no scheme.
        assertThrows(IllegalArgumentException.class, () -> new RestClient("http://localhost", 0));
        assertThrows(IllegalArgumentException.class, () -> new RestClient("  ", 80));
        assertThrows(IllegalArgumentException.class, () -> new RestClient("localhost", 80));
    }

    @Test
    void getSendsQueryAndExtraHeaders() {
        SimpleResponse response = client.get("/items", Map.of("color", "dark red"), Map.of("X-Trace", "42"),
                false, null);

        Map echo = response.getBodyAsMap();
        assertEquals("GET", echo.get("method"));
        assertEquals("/items", echo.get("path"));
        // The echo reports the raw query, so this checks the exact encoding: the space in "dark
        // red" is sent as "+".
        assertEquals("color=dark+red", echo.get("query"));
        assertEquals(List.of("42"), headers(response).get("x-trace"));
    }

    @Test
    void postSendsMapAsJson() {
        SimpleResponse response = client.post("/items", Map.of("name", "Zoë", "tags", List.of("a", "b")), false);

        Map echo = response.getBodyAsMap();
        assertEquals("POST", echo.get("method"));
        assertEquals(List.of("application/json"), headers(response).get("content-type"));
        // The body is parsed back with Gson instead of being compared as text, because Map.of
        // fixes no key order; the "ë" checks that non-ASCII text survives the round trip.
        assertEquals(Map.of("name", "Zoë", "tags", List.of("a", "b")),
                new Gson().fromJson((String) echo.get("body"), Map.class));
    }

    @Test
    void postSendsFormWhenCallersContentTypeAsksForIt() {
        SimpleResponse response = client.post("/login", null,
                Map.of("Content-Type", FormRequestBody.CONTENT_TYPE), Map.of("user", "ann lee"), false, null);

        // With a form Content-Type the same kind of map goes out as key=value pairs instead of
        // JSON, and the caller's header arrives exactly once.
        assertEquals("user=ann+lee", response.getBodyAsMap().get("body"));
        assertEquals(List.of(FormRequestBody.CONTENT_TYPE), headers(response).get("content-type"));
    }

    @Test
    void clientWideAuthenticationIsSentUnlessTheRequestBringsItsOwn() {
        RestClient authenticated = new RestClient("http://localhost", client.getPort());
        authenticated.setAuthentication(new BasicAuthentication("user", "pass"));

        assertEquals(List.of("Basic dXNlcjpwYXNz"), headers(authenticated.get("/a")).get("authorization"));
        // The last argument is a per-request authentication that replaces the client-wide one:
        // Bearer replaces Basic, a token header leaves no Authorization header, and
        // NoAuthentication.INSTANCE removes it.
        assertEquals(List.of("Bearer tok"),
                headers(authenticated.get("/a", null, null, true, new BearerAuthentication("tok")))
                        .get("authorization"));

        Map tokenHeaders = headers(authenticated.post("/a", null, null, Map.of(), true,
                new TokenAuthentication("X-Api-Key", "k1")));
        assertEquals(List.of("k1"), tokenHeaders.get("x-api-key"));
        assertNull(tokenHeaders.get("authorization"));

        assertNull(headers(authenticated.get("/a", null, null, true, NoAuthentication.INSTANCE))
                .get("authorization"));
    }

    @Test
    void requestsWithoutAuthenticationSendNone() {
        RestClient authenticated = new RestClient("http://localhost", client.getPort());
        authenticated.setAuthentication(new BasicAuthentication("user", "pass"));

        // Passing false turns off the client-wide Basic authentication for this one request.
        assertNull(headers(authenticated.get("/a", false)).get("authorization"));
        // Asking for authentication with none set still performs the request
        SimpleResponse unset = client.get("/a");
        assertEquals(200, unset.getCode());
        assertNull(headers(unset).get("authorization"));
    }

    @Test
    void responseGivesCodeMessageBodyTextAndMap() {
        SimpleResponse response = client.get("/status");

        assertEquals(200, response.getCode());
        assertEquals("OK", response.getMessage());
        // Both body views must agree: the map equals the body text parsed by Gson.
        assertEquals(response.getBodyAsMap(), new Gson().fromJson(response.getBodyAsString(), Map.class));
        assertEquals("/status", response.getBodyAsMap().get("path"));
        // A reply with no body, such as 204 No Content, reads as an empty map
        assertEquals(Map.of(), new SimpleResponse(204, "No Content", "").getBodyAsMap());
    }

    @Test
    void failedRequestComesBackWithCodeMinusOneAndTheError() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket gives a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        SimpleResponse response = new RestClient("http://localhost", closedPort).get("/a");

        // The failure comes back as a response instead of an exception: code -1, the exception
        // message, a body of "Error: " plus that message, and an empty map.
        assertEquals(-1, response.getCode());
        assertTrue(response.getMessage().contains("refused"), response.getMessage());
        assertEquals("Error: " + response.getMessage(), response.getBodyAsString());
        assertEquals(Map.of(), response.getBodyAsMap());
    }
}
