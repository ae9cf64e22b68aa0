package com.lanlalix.call;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanlalix.call";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "1.1.9";
  public static final String UTSVersion = "32433232343344";
  public static final String OAK = "OAK_PLACEHOLDER";
}
