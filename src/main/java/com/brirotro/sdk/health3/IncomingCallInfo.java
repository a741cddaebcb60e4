package com.brirotro.sdk.health3;

import java.io.Serializable;

/**
 * Caller shown by the watch on an incoming call.
 */
public class IncomingCallInfo implements Serializable {

    public String name;
    public String number;
}
