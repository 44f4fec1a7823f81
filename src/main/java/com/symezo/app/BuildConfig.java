package com.symezo.app;

public final class BuildConfig {

    /**
     * آدرس وب‌اپ.
     */
    public static final String BASE_URL = "https://webapp.example/";

    public static final int VERSION_CODE = 8;
    public static final String VERSION_NAME = "1.0.7";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
    public static final boolean DEBUG = false;
    public static final boolean SELF_UPDATE = true;
    public static final String APPLICATION_ID = "com.symezo.app";
}
