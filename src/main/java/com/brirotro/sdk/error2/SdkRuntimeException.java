package com.brirotro.sdk.error2;

/**
 * <p>
 * SDK Runtime Exception
 * <p>
 *
 */
public class SdkRuntimeException extends RuntimeException {
    /**
     * This no-argument form leaves the message null.
     */
    public SdkRuntimeException() {
    }

    public SdkRuntimeException(String msg) {
        super(msg);
    }
}
