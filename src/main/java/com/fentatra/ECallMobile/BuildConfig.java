package com.fentatra.ECallMobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fentatra.medicareplusmobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "medicareplus";
  public static final int VERSION_CODE = 72;
  public static final String VERSION_NAME = "1.0.72";
}
