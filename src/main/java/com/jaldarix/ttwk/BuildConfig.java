package com.jaldarix.ttwk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.xiaonengtech.ttwk.bj.hwzx";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavor_bj_hwzx";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "2.4.1";
  public static final String NETWORK_BASE_URL = "https://api.service.example";

  public static final boolean FEATURE_DEL_ACCOUNT = false;
}
