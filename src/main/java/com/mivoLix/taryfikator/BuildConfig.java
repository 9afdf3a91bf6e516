package com.mivoLix.taryfikator;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
