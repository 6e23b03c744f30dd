package com.lanrevik.googleplay.zombieminefield;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
