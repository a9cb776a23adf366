package com.solrirel;

/** A fragment that MainActivity tells when a "reload_listing" intent arrives. */
public interface Callback {
    /**
     * Called from MainActivity.onNewIntent on the main thread, and only on the fragment shown at
     * that moment.
     */
    void onComplete();
}
