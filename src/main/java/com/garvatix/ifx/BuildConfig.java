package com.garvatix.ifx;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dralevan.investforex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ally";
  public static final int VERSION_CODE = 22128;
  public static final String VERSION_NAME = "@string/version";
}
