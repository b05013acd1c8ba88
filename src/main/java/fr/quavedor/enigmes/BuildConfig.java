package fr.quavedor.enigmes;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
