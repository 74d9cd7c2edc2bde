package com.melbeto.reminder;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melbeto.reminder";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.4.14.0";
  public static final int VERSION_CODE = 155;
}
