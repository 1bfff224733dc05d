package com.torvalia.kingchi;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.torvalia.kingchi.sign.dev";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "signDev";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.3(SIGN) Demo";
  public static final String PAGE_URL = "https://app.example/sign";
}
