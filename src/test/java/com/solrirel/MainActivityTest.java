/*
 * Robolectric tests that drive MainActivity against a local backend, which TestServer starts
 * before each test and which is stopped after it. Each test sets the static AppState fields
 * (phone, user id, device uid) before building the activity, because the activity reads them
 * during setup. Navigation goes through tapMenu, which opens the side menu, clicks an item by its
 * label text and idles the main looper. The result is checked either by the fragment now in the
 * container or by the next activity the application was asked to start. Outcomes that depend on
 * network answers are polled with waitFor.
 */
package com.solrirel;

import static com.solrirel.TestServer.post;
import static com.solrirel.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solrirel.backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Application app;
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = TestServer.start();
		// The phone and user id are static, so they would otherwise carry over from an earlier
		// test; a blank phone is the unverified state that the verification-prompt test relies on.
		AppState.myPhone = "";
		AppState.uniqueUserId = "";
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Returns whatever fragment currently occupies fragment_container, or null when none has been
	 * placed.
	 */
	private static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Opens the side menu with its button and taps the item with that label. */
	private static void tapMenu(MainActivity main, int label) {
		main.findViewById(R.id.btn_menu).performClick();
		assertTrue(main.getResideMenu().isOpened());
		// The last child of the content view is taken as the menu's item list. Every child is then
		// cast to TextView, so a non-text item there would throw ClassCastException.
		ViewGroup menu = (ViewGroup) main.findViewById(android.R.id.content);
		menu = (ViewGroup) menu.getChildAt(menu.getChildCount() - 1);
		// Every item whose text equals the label is clicked, not only the first one.
		for (int i = 0; i < menu.getChildCount(); i++) {
			View item = menu.getChildAt(i);
			if (((TextView) item).getText().toString().equals(main.getString(label))) {
				item.performClick();
			}
		}
		// Runs the posted work so the fragment change or activity start, and the menu closing,
		// have happened before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.getResideMenu().isOpened());
	}

	@Test
	public void menuOpensEveryScreenAndTheServersBalanceShows() throws Exception {
		// Seeds a different cached balance, so the 100.00 expected below can only come from the
		// backend.
		app.getSharedPreferences(app.getPackageName(), 0).edit().putString("lastbalance", "42.50").commit();
		AppState.deviceUid = "dev-main";
		// Registers this device id with the backend before the activity starts; the test then
		// expects the backend to report 100.00.
		post("/balmanager/add_first_time_amount", "devuid=dev-main");
		AppState.myPhone = "33612345678";
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView balance = (TextView) main.findViewById(R.id.txt_main_balance);
		// The label carries the "my balance : " prefix, while AppState.balance holds only the
		// figure.
		waitFor(() -> balance.getText().toString().equals("my balance : 100.00"));
		assertEquals("100.00", AppState.balance);
		assertTrue(shown(main) instanceof HomeFragment);
		// Each row pairs a menu label with the fragment class it must show; ending on home leaves
		// the activity where it started.
		Object[][] fragments = {{R.string.menu_listing, ContactSearchFragment.class},
				{R.string.menu_views, ViewsFragment.class}, {R.string.menu_profile, ProfileFragment.class},
				{R.string.menu_home, HomeFragment.class}};
		for (Object[] f : fragments) {
			tapMenu(main, (Integer) f[0]);
			assertEquals(f[1], shown(main).getClass());
		}
		// With a phone set, none of these screens raised the verification prompt that the test
		// without a phone expects.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The third entry is the expected "diro" extra. getStringExtra returns null when the extra
		// is absent, which matches the null rows.
		Object[][] screens = {{R.string.menu_balance, BalanceDialogActivity.class, null},
				{R.string.menu_remove_ads, Ads_removal_DialogActivity.class, null},
				{R.string.menu_social_network, SocialNetwork.class, "social_net"},
				{R.string.menu_privacy_policy, SocialNetwork.class, "privacy_policy"}};
		for (Object[] s : screens) {
			tapMenu(main, (Integer) s[0]);
			// getNextStartedActivity removes the intent it returns, so each iteration sees only
			// the activity started by its own tap.
			Intent next = shadowOf(app).getNextStartedActivity();
			assertEquals(((Class<?>) s[1]).getName(), next.getComponent().getClassName());
			assertEquals(s[2], next.getStringExtra("diro"));
		}
	}

	/**
	 * Checks that the newest dialog is the verification prompt and is showing, clicks the given
	 * button, and idles so the click's effects are applied.
	 */
	private void answerPrompt(int button) {
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals(app.getString(R.string.verification_prompt_message), shadowOf(prompt).getMessage().toString());
		prompt.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void withoutPhoneEachScreenAsksToVerify() throws Exception {
		Object[][] fragments = {{R.string.menu_listing, ContactSearchFragment.class},
				{R.string.menu_views, ViewsFragment.class}, {R.string.menu_profile, ProfileFragment.class}};
		for (Object[] f : fragments) {
			// A new activity is built for each screen, because the positive answer finishes it.
			final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			tapMenu(main, (Integer) f[0]);
			assertEquals(f[1], shown(main).getClass());
			// Declining returns to the home fragment and must not start any activity.
			answerPrompt(DialogInterface.BUTTON_NEGATIVE);
			assertTrue(shown(main) instanceof HomeFragment);
			assertNull(shadowOf(app).peekNextStartedActivity());
			tapMenu(main, (Integer) f[0]);
			answerPrompt(DialogInterface.BUTTON_POSITIVE);
			// Accepting finishes MainActivity and starts VerifierActivity. The finish is polled
			// because it may happen after posted work runs.
			waitFor(() -> main.isFinishing());
			assertEquals(VerifierActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void reloadListingIntentReloadsTheShownListing() throws Exception {
		// /rc/pulse answers JSON whose array "t" has, as its first entry, a "cid" that serves as
		// this user's id on the backend.
		String id = new JSONObject(post("/rc/pulse", "devuid=d1")).getJSONArray("t").getJSONObject(0).getString("cid");
		AppState.uniqueUserId = id;
		AppState.myPhone = "+33612345678";
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		tapMenu(controller.get(), R.string.menu_listing);
		final ListView list = (ListView) controller.get().findViewById(R.id.list);
		waitFor(() -> list.getAdapter() != null);
		// A newly created user starts with an empty listing.
		assertEquals(0, list.getAdapter().getCount());
		// A second client adds a contact named Bob for this user id; %40 is the form-encoded "@".
		post("/Users/n_edituser", "AutoCoding=" + id + "&behavior=add&nickname=Bob&email=b%40x.org");
		// newIntent delivers the intent to the running activity instead of creating a new one; the
		// reload_listing extra makes it fetch the listing again.
		controller.newIntent(new Intent(app, MainActivity.class).putExtra("reload_listing", "reload_listing"));
		waitFor(() -> list.getAdapter().getCount() == 1);
		// The reload also refills the shared AppState.contacts list, whose only entry is now the
		// added contact.
		assertEquals("Bob", AppState.contacts.get(0).name);
	}
}
