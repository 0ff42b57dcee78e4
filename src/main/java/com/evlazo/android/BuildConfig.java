package com.evlazo.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean RELEASE_BUILD = true;
  public static final String APPLICATION_ID = "dk.waoo.multiscreen";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavourWaoo";
  public static final int VERSION_CODE = 330004576;
  public static final String VERSION_NAME = "3.54.1";
  public static final String GIT_HASH = "2790c8fc15d4596768c955c6a682a431f4a2a7f3";
  public static final String BUILD_TIME = "2024-03-14T12:20Z";
}
