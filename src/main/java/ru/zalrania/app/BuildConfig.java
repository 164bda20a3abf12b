package ru.zalrania.app;

/** Автосгенерировано. */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.zalrania.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "0.4.2";
  public static final String API_BASE = "https://app.sample-service.example";
  public static final String SITE_HOST = "sample-service.example";
}
