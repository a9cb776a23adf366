/*
 * Tests the user-agreement screen: which localized HTML asset its WebView loads, how taps on links
 * leave the WebView, and what agreeing or refusing sends to the backend and stores in shared
 * preferences. Each test gets a fresh server, device id and cleared user fields. tearDown restores
 * the default locale because languageRules changes it. Agreeing and refusing both finish off the
 * main thread, so results are awaited with waitFor, either on the activity finishing or on the
 * status text changing.
 */
package com.solrirel;

import static com.solrirel.TestServer.closedUrl;
import static com.solrirel.TestServer.post;
import static com.solrirel.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.solrirel.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AgreementConfirmationActivityTest {
	private Application app;
	private BackendServer server;
	/**
	 * Captured before any test changes the locale so that tearDown can put it back for later
	 * tests.
	 */
	private Locale locale;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		locale = Locale.getDefault();
		server = TestServer.start();
		AppState.deviceUid = "dev-t1";
		// Cleared so that a user id or phone number from an earlier test cannot satisfy the checks
		// made after agreeing.
		AppState.uniqueUserId = AppState.myPhone = "";
	}

	@After
	public void tearDown() {
		server.stop();
		Locale.setDefault(locale);
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}

	private AgreementConfirmationActivity open() {
		return Robolectric.buildActivity(AgreementConfirmationActivity.class).setup().get();
	}

	/**
	 * Opens a new screen on each call, checks that its page comes from the bundled www assets, and
	 * returns only the file name.
	 */
	private String loadedFile() {
		String url = shadowOf((WebView) open().findViewById(R.id.webView1)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("file:///android_asset/www/"));
		return url.substring(url.lastIndexOf('/') + 1);
	}

	@Test
	public void showsAgreementOfSavedLanguageAndOpensLinksOutside() throws Exception {
		prefs().edit().putString("lang", "fr").commit();
		AgreementConfirmationActivity a = open();
		WebView web = (WebView) a.findViewById(R.id.webView1);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals("file:///android_asset/www/user_agreement_fr.html", url);
		// Confirms that the asset really exists and is not empty, not just that its URL was
		// requested.
		try (InputStream in = app.getAssets().open("www/user_agreement_fr.html")) {
			assertTrue(in.read() >= 0);
		}
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Web and mail links are both reported as handled (true), and each one hands off an
		// ACTION_VIEW intent carrying the same URI.
		for (String link : new String[] {"https://app.example/terms", "mailto:help@app.example"}) {
			assertTrue(client.shouldOverrideUrlLoading(web, link));
			Intent out = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, out.getAction());
			assertEquals(link, out.getDataString());
		}
		// From here on, starting an activity that nothing resolves throws; a tel: link is still
		// reported as handled, yet no intent is recorded.
		shadowOf(app).checkActivities(true);
		// A link back into the same local agreement page stays inside the WebView.
		assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/www/user_agreement_fr.html#terms"));
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:123"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void languageRules() throws Exception {
		// With no language saved, a system locale that has its own agreement file gets that file.
		Locale.setDefault(new Locale("as"));
		assertEquals("user_agreement_as.html", loadedFile());
		// A saved language wins over the French default and is lowercased ("AR" loads _ar); a
		// saved language with no file falls back to English, not to the system locale.
		Locale.setDefault(Locale.FRENCH);
		prefs().edit().putString("lang", "AR").commit();
		assertEquals("user_agreement_ar.html", loadedFile());
		prefs().edit().putString("lang", "de").commit();
		assertEquals("user_agreement_en.html", loadedFile());
	}

	@Test
	public void agreeingRegistersDeviceAndOpensVerifier() throws Exception {
		AgreementConfirmationActivity a = open();
		a.findViewById(R.id.btniagree).performClick();
		assertEquals(app.getString(R.string.wait_message), ((TextView) a.findViewById(R.id.txt_progress_status)).getText().toString());
		// Registration is asynchronous, and the activity finishes once it has completed.
		waitFor(a::isFinishing);
		assertEquals(VerifierActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// A newly registered device is credited 100.00.
		assertEquals("100.00", post("/rc/n_pointscenter", "devuid=dev-t1"));
		// The server-assigned id is saved under inptsrvuid and also set as AppState.uniqueUserId.
		String id = prefs().getString("inptsrvuid", "");
		assertFalse(id.isEmpty());
		assertEquals(id, AppState.uniqueUserId);
		// With no known number, the verified-phone preference is written as an empty string rather
		// than left absent.
		assertEquals("", prefs().getString("myverifiedphonenumber", null));
		// Each of these options defaults to on ("1"), and profile visibility defaults to "p".
		for (String key : new String[] {"chksharemylocation", "chkopencallerpopupaftercall", "chkreceivenotificationaftercall",
				"chkreceivewhatsnewnotifications", "chkautoupdatemyversion"}) {
			assertEquals("1", prefs().getString(key, ""));
		}
		assertEquals("p", prefs().getString("showmyprofileto", ""));
	}

	@Test
	public void knownDeviceGetsItsIdAndPhoneBack() throws Exception {
		// The regex keeps only the cid digits from the pulse reply; the listing request then links
		// a number to that id, and agreeing must return both.
		String id = post("/rc/pulse", "devuid=dev-t1").replaceAll(".*\"cid\":\"(\\d+)\".*", "$1");
		post("/rc/get_listing", "mynums=1&nid=33612345678&dvuniqueuserid=" + id);
		AgreementConfirmationActivity a = open();
		a.findViewById(R.id.btniagree).performClick();
		waitFor(a::isFinishing);
		assertEquals(id, prefs().getString("inptsrvuid", ""));
		assertEquals("33612345678", prefs().getString("myverifiedphonenumber", ""));
		assertEquals("33612345678", AppState.myPhone);
	}

	@Test
	public void agreeingWithoutServerShowsErrorInRed() throws Exception {
		// With no server reachable, the request fails and the screen stays open.
		AppState.serverUrl = closedUrl();
		AgreementConfirmationActivity a = open();
		TextView status = (TextView) a.findViewById(R.id.txt_progress_status);
		a.findViewById(R.id.btniagree).performClick();
		// The error is set as Spanned text carrying a red color span, so the wait is on the text's
		// type changing.
		waitFor(() -> status.getText() instanceof Spanned);
		assertEquals(app.getString(R.string.connect_error), status.getText().toString());
		ForegroundColorSpan[] red = ((Spanned) status.getText()).getSpans(0, status.length(), ForegroundColorSpan.class);
		assertEquals(Color.RED, red[0].getForegroundColor());
		assertFalse(a.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(prefs().contains("inptsrvuid"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void refusingLogsOnServerAndClosesEvenOffline() throws Exception {
		AgreementConfirmationActivity a = open();
		a.findViewById(R.id.btncancel).performClick();
		waitFor(a::isFinishing);
		// Reads the server's private refusals set through reflection.
		Field f = BackendServer.class.getDeclaredField("refusals");
		f.setAccessible(true);
		// Read while holding the server's monitor, the same lock its request handling takes, so
		// the set is never read mid-update.
		synchronized (server) {
			// The refusal is recorded as the device id in path form.
			assertEquals(Set.of("/dev-t1"), f.get(server));
		}
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(prefs().contains("inptsrvuid"));
		// Refusing still closes the screen when no server can be reached.
		AppState.serverUrl = closedUrl();
		AgreementConfirmationActivity b = open();
		b.findViewById(R.id.btncancel).performClick();
		waitFor(b::isFinishing);
	}
}
