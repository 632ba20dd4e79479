package org.melsavel.melsavel;

public final class BuildConfig {
  public static final String APPLICATION_ID = "org.melsavel.melsavel";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String MUSICAPI_CLIENT_ID = "";
  public static final int VERSION_CODE = 102410058;
  public static final String VERSION_NAME = "1.0.58";
}
