package com.torletor.qqtang.mobile;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.torletor.qqtang.mobile";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 200501;
    public static final String VERSION_NAME = "2.0.5-A";
}
