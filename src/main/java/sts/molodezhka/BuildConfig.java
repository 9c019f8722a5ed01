package sts.molodezhka;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
