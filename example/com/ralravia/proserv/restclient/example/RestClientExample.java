/*
 * Builds one client with client-wide Basic authentication and prints three responses: a GET with
 * query parameters, a POST of a map, and a form POST that brings its own Bearer token instead.
 */
package com.ralravia.proserv.restclient.example;

import com.ralravia.proserv.restclient.RestClient;
import com.ralravia.proserv.restclient.SimpleResponse;
import com.ralravia.proserv.restclient.authentication.BasicAuthentication;
import com.ralravia.proserv.restclient.authentication.BearerAuthentication;

import java.util.Map;

/**
 * Runs a GET, a JSON POST and a form POST against a REST service, by default the stand-in of stubs/.
 * Arguments: [scheme+host] [port]
 */
public class RestClientExample {

    public static void main(String[] args) {
        String host = args.length > 0 ? args[0] : "http://localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;

        RestClient client = new RestClient(host, port);
        client.setAuthentication(new BasicAuthentication("demo", "secret"));

        print(client.get("/items", Map.of("color", "red", "size", "10"), true));

        print(client.post("/items", Map.of("name", "Lamp", "price", 25)));

        print(client.post("/login", null, Map.of("Content-Type", "application/x-www-form-urlencoded"),
                Map.of("user", "demo", "remember", "yes"), true, new BearerAuthentication("example-token")));
    }

    /**
     * Prints the response's own text and then its body parsed into a map.
     */
    private static void print(SimpleResponse response) {
        System.out.println(response);
        System.out.println("Body as map: " + response.getBodyAsMap());
        System.out.println();
    }
}
