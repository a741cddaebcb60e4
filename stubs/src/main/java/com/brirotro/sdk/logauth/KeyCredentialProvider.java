package com.brirotro.sdk.logauth;

/**
 * Stand-in for the cloud log service client (an outside library that no registry serves): the
 * access key pair that the client signs its requests with.
 */
public class KeyCredentialProvider {
    public final String accessKeyId;
    public final String accessKeySecret;

    public KeyCredentialProvider(String accessKeyId, String accessKeySecret) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
    }
}
