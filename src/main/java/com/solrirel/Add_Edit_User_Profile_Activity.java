package com.solrirel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import com.briletix.adfalcon.android.sdk.images.BitmapLoader;

/**
 * Dialog-styled screen for adding or editing a contact profile. The static `profile` holds the
 * entry being edited. It also carries a cropped picture's Base64 text through to submitProfile.
 */
public class Add_Edit_User_Profile_Activity extends Activity{
	
	EditText nicknameField ;
	EditText addressField ;
	EditText emailField ;
	TextView progressStatus ;	
	ImageView pictureView ;
	ImageView maximizeView ;
	final int cameraRequestCode = 1;
	final int cropRequestCode = 2;
	final int galleryRequestCode = 101;
	Bitmap bitmap = null ;
	
	public static GoogleAnalytics analytics ;
	public static Tracker tracker ;
	 
	private BitmapLoader imageLoader;
	private Uri imageUri;
	
	String behavior = "add" ;
	
	public static Contact    profile ;
	
	/**
	 * Display.getSize is missing on older platforms. The NoSuchMethodError fallback reads the
	 * older width and height getters instead.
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
	
	AlertDialog dialog ;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_edit_userprofile);
		// Window sizing is best effort: any exception leaves the layout's default size and the
		// screen still opens.
		try{
			Display display = getWindowManager().getDefaultDisplay(); 
	        Point size = getDisplaySize(display);
	        int width = size.x;
	        // The width is the display width plus 16 px, e.g. 736 on a 720 px wide display; the
	        // height wraps the content.
	        getWindow().setLayout(width+16,WindowManager.LayoutParams.WRAP_CONTENT);
	        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
            wmlp.x = 0;
            wmlp.gravity = Gravity.CENTER | Gravity.CENTER ;
	        getWindow().setAttributes(wmlp);
		}catch(Exception e){}
		
		analytics = GoogleAnalytics.getInstance(this);
		analytics.setLocalDispatchPeriod(1800);
		tracker = analytics.newTracker("UA-00000000-0");
		tracker.a(true);
		tracker.c(true);
		tracker.b(true);
		
		nicknameField = (EditText) findViewById(R.id.txtnickname);
		addressField = (EditText) findViewById(R.id.txtaddress);
		emailField = (EditText) findViewById(R.id.txtemail);
		progressStatus = (TextView) findViewById(R.id.txt_progress_status); 
		pictureView = (ImageView) findViewById(R.id.user_picture) ;
		maximizeView = (ImageView) findViewById(R.id.img_maximize) ;
		
		// "behavior" stays "add" unless the extra is given. Only "edit", in any case, preloads the
		// fields. The value is also sent to the server.
		if( getIntent().getStringExtra("behavior") != null){  behavior = getIntent().getStringExtra("behavior");  }
		
		// Because `profile` is static, it outlives this screen. Adding always starts from a new
		// Contact; editing makes one only when none exists, then picks the selected contact.
		if( profile == null || behavior.equalsIgnoreCase("add")){ profile = new Contact() ;  }
		
		if( behavior.equalsIgnoreCase("edit") ){			
			String id = getIntent().getStringExtra("selected_id") ;
			// The contact whose id equals selected_id is picked. With no match, `profile` keeps
			// whatever it held before.
			for (int i = 0; i <= AppState.contacts.size()-1 ; i++) {
				if( AppState.contacts.get(i).id.equals(id)){
					profile        = AppState.contacts.get(i) ;
				}
			}
			nicknameField.setText(profile.name);
			addressField.setText(profile.address);
			emailField.setText(profile.email);
			loadPicture();
		}
		
		Button cancel   =  (Button) findViewById(R.id.btncancel);	
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent( Add_Edit_User_Profile_Activity.this,MainActivity.class);
				startActivity(intent);
				finish();
			}
		});	
		
		
		Button submit   =  (Button) findViewById(R.id.btniagree);	
		submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				progressStatus.setText("");		
				// Nickname and email are required, address is optional. Only the first missing
				// field is reported.
				if(nicknameField.getText().toString().equalsIgnoreCase("")){
					progressStatus.setText(getResources().getString(R.string.Please_Enter_your_full_name));
				}else if(emailField.getText().toString().equalsIgnoreCase("")){
					progressStatus.setText(getResources().getString(R.string.Please_Enter_your_email));
				}else{ 	
					progressStatus.setText(R.string.wait_message);
					// The network call runs off the UI thread. Exceptions escaping submitProfile
					// are only printed.
					new Thread(new Runnable() { public void run() { try { submitProfile();} catch (Exception e) {  e.printStackTrace();} } }).start();
				}	
			}
		});	
		
		pictureView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				final CharSequence[] items = { getResources().getString(R.string.camera) , getResources().getString(R.string.gallery ) };
		    	AlertDialog.Builder builder = new AlertDialog.Builder(Add_Edit_User_Profile_Activity.this);		    			    	
		    	builder.setTitle(getResources().getString(R.string.image_source)) ;
		    	// The preselected choice comes from the "itemSelected" extra, defaulting to 0.
		    	selectedItem = getIntent().getIntExtra("itemSelected", 0);
		    	builder.setSingleChoiceItems(items, selectedItem,
		    			new DialogInterface.OnClickListener() {
		    			@Override
		    			public void onClick(DialogInterface dialog, int item) {		    			
		    				// Indexes follow `items`: 0 is camera, 1 is gallery.
		    				if(item == 0){		    					
		    					launchCamera();
		    				}
		    				if(item == 1){		    					
		    					launchGallery();
		    				}		    				
		    			}
		    		});		    	
		    	builder.setNegativeButton(getResources().getString(R.string.close),
				new DialogInterface.OnClickListener() {
		    			@Override
		    			public void onClick(DialogInterface dialog, int which) {} });
		    	// Kept in a field so onActivityResult can dismiss it once a pick succeeds.
		    	dialog = builder.create();		  
		    	dialog.show();
			}
		});	
		
	}


	int selectedItem ;
	
	/**
	 * With fromAssets "1", profile.picture names a file in the bundled contacts_pics folder.
	 * Otherwise a non-empty picture is passed to BitmapLoader, and an empty one leaves the view
	 * unchanged.
	 */
	public void loadPicture(){
		imageLoader = BitmapLoader.getInstance();
		ImageView image = (ImageView) findViewById(R.id.user_picture);	
		if("1".equals(profile.fromAssets)) {
			AssetManager assetManager = getAssets();
	        InputStream istr = null;
	        Bitmap bitmap = null;
			try {
				istr = assetManager.open("contacts_pics/"+profile.picture);				
			} catch (IOException e) {  Log.e("assets",assetManager.toString()); e.printStackTrace();	}
		    bitmap = BitmapFactory.decodeStream(istr);
		    try { if (istr != null) istr.close(); } catch (IOException e) { e.printStackTrace(); }
		    image.setImageBitmap(bitmap);	
		}
		else if(!"".equals(profile.picture))
			imageLoader.loadImage(profile.picture, image);
	}
	
	
	public  void launchCamera()
    {
        try {
        	
            Intent launchCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(launchCameraIntent, cameraRequestCode);
            
        } catch (ActivityNotFoundException ae) {
            Toast toast = Toast.makeText
                ( this, "Whoops - your device doesn't support capturing images!", Toast.LENGTH_SHORT);
            toast.show();
        }
    }
	
