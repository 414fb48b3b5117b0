package com.dorlalor.cinema;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorlalor.cinema";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1032;
  public static final String VERSION_NAME = "1.0.17";
  public static final Boolean ENABLE_ADULT_CONTENT = false;
}
