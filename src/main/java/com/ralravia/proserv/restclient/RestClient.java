/*
 * Builds and runs GET and POST requests against one fixed scheme, host and port, and returns the
 * status code, reason phrase and body as a SimpleResponse. Every public call ends in doRequest. It
 * opens a new default HttpClient, and completeBuildingRequest then sets the URI, query string,
 * standard headers, caller headers, body and authentication, in that order. The response body is
 * then read in full. Exceptions are logged and folded into the returned response rather than
 * thrown. An Authentication stored with setAuthentication is used by calls that ask for
 * authentication but pass none of their own.
 */
package com.ralravia.proserv.restclient;

import com.ralravia.proserv.restclient.authentication.Authentication;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RestClient {
    private static final Logger LOG = LogManager.getLogger();
    
    private final String host;
    /**
     * Validated as at least 1 and placed in every request URI.
     */
    private final int port;
    
    // Client default authentication information
    private Authentication authentication;

    /**
     * The port is checked before the host, and the trace line is written before either check, so
     * invalid arguments are still logged.
     */
    public RestClient(String host, int port) {
        LOG.trace(String.format("RestClient created: Host: %s, Port: %d", host, port));
        if (port < 1) {
            throw new IllegalArgumentException("The port must be greater than or equal to 1");
        }
        if (null == host || 0 == host.trim().length()) {
            throw new IllegalArgumentException("The host must not be null or empty.");
        }
        // The text before "://" becomes the URI scheme and the text after it the URI host.
        if (!host.contains("://")) {
            throw new IllegalArgumentException("The host must contain a scheme");
        }
        this.host = host;
        this.port = port;
    }
    
    /**
     * A GET never carries a body, since null is passed through. The query and headers maps may be
     * null, and null means "none".
     */
    public SimpleResponse get(String endpoint, Map<String, String> query, Map<String, String> headers,
            boolean do_authentication, Authentication auth_parameters) {
        
        LOG.trace(String.format("RestClient GET called: [%s Q: %s H: %s A: %b]", endpoint,
                (null != query ? query.toString() : ""), (null != headers ? headers.toString() : ""),
                do_authentication));
        // The request is created without a URI; completeBuildingRequest sets it.
        return doRequest(new HttpGet(), endpoint, query, headers, null, do_authentication, auth_parameters);
    }
    
    /**
     * Requests authentication with no per-call parameters, so the client's stored Authentication
     * is used when one is set.
     */
    public SimpleResponse get(String endpoint) {
        return get(endpoint, null, null, true, null);
    }
    
    public SimpleResponse get(String endpoint, boolean do_authentication) {
        return get(endpoint, null, null, do_authentication, null);
    }
    
    public SimpleResponse get(String endpoint, Map<String, String> query, boolean do_authentication) {
        return get(endpoint, query, null, do_authentication, null);
    }
    
    /**
     * A null body sends no entity, but the request keeps the standard JSON Content-Type header.
     */
    public SimpleResponse post(String endpoint, Map<String, String> query, Map<String, String> headers,
            Map<String, Object> body, boolean do_authentication, Authentication auth_parameters) {
        
        LOG.trace(String.format("RestClient POST called: [%s Q: %s H: %s B: %s A: %b]", endpoint,
                (null != query ? query.toString() : ""), (null != headers ? headers.toString() : ""),
                (null != body ? body.toString() : ""), do_authentication));
        return doRequest(new HttpPost(), endpoint, query, headers, body, do_authentication, auth_parameters);
    }
    
    /**
     * Same defaults as the one-argument get: authentication on, stored credentials used if
     * present.
     */
    public SimpleResponse post(String endpoint, Map<String, Object> body) {
        return post(endpoint, null, null, body, true, null);
    }
    
    public SimpleResponse post(String endpoint, Map<String, Object> body, boolean do_authentication) {
        return post(endpoint, null, null, body, do_authentication, null);
    }
    
    protected SimpleResponse doRequest(HttpUriRequest request, String endpoint,
            Map<String, String> query, Map<String, String> headers,
            Map<String, Object> body, boolean do_authentication, Authentication auth_parameters) {
        LOG.trace("Starting Request");
        // -1 marks "no status received"; it survives only when an exception occurs before the
        // status line is read.
        int statusCode = -1;
        String statusMessage = "";
        String responseBody = "";
        
        // A fresh client is created and closed per call, so no connections are reused between
        // requests.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            completeBuildingRequest(request, endpoint, query, headers, body, do_authentication, auth_parameters);
            // Reading the entity for this log line does not use it up, because the String-based
            // entities set by the body classes can be read again when the request executes.
            LOG.debug(String.format("%s %s [H: %s] {B: %s}", request.getMethod(), request.getURI(),
                    Arrays.stream(request.getAllHeaders())
                            .map(h -> h.getName() + ": " + h.getValue())
                            .collect(Collectors.joining(", ")),
                    (request instanceof HttpEntityEnclosingRequest
                            && null != ((HttpEntityEnclosingRequest)request).getEntity())
                    ? IOUtils.toString(((HttpEntityEnclosingRequest)request)
                    .getEntity().getContent(), ContentType.getOrDefault(((HttpEntityEnclosingRequest)request).getEntity())
                    .getCharset()) : ""));
            // Perform the request and close the response
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                statusCode = response.getStatusLine().getStatusCode();
                statusMessage = response.getStatusLine().getReasonPhrase();
                // getOrDefault tolerates a missing entity, which is the case for responses without
                // a body.
                Charset charset = ContentType.getOrDefault(response.getEntity()).getCharset();

                // Responses such as 204 No Content carry no entity
                responseBody = null != response.getEntity()
                        ? IOUtils.toString(response.getEntity().getContent(), charset) : "";
                LOG.debug(String.format("[%s] %d: %s", statusMessage, statusCode, responseBody));
            }
        } catch (Exception e) {
            // Every exception lands here: URI building errors, I/O failures and runtime errors
            // alike. The caller learns of them only through the SimpleResponse.
            LOG.error(e.getMessage(), e);
            // For an exception with no message this is null, and the body becomes "Error: null".
            statusMessage = e.getMessage();
            responseBody = String.format("Error: %s", e.getMessage());
        }
        
        return new SimpleResponse(statusCode, statusMessage, responseBody);
    }
    
    /**
     * The order of steps matters. The URI must exist before the query is added, because the query
     * is built from the request URI. Standard headers go before caller headers, so a caller's
     * Content-Type is the last one and drives the body choice. Authentication runs after
     * everything else.
     */
    protected void completeBuildingRequest(HttpUriRequest request, String endpoint,
            Map<String, String> query, Map<String, String> headers,
            Map<String, Object> body, boolean do_authentication, Authentication auth_parameters)
            throws URISyntaxException, IOException {
        LOG.trace("Starting completeBuildingRequest");
        // Build full URI
        URI uri = buildAddress(endpoint);
        ((HttpRequestBase)request).setURI(uri);
        LOG.debug(String.format("URI: %s", request.getURI().toString()));
        
        // Add query string to URI and request
        if (query != null) {
            addQueryStringToRequest(request, query);
        }
        
        // Add standard headers to the request
        addStandardHeadersToRequest(request);
        
        if (headers != null) {
            // addHeader appends rather than replaces, so a caller Content-Type sits beside the
            // standard one until the body step removes both.
            addHeadersToRequest(request, headers);
        }
        
        // GET is not entity-enclosing, so any body is ignored for it; a POST with a null body
        // skips this block.
        if (request instanceof HttpEntityEnclosingRequest && body != null) {
            LOG.trace("Request has a body.");
            // Add provided body contents to the request; a caller-supplied Content-Type follows the standard one
            final String contentType = request.getLastHeader("Content-Type").getValue();
            // The body sets the one Content-Type that is sent; setHeader alone would replace only the first
            request.removeHeaders("Content-Type");

            RequestBody requestBody = null;

            LOG.trace(String.format("Content type: %s", contentType));
            // Exact string match on the last Content-Type. If the caller headers hold
            // {"Content-Type": "application/x-www-form-urlencoded"}, a form body is built. The
            // standard "application/json", or any other value such as the same form type with ";
            // charset=UTF-8", gives JSON.
            if (FormRequestBody.CONTENT_TYPE.equals(contentType)) {
                requestBody = new FormRequestBody(body);
            } else {
                requestBody = new JsonRequestBody(body);
            }

            // Since all Content-Type headers were removed above, the header set by the body class
            // is the only one sent.
            addBodyToRequest((HttpEntityEnclosingRequest) request, requestBody);
        }
        
        // Precedence is per-call parameters, then the stored client Authentication, then none. A
        // missing Authentication only logs and does not stop the request.
        if (do_authentication) {
            LOG.trace("Intent is to do authentication.");
            if (auth_parameters != null) {
                LOG.debug("Request-specific authentication present");
                // Use the request-specific authentication parameters
                addAuthenticationToRequest(request, auth_parameters);
                
            } else if (authentication != null) {
                LOG.debug("Use client-cached authentication");
                // Use cached authentication parameters
                addAuthenticationToRequest(request);
            } else {
                // A request was made to perform authentication but request-specific and 
                // cached authentication was not present.
                // In this case we put out a warning to the user but proceed with the request because
                // this could result in a successful request via the use of another authentication
                // mechanism (e.g. SSL Certificate) then listed it in a previous step or is part of
                // the request URI.
                LOG.info("RestClient: A request was made asking to use Authentication but no Authentication parameters provided.");
                LOG.info("RestClient: Performing request anyway.");
            }
        }
    }
    
    private URI buildAddress(String endpoint) throws URISyntaxException {
        LOG.trace(String.format("Building address for endpoint \"%s\"", endpoint));
        // Index 0 is the scheme and index 1 the host name; any further pieces are ignored.
        String[] hostPart = host.split("://");
        return new URIBuilder()
                .setScheme(hostPart[0])
                .setHost(hostPart[1])
                .setPort(port)
                .setPath(endpoint)
                .build();
        
    }
    
    /**
     * Reached only when the stored authentication was checked to be non-null.
     */
    private void addAuthenticationToRequest(HttpUriRequest request) {
        LOG.trace("Adding cached authentication to the request.");
        addAuthenticationToRequest(request, authentication);
    }
    
    /**
     * The parameters must be non-null, since toString is called for the log; both callers check
     * this first.
     */
    private void addAuthenticationToRequest(HttpUriRequest request, Authentication auth_parameters) {
        LOG.trace(String.format("Adding Authentication to the request: %s", auth_parameters.toString()));
        auth_parameters.addAuthentication(request);
    }
    
    /**
     * Added to every request, GET included. The JSON Content-Type is the default that selects a
     * JSON body unless the caller supplies another.
     */
    private void addStandardHeadersToRequest(HttpUriRequest request) {
        request.addHeader("Content-Type", "application/json");
        request.addHeader("Accept", "application/json");
        request.addHeader("Accept-Encoding", "gzip;q=1.0,deflate;q=0.6,identity;q=0.3");
        request.addHeader("User-Agent", "Nuix REST Client");
        
        LOG.trace(String.format("Standard Headers added to Request: %s",
                Arrays.stream(request.getAllHeaders())
                .map(h -> h.getName() + ":" + h.getValue())
                .collect(Collectors.joining(", "))));
    }
    
    private void addHeadersToRequest(HttpUriRequest request, Map<String, String> headers) {
        // Headers are appended in the map's iteration order, so a name already present gains a
        // second value rather than being replaced.
        for (String header : headers.keySet()) {
            String value = headers.get(header);
            request.addHeader(header, value);
        }
        LOG.trace(String.format("Additional Headers added to Request: %s",
                Arrays.stream(request.getAllHeaders())
                .map(h -> h.getName() + ":" + h.getValue())
                .collect(Collectors.joining(", "))));
    }
    
    /**
     * Add the appropriate body, by delegating to the actual RequestBody implementation
     * @param request The request to which to add a body.
     * @param body A RequestBody object that will be used to add the body to the request.
     * @throws IOException If an issue occurs creating an input stream to the request.
     */
    private void addBodyToRequest(HttpEntityEnclosingRequest request, RequestBody body) throws IOException {
        // completeBuildingRequest always passes a body object; the null check only guards direct
        // callers.
        if (body != null) {
            body.addBodyToRequest(request);

            // The format arguments are evaluated even when trace is off, so the entity is read
            // here on every call. This works only because the entities can be read more than once.
            LOG.trace(String.format("Body added to request: %s",
                    IOUtils.toString(request.getEntity().getContent(), ContentType
                            .getOrDefault(request.getEntity()).getCharset())));
        }
    }
    
    /**
     * For example, {"page": "2", "size": "10"} is appended as ?page=2&size=10 in map order, added
     * to whatever path the URI already has.
     */
    private void addQueryStringToRequest(HttpUriRequest request, Map<String, String> query) throws URISyntaxException {
        List<NameValuePair> queryParams = new ArrayList<>();
        for (String parameter : query.keySet()) {
            String value = query.get(parameter);
            BasicNameValuePair queryParam = new BasicNameValuePair(parameter, value);
            queryParams.add(queryParam);
        }
        // The builder starts from the URI already set from the endpoint, so scheme, host, port and
        // path are kept and the parameters are appended.
        URI uri = new URIBuilder(request.getURI())
                .addParameters(queryParams)
                .build();
        ((HttpRequestBase)request).setURI(uri);
        LOG.trace(String.format("Query added to URI (%s)", request.getURI().getQuery()));
    }
    
    public String getHost() {
        return host;
    }
    
    public int getPort() {
        return port;
    }
    
    public Authentication getAuthentication() {
        return authentication;
    }
    
    /**
     * Stored for later calls that ask for authentication without their own parameters; passing
     * null makes those calls run unauthenticated.
     */
    public void setAuthentication(Authentication authentication) {
        this.authentication = authentication;
    }
}
