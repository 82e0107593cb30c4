/*
 * Adds an Authorization header of the form "Bearer " plus the stored token to each request,
 * sending the token unchanged.
 */
package com.ralravia.proserv.restclient.authentication;

import org.apache.http.client.methods.HttpUriRequest;

public class BearerAuthentication implements Authentication {

    private final String token;

    public BearerAuthentication(String token){
        this.token = token;
    }

    @Override
    public void addAuthentication(HttpUriRequest method) {
        method.addHeader("Authorization" ,"Bearer "+token);
    }

}
