package ru.peldalor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selrimex.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "selrimex";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "2.2.0";
}
