package com.soldarel.pills;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
