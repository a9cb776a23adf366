/*
 * Shows a dialog-style screen with the user's coin balance and four buttons that buy coin packs
 * through Google Play in-app billing, then credits each pack on the app's server. onCreate sets up
 * the billing helper asynchronously. Once it is ready, the inventory listener looks for an owned
 * coin pack and hands it to consumeAsync, whose listener posts the credit on a background thread.
 * A fresh purchase goes through purchaseListener, which posts the credit for the four known SKUs
 * with a different exf value. refreshBalance runs BalanceChecker off the UI thread and then
 * redraws the balance text from the shared AppState.balance.
 */
package com.solrirel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.solrirel.billing.IabHelper;
import com.solrirel.billing.IabResult;
import com.solrirel.billing.Inventory;
import com.solrirel.billing.Purchase;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class BalanceDialogActivity extends Activity {

	/**
	 * Static, so the analytics instance and tracker created in onCreate stay reachable from other
	 * classes; each onCreate replaces them.
	 */
	public static GoogleAnalytics analytics;
	public static Tracker tracker;
	/**
	 * Null before onCreate and after onDestroy; every billing callback reads that null as a sign
	 * the screen is gone and returns early.
	 */
	IabHelper iabHelper;
	/**
	 * Looked up again on each updateBalanceText call, including the delayed and UI-thread redraws.
	 */
	TextView balanceText;
	String balanceStatus = "no";
	static final String TAG = "ReelCaller_VIP";
	// SKUs for the consumable coin packs
	static final String SKU_Reel_35_coins = "reel_35_coins";
	static final String SKU_Reel_100_coins = "reel_100_coins";
	static final String SKU_Reel_500_coins = "reel_500_coins";
	static final String SKU_Reel_1000_coins = "reel_1000_coins";

	// request code for the purchase flow
	static final int RC_REQUEST = 10001;
	static final int TIME_DIALOG_ID = 999;

	/* alert drawing */
	void showError(String msg) {
		// Logs at error level, then shows the same text with an "Error: " prefix through
		// showAlert, so it must be called where a dialog can be shown.
		Log.e(TAG, "**** ReelCaller Error: " + msg);
		showAlert("Error: " + msg);
	}

	void showAlert(String msg) {
		// Builds a one-button dialog on this activity; the OK button has no listener, so pressing
		// it only dismisses the dialog.
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(msg);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, msg);
		bld.create().show();
	}

	/**
	 * Shows AppState.balance when it is non-empty. Otherwise it starts a refresh, shows a waiting
	 * text and, after 3000 ms, writes whatever AppState.balance holds by then, which may still be
	 * empty. AppState.balance must not be null, since equalsIgnoreCase is called on it. Because
	 * refreshBalance calls back into this method on the UI thread, an empty balance after a check
	 * starts another refresh, so the cycle repeats until a value arrives.
	 */
	private void updateBalanceText() {
		balanceText = (TextView) findViewById(R.id.txt_current_balance);
		if (!AppState.balance.equalsIgnoreCase("")) {
			balanceText.setText(getResources().getString(R.string.my_balance)
					+ " : " + AppState.balance);
		} else {
			refreshBalance();
			balanceText.setText(getResources().getString(R.string.my_balance)
					+ " : please wait...");
			// The Handler binds to the calling thread's looper, so the delayed update runs there;
			// both callers, onCreate and the runOnUiThread block, are on the UI thread.
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					balanceText.setText(getResources().getString(
							R.string.my_balance)
							+ " : " + AppState.balance);
				}
			}, 3000);

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* init google analytics */
		analytics = GoogleAnalytics.getInstance(this);
		analytics.setLocalDispatchPeriod(1800);
		Tracker t = analytics.newTracker("UA-00000000-0");
		BalanceDialogActivity.tracker = t;
		t.a(true);
		t.c(true);
		t.b(true);
		final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqU+FUsfs08YkL8pX6leAu6v4mRVHrhLS0M47k2VVjcaXNMAqpfBbCagi16j0W02vjfMSWkzgVwlc9B2f+Lt8Wv3PH5ZvQHPpsoOmY431gG6FiFUzPdMlX25U6f633NjnFqEsb6KteLYsjG1i05jN8sBxidYoIrs1Di/Ew6x2zWhFF4W9zKYqTU/rop8hGc8qXGPD/qbGSMj7UfuyEXX3TQuM4MO2xTO7gyQcXbdyi/3gCDlaQps29vmXnhgKEelIzGxBYG5d2FQpYcbq0tiQruiHsAe0OI93WAnNsIB1qba4pW8p0VC+lNHoHIEnVtYoxf/a4oaw94c1WDGRAI9fJQIDAQAB";

		// The key string goes unchanged to the IabHelper constructor below; these two checks stop
		// the screen with a RuntimeException before any billing work starts.
		if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
			throw new RuntimeException(
					"Please put your app's public key in MainActivity.java. See README.");
		}
		if (getPackageName().startsWith("com.example")) {
			throw new RuntimeException(
					"Please change the sample's package name! See README.");
		}

		Log.d(TAG, "Creating IAB helper.");
		iabHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set
		// this to false).
		iabHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		iabHelper
				.startSetup(new IabHelper.OnSetupFinishedListener() {
					@Override
					public void onSetupFinished(IabResult result) {
						Log.d(TAG, "Setup finished.");

						// On failure the dialog reports the result and no inventory query is made,
						// so an owned pack is not consumed until a later onCreate retries setup.
						if (!result.isSuccess()) {
							// Oh noes, there was a problem.
							showError("Problem setting up in-app billing: "
									+ result);
							return;
						}

						// Have we been disposed of in the meantime? If so,
						// quit.
						if (iabHelper == null)
							return;

						// IAB is fully set up. Now, let's get an inventory of
						// stuff we own.
						Log.d(TAG, "Setup successful. Querying inventory.");
						// Only a successful setup reaches this query; its result arrives in
						// inventoryListener.
						iabHelper.queryInventoryAsync(inventoryListener);
					}
				});

		// requestWindowFeature must come before setContentView, since Android rejects window
		// features requested after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.balance_dialog);
		SharedPreferences sharedPreferences = getApplicationContext()
				.getSharedPreferences("MyPref", 0); // 0 - for private mode

		ImageView closeImg = (ImageView) findViewById(R.id.close);

		// The description comes from an HTML string resource, so tags in it become styling.
		TextView text = (TextView) findViewById(R.id.txtdescription);
		text.setText(Html.fromHtml(getString(R.string.synch_contacts_text)));
		// Needs the layout set above, because it looks up the balance TextView.
		updateBalanceText();

		closeImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing only finishes the activity; onDestroy then releases the billing helper.
				finish();
			}
		});

		// Purchase 35 coins
		findViewById(R.id.btn_purchase_35_coins).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.d(TAG, "Launching purchase flow for gas.");
						String payload = "bWoa+V5g/yqDXnKRqq+JTFn4uQZbPiAJo4pf9RzJ";

						// Each button sends the same fixed payload and differs only in its SKU;
						// all four use RC_REQUEST, which onActivityResult matches, and report to
						// purchaseListener.
						iabHelper.launchPurchaseFlow(BalanceDialogActivity.this,
								SKU_Reel_35_coins, RC_REQUEST,
								purchaseListener, payload);
					}
				});
		// Purchase 100 coins
		findViewById(R.id.btn_purchase_100_coins).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.d(TAG, "Launching purchase flow for gas.");
						String payload = "bWoa+V5g/yqDXnKRqq+JTFn4uQZbPiAJo4pf9RzJ";

						iabHelper.launchPurchaseFlow(BalanceDialogActivity.this,
								SKU_Reel_100_coins, RC_REQUEST,
								purchaseListener, payload);
					}
				});

		// Purchase 500 coins
		findViewById(R.id.btn_purchase_500_coins).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.d(TAG, "Launching purchase flow for gas.");
						String payload = "bWoa+V5g/yqDXnKRqq+JTFn4uQZbPiAJo4pf9RzJ";

						iabHelper.launchPurchaseFlow(BalanceDialogActivity.this,
								SKU_Reel_500_coins, RC_REQUEST,
								purchaseListener, payload);
					}
				});

		// Purchase 1000 coins
		findViewById(R.id.btn_purchase_1000_coins).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.d(TAG, "Launching purchase flow for gas.");
						String payload = "bWoa+V5g/yqDXnKRqq+JTFn4uQZbPiAJo4pf9RzJ";

						iabHelper.launchPurchaseFlow(BalanceDialogActivity.this,
								SKU_Reel_1000_coins, RC_REQUEST,
								purchaseListener, payload);
					}
				});
	}

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
		// Runs after consumeAsync finishes. On success it matches the consumed SKU against each
		// pack. For the match, it posts the credit with exf "2" on a new thread, since network
		// calls may not run on the UI thread. It then shows a congratulation alert at once, before
		// the server answers. The four ifs are independent, but the constants are distinct, so at
		// most one credit runs. A balance refresh starts in every case that passes the null check.
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (iabHelper == null)
				return;

			if (result.isSuccess()) {

				if (purchase.getSku().equalsIgnoreCase(SKU_Reel_35_coins)) {

					final Purchase p = purchase;
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// The credit and the follow-up refresh run in order on this worker
								// thread; addCoins35 also starts its own refresh once the response
								// stream opens.
								addCoins35("2", p);
								refreshBalance();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					thread.start();
					showAlert("Congratulations you got new 35 coins into your balance!");
				}
				if (purchase.getSku().equalsIgnoreCase(SKU_Reel_100_coins)) {

					final Purchase p = purchase;
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								addCoins100("2", p);
								refreshBalance();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					thread.start();
					showAlert("Congratulations you got new 100 coins into your balance!");
				}

				if (purchase.getSku().equalsIgnoreCase(SKU_Reel_500_coins)) {

					final Purchase p = purchase;
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								addCoins500("2", p);
								refreshBalance();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					thread.start();
					showAlert("Congratulations you got new 500 coins into your balance!");
				}
				if (purchase.getSku().equalsIgnoreCase(SKU_Reel_1000_coins)) {

					final Purchase p = purchase;
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								addCoins1000("2", p);
								refreshBalance();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					thread.start();
					showAlert("Congratulations you got new 1000 coins into your balance!");
				}
			} else {
				showError("Error while consuming: " + result);
			}
			// Runs for success and failure alike, alongside any refresh the worker thread starts.
			refreshBalance();
			Log.d(TAG, "End consumption flow.");
		}
	};

	// Listener that's called when we finish querying the items and subscriptions
	// we own
	IabHelper.OnInventoryQueryListener inventoryListener = new IabHelper.OnInventoryQueryListener() {
		// Checks the packs in the order 35, 100, 500, 1000 and consumes only the first one owned,
		// so with two owned packs the second waits for a later query. Every branch past the
		// failure check starts a balance refresh, whether or not anything was consumed.
		@Override
		public void onInventoryQueryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (iabHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				showError("Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			/*
			 * Check for items we own.
			 */

			// Consume the first owned coin pack, if any
			Purchase gasPurchase = inventory.getPurchase(SKU_Reel_35_coins);
			if (gasPurchase != null) {
				Log.d(TAG, "We have coins. Consuming it.");
				iabHelper.consumeAsync(inventory.getPurchase(SKU_Reel_35_coins), consumeListener);
				// This refresh starts right away, before consumption finishes; consumeListener
				// starts another one afterwards.
				refreshBalance();
			} else {
				gasPurchase = inventory.getPurchase(SKU_Reel_100_coins);
				if (gasPurchase != null) {
					Log.d(TAG, "We have coins. Consuming it.");
					iabHelper.consumeAsync(inventory.getPurchase(SKU_Reel_100_coins),
							consumeListener);
					refreshBalance();
				} else {

					gasPurchase = inventory.getPurchase(SKU_Reel_500_coins);
					if (gasPurchase != null) {
						Log.d(TAG, "We have coins. Consuming it.");
						iabHelper.consumeAsync(inventory.getPurchase(SKU_Reel_500_coins),
								consumeListener);
						refreshBalance();
					} else {
						gasPurchase = inventory.getPurchase(SKU_Reel_1000_coins);
						if (gasPurchase != null) {
							Log.d(TAG, "We have coins. Consuming it.");
							iabHelper.consumeAsync(inventory.getPurchase(SKU_Reel_1000_coins),
									consumeListener);
							refreshBalance();
						} else {
							refreshBalance();
							Log.d(TAG,
									"Initial inventory query finished; enabling main UI.");
						}
					}
				}
			}

		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnPurchaseFinishedListener purchaseListener = new IabHelper.OnPurchaseFinishedListener() {
		// For the four known SKUs it posts the credit with exf "1" on a background thread and does
		// not call consumeAsync. Only a SKU outside those four reaches the else branch that
		// consumes it. A known pack therefore stays owned until an inventory query consumes it,
		// and that path posts a second call with exf "2".
		@Override
		public void onPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			// if we were disposed of in the meantime, quit.
			if (iabHelper == null)
				return;

			// A failed flow ends here with an error dialog and no server call.
			if (result.isFailure()) {
				showError("Error purchasing: " + result);
				return;
			}

			// purchase must be non-null past the failure check, since its SKU is read directly.
			if (purchase.getSku().equalsIgnoreCase(SKU_Reel_35_coins)) {
				final Purchase p = purchase;
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							addCoins35("1", p);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				thread.start();
			} else if (purchase.getSku().equalsIgnoreCase(SKU_Reel_100_coins)) {
				final Purchase p = purchase;
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							addCoins100("1", p);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				thread.start();
			} else if (purchase.getSku().equalsIgnoreCase(SKU_Reel_500_coins)) {
				final Purchase p = purchase;
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							addCoins500("1", p);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				thread.start();
			} else if (purchase.getSku().equalsIgnoreCase(SKU_Reel_1000_coins)) {
				final Purchase p = purchase;
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							addCoins1000("1", p);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				thread.start();
			} else {
				Log.d(TAG, "Purchase successful.");
				iabHelper.consumeAsync(purchase, consumeListener);
			}
		}
	};

	/**
	 * Posts a form to the server path for the 35-coin pack, URL-encoded as UTF-8. The fields are
	 * the device id from AppState, the caller's exf value, isnew set to y, and the order id.
	 * Returns the response body as one string, "Did not work!" when the entity has no content
	 * stream, or "" when any step throws. It does network I/O on the calling thread, so callers
	 * run it on a worker thread.
	 */
	public String addCoins35(String exf, Purchase purchase) {
		String response = "";
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					AppState.serverUrl + "/balmanager/add_in_app_35_coins");

			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(10);
			nameValuePairs.add(new BasicNameValuePair("devuid", AppState.deviceUid));
			nameValuePairs.add(new BasicNameValuePair("exf", exf));
			nameValuePairs.add(new BasicNameValuePair("isnew", "y"));
			nameValuePairs.add(new BasicNameValuePair("inaoid", purchase.getOrderId()));

			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(
					nameValuePairs, "UTF-8");
			ent.setContentEncoding("UTF-8");
			httppost.setEntity(ent);
			HttpResponse res = httpClient.execute(httppost);
			HttpEntity entity = res.getEntity();
			InputStream instream = entity.getContent();
			if (instream != null) {
				// The balance refresh starts in its own thread before the body is read, so it runs
				// concurrently with reading the response.
				refreshBalance();

				response = readStream(instream);
			} else {
				response = "Did not work!";
			}
		} catch (Exception e) {

		}
		return response;
	}

	/**
	 * Builds and sends the same form as addCoins35, posted to the 100-coin path, with the same
	 * return values.
	 */
	public String addCoins100(String exf, Purchase purchase) {
		String response = "";
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					AppState.serverUrl + "/balmanager/add_in_app_100_coins");

			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(10);
			nameValuePairs.add(new BasicNameValuePair("devuid", AppState.deviceUid));
			nameValuePairs.add(new BasicNameValuePair("exf", exf));
			nameValuePairs.add(new BasicNameValuePair("isnew", "y"));
			nameValuePairs.add(new BasicNameValuePair("inaoid", purchase.getOrderId()));

			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(
					nameValuePairs, "UTF-8");
			ent.setContentEncoding("UTF-8");
			httppost.setEntity(ent);
			HttpResponse res = httpClient.execute(httppost);
			HttpEntity entity = res.getEntity();
			InputStream instream = entity.getContent();
			if (instream != null) {
				refreshBalance();
				response = readStream(instream);
			} else {
				response = "Did not work!";
			}
		} catch (Exception e) {

		}
		return response;
	}

	/**
	 * Builds and sends the same form as addCoins35, posted to the 500-coin path, with the same
	 * return values.
	 */
	public String addCoins500(String exf, Purchase purchase) {
		String response = "";
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					AppState.serverUrl + "/balmanager/add_in_app_500_coins");

			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(10);
			nameValuePairs.add(new BasicNameValuePair("devuid", AppState.deviceUid));
			nameValuePairs.add(new BasicNameValuePair("exf", exf));
			nameValuePairs.add(new BasicNameValuePair("isnew", "y"));
			nameValuePairs.add(new BasicNameValuePair("inaoid", purchase.getOrderId()));

			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(
					nameValuePairs, "UTF-8");
			ent.setContentEncoding("UTF-8");
			httppost.setEntity(ent);
			HttpResponse res = httpClient.execute(httppost);
			HttpEntity entity = res.getEntity();
			InputStream instream = entity.getContent();
			if (instream != null) {
				refreshBalance();
				response = readStream(instream);
			} else {
				response = "Did not work!";
			}
		} catch (Exception e) {

		}
		return response;
	}

	/**
	 * Uses the same field names and return values as addCoins35, posted to the 1000-coin path.
	 */
	public String addCoins1000(String exf, Purchase purchase) {
		String response = "";
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					AppState.serverUrl + "/balmanager/add_in_app_1000_coins");

			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(10);
			nameValuePairs.add(new BasicNameValuePair("devuid", AppState.deviceUid));
			nameValuePairs.add(new BasicNameValuePair("exf", exf));
			nameValuePairs.add(new BasicNameValuePair("isnew", "y"));
			nameValuePairs.add(new BasicNameValuePair("isnew", "y"));
			nameValuePairs.add(new BasicNameValuePair("inaoid", purchase.getOrderId()));

			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(
					nameValuePairs, "UTF-8");
			ent.setContentEncoding("UTF-8");
			httppost.setEntity(ent);
			HttpResponse res = httpClient.execute(httppost);
			HttpEntity entity = res.getEntity();
			InputStream instream = entity.getContent();
			if (instream != null) {
				refreshBalance();
				response = readStream(instream);
			} else {
				response = "Did not work!";
			}
		} catch (Exception e) {

		}
		return response;
	}

	/**
	 * Runs BalanceChecker.refreshBalance on a new thread, then posts updateBalanceText to the UI
	 * thread, because views may only be changed there. It may be called from any thread; each call
	 * starts its own thread, so overlapping calls run in parallel. An exception from the checker
	 * skips the UI update and is only printed.
	 */
	public void refreshBalance() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					BalanceChecker bc = new BalanceChecker(
							BalanceDialogActivity.this);
					bc.refreshBalance();

					BalanceDialogActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateBalanceText();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	/**
	 * Only results with RC_REQUEST go to the billing helper, and a result it handles also starts a
	 * balance refresh. Other results, or ones the helper does not handle, go no further than the
	 * superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RC_REQUEST) {

			// Pass on the activity result to the helper for handling
			if (iabHelper != null
					&& iabHelper.handleActivityResult(requestCode, resultCode, data)) {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
				refreshBalance();
				return;

			}
		}
	}

	/**
	 * Reads the stream to its end and joins the lines with no separator, so a body with the lines
	 * "a" and "b" comes back as "ab". An empty stream yields "". It decodes with the platform
	 * default charset and closes the stream after the last line.
	 */
	private static String readStream(InputStream is) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(is));
		String line;
		String response = "";
		while (true) {
			line = r.readLine();
			if (line == null) {
				break;
			}
			response = response + line;
		}
		is.close();
		return response;
	}

	/**
	 * Disposes the helper and sets the field to null, so late billing callbacks see null and
	 * return without touching the finished activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (iabHelper != null) {
			iabHelper.dispose();
		}
		iabHelper = null;
	}

}
