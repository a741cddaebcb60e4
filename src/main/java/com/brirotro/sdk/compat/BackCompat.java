/*
 * Casts any object to the platform's back-navigation callback type, with no check.
 */
package com.brirotro.sdk.compat;

import android.window.OnBackInvokedCallback;

public final class BackCompat {
    public static OnBackInvokedCallback asBackCallback(Object value) {
        return (OnBackInvokedCallback) value;
    }
}
