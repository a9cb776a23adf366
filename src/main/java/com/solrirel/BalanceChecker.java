/*
 * Fetches the user's points balance from the server with a blocking HTTP GET and keeps the last
 * accepted value in the package-named preferences under "lastbalance". It also mirrors that value
 * into AppState.balance. refreshBalance builds the query from AppState fields and the package
 * name, and stores a reply only when isValidAmount accepts it. On any exception it falls back to
 * the saved value. The network call runs on whichever thread calls refreshBalance.
 */
package com.solrirel;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLEncoder;

public class BalanceChecker {
	Activity activity;
	
	public BalanceChecker(Activity activity) {
		this.activity = activity;
	}
	
	public void refreshBalance() {
		try {
			HttpClient httpClient = new DefaultHttpClient();
			
			String p = AppState.baseUrl + "/rc/n_pointscenter" + "?";
			// Each name and value is URL-encoded as UTF-8. URLEncoder.encode throws on a null
			// value, so a null AppState field sends control to the catch block and its
			// saved-balance fallback.
			p += URLEncoder.encode("curAutoCoding","UTF-8") + "=" + URLEncoder.encode(AppState.uniqueUserId ,"UTF-8") + "&" +    
					URLEncoder.encode("devuid","UTF-8") + "=" + URLEncoder.encode(AppState.deviceUid,"UTF-8") + "&" + 
					URLEncoder.encode("vers","UTF-8") +  "=" + URLEncoder.encode(AppState.appVersion,"UTF-8") + "&" + 
					URLEncoder.encode("AppName","UTF-8") + "=" + URLEncoder.encode(activity.getPackageName(),"UTF-8") + "&" + 
					URLEncoder.encode("platform","UTF-8") + "=" + URLEncoder.encode("Android","UTF-8");
			HttpGet httpget = new HttpGet(p);
			HttpEntity response = httpClient.execute(httpget).getEntity();
			if(response != null) {
				String j = EntityUtils.toString(response);
				// An empty body sets only the in-memory balance to "0.00". It is neither saved nor
				// pushed to the main screen.
				if(j.equalsIgnoreCase("")) {
					AppState.balance = "0.00";	
				}
				else if(isValidAmount(j)) {
					// saveBalance commits the value before loadSavedBalance reads it back, so the
					// main screen receives the value just stored.
					saveBalance(j);
					AppState.balance = j;
					if(MainActivity.instance != null) {
						MainActivity.instance.updateBalance(loadSavedBalance());
					}
				}		
			}
		} catch(Exception ex) {
			AppState.balance = loadSavedBalance();
			ex.printStackTrace();
		}
	}
	
	public boolean isValidAmount(String amount) {
		// Dots, commas and spaces are removed before parsing, so "1,234.50" becomes "123450" and
		// is accepted. An input of only "." becomes "", which fails to parse and returns false.
		amount = amount.replace(".", "");
		amount = amount.replace(",", "");
		amount = amount.replace(" ", "");

		try {
			Double.parseDouble(amount);
			return true;
		} catch(NumberFormatException nfe) {
		    return false;
		}
	}
	
	public void saveBalance(String balance) {
		SharedPreferences pf = 
				activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pf.edit();
		editor.putString("lastbalance", balance);
		AppState.balance = balance;
		// commit() writes synchronously and returns only after the preferences are persisted.
		editor.commit();
	}	
	
	public String loadSavedBalance() {
		SharedPreferences pf = 
				activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		// Defaults to "0.00" when nothing has been saved yet. Reading also overwrites
		// AppState.balance as a side effect.
		String j = pf.getString("lastbalance", "0.00");
		AppState.balance = j;
		return j;
	}		
}
