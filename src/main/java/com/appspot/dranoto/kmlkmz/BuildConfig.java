package com.appspot.dranoto.kmlkmz;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
