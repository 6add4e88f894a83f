package com.quadanix.server;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String APPLICATION_ID = "com.quadanix.server";

    public static final String BUILD_TYPE = "debug";

    public static final String VERSION_NAME = "0.8.0-dev";

    public static final int VERSION_CODE = 13;
}
