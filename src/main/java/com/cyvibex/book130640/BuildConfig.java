package com.cyvibex.book130640;

final public class BuildConfig {
	final public static boolean DEBUG = true;
}
