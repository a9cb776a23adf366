/*
 * Shows the user agreement from bundled HTML assets in the language chosen in the app's
 * preferences, and lets the user accept or refuse it. Refusing posts a report to the server on a
 * worker thread and finishes the activity on every path. Accepting posts the device id on a worker
 * thread, then starts a second thread that posts a device profile. That reply's first "t" entry
 * fills AppState and the package-named shared preferences, then the verifier screen opens. Network
 * calls stay off the UI thread, and status text is set through runOnUiThread; AppState static
 * fields supply every posted value.
 */
package com.solrirel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class AgreementConfirmationActivity extends Activity {

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or the framework
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.agreement_confirmation);

		// agreement
		WebView agreement = (WebView) findViewById(R.id.webView1);
		// Clearing the cache (disk files too, given true) and the history makes each visit load
		// the asset afresh.
		agreement.clearCache(true);
		agreement.clearHistory();
		agreement.getSettings().setJavaScriptEnabled(true);
		agreement.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		String englishAgreement = "user_agreement_en.html", arabicAgreement = "user_agreement_ar.html", frenchAgreement = "user_agreement_fr.html", assameseAgreement = "user_agreement_as.html";
		String savedLanguage = getSavedLanguage();
		// English is the default: any other code, such as "de", keeps it. The checks ignore case,
		// so "FR" picks the French file, and since the codes differ at most one check matches.
		String agreementFileName = englishAgreement;
		if (savedLanguage.equalsIgnoreCase("ar"))
			agreementFileName = arabicAgreement;
		if (savedLanguage.equalsIgnoreCase("fr"))
			agreementFileName = frenchAgreement;
		if (savedLanguage.equalsIgnoreCase("as"))
			agreementFileName = assameseAgreement;

		agreement.getSettings().setSupportMultipleWindows(true);
		// Returning true keeps the WebView on the agreement page. A local file link, in-page ones
		// included, is followed in the view; any other link is handed to an external ACTION_VIEW
		// activity instead, and ignored when no installed app handles its scheme.
		agreement.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// links are opened outside of the agreement view
				if (url.startsWith("http:") || url.startsWith("https:")) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try { startActivity(i); } catch (ActivityNotFoundException e) { e.printStackTrace(); }
				}
				else if (url.startsWith("file:")) {
					return false;
				}
				else {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try { startActivity(i); } catch (ActivityNotFoundException e) { e.printStackTrace(); }
				}
				return true;
			}
		});

		agreement.loadUrl("file:///android_asset/www/" + agreementFileName);

		Button btniagree = (Button) findViewById(R.id.btniagree);
		btniagree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView) findViewById(R.id.txt_progress_status)).setText(R.string.wait_message);
				new Thread(new Runnable() {
					public void run() {
						try {
							submitFirstTimeAmount();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});

		Button btncancel = (Button) findViewById(R.id.btncancel);
		btncancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView) findViewById(R.id.txt_progress_status)).setText(R.string.wait_message);
				new Thread(new Runnable() {
					public void run() {
						try {
							reportRefusedTerms();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});
	}

	/**
	 * A stored "lang" value wins; without the key, the system language code is used, e.g. "en" on
	 * an English device.
	 */
	public String getSavedLanguage() {
		Context context = getApplicationContext();
		String deflang = getSystemLanguage();
		SharedPreferences pref = context.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		if (pref.contains("lang"))
			return pref.getString("lang", deflang);
		else
			return deflang;
	}

	public String getSystemLanguage() {
		// Locale gives a lowercase ISO 639 code, the form compared against "ar", "fr" and "as" in
		// onCreate.
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Posts the refusal and returns the response body, or "" on failure; the onCreate caller
	 * ignores the result. The activity is finished on success, on a null stream and on any
	 * exception.
	 */
	public String reportRefusedTerms() {
		String result = "";

		try {
			HttpClient httpclient = new DefaultHttpClient();
			// Specify the URL you want to post to
			String URL = AppState.serverUrl + "/Users/loguserrefuseterms";
			final HttpPost httppost = new HttpPost(URL);
			// Add the variables as post field
			List params = new ArrayList(6);
			params.add(new BasicNameValuePair("curAutoCoding", AppState.uniqueUserId));
			params.add(new BasicNameValuePair("devuid", AppState.deviceUid));
			params.add(new BasicNameValuePair("platform", "Android"));
			params.add(new BasicNameValuePair("vers", AppState.appVersion));
			// Percent signs, spaces and plus signs become underscores, e.g. "My Phone+1" turns
			// into "My_Phone_1".
			params.add(new BasicNameValuePair("machname", AppState.machineName.replace("%", "_").replace(" ", "_").replace("+", "_").replace(" ", "_")));
			params.add(new BasicNameValuePair("AppName", getPackageName()));
			// URL Encode the parameters of the request
			UrlEncodedFormEntity urlEncodedEntity = new UrlEncodedFormEntity(params, "UTF-8");
			urlEncodedEntity.setContentEncoding("UTF-8");
			httppost.setEntity(urlEncodedEntity);
			// Blocks this worker thread until the server answers; network and IO errors land in
			// the catch below.
			InputStream is = httpclient.execute(httppost).getEntity().getContent();
			if (is != null) {
				result = readStream(is);
				finish();
			}
			else {
				// The error text is set and the activity finished in the same UI task.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TextView txt_progress_status = (TextView) findViewById(R.id.txt_progress_status);
						String dataStr = getResources().getString(R.string.connect_error);
						SpannableString ss = new SpannableString(dataStr);
						// All three spans cover the whole message, from 0 to its length, so the
						// full text is bold, italic and red.
						ss.setSpan(new StyleSpan(Typeface.BOLD), 0, dataStr.length(), 0); // set bold
						ss.setSpan(new StyleSpan(Typeface.ITALIC), 0, dataStr.length(), 0); // set italic
						ss.setSpan(new ForegroundColorSpan(Color.RED), 0, dataStr.length(), 0); // set color
						txt_progress_status.setText(ss);
						finish();
					}
				});
			}
		}
		catch (Exception e) {
			// Any failure, such as no connection, finishes the activity without showing a message.
			finish();
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Posts only devuid and AppName. The reply body is never read; a non-null stream alone gates
	 * device registration. Always returns "".
	 */
	public String submitFirstTimeAmount() {
		try {
			HttpClient httpclient = new DefaultHttpClient();
			String URL = AppState.serverUrl + "/balmanager/add_first_time_amount";
			final HttpPost httppost = new HttpPost(URL);
			// Add the variables as post field
			List params = new ArrayList(2);
			params.add(new BasicNameValuePair("devuid", AppState.deviceUid));
			params.add(new BasicNameValuePair("AppName", getPackageName()));
			// URL Encode the parameters of the request
			UrlEncodedFormEntity urlEncodedEntity = new UrlEncodedFormEntity(params, "UTF-8");
			urlEncodedEntity.setContentEncoding("UTF-8");
			httppost.setEntity(urlEncodedEntity);
			InputStream is = httpclient.execute(httppost).getEntity().getContent();
			if (is != null) {
				// Registration runs on yet another thread, and this worker ends right after
				// starting it.
				new Thread(new Runnable() {
					public void run() {
						try {
							registerDevice();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
			else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TextView txt_progress_status = (TextView) findViewById(R.id.txt_progress_status);
						String dataStr = getResources().getString(R.string.connect_error);
						SpannableString ss = new SpannableString(dataStr);
						ss.setSpan(new StyleSpan(Typeface.BOLD), 0, dataStr.length(), 0); // set bold
						ss.setSpan(new StyleSpan(Typeface.ITALIC), 0, dataStr.length(), 0); // set italic
						ss.setSpan(new ForegroundColorSpan(Color.RED), 0, dataStr.length(), 0); // set color
						txt_progress_status.setText(ss);
					}
				});
			}
		}
		catch (Exception e) {
			// Unlike the refusal path, the activity stays open after an error, so the user can
			// press accept again.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TextView txt_progress_status = (TextView) findViewById(R.id.txt_progress_status);
					String dataStr = getResources().getString(R.string.connect_error);
					SpannableString ss = new SpannableString(dataStr);
					ss.setSpan(new StyleSpan(Typeface.BOLD), 0, dataStr.length(), 0); // set bold
					ss.setSpan(new StyleSpan(Typeface.ITALIC), 0, dataStr.length(), 0); // set italic
					ss.setSpan(new ForegroundColorSpan(Color.RED), 0, dataStr.length(), 0); // set color
					txt_progress_status.setText(ss);
				}
			});
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Posts the device profile from AppState, stores the returned id and phone, and opens
	 * VerifierActivity. Errors only show the red connection message and leave this screen open.
	 * Always returns "".
	 */
	public String registerDevice() {
		try {
			HttpClient httpclient = new DefaultHttpClient();
			// Specify the URL you want to post to
			String URL = AppState.serverUrl + "/rc/pulse";
			final HttpPost httppost = new HttpPost(URL);
			// Add the variables as post field
			List params = new ArrayList(11);
			params.add(new BasicNameValuePair("dvuniqueuserid", AppState.uniqueUserId));
			params.add(new BasicNameValuePair("devuid", AppState.deviceUid));
			params.add(new BasicNameValuePair("AppName", getPackageName()));
			params.add(new BasicNameValuePair("platform", "Android"));
			params.add(new BasicNameValuePair("vers", AppState.appVersion));
			params.add(new BasicNameValuePair("machname", AppState.machineName.replace("%", "_").replace(" ", "_").replace("+", "_").replace(" ", "_")));
			params.add(new BasicNameValuePair("width", AppState.screenWidth));
			params.add(new BasicNameValuePair("height", AppState.screenHeight));
			params.add(new BasicNameValuePair("coord", AppState.coordinates));
			params.add(new BasicNameValuePair("colorDepth", AppState.colorDepth));
			params.add(new BasicNameValuePair("connection", AppState.connectionType));
			params.add(new BasicNameValuePair("AppName", getPackageName()));
			params.add(new BasicNameValuePair("device_ime", AppState.deviceImei));
			params.add(new BasicNameValuePair("device_imsi", AppState.deviceImsi));
			// URL Encode the parameters of the request
			UrlEncodedFormEntity urlEncodedEntity = new UrlEncodedFormEntity(params, "UTF-8");
			urlEncodedEntity.setContentEncoding("UTF-8");
			httppost.setEntity(urlEncodedEntity);
			InputStream is = httpclient.execute(httppost).getEntity().getContent();
			if (is != null) {
				final String result = readStream(is);
				// Only a body with content is parsed; an empty reply leaves the wait message
				// showing.
				if (result != null && result != "") {
					try {
						// The clear is queued before parsing, so an error text posted later by a
						// catch is shown after it and is not wiped.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((TextView) findViewById(R.id.txt_progress_status)).setText("");
							}
						});
						JSONObject jObjectResult = new JSONObject(result);
						// optJSONArray gives null when "t" is missing or not an array; length()
						// then throws, and the outer catch shows the connection error.
						JSONArray jArrayResult = jObjectResult.optJSONArray("t");
						// An empty array does nothing more: the status is already cleared and the
						// activity stays open.
						if (jArrayResult.length() > 0) {
							JSONObject firstEntry = jArrayResult.getJSONObject(0);
							// optString yields "" for a missing key. For
							// {"t":[{"cid":"42","Phone":"555"}]}, uniqueUserId becomes "42" and
							// myPhone "555".
							AppState.uniqueUserId = firstEntry.optString("cid");
							AppState.myPhone = firstEntry.optString("Phone");
							String uniqueid = AppState.uniqueUserId;
							String phonenumber = AppState.myPhone;
							final Context context = getApplicationContext();
							// write in custom shared pref
							SharedPreferences prefs = context.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
							SharedPreferences.Editor prefsEditor = prefs.edit();
							prefsEditor.putString("inptsrvuid", uniqueid);
							prefsEditor.putString("myverifiedphonenumber", phonenumber);
							// initiate setting default value for configuration
							prefsEditor.putString("chksharemylocation", "1");
							prefsEditor.putString("chkopencallerpopupaftercall", "1");
							prefsEditor.putString("chkreceivenotificationaftercall", "1");
							prefsEditor.putString("chkreceivewhatsnewnotifications", "1");
							prefsEditor.putString("chkautoupdatemyversion", "1");
							prefsEditor.putString("showmyprofileto", "p");
							// commit writes synchronously on this worker thread, so the values are
							// saved before VerifierActivity starts and reads them.
							prefsEditor.commit();
							// Here this is the activity itself, as the code sits outside any
							// anonymous class; startActivity and finish are called from the worker
							// thread.
							startActivity(new Intent(this, VerifierActivity.class));
							this.finish();
						}
					}
					catch (JSONException e) {
						// Malformed JSON shows the red connection error instead of advancing.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								TextView txt_progress_status = (TextView) findViewById(R.id.txt_progress_status);
								String dataStr = getResources().getString(R.string.connect_error);
								SpannableString ss = new SpannableString(dataStr);
								ss.setSpan(new StyleSpan(Typeface.BOLD), 0, dataStr.length(), 0); // set bold
								ss.setSpan(new StyleSpan(Typeface.ITALIC), 0, dataStr.length(), 0); // set italic
								ss.setSpan(new ForegroundColorSpan(Color.RED), 0, dataStr.length(), 0); // set color
								txt_progress_status.setText(ss);
							}
						});
						e.printStackTrace();
					}
				}
			}
			else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TextView txt_progress_status = (TextView) findViewById(R.id.txt_progress_status);
						String dataStr = getResources().getString(R.string.connect_error);
						SpannableString ss = new SpannableString(dataStr);
						ss.setSpan(new StyleSpan(Typeface.BOLD), 0, dataStr.length(), 0); // set bold
						ss.setSpan(new StyleSpan(Typeface.ITALIC), 0, dataStr.length(), 0); // set italic
						ss.setSpan(new ForegroundColorSpan(Color.RED), 0, dataStr.length(), 0); // set color
						txt_progress_status.setText(ss);
					}
				});
			}
		}
		catch (Exception e) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TextView txt_progress_status = (TextView) findViewById(R.id.txt_progress_status);
					String dataStr = getResources().getString(R.string.connect_error);
					SpannableString ss = new SpannableString(dataStr);
					ss.setSpan(new StyleSpan(Typeface.BOLD), 0, dataStr.length(), 0); // set bold
					ss.setSpan(new StyleSpan(Typeface.ITALIC), 0, dataStr.length(), 0); // set italic
					ss.setSpan(new ForegroundColorSpan(Color.RED), 0, dataStr.length(), 0); // set color
					txt_progress_status.setText(ss);
				}
			});
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Joins lines with no separators, so "a\nb" becomes "ab", and decodes with the platform
	 * default charset. The stream is closed only after a full read; an IOException propagates
	 * before the close.
	 */
	private static String readStream(InputStream is) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line;
		String ret = "";
		while ((line = br.readLine()) != null) {
			ret += line;
		}
		is.close();
		return ret;
	}
}
