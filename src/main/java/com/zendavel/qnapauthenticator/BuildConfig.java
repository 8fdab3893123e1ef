package com.zendavel.qnapauthenticator;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zendavel.qnapauthenticator";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavorPublish";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "1.3.7.1109";
}
