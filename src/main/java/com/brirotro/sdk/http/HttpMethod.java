package com.brirotro.sdk.http;

/**
 * HTTP request methods.
 */
public enum HttpMethod { DELETE,GET, HEAD, POST, PUT, OPTIONS;
    /**
     * The constants carry no state, so the constructor does nothing.
     */
    private HttpMethod() {}
}
