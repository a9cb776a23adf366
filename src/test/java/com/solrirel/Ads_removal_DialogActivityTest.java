/*
 * Exercises the ad-removal screen against a local backend that is started fresh for each test. It
 * covers spending 300 coins to remove ads, being sent to the balance screen when coins are short,
 * and the 30-day ad-free window. Each test sets AppState.balance before building the activity,
 * because that cached value decides what the screen shows when it opens. The server balance is
 * built through the balmanager endpoints and read back through /rc/n_pointscenter.
 */
package com.solrirel;

import static com.solrirel.TestServer.post;
import static com.solrirel.TestServer.waitFor;
import static com.solrirel.BalanceDialogActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.solrirel.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Ads_removal_DialogActivityTest {
	/**
	 * One day in milliseconds (86,400,000), used to place the saved start date 29 or 32 days in
	 * the past.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	private BackendServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = TestServer.start();
		AppState.deviceUid = "dev-t6";
		// Cleared so each test starts without a MainActivity left over from an earlier test.
		MainActivity.instance = null;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * Sets the cached balance first, then builds the activity and runs it through its lifecycle up
	 * to resumed.
	 */
	private Ads_removal_DialogActivity open(String balance) {
		AppState.balance = balance;
		return Robolectric.buildActivity(Ads_removal_DialogActivity.class).setup().get();
	}

	private static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	@Test
	public void removingAdsTakes300CoinsAndStartsTheAdFreeTime() throws Exception {
		// The first-time amount (100.00) plus two 100-coin credits with distinct order ids gives
		// exactly 300.00, the price, so the balance should end at 0.00.
		post("/balmanager/add_first_time_amount", "devuid=dev-t6");
		post("/balmanager/add_in_app_100_coins", "devuid=dev-t6&inaoid=a");
		post("/balmanager/add_in_app_100_coins", "devuid=dev-t6&inaoid=b");
		Ads_removal_DialogActivity a = open("300.00");
		// With 300.00 cached, no alert appears when the screen opens.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("my balance : 300.00", shown(a));
		a.findViewById(R.id.remove_ads_contiue).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(message(confirm).endsWith("do you want to continue?"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TextView status = a.findViewById(R.id.txt_progress_status);
		// The purchase completes off the main thread, so the test polls until both the status text
		// and the shown balance have changed.
		waitFor(() -> status.getText().toString().equals("The ads are removed for 30 days")
				&& shown(a).equals("my balance : 0.00"));
		assertEquals("0.00", post("/rc/n_pointscenter", "devuid=dev-t6"));
		// The start date is stored as epoch milliseconds in a string, and the default "0" would
		// fail the freshness check if the key were missing.
		long start = Long.parseLong(prefs().getString("REMOVING_ADS_START_DATE", "0"));
		assertTrue(System.currentTimeMillis() - start < 60000);
		assertTrue(AdRemovalUtils.isAdFree(app));
	}

	@Test
	public void underThreeHundredCoinsOffersTheBalanceScreen() throws Exception {
		Ads_removal_DialogActivity a = open("299.99");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		a.findViewById(R.id.remove_ads_contiue).performClick();
		AlertDialog notEnough = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You do not have enough coins. Get more coins now?", message(notEnough));
		notEnough.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs pending main-looper work so that the start of the balance screen is recorded before
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BalanceDialogActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertFalse(prefs().contains("REMOVING_ADS_START_DATE"));

		// Opening with 0.00 shows the same not-enough-coins message at once, in a new dialog
		// rather than the earlier one.
		open("0.00");
		AlertDialog atOpen = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(notEnough, atOpen);
		assertEquals(message(notEnough), message(atOpen));
	}

	@Test
	public void adFreeLastsThirtyDays() {
		assertFalse(AdRemovalUtils.isAdFree(app));
		long now = System.currentTimeMillis();
		// 29 days ago still falls inside the 30-day window and 32 days ago falls outside it;
		// commit writes synchronously, so each check sees the new value.
		prefs().edit().putString("REMOVING_ADS_START_DATE", String.valueOf(now - 29 * DAY)).commit();
		assertTrue(AdRemovalUtils.isAdFree(app));
		prefs().edit().putString("REMOVING_ADS_START_DATE", String.valueOf(now - 32 * DAY)).commit();
		assertFalse(AdRemovalUtils.isAdFree(app));
	}
}
