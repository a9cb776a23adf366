// Stand-in for the AdFalcon SDK's request builder: opens an HttpURLConnection to a URL with a given User-Agent.
package com.briletix.adfalcon.android.sdk.conn;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestBuilder {

	private String url;
	private String userAgent;

	public RequestBuilder withUrl(String url) {
		this.url = url;
		return this;
	}

	public RequestBuilder withUserAgent(String userAgent) {
		this.userAgent = userAgent;
		return this;
	}

	/**
	 * The connection is opened but not connected; a null user agent leaves the default one.
	 */
	public HttpURLConnection openConnection() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		return connection;
	}
}
