// Stand-in for the AdFalcon SDK's logger: writes each message to android.util.Log.
package com.briletix.adfalcon.android.sdk;

import android.util.Log;

public class AdLogger {

	private static final String TAG = "AdFalcon";

	public static void verbose(String message) {
		Log.v(TAG, String.valueOf(message));
	}

	public static void debug(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	public static void info(String message) {
		Log.i(TAG, String.valueOf(message));
	}

	public static void warning(String message) {
		Log.w(TAG, String.valueOf(message));
	}

	public static void error(String message) {
		Log.e(TAG, String.valueOf(message));
	}
}
