package com.veryfit.multi.nativeprotocol;

/**
 * Stand-in for the Veryfit watch SDK's native protocol class, of which the watch callbacks use
 * only the flag that tells whether a protocol exchange is running.
 */
public class Protocol {

    /** True while a protocol exchange runs. */
    public static boolean isRunning;
}
