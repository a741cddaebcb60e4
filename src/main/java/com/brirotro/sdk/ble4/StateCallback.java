package com.brirotro.sdk.ble4;

/**
 * Single-method listener that receives a state change as an int.
 */
public interface StateCallback {

    public void onStateChanged(int state);

}
