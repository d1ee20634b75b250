package com.ixsatro.wordtag;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
