package com.solrirel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solrirel.backend.BackendServer;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.Callable;

/** Starts the stand-in backend on a free port of this machine and points the app's server settings at it. */
final class TestServer {
	private static String host;

	static BackendServer start() throws Exception {
		BackendServer server = BackendServer.start(0);
		host = "http://127.0.0.1:" + server.port();
		AppState.serverUrl = AppState.baseUrl = AppState.searchServerUrl = AppState.balanceServerUrl = host;
		return server;
	}

	/** Starts a server on this machine that answers every request with that body, and points the app's server settings at it. */
	static HttpServer answering(String body) throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			byte[] b = body.getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		});
		s.start();
		AppState.serverUrl = AppState.baseUrl = AppState.searchServerUrl = "http://127.0.0.1:" + s.getAddress().getPort();
		return s;
	}

	/** Posts a form to the stand-in backend, as another client would, and returns its answer. */
	static String post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(host + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes("UTF-8"));
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** An address on this machine where nothing listens. */
	static String closedUrl() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return "http://127.0.0.1:" + s.getLocalPort();
		}
	}
}
