/*
 * Build-time constants for this module: a release, non-debug build, with its flavor, package name,
 * version name and timestamp.
 */
package com.brirotro.sdk.ble;

public final class BuildConfig2 {

  public static final boolean DEBUG = false;

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "esphd";

  public static final String PACKAGE_NAME = "com.zendatro.whealthService";

  public static final long VERSION_TIMESTAMP = 1660529297L;

  public static final String VERSION_NAME = "2.6.4";
}
