package com.brivatia.cinemaworld;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brivatia.cinemaworld";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.5.3.5";
  public static final int VERSION_CODE = 1535;
}
