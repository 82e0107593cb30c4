/*
 * Holds the caller's body map for subclasses that each write it onto a request as an entity plus a
 * Content-Type header. getBody hands out a fresh copy in the source map's iteration order.
 */
package com.ralravia.proserv.restclient;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntityEnclosingRequest;

public abstract class RequestBody {
    private final Map<String, ?> bodyMap;
    
    public RequestBody(Map<String, ?> body) {
        bodyMap = body;
    }
    
    protected Map<String, Object> getBody() {
        return new LinkedHashMap<>(bodyMap);
    }
    
    public abstract void addBodyToRequest(HttpEntityEnclosingRequest request) throws UnsupportedEncodingException;
    
    
}
