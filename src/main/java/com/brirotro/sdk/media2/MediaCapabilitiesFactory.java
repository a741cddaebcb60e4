/*
 * Creates new Android ApplicationMediaCapabilities builders through one static method; holds no
 * state.
 */
package com.brirotro.sdk.media2;

import android.media.ApplicationMediaCapabilities;

public final class MediaCapabilitiesFactory {

    public static ApplicationMediaCapabilities.Builder newBuilder() {
        return new ApplicationMediaCapabilities.Builder();
    }

}
