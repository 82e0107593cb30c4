/*
 * Builds the HTTP Basic Authorization header value once, at construction, and adds it to each
 * request passed in.
 */
package com.ralravia.proserv.restclient.authentication;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.methods.HttpUriRequest;

public class BasicAuthentication implements Authentication {

    private final String encodedAuthorization;

    public BasicAuthentication( String user, String pass ){
        String unencodedAuthorization = user+":"+pass;
        // User and password are joined by a colon, so user "a" and pass "b" give "a:b", encoded as
        // "YTpi".
        byte[] encodedAuthBytes = Base64.encodeBase64(unencodedAuthorization.getBytes(StandardCharsets.ISO_8859_1));
        encodedAuthorization = new String(encodedAuthBytes);
    }

    @Override
    public void addAuthentication(HttpUriRequest method) {
        method.addHeader("Authorization" ,"Basic "+encodedAuthorization);
    }
}
