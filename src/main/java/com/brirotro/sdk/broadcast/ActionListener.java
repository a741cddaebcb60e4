/*
 * Argument-free callback; LocaleChangedReceiver calls it on each locale-change broadcast.
 */
package com.brirotro.sdk.broadcast;

public interface ActionListener {

    void onAction();
}
