package com.tortemex.selfdriving;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
