package de.soltevo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
