/*
 * Shows the user's balance and lets them spend coins to remove ads. The remove button reads the
 * shared AppState.balance string. If it is empty or below 300, the button offers a trip to
 * BalanceDialogActivity; otherwise a confirmation starts a worker thread that calls decrementCoins
 * and then refreshBalance. decrementCoins posts the device id to the balance server, stores the
 * time ad removal started in shared preferences, and reports back on the UI thread.
 * updateBalanceText and refreshBalance keep the balance label current by passing work between a
 * background BalanceChecker and the UI thread.
 */
package com.solrirel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Ads_removal_DialogActivity extends Activity {		

	static  final int   TIME_DIALOG_ID = 999;        
	static  final       String  TAG            = "ReelCaller_VIP";
    /**
     * Both fields are static, so each onCreate replaces the tracker and analytics instance shared
     * by every instance of this screen.
     */
    public static       Tracker tracker ;        
    public static       GoogleAnalytics   analytics ;
	TextView                statusView ;
	TextView                balanceView ;  
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.remove_ads_dialog);    
        
		analytics = GoogleAnalytics.getInstance(this);
		analytics.setLocalDispatchPeriod(1800);
		tracker = analytics.newTracker("UA-00000000-0");
		tracker.a(true);
		tracker.c(true);
		tracker.b(true);
        
        statusView = (TextView) findViewById(R.id.txt_progress_status);
        
        updateBalanceText();
			   
	    final ImageView     close       = (ImageView) findViewById(R.id.close);
	    close.setOnClickListener(new View.OnClickListener() {				
	        @Override
	        public void onClick(View v) {
	            finish();
	        }
	    });
		
	    
	    // The string resource is parsed as HTML, so its markup is rendered rather than shown as
	    // text.
	    TextView t_description = (TextView) findViewById(R.id.txtdescription);
	    String html = getString(R.string.remove_ads_sentence);
	    	    
		t_description.setText(Html.fromHtml(html));
	    
		Button  remove_ads = (Button) findViewById(R.id.remove_ads_contiue);
		
		remove_ads.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				// An empty balance counts as not enough, and so does a parsed value under 300. For
				// example, "150" leads to the not-enough dialog, while "300" or more leads to the
				// confirmation.
				boolean balance_is_nul = false;
				
				if( AppState.balance.equalsIgnoreCase("") ){
					balance_is_nul = true;
				}
				
				if( !AppState.balance.equalsIgnoreCase("") && Double.valueOf(AppState.balance) < 300 ){
					balance_is_nul = true;
				}				
				
				if( !balance_is_nul ){
					
					AlertDialog.Builder builder = new AlertDialog.Builder( Ads_removal_DialogActivity.this );
					builder.setTitle(R.string.remove_ads);
					
					// The confirmation reuses the description text and appends the confirmation
					// question after a comma.
					builder.setMessage( getResources().getString(R.string.remove_ads_sentence)+ ", "+getResources().getString(R.string.remove_ads_confirmation) );		
					
					builder.setPositiveButton( getResources().getString(R.string.str_yes), new DialogInterface.OnClickListener() {

					    public void onClick(DialogInterface dialog, int id) {
					    	statusView.setText( getResources().getString(R.string.wait_message) );
					    	// The network work runs off the UI thread. decrementCoins starts a
					    	// refresh itself once the server answers, and this call starts a
					    	// second one after it returns.
					    	new Thread(new Runnable() { public void run() { 
								try { decrementCoins(); 
								refreshBalance();//refresh balance
								} catch (Exception e) {  e.printStackTrace();} } }).start();	
					    }
					});
					
					builder.setNegativeButton( getResources().getString(R.string.str_no), new DialogInterface.OnClickListener() {

					    public void onClick(DialogInterface dialog, int id) {
					             
					    }
					});	
					AlertDialog  dialog_1 = builder.create();
					dialog_1.show();
					
				}else {
					
					AlertDialog.Builder builder = new AlertDialog.Builder( Ads_removal_DialogActivity.this );
					builder.setTitle( R.string.my_balance );
					builder.setMessage( getResources().getString(R.string.no_enough_balance) );
					
					builder.setPositiveButton( getResources().getString(R.string.str_yes), new DialogInterface.OnClickListener() {

					    public void onClick(DialogInterface dialog, int id) {
					    	Intent intent = new Intent( Ads_removal_DialogActivity.this,BalanceDialogActivity.class);
							startActivity(intent);
					    }
					});
					
					builder.setNegativeButton( getResources().getString(R.string.str_no), new DialogInterface.OnClickListener() {

					    public void onClick(DialogInterface dialog, int id) {}
					});	
					AlertDialog dialog_1 = builder.create();
					dialog_1.show();
					
				}				
			}
		});
		
		
		// On opening, the prompt uses a lower bar than the button: it fires only for an empty
		// balance or one of zero or less. A balance of "150" shows no prompt here but is still
		// refused by the button, which needs 300.
		boolean balance_is_nul = false;
		
		if( AppState.balance.equalsIgnoreCase("") ){
			
			balance_is_nul = true ;
		}
		
		if( !AppState.balance.equalsIgnoreCase("") && Double.valueOf(AppState.balance) <= 0 ){
			
			balance_is_nul = true;
		}
		
		if( balance_is_nul ){
			
			AlertDialog.Builder builder = new AlertDialog.Builder( Ads_removal_DialogActivity.this );
			builder.setTitle( R.string.my_balance );
			builder.setMessage( getResources().getString(R.string.no_enough_balance) );		
			
			builder.setPositiveButton( getResources().getString(R.string.str_yes), new DialogInterface.OnClickListener() {

			    public void onClick(DialogInterface dialog, int id) {
			    	Intent intent = new Intent( Ads_removal_DialogActivity.this,BalanceDialogActivity.class);
					startActivity(intent);
			    }
			});
			
			builder.setNegativeButton( getResources().getString(R.string.str_no), new DialogInterface.OnClickListener() {

			    public void onClick(DialogInterface dialog, int id) {}
			});	
			AlertDialog dialog_1 = builder.create();
			dialog_1.show();
		}						
	}

	
	public String decrementCoins(){
		
		String result = "";
		
		try{    	        	
        	HttpClient client = new DefaultHttpClient();    	
 		    HttpPost httpget = new HttpPost( AppState.balanceServerUrl + "/balmanager/decrement_a_remove_ads_coins");		    
		    List<BasicNameValuePair> postParameters = new ArrayList<BasicNameValuePair>(10);		    
		    postParameters.add(new BasicNameValuePair("devuid", AppState.deviceUid));
		    postParameters.add(new BasicNameValuePair("exf", "0"));
		    UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters, "UTF-8");
		    formEntity.setContentEncoding("UTF-8");
		    httpget.setEntity(formEntity);		        
		    // Any non-null body stream counts as success, because the status code is not checked.
		    // Any exception, such as a connection failure, is swallowed and leaves result as "",
		    // and the status text keeps showing the wait message.
		    InputStream    inputStream = client.execute(httpget).getEntity().getContent();
		    if (inputStream != null){ 
		    	// The refresh runs on its own thread and is not awaited, so it may finish before
		    	// or after the response is read.
		    	refreshBalance();
			    result = readStream(inputStream);
			    
			    SharedPreferences  prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE) ;			    
			    SharedPreferences.Editor edit = prefs.edit() ;
			    // The start time is stored as milliseconds since the epoch, in text form, in the
			    // preferences file named after the package.
			    edit.putString("REMOVING_ADS_START_DATE",String.valueOf(new Date().getTime()));
			    edit.commit();			    
			    
			    runOnUiThread(new Runnable() { public void run() {  	
					statusView.setText(getResources().getString(R.string.remove_ads_done));   }});
			    
		    }else {	
		    	result = "Did not work!";	    	
		    	runOnUiThread(new Runnable() { public void run() {  	statusView.setText("");   }});				    
		    } 
		}catch(Exception e){ }
		return result;		
	}

	/**
	 * Lines are joined with no separator, so a body of "a\nb" comes back as "ab".
	 */
	private static String readStream(InputStream is) throws IOException{
		
	    BufferedReader in = null ;
	    in = new BufferedReader( new InputStreamReader(is));
	    String s = ""; 
	    String line = "";	    
	    while ((line = in.readLine()) != null ) {
		    s = s + line;
		}
		is.close();		
		return s ;
	}
	
	/**
	 * Returns at once. BalanceChecker updates the balance on a new thread, and then
	 * updateBalanceText runs on the UI thread.
	 */
	public void refreshBalance(){
		
		new Thread(new Runnable() {				
			@Override
			public void run() {
				
				try {
					
					BalanceChecker balancechecker = new BalanceChecker(Ads_removal_DialogActivity.this);
					balancechecker.refreshBalance();								
					runOnUiThread(new Runnable() { public void run() {  updateBalanceText(); }});
							
				} catch (Exception e) {e.printStackTrace();}				
			}	
		}).start();		
	}
		
	private void updateBalanceText(){				
		
		balanceView = (TextView) findViewById(R.id.txt_current_balance);		
	
		// With an empty balance, a refresh is started and the label shows a wait message. After
		// 3000 ms the label shows whatever AppState.balance holds at that point, which is still
		// empty if the refresh has not finished. Because the refresh calls back into this method,
		// each pass with a still-empty balance starts another refresh.
		if( !AppState.balance.equalsIgnoreCase("") ){		
			
			balanceView.setText( getResources().getString(R.string.my_balance) +" : "+ AppState.balance );
			
		} else{		
			
			refreshBalance();
			balanceView.setText( getResources().getString(R.string.my_balance) + getResources().getString(R.string.wait_message) );
			
			// The handler is created on the UI thread, since this method runs from onCreate or
			// through runOnUiThread, so the delayed label update runs there too.
			Handler handler = new Handler(); 
		    handler.postDelayed(new Runnable() { 
		         public void run() {
		                balanceView.setText( getResources().getString(R.string.my_balance) +" : "+ AppState.balance );
		         } 
		    }, 3000);
	    }
		
	} 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
