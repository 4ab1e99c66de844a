package com.torvevan.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torvevan.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1973087;
  public static final String VERSION_NAME = "9.10.1 (197308)";
}
