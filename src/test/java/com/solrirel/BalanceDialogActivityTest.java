/*
 * Tests the balance screen: showing the server balance and saving it as lastbalance, crediting a
 * paid in-app coin pack, refusing an unpaid one, and falling back to the saved balance when the
 * server fails. Each test gets a fresh server and an empty AppState.balance. Owned store purchases
 * are consumed both before and after every test. shown() is package-visible and is reused by the
 * ad-removal test.
 */
package com.solrirel;

import static com.solrirel.TestServer.post;
import static com.solrirel.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.solrirel.backend.BackendServer;
import com.solrirel.billing.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BalanceDialogActivityTest {
	private BackendServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = TestServer.start();
		AppState.deviceUid = "dev-t6";
		AppState.balance = "";
		MainActivity.instance = null;
		consumeOwnedPacks();
	}

	@After
	public void tearDown() {
		server.stop();
		consumeOwnedPacks();
	}

	/** The store stand-in keeps bought packs across tests: use them up so each test starts with none. */
	private void consumeOwnedPacks() {
		// Queries the inventory and passes each of the four coin SKUs to consumeAsync, ignoring
		// every result.
		IabHelper store = new IabHelper(app, "");
		store.startSetup(r -> { });
		store.queryInventoryAsync((r, inv) -> {
			for (String sku : new String[] {"reel_35_coins", "reel_100_coins", "reel_500_coins", "reel_1000_coins"})
				store.consumeAsync(inv.getPurchase(sku), (p, x) -> { });
		});
	}

	/**
	 * Returns the whole label text, such as "my balance : 100.00", not just the amount.
	 */
	static String shown(Activity a) {
		return ((TextView) a.findViewById(R.id.txt_current_balance)).getText().toString();
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}

	private String serverBalance() throws Exception {
		return post("/rc/n_pointscenter", "devuid=dev-t6");
	}

	@Test
	public void showsAndSavesTheServerBalance() throws Exception {
		post("/balmanager/add_first_time_amount", "devuid=dev-t6");
		BalanceDialogActivity a = Robolectric.buildActivity(BalanceDialogActivity.class).setup().get();
		// The screen fetches the first-time amount of 100.00 asynchronously and saves it as
		// lastbalance.
		waitFor(() -> shown(a).equals("my balance : 100.00"));
		assertEquals("100.00", prefs().getString("lastbalance", ""));
	}

	@Test
	public void paidPurchaseCreditsTheCoinsOnTheServer() throws Exception {
		BalanceDialogActivity a = Robolectric.buildActivity(BalanceDialogActivity.class).setup().get();
		waitFor(() -> shown(a).equals("my balance : 0.00"));
		// Marking the pack as paid lets the click finish the purchase; the 500 coins then show on
		// screen and reach the server.
		IabHelper.markPaid("reel_500_coins");
		a.findViewById(R.id.btn_purchase_500_coins).performClick();
		waitFor(() -> shown(a).equals("my balance : 500.00"));
		assertEquals("500.00", serverBalance());
	}

	@Test
	public void unpaidPurchaseIsRefusedWithAnErrorAlert() throws Exception {
		post("/balmanager/add_first_time_amount", "devuid=dev-t6");
		BalanceDialogActivity a = Robolectric.buildActivity(BalanceDialogActivity.class).setup().get();
		waitFor(() -> shown(a).equals("my balance : 100.00"));
		// Without markPaid, the purchase fails, an alert shows the store error, and the server
		// keeps the 100.00.
		a.findViewById(R.id.btn_purchase_100_coins).performClick();
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message, message.startsWith("Error: Error purchasing"));
		assertEquals("100.00", serverBalance());
	}

	@Test
	public void aNonAmountChangesNothingAndAServerErrorShowsTheSavedBalance() throws Exception {
		prefs().edit().putString("lastbalance", "42.00").commit();
		// The extra path sends the balance request to a missing route, whose reply is not an
		// amount, so neither the cached balance nor lastbalance changes.
		AppState.baseUrl += "/missing";
		AppState.balance = "5.00";
		new BalanceChecker(Robolectric.buildActivity(Activity.class).get()).refreshBalance();
		assertEquals("5.00", AppState.balance);
		assertEquals("42.00", prefs().getString("lastbalance", ""));

		AppState.balance = "";
		// With the server stopped, the screen shows the last saved balance, 42.00.
		server.stop();
		BalanceDialogActivity a = Robolectric.buildActivity(BalanceDialogActivity.class).setup().get();
		waitFor(() -> shown(a).equals("my balance : 42.00"));
	}
}
