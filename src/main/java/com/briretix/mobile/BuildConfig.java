package com.briretix.mobile;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.briretix.mobile";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "clientViewTrade";
    public static final int VERSION_CODE = 95;
    public static final String VERSION_NAME = "1.24.2d";
    public static final long BUILDTIMESTAMP = 1614131523322L;
    public static final boolean notification = true;
}
