/*
 * Shows a web page in a full-screen WebView, chosen by the "diro" intent extra. "social_net" loads
 * the site address with the user id and a language name, while "privacy_policy" loads a privacy
 * page with the raw language code, and any other value loads nothing. After that, every link the
 * user taps is handed to an external activity instead of opening inside the view. A progress bar
 * tracks page loading, and the back key steps through the WebView history before it closes the
 * activity.
 */
package com.solrirel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

public class SocialNetwork extends Activity{
	/**
	 * Base address of the social page, read from AppConstants when the instance is created.
	 */
	String baseUrl = AppConstants.siteUrl;
	WebView webView;
	ProgressBar progressBar;
	public static GoogleAnalytics analytics;
	public static Tracker tracker;
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview);

		analytics = GoogleAnalytics.getInstance(this);

		// Set dispatch period.
		analytics.setLocalDispatchPeriod(1800);
		// Provide unique tracking ID.
		tracker = analytics.newTracker("UA-XXXXXXXX-X");
		tracker.a(true);
		tracker.c(true);
		tracker.b(true);
		
		
		ImageView closeButton = (ImageView)this.findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SocialNetwork.this.finish();
			}

		});
		webView = (WebView) this.findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
// The saved "lang" code, or the device language when none is saved.
String currentLanguage = getSavedLanguage();
				
		if(getIntent().getStringExtra("diro")!=null){
			if (getIntent().getStringExtra("diro").equalsIgnoreCase("social_net")){
				
			
		String uid=AppState.uniqueUserId;
					String languageName;
					// Maps the language code to a name: "ar" gives arabic, "fr" gives french, "as"
					// gives hindi, and any other code gives english. The "fr" and "as" checks come
					// after the if/else, so they overwrite its english default.
					if(currentLanguage.equalsIgnoreCase("ar"))
					{
						languageName = "arabic";
					}
					else
					{
						languageName = "english";
					}
					
					if(currentLanguage.equalsIgnoreCase("fr")){
						languageName="french";
					}
					
					if(currentLanguage.equalsIgnoreCase("as")){
						languageName="hindi";
					}

					// For example, uid "u1" with code "fr" loads base + "/?uso=u1&lang=french".
					webView.loadUrl(baseUrl + "/?uso=" + uid + "&lang=" + languageName);
					webView.setWebViewClient(new SameViewWebClient());
			}
		}
			if(getIntent().getStringExtra("diro")!=null){
				if (getIntent().getStringExtra("diro").equalsIgnoreCase("privacy_policy")){
						
						// Unlike the social page, this passes the raw code, for example
						// "&lang=fr".
						webView.loadUrl("http://app.example/m/privacy?s=a" + "&lang=" + currentLanguage);
						webView.setWebViewClient(new SameViewWebClient());

					}
				}
				progressBar=(ProgressBar)this.findViewById(R.id.progressbar_Horizontal);
				webView.getSettings().setSupportMultipleWindows(true);
				// setWebViewClient keeps only the last client, so this one replaces the
				// SameViewWebClient set above. Every link tap is sent to an external activity, or ignored
				// when no installed app handles it, and returning true stops the WebView from loading
				// it itself.
				webView.setWebViewClient(new WebViewClient()
				{
					@Override
				
					public boolean shouldOverrideUrlLoading(WebView view,final String url) {
						   if(url.startsWith("http:")||url.startsWith("https:")) {
				                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				                intent.addCategory(Intent.CATEGORY_BROWSABLE);
				                try { startActivity(intent); } catch (ActivityNotFoundException e) { e.printStackTrace(); }
				                return true;
				                }
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
		                try { startActivity(intent); } catch (ActivityNotFoundException e) { e.printStackTrace(); }
		                return true;
					}
					
					
				});
				
				webView.setWebChromeClient(new WebChromeClient() {

					@Override
					public void onProgressChanged(WebView view, int progress) {
						super.onProgressChanged(view, progress);
						progressBar.setProgress(progress);       
				        // The bar is hidden at 100 and shown for any lower value, so a new load
				        // shows it again.
				        if(progress==100)
				        {
				        	progressBar.setVisibility(View.GONE);
				        }
				        else
				        {
				            progressBar.setVisibility(View.VISIBLE);
				        }
					}
				});
				
			}
	/**
	 * Reads "lang" from the preferences named after the package and falls back to the system
	 * language when that key is absent.
	 */
	public String getSavedLanguage(){
				
				Context context = getApplicationContext();	
				String value = getSystemLanguage();
				SharedPreferences prefs = context.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
				
				if(prefs.contains("lang"))
					value = prefs.getString("lang", value);

				return value;
	}
			
	public String getSystemLanguage(){
				return Locale.getDefault().getLanguage();

	}
	/**
	 * Loads each link inside the same view instead of passing it to another app.
	 */
	private class SameViewWebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
	
	/**
	 * Back steps back in the WebView history when it can and otherwise finishes the activity;
	 * either way the key counts as handled. Other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean handled = false;
	    if (event.getAction() == KeyEvent.ACTION_DOWN) {
	        switch (keyCode) {
	            case KeyEvent.KEYCODE_BACK:
	                if (webView.canGoBack()) {
	                    webView.goBack();
	                    handled = true;
	                }
	                else
	                {
	                	SocialNetwork.this.finish();
	                    handled = true;
	                }
	                break;
	        }
	    }
	    return handled || super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Public with a single View parameter, the signature an android:onClick layout attribute
	 * needs; it finishes the activity.
	 */
	public void btnBack(View v){
		finish();
	}
}
