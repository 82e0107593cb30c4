/*
 * Leaves requests unchanged; the shared INSTANCE serves wherever an Authentication is required but
 * none is wanted.
 */
package com.ralravia.proserv.restclient.authentication;

import org.apache.http.client.methods.HttpUriRequest;

public class NoAuthentication implements Authentication {

    public static final NoAuthentication INSTANCE = new NoAuthentication();

    @Override
    public void addAuthentication(HttpUriRequest method) {}

}
