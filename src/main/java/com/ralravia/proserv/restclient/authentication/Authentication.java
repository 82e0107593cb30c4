package com.ralravia.proserv.restclient.authentication;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * allows for different styles of authentication,
 * token, basic, or even no authentication
 */
public interface Authentication {

    /**
     * Implementations add their credentials to the given request as headers, or add nothing.
     */
    void addAuthentication(HttpUriRequest method);

}
