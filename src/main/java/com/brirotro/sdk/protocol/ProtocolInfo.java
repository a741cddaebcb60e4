package com.brirotro.sdk.protocol;

/**
 * Basic information of the protocol
 */
public interface ProtocolInfo {

    /**
     * Get the protocol name
     *
     * @return this protocol name
     */
    String getName();

    /**
     * Get the protocol codes
     *
     * @return array of protocol codes
     */
    int[] getCodes();
}
