/*
 * Contract for any component that can raise or clear an alert signal.
 */
package com.brirotro.sdk.alert3;

public interface AlertController {
    void clearAlert();
    void raiseAlert();
}
