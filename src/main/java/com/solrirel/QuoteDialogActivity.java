/*
 * Shows one Contact, passed in the "Quote" intent extra, as a dialog as wide as the screen. It
 * shows the name, dialed number, country flag, gender, email, picture and last known location,
 * along with close, share and favorite buttons. onCreate fills the views. When the contact has a
 * "lat~lng" location string, it starts a background thread that turns it into an address with
 * reverseGeocode and passes the result to showLocation, which posts the text update to the UI
 * thread. The share menu builds a text from the contact and sends it to a messaging, SMS or email
 * intent, or to the clipboard through copyToClipboard, while the star button toggles favoriteValue
 * and its icon in memory.
 */
package com.solrirel;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import com.briletix.adfalcon.android.sdk.images.BitmapLoader;

public class QuoteDialogActivity extends Activity {
	// All static variables
	static final String KEY_ID = "_id";
	static final String KEY_TEXT = "qu_text";
	static final String KEY_AUTHOR = "au_name";
	static final String KEY_PICTURE = "au_picture";
	static final String KEY_PICTURE_SDCARD = "au_picture_sdcard";
	static final String KEY_FAVORITE = "qu_favorite";
	
	/**
	 * Bundle key that onSaveInstanceState writes pendingPublish under.
	 */
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	private boolean pendingPublish = false;
	/**
	 * Shared BitmapLoader instance taken in onCreate; it fills pictureView when the picture does
	 * not come from the bundled assets.
	 */
	private BitmapLoader imageLoader;
	private NetworkChecker networkChecker;
	TextView quoteText, authorView;
	ImageView pictureView;
	/**
	 * favoriteState is the contact's favorite flag as read in onCreate; shareText is rebuilt from
	 * the contact on every share menu selection.
	 */
	String shareText, favoriteState;
	/**
	 * Current star state: "0" shows the empty star, and any other value shows the filled one.
	 */
	String favoriteValue;
	/**
	 * Static, so each onCreate of this activity replaces the shared analytics instances.
	 */
	public static GoogleAnalytics analytics;
	public static Tracker tracker;

	Contact quote;
	Typeface typeface;

