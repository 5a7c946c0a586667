package br.com.lordetia.esmeralda;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "br.com.lordetia.esmeralda";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 242;
  public static final String VERSION_NAME = "1.102.0";
  // Fields from build type: release
  public static final String WEB_URL = "https://www.vendor.example";
  public static final String WEBSERVICE_URL = "https://ws.vendor.example";
}
