package com.briletix.adfalcon.android.sdk.helper;

import android.content.Context;
import android.webkit.WebView;

import com.briletix.adfalcon.android.sdk.conn.RequestBuilder;
import com.briletix.adfalcon.android.sdk.response.AdResponse;
import com.briletix.adfalcon.android.sdk.response.TrackingEvent;
import com.briletix.adfalcon.android.sdk.util.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Fires tracking URLs on a pool of five threads. The URLs come either from an AdResponse's
 * tracking events or from a raw URL list, and each URL is tried up to five times.
 */
public class TrackerDispatcher {

	private AdResponse response;
	private Vector<String> trackers;
	private String userAgent;
	private ExecutorService executor;

	/**
	 * Instantiates a new tracker dispatcher.
	 * 
	 * @param context
	 *            the current activity context
	 * @param response
	 *            the loaded AdResponse, contains the trackers list
	 */
	public TrackerDispatcher(Context context, AdResponse response) {
		// Each instance creates its own five-thread pool, so trackers from separate dispatchers do
		// not share threads.
		executor = Executors.newFixedThreadPool(5);
		try {
			setResponse(response);
			// A WebView is built only to read the default browser user agent. If this throws, the
			// response is already set and the user agent stays null.
			setUserAgent((new WebView(context)).getSettings().getUserAgentString());
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Instantiates a new tracker dispatcher with a list of raw trackers urls;
	 * which will be fired by {@link #fireAll()}.
	 * 
	 * @param context
	 *            the current activity context
	 * @param trackers
	 *            the trackers
	 */
	public TrackerDispatcher(Context context, Vector<String> trackers) {
		executor = Executors.newFixedThreadPool(5);
		try {
			setTrackers(trackers);
			setUserAgent((new WebView(context)).getSettings().getUserAgentString());
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Instantiates a new tracker dispatcher with a list of raw trackers urls;
	 * which will be fired by {@link #fireAll()}.
	 * 
	 * @param trackers
	 *            the trackers
	 * @param userAgent
	 *            the user agent used for the tracker requests
	 */
	public TrackerDispatcher(Vector<String> trackers, String userAgent) {
		executor = Executors.newFixedThreadPool(5);
		try {
			setTrackers(trackers);
			setUserAgent(userAgent);
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Calls the given tracker URL; this method should used internally.
	 * 
	 * @param tracker
	 *            the tracker URL.
	 * @return true, if successfully called the tracker.
	 */
	private boolean callTracker(String tracker) {
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			Logger.debug("Will call this tracker: " + tracker);
			connection = new RequestBuilder().withUrl(tracker).withUserAgent(getUserAgent()).openConnection();
			connection.connect();

			try {
				// An error-code header counts as a failure even with a 200 status, so the tracker
				// is retried.
				if (connection.getHeaderField("X-ADFALCON-ERROR-CODE") != null) {
					Logger.info("X-ADFALCON-ERROR-CODE: "
							+ connection.getHeaderField("X-ADFALCON-ERROR-CODE")
							+ ", X-ADFALCON-ERROR-MESSAGE: "
							+ connection.getHeaderField("X-ADFALCON-ERROR-MESSAGE"));
					return false;
				}

				// Only a 200 body is read, in 10-byte chunks that are thrown away. Any other
				// status, including 204, still counts as success.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT
						&& connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						in = connection.getInputStream();
				        byte[] buffer = new byte[10];
				        while((in.read(buffer, 0, 10)) > 0) {
				        }
				}
			} catch (Exception e) {
				Logger.verbose("Tracker: " + e.toString());
				return false;
			}
		} catch (Exception e) {
			Logger.verbose("Tracker: " + e.toString());
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {

				}
			}
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e) {

				}
			}
		}

		// Success means the request completed without the error header or an exception.
		Logger.debug("The tracker was called successfully: " + tracker);
		return true;
	}

	/**
	 * Fires all the trackers.
	 */
	public void fireAll() {
		try {
			// A response takes precedence, and the raw list is used only when no response is set.
			// If neither is set, iterating the null list throws and the exception is logged.
			if (getResponse() != null) {
				for (TrackingEvent event : getResponse().getTrackingEvents()) {
					// Events are marked fired when they are scheduled, before any request is made.
					event.setFired(true);
					scheduleTracker(event.getUrl(), event);
				}
			} else {
				for (String tracker : getTrackers()) {
					scheduleTracker(tracker, null);
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
		// The scheduled trackers still run, and the pool's threads end once they are done. A
		// later fireAll on this dispatcher falls back to a thread for each tracker.
		executor.shutdown();
	}

	/**
	 * Schedules a tracker to be fired on the executor; falls back to a new
	 * thread if scheduling fails.
	 * 
	 * @param tracker
	 *            the tracker URL
	 * @param event
	 *            the TrackingEvent which may have tracking details
	 */
	private void scheduleTracker(String tracker, TrackingEvent event) {
		try {
			FutureTask<Object> task = new FutureTask<Object>(new TrackerTask(
					tracker, event));
			executor.execute(task);
		} catch (Exception e) {
			// If the executor rejects the task, the tracker is still fired, with retries, on a
			// dedicated thread.
			Thread fallbackThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						fireWithRetry(tracker, event);
					} catch (Exception e1) {
						Logger.logException(e1);
					}
				}
			});
			fallbackThread.start();
			Logger.logException(e);
		}
	}

	/**
	 * Fire a tracker and retry it again if it fails; up to 5 attempts.
	 * 
	 * @param tracker
	 *            the tracker URL
	 * @param event
	 *            the TrackingEvent which may have tracking details
	 * @return true, if a tracker was fired
	 */
	private Boolean fireWithRetry(String tracker, TrackingEvent event) {
		int tryNumber = 1;
		boolean isCalled;
		while (true) {
			isCalled = callTracker(tracker);
			// Attempts follow each other with no delay. For example, four failures and then a
			// success returns true on the fifth call. Five failures return false.
			if (isCalled || tryNumber >= 5) {
				break;
			}
			tryNumber++;
		}
		// The event is marked fired whether or not any attempt succeeded.
		if (event != null) {
			event.setFired(true);
		}
		return isCalled;
	}

	/**
	 * Fires a single tracker with retries.
	 */
	private class TrackerTask implements Callable<Object> {
		String tracker;
		TrackingEvent event;

		@Override
		public Object call() {
			return fire();
		}

		TrackerTask(final String tracker, final TrackingEvent event) {
			this.tracker = tracker;
			this.event = event;
		}

		public Boolean fire() {
			return fireWithRetry(tracker, event);
		}
	}

	private String getUserAgent() {
		return userAgent;
	}

	private void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public AdResponse getResponse() {
		return response;
	}

	public void setResponse(AdResponse response) {
		this.response = response;
	}

	private Vector<String> getTrackers() {
		return trackers;
	}

	private void setTrackers(Vector<String> trackers) {
		this.trackers = trackers;
	}
}
