package sts.molodezhka.helpers.loader.cache;

public class BuildConfig {
    public static boolean DEBUG = true;
}
