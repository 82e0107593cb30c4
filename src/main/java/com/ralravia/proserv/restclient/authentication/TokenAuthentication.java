/*
 * Adds one header whose name and value are both supplied by the caller, for APIs that expect a
 * token under their own header name.
 */
package com.ralravia.proserv.restclient.authentication;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Adds:
 * {field}: {token}
 */
public class TokenAuthentication implements Authentication {

    private final String tokenField;
    private final String token;

    public TokenAuthentication(String field, String token){
        tokenField = field;
        this.token = token;
    }

    @Override
    public void addAuthentication(HttpUriRequest method) {
        method.addHeader(tokenField ,token);
    }
}
