package com.evlazo.fokusonlibrary.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.evlazo.fokusonlibrary.android";
  public static final String BUILD_TYPE = "release";

  // BUILD-TIME
  public static final String BUILD_TIME_LIBRARY = "2024-03-14T12:20Z";
}
