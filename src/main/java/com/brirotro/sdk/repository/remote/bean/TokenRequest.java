package com.brirotro.sdk.repository.remote.bean;

/**
 * Body of the token request: the application's id and key and the client id that the SDK was
 * given (VitalClient.Builder's appId, appKey and id).
 */
public class TokenRequest {
    public final String appId;
    public final String appKey;
    public final String id;

    public TokenRequest(String appId, String appKey, String id) {
        this.appId = appId;
        this.appKey = appKey;
        this.id = id;
    }
}
