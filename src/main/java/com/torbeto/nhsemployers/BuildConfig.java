package com.torbeto.nhsemployers;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
