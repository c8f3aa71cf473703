package com.quanetia.trainchinese.library;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quanetia.trainchinese.ru";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "trainchineseRussianGooglePlay";
  public static final int VERSION_CODE = 563;
  public static final String VERSION_NAME = "5.6.3";
  public static final int VARIANT = 27;
}
