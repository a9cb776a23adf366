// Stand-in for the AdFalcon SDK's tracking event: a tracker URL and whether it has been fired.
package com.briletix.adfalcon.android.sdk.response;

public class TrackingEvent {

	private final String url;
	private volatile boolean fired;

	public TrackingEvent(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public boolean isFired() {
		return fired;
	}

	public void setFired(boolean fired) {
		this.fired = fired;
	}
}
