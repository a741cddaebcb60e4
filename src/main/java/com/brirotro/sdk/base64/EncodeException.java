/*
 * Unchecked error raised when Base64 encoding fails.
 */
package com.brirotro.sdk.base64;

public class EncodeException extends IllegalStateException {

    public EncodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