	  public  void launchGallery()
	    {
	        try {
	        	
	            Intent pickImageIntent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	            
	            startActivityForResult(pickImageIntent, galleryRequestCode);
	            
	        } catch (ActivityNotFoundException ae) {
	            Toast toast = Toast.makeText
	                ( this, "Whoops - your device doesn't support capturing images!", Toast.LENGTH_SHORT);
	            toast.show();
	        }
	    }
	  
	    @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	// Cancelled or failed results, including a cancelled crop, are ignored and the current
	    	// picture stays.
	    	if(resultCode == android.app.Activity.RESULT_OK){		    	
	    		
	    		if( dialog != null ){ dialog.dismiss(); }
	    		
		    	// Camera and gallery results with a uri go to the crop step. Only the crop result,
		    	// or a camera's photo without a uri, changes the picture.
		    	if (requestCode == cameraRequestCode && data != null && data.getData() != null)
		    	{		    		
		            // Obtain the url of the image that was returned by the camera intent
		            imageUri = data.getData();	
		            cropImage();
		            
		        }
		    	// A camera asked for no output file gives no uri, only its photo in the "data"
		    	// extra, which is then taken as the picture as a crop's is.
		    	else if (requestCode == cropRequestCode || requestCode == cameraRequestCode)
		    	{
		    		Bundle extras = data == null ? null : data.getExtras();
		    		// The crop was requested with return-data, so the cropped bitmap arrives in
		    		// the "data" extra rather than as a file. A crop app that gives back a uri
		    		// instead has the picture read from it; with neither, the picture stays.
		    		bitmap = extras == null ? null : (Bitmap) extras.getParcelable("data") ;
		    		if (bitmap == null && data != null && data.getData() != null) {
		    			try { InputStream cropped = getContentResolver().openInputStream(data.getData()); bitmap = BitmapFactory.decodeStream(cropped); cropped.close(); } catch (IOException e) { e.printStackTrace(); }
		    		}
		    		if (bitmap == null) { return; }
		    		ImageView pictureView = (ImageView) findViewById(R.id.user_picture) ;
		    		pictureView.setImageBitmap(bitmap);
		    		ByteArrayOutputStream pngStream = new ByteArrayOutputStream();
		    		// PNG is lossless, so the quality value 100 has no effect. Base64.DEFAULT
		    		// inserts line breaks into the encoded text.
		    		bitmap.compress(Bitmap.CompressFormat.PNG, 100, pngStream);
		    		byte[] photo = pngStream.toByteArray();
		    		String pictureBase64 = Base64.encodeToString(photo, Base64.DEFAULT);		    		
		    		profile.pictureBase64 = pictureBase64 ;		    		
		    		Log.v("bmp_to_base64",pictureBase64);
		    	}
		    	
		    	else if (requestCode == galleryRequestCode){
		    		
		    		if(resultCode == Activity.RESULT_OK) {
	                    if(data == null) {
	                        //nothing has been selected
	                    }

	                    else {
	                        //Get the data of the photo. Data is not null.
	                        imageUri = data.getData();
	                        cropImage();
	                    }
	                }
		    		
		    	}
	    	}
	    }
	    
	    private void cropImage() {

	        try {
	            // Asks for a square 1:1 crop scaled to 256 x 256 pixels.
	            Intent cropIntent = new Intent("com.android.camera.action.CROP");
	            // indicate image type and Uri
	            cropIntent.setDataAndType(imageUri, "image/*");
	            // set crop properties here
	            cropIntent.putExtra("crop", "true");
	            // indicate aspect of desired crop
	            cropIntent.putExtra("aspectX", 1);
	            cropIntent.putExtra("aspectY", 1);
	            // indicate output X and Y
	            cropIntent.putExtra("outputX", 256);
	            cropIntent.putExtra("outputY", 256);
	            // retrieve data on return
	            cropIntent.putExtra("return-data", true);
	            // start the activity - we handle returning in onActivityResult
	            startActivityForResult( cropIntent, cropRequestCode );
	        }
	        // respond to users whose devices do not support the crop action
	        catch (ActivityNotFoundException anfe) {
	            Toast toast = Toast
	                    .makeText(this, "Whoops - your device doesn't support the crop action!", Toast.LENGTH_SHORT);
	            toast.show();
	        }
	    }


	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	
	/**
	 * Runs on the worker thread started by the submit button. Returns the response text, or ""
	 * when no 200 answer with a stream comes back or anything throws. Either failure shows the
	 * connect error in red bold italic.
	 */
	public String submitProfile(){	
		String     result = "";		
 		try{					   
			HttpClient  client     = new DefaultHttpClient();             
		    HttpPost    httpPost    = new HttpPost(AppState.serverUrl+"/Users/n_edituser");			    
		    List<BasicNameValuePair> postParameters = new ArrayList<BasicNameValuePair>(13);			    
		    postParameters.add(new BasicNameValuePair("AutoCoding", AppState.uniqueUserId));
		    postParameters.add(new BasicNameValuePair("devuid", AppState.deviceUid));
		    EditText nickname   = (EditText) findViewById(R.id.txtnickname);
		    EditText email      = (EditText) findViewById(R.id.txtemail);
		    EditText address    = (EditText) findViewById(R.id.txtaddress);			   
		    postParameters.add(new BasicNameValuePair("nickname", nickname.getText().toString()));
		    postParameters.add(new BasicNameValuePair("email", email.getText().toString()));		  
		    String gender = AppState.currentUser.gender  ;		     
		    postParameters.add(new BasicNameValuePair("gender", gender));			   
		    postParameters.add(new BasicNameValuePair("faddress",address.getText().toString()));			   
		    postParameters.add(new BasicNameValuePair("cccode", AppState.countryCode));
		    postParameters.add(new BasicNameValuePair("fl", "ft"));
		    postParameters.add(new BasicNameValuePair("behavior", behavior));	
			if( profile != null  ){			
				// main_data_id ties the request to the contact being edited.
				postParameters.add(new BasicNameValuePair("main_data_id", profile.id));
			}	
			// The picture is sent only when pictureBase64 is non-empty. It is set in
			// onActivityResult after a successful crop or a camera photo without a uri.
			if( !profile.pictureBase64.equalsIgnoreCase("") ){
				postParameters.add(new BasicNameValuePair("b64_p", profile.pictureBase64));			
			}					
		    UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters, "UTF-8");
		    formEntity.setContentEncoding("UTF-8");
		    httpPost.setEntity(formEntity);		        
		    HttpResponse   response    = client.execute(httpPost);
		    InputStream    inputStream = response.getEntity().getContent();
		    // A 200 answer with a body stream is treated as success whatever the server wrote in it.
		    if (inputStream != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){ 
				// MainActivity is started with reload_listing so its list refreshes. This happens
				// after the response is read, and the screen finishes afterwards.
			    result = readStream(inputStream);			     	
				Intent intent = new Intent( Add_Edit_User_Profile_Activity.this,  MainActivity.class);
				intent.putExtra("reload_listing","reload_listing" );	
				startActivity(intent);
			    finish();				     
		    }
		    else{			    	
		    	// UI updates go through runOnUiThread because this method is never on the main
		    	// thread.
		    	runOnUiThread(new Runnable() { public void run() {  	
		    		TextView txt_progress_status = (TextView) findViewById(R.id.txt_progress_status) ; 
		    		String connect_error = getResources().getString(R.string.connect_error) ;	        
		            SpannableString spannable_string = new SpannableString(connect_error) ;
		            spannable_string.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, connect_error.length(), 0);	            
		            spannable_string.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, connect_error.length(), 0);	            
		            spannable_string.setSpan(new ForegroundColorSpan( Color.RED ), 0, connect_error.length(), 0);
		    		txt_progress_status.setText(spannable_string); }});
			    result = "" ;
		    }			    
		}catch(Exception e){	
			runOnUiThread(new Runnable() { public void run() {  	
	    		TextView txt_progress_status = (TextView) findViewById(R.id.txt_progress_status) ; 
	    		String connect_error = getResources().getString(R.string.connect_error) ;	        
	            SpannableString spannable_string = new SpannableString(connect_error) ;
	            spannable_string.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, connect_error.length(), 0);	            
	            spannable_string.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, connect_error.length(), 0);	            
	            spannable_string.setSpan(new ForegroundColorSpan( Color.RED ), 0, connect_error.length(), 0);
	    		txt_progress_status.setText(spannable_string);  }});
			e.printStackTrace();
			
		} 		 
		return result; 
	}			

	/**
	 * Lines are joined with no separator, so "a" and "b" become "ab". Decoding uses the platform
	 * default charset, and the stream is closed afterwards.
	 */
	private static String readStream(InputStream is) throws IOException
	{
	    BufferedReader in = new BufferedReader( new InputStreamReader(is));
	    String text = ""; 
	    String line;	    
	    while ((line = in.readLine()) != null ) {   	
		   text = text + line;  
		}
		is.close();		
		return text ;
	}
	
}
