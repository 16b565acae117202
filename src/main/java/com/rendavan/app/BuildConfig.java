package com.rendavan.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.rendavan.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 153;
    public static final String VERSION_NAME = "2.0.7";
    public static final String UPDATE_URL = "https://www.vendor.example/updates/latest.json";
}
