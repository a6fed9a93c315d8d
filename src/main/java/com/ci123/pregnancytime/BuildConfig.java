package com.ci123.pregnancytime;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
