/*
 * Turns the body map into a URL-encoded form entity on an entity-enclosing request and marks the
 * request with the form content type. Every map value must be a String, because each one is cast
 * before it is paired with its key.
 */
package com.ralravia.proserv.restclient;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends the body map as URL-encoded form fields.  Every value in the map is expected to be a String.
 */
public class FormRequestBody extends RequestBody {
    
    public static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

    public FormRequestBody(Map<String, Object> body) {
        super(body);
    }

    @Override
    public void addBodyToRequest(HttpEntityEnclosingRequest request) throws UnsupportedEncodingException {
        List<NameValuePair> formEntries = new ArrayList<>();
        
        final Map<String, Object> body = getBody();
        
        for (final String formField : body.keySet()) {
            // A value of any other type fails this cast with a ClassCastException.
            final String value = (String) body.get(formField);
            // Entries keep the iteration order of the caller's map, since getBody copies it into a
            // LinkedHashMap.
            formEntries.add(new BasicNameValuePair(formField, value));
        }
        
        request.setEntity(new UrlEncodedFormEntity(formEntries));
        
        // setHeader replaces any Content-Type already on the request, so this is the one that is
        // sent.
        request.setHeader("Content-Type", CONTENT_TYPE);
    }
    
    
    
}
