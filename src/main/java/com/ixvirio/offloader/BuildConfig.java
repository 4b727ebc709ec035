package com.ixvirio.offloader;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
