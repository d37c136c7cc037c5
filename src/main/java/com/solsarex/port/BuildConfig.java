package com.solsarex.port;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean PROFILE = false;
    public static final String APPLICATION_ID = "com.shadow.dbxvpc";
    public static final String GAME = "dbxvpc";
    public static final int VERSION_CODE = 146;
    public static final String VERSION_NAME = "0.1.46-teste";
    public static final String BUILD_TYPE = "release";
}
