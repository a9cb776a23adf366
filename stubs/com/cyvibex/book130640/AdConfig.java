// Stand-in for the banner ad SDK's settings: the listener and test mode that new banner views read.
package com.cyvibex.book130640;

public final class AdConfig {

    private static AdListener adListener;
    private static boolean testMode;

    private AdConfig() {
    }

    public static AdListener getAdListener() {
        return adListener;
    }

    public static boolean isTestMode() {
        return testMode;
    }
}
