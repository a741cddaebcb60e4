package com.brirotro.sdk.u5;

/**
 * Stand-in for the AM5 band SDK (not served by any registry): a found band, with its type name
 * and its MAC address.
 */
public class vva {

    public String vva;

    public String vvb;

    public vva(String type, String mac) {
        this.vva = type;
        this.vvb = mac;
    }
}
