package com.dalrolor.mhls;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalrolor.mhls";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "YOUR_OAK_KEY";
  public static final String UTSVersion = "38344544443230";
  public static final int VERSION_CODE = 123;
  public static final String VERSION_NAME = "1.2.3";
}
