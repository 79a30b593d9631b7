package com.soldarel.controls.spinner;

public final class BuildConfig
{
    public final static boolean DEBUG = true;
}
