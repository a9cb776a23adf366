/*
 * Tests the SocialNetwork web screen, which chooses what to load from the "diro" extra.
 * "social_net" loads the site with the user id as uso and a language name, "privacy_policy" loads
 * the privacy page, and any other value loads nothing. No backend is needed; setUp sets user id
 * 1001, which the URLs expect.
 */
package com.solrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SocialNetworkTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences(app.getPackageName(), 0);
		AppState.uniqueUserId = "1001";
	}

	/** Opens the page for that "diro" with that saved language (none when null); answers its WebView. */
	private WebView open(String diro, String lang) {
		// Putting null removes the saved language, as SharedPreferences.Editor defines.
		prefs.edit().putString("lang", lang).commit();
		Intent intent = new Intent(app, SocialNetwork.class).putExtra("diro", diro);
		return (WebView) Robolectric.buildActivity(SocialNetwork.class, intent).setup().get().findViewById(R.id.webview);
	}

	private static void pressBack(SocialNetwork page) {
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void socialNetLoadsSiteAndBackStepsThroughHistoryThenCloses() {
		WebView web = open("social_net", "fr");
		SocialNetwork page = (SocialNetwork) web.getContext();
		// Saved language "fr" is sent as lang=french.
		String first = AppConstants.siteUrl + "/?uso=1001&lang=french";
		assertEquals(first, shadowOf(web).getLastLoadedUrl());
		// Pushed history stands for pages visited, so back first steps to the earlier page and
		// only then finishes the screen.
		shadowOf(web).pushEntryToHistory(first);
		shadowOf(web).pushEntryToHistory(AppConstants.siteUrl + "/friends");
		pressBack(page);
		assertEquals(first, web.getUrl());
		assertFalse(page.isFinishing());
		pressBack(page);
		assertTrue(page.isFinishing());
	}

	@Test
	public void aLinkOpensOnceOutside() {
		WebView web = open("social_net", "en");
		// The link is taken over rather than loaded in the WebView, and it starts exactly one
		// activity with that URI.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://app.example/friends"));
		assertEquals(Uri.parse("https://app.example/friends"), shadowOf(app).getNextStartedActivity().getData());
		assertNull(shadowOf(app).getNextStartedActivity());
		// With activity checking on, starting an unresolvable intent fails; a market link must
		// still be taken over without an exception escaping.
		shadowOf(app).checkActivities(true);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=x"));
	}

	@Test
	public void languageNamesPrivacyPageAndClose() {
		// Each pair is a saved code and the language name expected in the URL; "as" gives hindi
		// and "de" gives english.
		String[][] names = {{"ar", "arabic"}, {"as", "hindi"}, {"de", "english"}};
		for (String[] n : names) {
			assertEquals(AppConstants.siteUrl + "/?uso=1001&lang=" + n[1], shadowOf(open("social_net", n[0])).getLastLoadedUrl());
		}
		// With no saved language, the privacy URL uses the default locale's language.
		Locale.setDefault(Locale.FRENCH);
		assertEquals("http://app.example/m/privacy?s=a&lang=fr", shadowOf(open("privacy_policy", null)).getLastLoadedUrl());
		WebView other = open("other", "en");
		// An unknown diro loads nothing, but the close button still finishes the screen.
		assertNull(shadowOf(other).getLastLoadedUrl());
		SocialNetwork page = (SocialNetwork) other.getContext();
		page.findViewById(R.id.close).performClick();
		assertTrue(page.isFinishing());
	}
}
