// Stand-in for the banner ad SDK's logger: writes to android.util.Log; debug() only marks a step, in debug builds.
package com.cyvibex.book130640;

import android.util.Log;

final class Logger {

    private static final String TAG = "BannerAd";

    private Logger() {
    }

    static void debug() {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "");
        }
    }

    static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    static void warn(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    static void warn(String message, Throwable t) {
        Log.w(TAG, String.valueOf(message), t);
    }

    static void error(String message, Throwable t) {
        Log.e(TAG, String.valueOf(message), t);
    }
}
