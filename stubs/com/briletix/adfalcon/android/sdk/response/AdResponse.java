// Stand-in for the AdFalcon SDK's parsed ad response: holds the ad's tracking events.
package com.briletix.adfalcon.android.sdk.response;

import java.util.List;

public class AdResponse {

	private final List<TrackingEvent> trackingEvents;

	public AdResponse(List<TrackingEvent> trackingEvents) {
		this.trackingEvents = trackingEvents;
	}

	public List<TrackingEvent> getTrackingEvents() {
		return trackingEvents;
	}
}
