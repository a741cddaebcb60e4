package com.brirotro.sdk.error2;

/**
 * <p>
 * SDK Exception
 * <p>
 *
 */
public class SdkException extends Exception {

    /**
     * There is only a message constructor, so a wrapped cause is not kept.
     */
    public SdkException(String message) {
        super(message);
    }

}
