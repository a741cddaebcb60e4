/*
 * Holds one Version, parsed once at class load from fixed strings, and returns that same shared
 * instance from every version() call.
 */
package com.brirotro.sdk.config2;

import com.brirotro.sdk.core.Version;
import com.brirotro.sdk.core.Versioned;
import com.brirotro.sdk.coreutil.VersionUtil;

/**
 * Version information for Jackson data binding package.
 */
public final class DatabindVersion implements Versioned {
    public final static Version VERSION = VersionUtil.parseVersion("2.7.0",
            "com.fasterxml.jackson.core", "jackson-databind");

    @Override
    public Version version() {
        return VERSION;
    }
}