	/**
	 * Runs on the geocoding thread, so the text changes are posted with runOnUiThread. With
	 * unlocked "1", the address is shown cut down by truncateText. Otherwise the unlock overlay is
	 * hidden, the full address is shown, and tapping it opens a map at the stored coordinates.
	 */
	private void showLocation(final String address) {
       
        final TextView locationView = (TextView)findViewById(R.id.txt_last_location);

        if (quote.unlocked.equalsIgnoreCase("1"))
        {
        	RelativeLayout unlockdummy = (RelativeLayout)findViewById(R.id.unlock_to_see_full_details);
        	// Setting a listener makes the overlay clickable, so it takes taps itself even though
        	// the listener does nothing.
        	unlockdummy.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    			}
    		});
        	
        	 runOnUiThread(new Runnable() {
                 @Override
                 public void run() {
                     try {
                    	 // The underline tags are turned into styled text by Html.fromHtml, so the
                    	 // address shows underlined.
                    	 String text = "<u>" + truncateText(address) + "</u>";
                         locationView.setText(Html.fromHtml(text));
                     } catch (Exception e) {
                         e.printStackTrace();
                     }
                 }
             });
        }
        else
        {
		     final RelativeLayout locationLayout = (RelativeLayout)findViewById(R.id.unlock_to_see_full_details);
		     
		    	locationView.setOnClickListener(new View.OnClickListener() {
		  			
		  			@Override
		  			public void onClick(View v) {
		  				// The tag was set in onCreate to the raw "lat~lng" string, so part 0 is
		  				// the latitude and part 1 the longitude.
		  				String location = (String) locationView.getTag();
		  				String[] splittedLocString = location.split("~");
		  				
		  				// Builds a geo URI with zoom 3 and a labelled pin at the same point. For
		  				// example, "10.5~20.25" gives
		  				// geo:10.500000,20.250000?z=3&q=10.500000,20.250000 (address).
		  				// Locale.ENGLISH keeps a dot as the decimal separator whatever the app
		  				// locale is.
		  				String uri = String.format(Locale.ENGLISH, "geo:%f,%f?z=%d&q=%f,%f (%s)", Double.valueOf(splittedLocString[0]), Double.valueOf(splittedLocString[1]), Integer.valueOf(3), Double.valueOf(splittedLocString[0]), Double.valueOf(splittedLocString[1]), address);
		  				Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		  				startActivity(mapIntent);
		  			}
		  		});

		    	
		    	runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		                try {
		                	// Hiding the overlay leaves the full, tappable address visible.
		                	locationLayout.setVisibility(View.GONE);
		                	 String text = "<u>" + address + "</u>";
		                     locationView.setText(Html.fromHtml(text));
		                } catch (Exception e) {
		                    e.printStackTrace();
		                }
		            }
		        });
        }
    }
	
	// Keeps roughly the first half of the text
	public String truncateText(String originalText)
	{
		String trimmedText = originalText;
		
		if(originalText.length() > 1)
		{
			// For example, length 10 gives halfSize 5 and returns the first 5 characters plus
			// "....". Length 7 gives 3 and keeps 4 characters. Text of length 0 or 1 is returned
			// unchanged.
			int halfSize = (50 * originalText.length()) / 100;
			// halfSize never exceeds half the length, so for any length above 1 this test passes
			// and the suffix is added.
			if(originalText.length() > halfSize )
			trimmedText =  originalText.substring(0, originalText.length() -  halfSize) + "....";
		}
		
		return trimmedText;
	}
	
	/**
	 * Display.getSize exists from API 13. On older runtimes the call throws NoSuchMethodError, and
	 * the older width and height getters fill the point instead.
	 */
	@SuppressLint("NewApi")
	private static Point getDisplaySize(final Display display) {
	    final Point point = new Point();
	    try {
	        display.getSize(point);
	    } catch (java.lang.NoSuchMethodError ignore) { // Older device
	        point.x = display.getWidth();
	        point.y = display.getHeight();
	    }
	    return point;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.quote_dialog);
		 
		try {
			// Set the dialog width and center it
			
			Display display = getWindowManager().getDefaultDisplay();
			
			// The window is made 16 pixels wider than the screen and as tall as its content. Any
			// failure here is swallowed, so the dialog still opens at the layout's own size.
			int width = getDisplaySize(display).x;
			getWindow().setLayout(width + 16, WindowManager.LayoutParams.WRAP_CONTENT);
			
			WindowManager.LayoutParams params = getWindow().getAttributes();
			// An x offset of 0 with CENTER gravity keeps the window in the horizontal middle.
			params.x = 0;
			params.gravity = Gravity.CENTER;
			getWindow().setAttributes(params);
     } catch(Exception e) {
     }
		
		
		
		// Analytics is set up each time the dialog is created, with hits sent in batches every
		// 1800 seconds.
		analytics = GoogleAnalytics.getInstance(this);

		// Set dispatch period.
		analytics.setLocalDispatchPeriod(1800);
		// Provide unique tracking ID.
		tracker = analytics.newTracker("UA-XXXXXXXX-X");
		tracker.a(true);
		tracker.c(true);
		tracker.b(true);
		
		imageLoader = BitmapLoader.getInstance();
		getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		// Get the quote
		quote = (Contact) getIntent().getSerializableExtra("Quote");
		quote.unlocked = "0";

		if (quote != null) {
			favoriteState = quote.favorite;

			quoteText =  (TextView)findViewById(R.id.text);
			typeface = Typeface.createFromAsset(getAssets(),"fonts/vijaya.ttf");
			quoteText.setTypeface(typeface);
			authorView = (TextView)findViewById(R.id.author);
			pictureView = (ImageView)findViewById(R.id.picture);

			quoteText.setText(quote.name.trim());
			// The trimmed name is also kept as the view's tag.
			quoteText.setTag(quote.name.trim());
			
			// The dial code is prefixed only when the number does not already start with it. For
			// example, dial code "44" with number "7700" gives "+447700", and number "447700" also
			// gives "+447700".
			if (!quote.number.startsWith(quote.dialCode) ) {
				authorView.setText("+" + quote.dialCode + quote.number);
				authorView.setTag("+" + quote.dialCode+quote.number);
			} else {
				authorView.setText("+" + quote.number);
				authorView.setTag("+" + quote.number);
			}
			
			
			 // The flag drawable is looked up by the lower-cased country code as a resource name,
			 // so "GB" looks for drawable "gb". getIdentifier returns 0 when no such drawable
			 // exists.
			 int drawableResourceId = getResources().getIdentifier(quote.countryCode.toLowerCase(Locale.ROOT), "drawable", this.getPackageName());

		        ImageView imgcontactcountryflag=(ImageView) findViewById(R.id.imgcontactcountryflag);
		        imgcontactcountryflag.setImageResource(drawableResourceId);
		        
		        TextView txt_gender = (TextView) findViewById(R.id.txt_gender);
		        txt_gender.setText(quote.gender);
		        
		        TextView txt_email = (TextView) findViewById(R.id.txt_email);
		        txt_email.setText(quote.email);
		        
		        final TextView txt_last_location = (TextView) findViewById(R.id.txt_last_location);
		        String address = "";
		        // An empty location shows the not-available text. Otherwise the raw string is
		        // stored as the tag that the map click handler in showLocation splits.
		        if (!quote.location.equalsIgnoreCase(""))
		        {
		        	txt_last_location.setTag(quote.location);
		        	// Geocoder.getFromLocation blocks, so it runs on its own thread. The text
		        	// "null" is stripped because reverseGeocode joins address lines that may be
		        	// null.
		        	new Thread(new Runnable() {
					    public void run() {
					        try {
					       	 String[] locationArray = quote.location.split("~");
					        	
					        	String address = reverseGeocode(Double.valueOf(locationArray[0]) , Double.valueOf(locationArray[1])).replace("null", "");

					        	showLocation(address);
					        } catch (Exception e) {
					            e.printStackTrace();
					        }
					    }
					  }).start();
		        	// Placeholder text shown until the thread reaches showLocation.
		        	address = getResources().getString(R.string.getting_location);
		        	txt_last_location.setText(address);
		        }
		        else
		        {
		        	address = getResources().getString(R.string.not_available);
		        	txt_last_location.setText(address);
		        }
		        
	        	txt_last_location.setText(address);
		        
			// When this is "1", the picture is read from the bundled assets under contacts_pics/.
			// Otherwise picture goes to the BitmapLoader, and an empty name loads nothing.
			if ("1".equals(quote.fromAssets)) {
				AssetManager am = getAssets();
				InputStream istr = null;
				try {
					istr = am.open("contacts_pics/" + quote.picture);
				} catch (IOException e) {
					Log.e("assets", am.toString());
					e.printStackTrace();
				}
				Bitmap mBitmap = BitmapFactory.decodeStream(istr);
				// The stream is closed after decoding, since the bitmap no longer needs it.
				try { if (istr != null) istr.close(); } catch (IOException e) { e.printStackTrace(); }

				pictureView.setImageBitmap(mBitmap);

			} else {
				if (!"".equals(quote.picture)) imageLoader.loadImage(quote.picture, pictureView);
			}

			// Closing button
			ImageView collapseButton = (ImageView)findViewById(R.id.close);
			collapseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}

			});
			// Four share entries, each with a label and an icon. They are added in this order so
			// their positions 0 to 3 match the branches in onItemSelected.
			CountryFlagInfo whatsappinfo = new CountryFlagInfo();
			whatsappinfo.setCountryCode("WhatsApp");
			whatsappinfo.setFlag(getResources().getDrawable(R.drawable.whatsapp));
			CountryFlagInfo smsinfo = new CountryFlagInfo();
			smsinfo.setCountryCode("SMS");
			smsinfo.setFlag(getResources().getDrawable(R.drawable.message));
			CountryFlagInfo emailinfo = new CountryFlagInfo();
			emailinfo.setCountryCode("Email");
			emailinfo.setFlag(getResources().getDrawable(R.drawable.email));
			CountryFlagInfo copyinfo = new CountryFlagInfo();
			copyinfo.setCountryCode("Copy");
			copyinfo.setFlag(getResources().getDrawable(R.drawable.copy));
			final ShareMenu shareMenu = new ShareMenu(QuoteDialogActivity.this);
			shareMenu.addItem(whatsappinfo);
			shareMenu.addItem(smsinfo);
			shareMenu.addItem(emailinfo);
			shareMenu.addItem(copyinfo);
			shareMenu.setListener(new ShareMenu.ShareMenuListener() {
				@Override
				public void onItemSelected(final int position) {
					// The text is rebuilt on every selection from the contact's name, dial code
					// and number, plus a link.
					shareText=quote.name+" -  +"+quote.dialCode+quote.number+"  http://share.example/app";
					networkChecker = new NetworkChecker(getApplicationContext());
					if(position==0){
						Intent waIntent = new Intent(Intent.ACTION_SEND);

				        waIntent.setType("text/plain");
				        // Setting a package on the send intent limits the chooser to that one app.
				        waIntent.setPackage("com.whatsapp");
	                if (waIntent != null) {
	                	waIntent.putExtra(Intent.EXTRA_TEXT, shareText);
	                    startActivity(Intent.createChooser(waIntent, "Share with"));
	                }
						}
						else if(position==1){
						Intent smsIntent = new Intent(Intent.ACTION_VIEW);
						// The "sms_body" extra with the MMS-SMS type pre-fills the message text in
						// a messaging app.
						smsIntent.putExtra("sms_body", shareText); 
						smsIntent.setType("vnd.android-dir/mms-sms");
						startActivity(smsIntent);
					}
					else if(position==2){
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("text/plain");
						emailIntent.putExtra(Intent.EXTRA_SUBJECT,"Shared Contact");
						emailIntent.putExtra(Intent.EXTRA_TEXT, shareText);

						startActivity(emailIntent);
					}else if(position==3){
						copyToClipboard(shareText);
					}
				}

				});

			ImageButton shareButton = (ImageButton)findViewById(R.id.share);
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareMenu.show(v);
					shareMenu.setStyle(3);
				}
			});

			final ImageButton button =(ImageButton) findViewById(R.id.star);
			favoriteValue =  favoriteState;
			// Only "0" counts as not favorite; "1" or any other value shows the filled star.
			if (favoriteValue.equals("0")) {
				button.setImageResource(R.drawable.star_off);
			} else {
				button.setImageResource(R.drawable.star_on);
			}
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (favoriteValue.equals("0")) {
						favoriteValue = "1";
						button.setImageResource(R.drawable.star_on);
						
					} else {
						favoriteValue = "0";
						button.setImageResource(R.drawable.star_off);
					}
					if (getIntent().getIntExtra("isQOTD", 0) == 1) {
					}
				}
			});
		}

	}
	@TargetApi(11)
	private void copyToClipboard(String quoteString) {
		// Below API 11 only the text ClipboardManager exists. From API 11 the content
		// ClipboardManager takes a ClipData labelled "copyQuote", and @TargetApi lets that branch
		// compile.
		if (Build.VERSION.SDK_INT < 11) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setText(quoteString);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("copyQuote", quoteString);
            clipboard.setPrimaryClip(clip);
        }
	}
	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublish);
	}
	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Returns the not-available string for exactly 0,0. Otherwise it returns the first three
	 * address lines of the first result joined by spaces; a missing line adds the text "null", so
	 * "12 Main St" and "Springfield" with no third line give "12 Main St Springfield null". It
	 * returns "Not Found." when the lookup throws, for example when the result list is empty and
	 * get(0) fails.
	 */
	public String reverseGeocode(double lat, double lng)
    {
    	String fullAddress = "Not Found.";
    	String address = null;
    	String city = null;
    	String country = null;
    	try
    	{
    		if(lat == 0 && lng== 0)
    		{
    			fullAddress = getResources().getString(R.string.not_available);
    		}
    		else
    		{
    			Geocoder mGeocoder = new Geocoder(QuoteDialogActivity.this);
      			List<Address> addresses = mGeocoder.getFromLocation(lat, lng, 1);
      			address = addresses.get(0).getAddressLine(0);
      			city = addresses.get(0).getAddressLine(1);
      			country = addresses.get(0).getAddressLine(2);
      			Log.d("TAG", "address = " + address + ", city =" + city + ", country = " + country);
                fullAddress = address + " " + city + " " + country;
    		}
    		
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
        return fullAddress;
    }
}
