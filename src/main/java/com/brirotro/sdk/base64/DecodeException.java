/*
 * Unchecked error raised when Base64 decoding fails.
 */
package com.brirotro.sdk.base64;

public class DecodeException extends IllegalStateException {

    public DecodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
