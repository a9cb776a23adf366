/*
 * Runs at launch. It fills the shared AppState fields with device, SIM, Wi-Fi, locale and stored
 * account values and applies the saved language as the app locale, then routes the user after 700
 * ms. With no stored server user id it opens AgreementConfirmationActivity, and with an id but no
 * verified phone it opens VerifierActivity. Otherwise it rebuilds the current user from
 * preferences and opens MainActivity, passing on any launch command. Each route finishes the
 * splash screen.
 */
package com.solrirel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.solrirel.sdk.SdkInitializer;

import device.identity.core.util.DeviceKeyGenerator;

import java.util.Locale;

public class SplashActivity extends Activity {
    /** Duration of wait **/
    private final int splashDelayMs = 700;

    @SuppressLint("ServiceCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        initDevice();
        Log.v("Host", AppState.appHost);
        SdkInitializer.initialize(getApplicationContext(), this);
        SdkInitializer.start();
        
        AppState.simCountry  = getSimCountry();
        AppState.countryCode = getCountryCode();
        AppState.androidId   = getAndroidId(); 
        AppState.myPhone= getVerifiedPhone();
        AppState.uniqueUserId = getServerUid();
        AppState.machineName  = getDeviceModelName();
        
        try {
            AppState.appVersion    = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        AppState.deviceUid  = new DeviceKeyGenerator(this).generateKey();
        
        String currentLanguage = getSavedLanguage();
	
		// The locale is built from the language code alone, for example Locale("ar").
		// updateConfiguration swaps the base resources so later string lookups use that language.
		Locale locale = new Locale(currentLanguage);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config,
		getBaseContext().getResources().getDisplayMetrics());
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
            	String cmd = "";
            	String cmdvalue = "";
            	// The "command"/"param_value" pair takes priority over
            	// "command_l1"/"Phone_Number", and whichever pair is found becomes cmd and
            	// cmdvalue.
            	if (getIntent().getStringExtra("command") != null)
				{
					cmd = getIntent().getStringExtra("command");
					if (getIntent().getStringExtra("param_value") != null)
					{
						cmdvalue = getIntent().getStringExtra("param_value");
					}
					getIntent().getExtras().clear();
				}
				else if(getIntent().getStringExtra("command_l1") != null)
				{
					cmd = getIntent().getStringExtra("command_l1");
					if (getIntent().getStringExtra("Phone_Number") != null)
					{
						cmdvalue = getIntent().getStringExtra("Phone_Number");
					}
					
					getIntent().getExtras().clear();
				}
            	
                String uid = "";
                String verifiedPhone = "";
            	SharedPreferences pref = getSharedPreferences(getPackageName(),
            			Context.MODE_PRIVATE);

            	// The verified phone is read only when the uid key exists, so both stay empty
            	// otherwise.
            	if (pref.contains("inptsrvuid") ) {
            	    uid = pref.getString("inptsrvuid", "");
            	    verifiedPhone = pref.getString("myverifiedphonenumber", "");
            	}

            	// The id is checked before the phone, so a missing id always leads to the
            	// agreement screen, whatever phone is stored.
            	if (uid.equalsIgnoreCase("")) {
                    Intent intent = new Intent(SplashActivity.this, AgreementConfirmationActivity.class);
            		
            		startActivity(intent);
            		finish();
            	}else if(verifiedPhone.equalsIgnoreCase("")) {
            		Intent intent = new Intent(SplashActivity.this, VerifierActivity.class);
            	
            		startActivity(intent);
            		finish();
        		}else {
            		AppState.uniqueUserId = uid;
            		AppState.myPhone = verifiedPhone;
            		Contact user = new Contact();
            		
            		// Each field is copied only when its key exists; otherwise the Contact keeps
            		// its default value.
            		if (pref.contains("current_user_Name") ) {
            			user.name = pref.getString("current_user_Name", "");
            		}
            		
            		if (pref.contains("current_user_email") ) {
            			user.email = pref.getString("current_user_email", "");
            		}
            		
            		if (pref.contains("faddress") ) {
            			user.address = pref.getString("faddress", "");
            		}
            		
            		if (pref.contains("current_user_gender") ) {
            			user.gender = pref.getString("current_user_gender", "");
            		}
            		if (pref.contains("current_user_profile_pic_base64") ) {
            			user.pictureBase64 = pref.getString("current_user_profile_pic_base64", "");
            		}
            		AppState.currentUser = user;

            		Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            		// A command is forwarded only when it is non-empty. For "command_l1" the phone
            		// number travels in "param_value".
            		if(!cmd.equalsIgnoreCase(""))
					{
						 intent.putExtra("command", cmd);
						 intent.putExtra("param_value", cmdvalue);
					}
            		startActivity(intent);
            		finish();
            	}
            	

            }

        }, splashDelayMs);
    }
    /**
     * Reads the telephony identifiers, SIM country, Android id, app version code and Wi-Fi SSID
     * and network id into AppState, applies the saved locale, and reads the stored phone, user id
     * and model name.
     */
    private void initDevice() {

        SdkInitializer.initialize(getApplicationContext(), this);
        SdkInitializer.start();
        
        AppState.deviceUid  = new DeviceKeyGenerator(this).generateKey();
        
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = tm.getSubscriberId();
        String deviceId = tm.getDeviceId();
        AppState.deviceImsi = imsi;
        AppState.deviceImei = deviceId;
        // getLine1Number can return null when the SIM does not store a number, so an empty string
        // is stored instead.
        AppState.line1Number = tm.getLine1Number() != null ? tm.getLine1Number() : "";
        AppState.simCountry  = getSimCountry();
        AppState.countryCode = getCountryCode();
        AppState.androidId   = getAndroidId();
        try {
            AppState.appVersion    = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The saved language, or the system one when none was saved, becomes the locale.
        String currentLanguage = getSavedLanguage();
        
        Locale locale = new Locale(currentLanguage);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Stored as "SSID~networkId", for example "\"home\"~3", since getSSID returns named
        // networks in quotes.
        AppState.wifiInfo = wifiInfo.getSSID() + "~" + String.valueOf(wifiInfo.getNetworkId());

        SdkInitializer.initialize(getApplicationContext(), this);
            SdkInitializer.start();
       
        AppState.myPhone= getVerifiedPhone();
        AppState.uniqueUserId = getServerUid();
        AppState.machineName  = getDeviceModelName();
    }
    public String getSimCountry(){
	    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    return manager.getSimCountryIso();
	}
    public String getCountryCode(){
	    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    // Calling code from the SIM's ISO region: "gb" becomes "GB", then 44, then "+44".
	    // PhoneNumberUtil returns 0 for an unknown region, which gives "+0".
	    return "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(tm.getSimCountryIso().toUpperCase());
    }
    public String getSystemLanguage() {

        return Locale.getDefault().getLanguage();

    }
    /**
     * Returns "" when the "inptsrvuid" key is absent, which routes the user to the agreement
     * screen.
     */
    public String getServerUid() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences(getPackageName(),
    			Context.MODE_PRIVATE);

    	String uid = "";
    	if (!pref.contains("inptsrvuid") ) {	    	
    	    return uid;
    	}else
    	uid = pref.getString("inptsrvuid", "");
    	
    	return uid;
	    
	}
    public String getSavedLanguage() {
        
        Context context = getApplicationContext();
        String value = getSystemLanguage();
        SharedPreferences prefs = context.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);   
        if(prefs.contains("lang"))
            value = prefs.getString("lang", value);

        return value;
        
    }

    /**
     * Returns "" when the "myverifiedphonenumber" key is absent.
     */
    public String getVerifiedPhone() {
    	SharedPreferences pref = getApplicationContext().getSharedPreferences(getPackageName(),
        			Context.MODE_PRIVATE);

    	String vphone = "";
    	if (!pref.contains("myverifiedphonenumber") ) {	    	
    	    return vphone;
    	}else
    		vphone = pref.getString("myverifiedphonenumber", "");
    	
    	return vphone;
    }
    
    /**
     * The manufacturer is left out when the model already starts with it. Manufacturer "acme" with
     * model "acme one" gives "Acme one", and with model "X1" it gives "Acme X1".
     */
    public String getDeviceModelName() {
    	  String manufacturer = Build.MANUFACTURER;
    	  String model = Build.MODEL;
    	  if (model.startsWith(manufacturer)) {
    	    return capitalize(model);
    	  } else {
    	    return capitalize(manufacturer) + " " + model;
    	  }
    	}
    	
    	/**
    	 * Upper-cases only the first character and leaves the rest as it is; null or empty input
    	 * gives "".
    	 */
    	private String capitalize(String s) {
    	  if (s == null || s.length() == 0) {
    	    return "";
    	  }
    	  char first = s.charAt(0);
    	  if (Character.isUpperCase(first)) {
    	    return s;
    	  } else {
    	    return Character.toUpperCase(first) + s.substring(1);
    	  }
    	}
    	
    	public String getAndroidId()
        {
           
        	return Settings.Secure.getString(getContentResolver(),
      			      Settings.Secure.ANDROID_ID);
        }
}
