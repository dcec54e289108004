package com.welremex.tessa.demo;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.welremex.tessa.taxi_toulouse";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "toulouseProd";
  public static final int VERSION_CODE = 317;
  public static final String VERSION_NAME = "4.0.2";
  public static final String FLAVOR_buildtype = "prod";
  public static final boolean IS_IN_DEBUG = false;
  public static final String SERVER_HOST_NAME = "https://booking.example";
  public static final String FLAVOR_company = "toulouse";
  public static final String AUTH_HOST_NAME = System.getProperty("allexi.auth.url", "https://auth.example/auth/realms");
  public static final String CGU = "https://booking.example/cgu";
  public static final String CLIENT_ID = "YOUR_CLIENT_ID";
  public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
  public static final int DEFAULT_THEME = -1;
  public static final String DOMAIN_ID = "sampletaxi";
  public static final String HUB_HOST_NAME = "https://hub-api.example";
  public static final boolean IS_SSO = false;
  public static final String PRIVACY_POLICY = "https://booking.example/politique-de-confidentialite";
  public static final String ROYAUME = "sampletaxi";
  public static final int APP_LEVEL = 2;
}
