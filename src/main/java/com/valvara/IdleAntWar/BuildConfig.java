package com.valvara.IdleAntWar;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valvara.IdleAntWar";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "10.19";
  public static final int VERSION_CODE = 204;
}
