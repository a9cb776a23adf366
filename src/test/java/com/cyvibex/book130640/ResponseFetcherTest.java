/*
 * Runs ResponseFetcher synchronously against a local HTTPS server with a throwaway self-signed
 * key. The server records each request body and answers 200 on /ad and 500 on any other path. The
 * tests check that params are posted form-encoded and that the callback gets exactly one value:
 * the body on success, null on any failure. setUp replaces the process-wide default SSL socket
 * factory, and tearDown puts it back so other tests keep normal trust.
 */
package com.cyvibex.book130640;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import sdk.core.request.RequestParam;

@RunWith(RobolectricTestRunner.class)
public class ResponseFetcherTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> received = new ArrayList<>();
	/**
	 * Captured at construction, before setUp replaces it, so tearDown can restore it.
	 */
	private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
	private HttpsServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		// a self-signed key for 127.0.0.1, trusted by the client for this test only
		File store = File.createTempFile("fetcher", ".p12");
		// The empty file is removed so keytool creates a new keystore at that path.
		store.delete();
		char[] pass = "secret".toCharArray();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "t",
				"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, p.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			ks.load(in, pass);
		}
		// The key is already loaded in memory, so the file is no longer needed.
		store.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same keystore acts as trust store, so the client trusts the server's own self-signed
		// certificate.
		tmf.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// Any HttpsURLConnection opened later picks up this default, the fetcher's included.
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", ex -> {
			received.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = "{\"ad\":\"banner\"}".getBytes(StandardCharsets.UTF_8);
			// The path decides the status, and the same JSON body is sent either way, so a 500
			// still carries a body that must not reach the callback.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/ad") ? 200 : 500, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// The scheme is left off so tests can prefix https or http to reach the same port.
		base = "://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
	}

	private List<String> fetch(String url) {
		ArrayList<RequestParam> params = new ArrayList<>(Arrays.asList(new RequestParam("zone", "top 1"),
				new RequestParam("lang", "en&fr")));
		List<String> results = new ArrayList<>();
		// run is called directly, so the fetch happens on the test thread and results are complete
		// when it returns.
		new ResponseFetcher(app, (Callback<String>) results::add, params, url, 0, false).run();
		return results;
	}

	@Test
	public void postsParamsAndHandsBodyToCallback() {
		assertEquals(Arrays.asList("{\"ad\":\"banner\"}"), fetch("https" + base + "/ad"));
		// Form encoding turns the space into + and & into %26, and the params keep their given
		// order.
		assertEquals(Arrays.asList("zone=top+1&lang=en%26fr"), received);
	}

	@Test
	public void failuresHandNullOnce() throws Exception {
		List<String> none = Arrays.asList((String) null);
		assertEquals(none, fetch("https" + base + "/broken"));
		// The 500 still reached the server, so exactly one body was recorded.
		assertEquals(1, received.size());
		assertEquals(none, fetch("http" + base + "/ad"));
		int closed;
		// Binds a free port and closes it at once, so nothing listens there and the connection is
		// refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		assertEquals(none, fetch("https://127.0.0.1:" + closed + "/ad"));
		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertEquals(none, fetch("https" + base + "/ad"));
		// With no active network the fetcher hands over null without contacting the server, and
		// the plain http attempt recorded no body either.
		assertEquals(1, received.size());
	}
}
