/*
 * Performs blocking HTTP or HTTPS requests. fetchContent downloads a response body as text, and
 * resolveRedirect walks a chain of 301 and 302 responses to its final URL. Both choose the
 * connection class from whether the address starts with "https" in any case. Both disconnect any
 * opened connection in a finally block and let IOException reach the caller.
 */
package com.briletix.adfalcon.android.sdk.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class HttpHelper {
	/**
	 * The same timeout applies to connecting and to each read. A value of zero means no limit
	 * under HttpURLConnection's rules.
	 */
	public static String fetchContent(String urlAddress, int timeoutInMillis) throws IOException {
		InputStream is = null;
		URLConnection conn = null;
		String result = null;
		
		try {
			if (urlAddress.toLowerCase().startsWith("https")) {
				URL url = new URL(urlAddress);
				conn = (HttpsURLConnection)url.openConnection();
				conn.setConnectTimeout(timeoutInMillis);
				conn.setReadTimeout(timeoutInMillis);
			} else {
				URL url = new URL(urlAddress);
				conn = (HttpURLConnection)url.openConnection();
				conn.setConnectTimeout(timeoutInMillis);
				conn.setReadTimeout(timeoutInMillis);
			}

			is = (InputStream)conn.getContent();
			// InputStreamReader without a charset decodes with the platform default charset.
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			StringBuffer pageBuffer = new StringBuffer();
			do {
				// Each line is trimmed, and lines reading "null" in any case are dropped. Blank
				// lines survive as a lone newline. A non-empty result always ends in a newline,
				// and an empty body gives "".
				if ((line = br.readLine()) != null && !line.trim().equalsIgnoreCase("null"))
					pageBuffer.append(line.trim() + "\n");
			} while (line != null);
			result = pageBuffer.toString();
		} finally {
			// Runs on success and on failure, releasing the stream before the connection.
			if (is != null) {
				is.close();
			}
            if (conn != null) {
            	if (conn instanceof HttpsURLConnection)
            		((HttpsURLConnection)conn).disconnect();
            	else
            		((HttpURLConnection)conn).disconnect();
            }
		}
		return result;
	}

	/**
	 * Follows 301 and 302 responses one hop at a time through recursion and returns the final URL.
	 * A relative Location is resolved against the URL that sent it.
	 * Any other status code, or a missing Location header, returns the URL as given.
	 */
	public static String resolveRedirect(String urlAddress) throws IOException {
		URLConnection conn = null;
		try {
			if (urlAddress.toLowerCase().startsWith("https")) {
				HttpsURLConnection httpConn = (HttpsURLConnection) new URL(
						urlAddress).openConnection();
				// Automatic following is turned off so that the 301 or 302 status and its Location
				// header reach this code instead of the final response.
				httpConn.setInstanceFollowRedirects(false);
				conn = httpConn;
			} else {
				HttpURLConnection httpConn = (HttpURLConnection) new URL(
						urlAddress).openConnection();
				httpConn.setInstanceFollowRedirects(false);
				conn = httpConn;
			}
			
			// Reading a header makes the connection send the request, so no explicit connect call
			// is needed.
			String field = conn.getHeaderField("Location");
			if(field == null || field.isEmpty()) {
				// If Location is missing or empty, the header with this other name is read as the
				// target instead.
				field = conn.getHeaderField("com.android.okhttp.internal.http.HttpURLConnectionImpl");
			}
			// The response code is read only when a target header was found. Without one, the URL
			// is returned unchanged whatever the status.
			if (conn instanceof HttpsURLConnection && field != null
					&& !field.isEmpty()) {
				int responseCode = ((HttpsURLConnection) conn)
						.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
					// A Location of /y received from /x on some host resolves to /y on that same
					// host. This connection is disconnected only after the recursive call returns.
					urlAddress = resolveRedirect(new URL(new URL(urlAddress), field).toString());
				}
			} else if (field != null && !field.isEmpty()) {
				int responseCode = ((HttpURLConnection) conn).getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
					urlAddress = resolveRedirect(new URL(new URL(urlAddress), field).toString());
				}
			}
		} finally {
			if (conn != null) {
				if (conn instanceof HttpsURLConnection)
					((HttpsURLConnection) conn).disconnect();
				else
					((HttpURLConnection) conn).disconnect();
			}
		}

		return urlAddress;
	}
}
