package com.brirotro.sdk.common;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.brirotro.sdk.common";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 481;
  public static final String VERSION_NAME = "1.3.1";
  public static final long buildTime = 1683633117630L;
}
