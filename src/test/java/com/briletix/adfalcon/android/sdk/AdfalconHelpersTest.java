/*
 * Robolectric tests of an ad SDK's helpers, run against a JDK HttpServer on a free local port.
 * serve registers a path with a fresh hit counter and records the last User-Agent; url builds
 * addresses on the bound port. waitFor polls while draining the main looper, so work posted to the
 * UI thread can run. stillRuns compares live threads with an earlier snapshot, so a test can
 * require background threads to finish. The tests cover redirects, content fetching, bitmap
 * loading and caching, tracker retries, session renewal, icon sizes per density, text shaping and
 * the logging switch.
 */
package com.briletix.adfalcon.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.briletix.adfalcon.android.sdk.cache.ImageCache;
import com.briletix.adfalcon.android.sdk.helper.TrackerDispatcher;
import com.briletix.adfalcon.android.sdk.images.BitmapLoader;
import com.briletix.adfalcon.android.sdk.images.IconLoader;
import com.briletix.adfalcon.android.sdk.images.IconStyle;
import com.briletix.adfalcon.android.sdk.response.AdResponse;
import com.briletix.adfalcon.android.sdk.response.TrackingEvent;
import com.briletix.adfalcon.android.sdk.util.ArabicShaper;
import com.briletix.adfalcon.android.sdk.util.HttpHelper;
import com.briletix.adfalcon.android.sdk.util.Logger;
import com.briletix.adfalcon.android.sdk.util.SessionTracker;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdfalconHelpersTest {
	/**
	 * Handlers get the exchange and the 1-based count of requests so far to their path, so a reply
	 * can vary by attempt.
	 */
	interface Answer {
		void answer(HttpExchange ex, int hit) throws IOException;
	}

	/**
	 * Concurrent because server handler threads increment the counters while the test thread reads
	 * them.
	 */
	private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
	private HttpServer server;
	private Application app;
	/**
	 * Volatile because a server thread writes it and the test thread reads it.
	 */
	private volatile String agent;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		// Port 0 makes the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
		// Restored because loggerWritesUntilDisabled turns the static flag off, and that would
		// otherwise carry over into later tests.
		Logger.enabled = true;
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void serve(String path, Answer a) {
		// The counter is created before the context, so hits(path) reads 0 rather than failing
		// when a path was never requested.
		hits.put(path, new AtomicInteger());
		server.createContext(path, ex -> {
			agent = ex.getRequestHeaders().getFirst("User-Agent");
			a.answer(ex, hits.get(path).incrementAndGet());
		});
	}

	private int hits(String path) {
		return hits.get(path).get();
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", "text/plain");
		// A length of -1 tells HttpExchange there is no body, so a null body sends headers only.
		ex.sendResponseHeaders(status, body == null ? -1 : body.length);
		try (OutputStream o = ex.getResponseBody()) {
			if (body != null) o.write(body);
		}
	}

	private static Answer moved(int status, String to) {
		return (ex, n) -> {
			ex.getResponseHeaders().add("Location", to);
			send(ex, status, null);
		};
	}

	/**
	 * The first `failures` requests carry the error header, and later ones do not. Status and body
	 * are 200 "ok" every time, so failure shows only in the header. For example, with failFirst(2)
	 * hits 1 and 2 fail and hit 3 succeeds, and failFirst(0) never fails.
	 */
	private static Answer failFirst(int failures) {
		return (ex, n) -> {
			if (n <= failures) ex.getResponseHeaders().add("X-ADFALCON-ERROR-CODE", "7");
			send(ex, 200, "ok".getBytes());
		};
	}

	/**
	 * Up to 500 rounds 20 ms apart, about 10 s in all, before the final assert fails.
	 */
	private static void waitFor(BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 500 && !c.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(c.getAsBoolean());
	}

	/** Whether a thread started since the snapshot still runs code of that class. */
	private static boolean stillRuns(Set<Thread> before, String className) {
		// Threads in the snapshot are skipped, and a new thread counts if any of its frames has a
		// class name starting with the prefix, so a package or a class name both work.
		return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> !before.contains(e.getKey())
				&& Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith(className)));
	}

	private static boolean logged(String msg) {
		// Matches whole messages under the SDK's log tag, not substrings.
		return ShadowLog.getLogsForTag("AdFalcon").stream().anyMatch(l -> l.msg.equals(msg));
	}

	private static int width(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void adHelpersFetchShowAndTrack() throws Exception {
		byte[] png = AdfalconSdk.class.getResourceAsStream("images/back_icon_default_xl.png").readAllBytes();
		serve("/go", moved(302, url("/page")));
		serve("/page", (ex, n) -> send(ex, 200, "ad\n".getBytes()));
		serve("/img", (ex, n) -> send(ex, 200, png));
		serve("/trk", failFirst(0));
		// /go answers 302 to /page, so the resolved address is /page's full URL.
		String page = HttpHelper.resolveRedirect(url("/go"));
		assertEquals(url("/page"), page);
		assertEquals("ad\n", HttpHelper.fetchContent(page, 5000));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageView view = new ImageView(activity);
		BitmapLoader.getInstance().loadImage(url("/img"), view);
		waitFor(() -> view.getDrawable() != null);
		assertEquals(48, width(view));

		TrackingEvent event = new TrackingEvent(url("/trk"));
		new TrackerDispatcher(activity, new AdResponse(Arrays.asList(event))).fireAll();
		// isFired is checked right after fireAll, while the success log line is polled for,
		// because the request may finish on another thread.
		assertTrue(event.isFired());
		waitFor(() -> logged("The tracker was called successfully: " + url("/trk")));
		// One hit shows that a tracker is not called again after it succeeds.
		assertEquals(1, hits("/trk"));

		assertEquals(24, new IconLoader().loadCloseIcon(IconStyle.DEFAULT, activity).getWidth());
		// Five input characters give five output characters, one form per letter.
		assertEquals("\uFEE3\uFEAE\uFEA3\uFE92\uFE8E", new ArabicShaper().shape("\u0645\u0631\u062D\u0628\u0627"));
	}

	@Test
	public void shaperPicksEachFormFromTheNeighbours() {
		ArabicShaper s = new ArabicShaper();
		assertEquals("\uFE8F", s.shape("\u0628"));
		// A run of three of the same letter gives three different forms, so the form depends on
		// the neighbours on each side.
		assertEquals("\uFE91\uFE92\uFE90", s.shape("\u0628\u0628\u0628"));
		// dal joins no following letter; a space ends every join
		assertEquals("\uFEA9\uFE8F", s.shape("\u062F\u0628"));
		assertEquals("\uFE8F \uFE8F", s.shape("\u0628 \u0628"));
		// lam + alef -> one ligature, final after a joining letter, and the next letter starts anew
		assertEquals("\uFEB3\uFEFC\uFEE1", s.shape("\u0633\u0644\u0627\u0645"));
		assertEquals("\uFEF7", s.shape("\u0644\u0623"));
		assertEquals("\uFE91\uFEDE", s.shape("\u0628\u0644"));
		// Characters outside the shaped range pass through unchanged, and empty input gives empty
		// output.
		assertEquals("Ad 12", s.shape("Ad 12"));
		assertEquals("", s.shape(""));
	}

	@Test
	public void fetchTrimsLinesAndOnly301Or302IsFollowed() throws Exception {
		serve("/h1", moved(301, url("/h2")));
		serve("/h2", moved(302, url("/h3")));
		serve("/h3", (ex, n) -> send(ex, 200, " a \nNULL\n\n b".getBytes()));
		serve("/h4", moved(303, url("/h3")));
		serve("/h5", (ex, n) -> send(ex, 404, null));
		// A relative Location is resolved against the request URL, so /h6 still ends at the
		// absolute /h3 address.
		serve("/h6", moved(302, "/h3"));
		assertEquals(url("/h3"), HttpHelper.resolveRedirect(url("/h1")));
		assertEquals(url("/h3"), HttpHelper.resolveRedirect(url("/h6")));
		// A 303 is not followed, so the input URL comes back unchanged.
		assertEquals(url("/h4"), HttpHelper.resolveRedirect(url("/h4")));
		// fetchContent follows the same redirects, trims each line, drops lines equal to NULL,
		// keeps blank ones and ends every line with a newline: " a ", "NULL", "", " b" become
		// "a\n\nb\n".
		assertEquals("a\n\nb\n", HttpHelper.fetchContent(url("/h1"), 5000));
		try {
			// A 404 must raise IOException; reaching the next line fails the test.
			HttpHelper.fetchContent(url("/h5"), 5000);
			throw new AssertionError("no error for a 404");
		} catch (IOException expected) {
		}
	}

	/**
	 * Sets the private static field by reflection, so a silence of any length can be faked without
	 * waiting.
	 */
	private static void lastCallAgo(long ms) throws Exception {
		Field f = SessionTracker.class.getDeclaredField("lastCallTime");
		f.setAccessible(true);
		f.setLong(null, System.currentTimeMillis() - ms);
	}

	@Test
	public void sessionRenewsAfter450SecondsOfSilence() throws Exception {
		// 451 s is past the 450 s limit, so the next call starts a new session and numbering
		// restarts at 1, while 449 s keeps the session and counts on to 2.
		lastCallAgo(451_000);
		long start = SessionTracker.getSessionStart(app);
		assertEquals(1, SessionTracker.nextSequenceNumber(app));
		lastCallAgo(449_000);
		assertEquals(2, SessionTracker.nextSequenceNumber(app));
		assertEquals(start, SessionTracker.getSessionStart(app));
		// The sleep makes the renewed session's start time strictly later than the first.
		Thread.sleep(5);
		lastCallAgo(451_000);
		assertEquals(1, SessionTracker.nextSequenceNumber(app));
		long next = SessionTracker.getSessionStart(app);
		assertTrue(next > start);
		// The session start and the sequence number are both stored in shared preferences, not
		// only held in memory.
		assertEquals(next, app.getSharedPreferences("ADFSessionUtil", 0).getLong("KEY_SESSION", 0));
		assertEquals(1, app.getSharedPreferences("ADFSessionUtil", 0).getLong("KEY_SEQ_NO", 0));
	}

	@Test
	public void eachTrackerIsTriedUntilItWorksAtMostFiveTimes() throws Exception {
		serve("/flaky", failFirst(2));
		serve("/down", failFirst(99));
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		// /flaky fails twice and then works, giving 3 hits, while /down always fails and stops at
		// 5 hits.
		new TrackerDispatcher(new Vector<>(Arrays.asList(url("/flaky"), url("/down"))), "UA-t7").fireAll();
		waitFor(() -> hits("/flaky") == 3 && hits("/down") == 5);
		// The pause catches any extra retry that would arrive after the counts are first reached.
		Thread.sleep(300);
		assertEquals(3, hits("/flaky"));
		assertEquals(5, hits("/down"));
		assertEquals("UA-t7", agent);
		// The dispatcher's pool threads must end once the work is done.
		waitFor(() -> !stillRuns(before, "java.util.concurrent.ThreadPoolExecutor"));
	}

	@Test
	public void bitmapIsCachedAndSetOnlyInAnActivity() throws Exception {
		byte[] png = AdfalconSdk.class.getResourceAsStream("images/back_icon_default_s.png").readAllBytes();
		serve("/p1", (ex, n) -> send(ex, 200, png));
		serve("/p2", (ex, n) -> send(ex, 200, png));
		serve("/p3", (ex, n) -> send(ex, 404, null));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BitmapLoader loader = BitmapLoader.getInstance();
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		for (int i = 0; i < 2; i++) {
			ImageView v = new ImageView(activity);
			loader.loadImage(url("/p1"), v);
			waitFor(() -> v.getDrawable() != null);
			assertEquals(16, width(v));
		}
		// The second load of /p1 comes from the cache, so the server sees only one request.
		assertEquals(1, hits("/p1"));
		waitFor(() -> !stillRuns(before, BitmapLoader.class.getName()));

		// A view built on the Application rather than an Activity: the bitmap is still downloaded
		// and cached but is never set on the view.
		ImageView plain = new ImageView(app);
		loader.loadImage(url("/p2"), plain);
		waitFor(() -> ImageCache.getInstance().get(url("/p2")) != null);
		// The sleep and the last idle give any posted set time to run before the test asserts that
		// the view stayed empty.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(plain.getDrawable());

		// A 404 gives null rather than an exception.
		assertNull(loader.downloadBitmap(url("/p3")));
	}

	@Test
	public void iconSizeFollowsScreenDensity() throws Exception {
		String[] dpi = {"ldpi", "mdpi", "tvdpi", "hdpi", "xhdpi", "xxhdpi"};
		// Width does not grow with every step in density: tvdpi gets mdpi's 24 and xxhdpi gets
		// xhdpi's 48.
		int[] size = {16, 24, 24, 36, 48, 48};
		for (int i = 0; i < dpi.length; i++) {
			RuntimeEnvironment.setQualifiers(dpi[i]);
			assertEquals(dpi[i], size[i], new IconLoader().loadBackIcon(IconStyle.DEFAULT, app).getWidth());
		}
	}

	@Test
	public void loggerWritesUntilDisabled() {
		Logger.warning("w-t7");
		assertTrue(ShadowLog.getLogsForTag("AdFalcon").stream().anyMatch(l -> l.msg.equals("w-t7") && l.type == Log.WARN));
		// With the flag off, neither error nor logException(null) logs anything, and the null
		// argument must not throw.
		Logger.enabled = false;
		Logger.error("e-t7");
		Logger.logException(null);
		assertTrue(!logged("e-t7"));
	}
}
