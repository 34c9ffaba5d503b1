package com.cydanex.hub;

/**
 * Build-time config.
 * Use isso de QUALQUER lugar do código Java pra pegar a versão, build number,
 * applicationId, etc.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cydanex.hub";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.1.18";
  public static final int VERSION_CODE = 20;

  public static final String API_BASE = "https://api.example";
  public static final boolean ADS_DEMO = false;
}
