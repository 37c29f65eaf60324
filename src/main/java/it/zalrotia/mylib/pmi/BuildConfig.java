package it.zalrotia.mylib.pmi;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
