package com.brirotro.sdk.interceptor;

import com.brirotro.sdk.model.Profile;

/** An interceptor whose work depends on the wearer's profile; DataChain hands it on. */
public interface ProfileListener {
    void setProfile(Profile profile);
}
