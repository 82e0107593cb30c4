package com.ralravia.proserv.restclient;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.entity.StringEntity;

/**
 * Sometimes having a JSON body is what a service desires.  So having a Map to JSON is needed. 
 */
public class JsonRequestBody extends RequestBody {
    
    public static final String CONTENT_TYPE = "application/json";

    public JsonRequestBody(Map<String, ?> body) {
        super(body);
    }

    @Override
    public void addBodyToRequest(HttpEntityEnclosingRequest request) throws UnsupportedEncodingException {
        final String jsonString = new Gson().toJson(getBody(), Map.class);
        final StringEntity stringBody = new StringEntity(jsonString, StandardCharsets.UTF_8);
        
        // Include our request body with the request
        request.setEntity(stringBody);
        
        // Indicate we are posting JSON to the server
        request.setHeader("Content-Type", CONTENT_TYPE);
    }
    
}
