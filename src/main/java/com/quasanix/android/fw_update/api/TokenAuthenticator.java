/*
 * OkHttp interceptor that adds the header "Authorization: Token " followed by the token to every
 * request passing through it. The token is fixed when the interceptor is built.
 */
package com.quasanix.android.fw_update.api;

import okhttp3.Interceptor;
import okhttp3.Response;

import java.io.IOException;

public class TokenAuthenticator implements Interceptor {

    private static final String AUTH_HEADER_NAME = "Authorization";

    private static final String AUTH_HEADER_PREFIX = "Token ";

    private final String token;

    public TokenAuthenticator(String token) {
        this.token = token;
    }

    /**
     * header() replaces any Authorization value already on the request rather than adding a second
     * one.
     */
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // Rebuilds the outgoing request with the token authorization header added
        return chain.proceed(chain.request()
                .newBuilder()
                .header(AUTH_HEADER_NAME, AUTH_HEADER_PREFIX.concat(token))
                .build());
    }
}
