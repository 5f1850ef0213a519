package com.talrevex.graphview;

public final class BuildConfig {
    public static final boolean DEBUG = false;
	public static final String LIBRARY_PACKAGE_NAME = "com.talrevex.graphview";
	public static final String BUILD_TYPE = "release";
    public static final boolean IS_DEBUG = false;
}
