// Stand-in for the ad SDK's start-up: keeps the application context and a started flag, loads no ads.
package com.solrirel.sdk;

import android.app.Activity;
import android.content.Context;

public class SdkInitializer {
    private static Context appContext;
    private static boolean started;

    public static void initialize(Context context, Activity activity) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void start() {
        started = appContext != null;
    }
}
