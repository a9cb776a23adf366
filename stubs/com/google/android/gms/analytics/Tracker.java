// Stand-in for the analytics service's tracker: keeps the three switches the app turns on, reports nothing.
package com.google.android.gms.analytics;

public class Tracker {
    private final String trackingId;
    private boolean first;
    private boolean second;
    private boolean third;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void a(boolean enabled) {
        first = enabled;
    }

    public void b(boolean enabled) {
        second = enabled;
    }

    public void c(boolean enabled) {
        third = enabled;
    }
}
