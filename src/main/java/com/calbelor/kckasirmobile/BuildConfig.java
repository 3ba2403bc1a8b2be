package com.calbelor.kckasirmobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calbelor.kckasirstok";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "stok";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.0.7";
  public static final String HEALTH_APP = "KC Kasir Selling";
  public static final String HEALTH_PATH = "/api/selling/health";
  public static final String HOME_PATH = "/stock/";
}
