package com.ralravia.proserv.restclient;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Map;

public class SimpleResponse {
    private final int code;
    private final String message;
    private final Map bodyAsMap;
    private final String bodyAsString;
    
    protected SimpleResponse(int code, String message, String body) {
        this.code = code;
        this.message = message;
        this.bodyAsString = body;
        Gson gson = new Gson();
        Map translatedMap = null;
        
        // It is possible for the JSON conversion to throw an exception if the JSON body
        // was malformed or invalid.  Because the user may still need information from the
        // response we go ahead and allow them to still use the body string.  See the
        // documentation to Gson and fromJson for more information.
        try {
            translatedMap = gson.fromJson(body, Map.class);
        } catch (JsonSyntaxException e) {
            translatedMap = Map.of();
        }
        
        // fromJson gives null for an empty body, such as a 204 No Content reply
        this.bodyAsMap = null != translatedMap ? translatedMap : Map.of();
    }
    
    @Override
    public String toString() {
        return "SimpleResponse: [" + getCode() + "] \"" + getMessage() + "\": Body {" + getBodyAsString() +"}";
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Map getBodyAsMap() {
        return bodyAsMap;
    }
    
    public String getBodyAsString() {
        return bodyAsString;
    }
}
