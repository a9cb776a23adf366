/*
 * Shows and edits the current user's profile: nickname, gender, address, email and a picture, all
 * filled in from AppState.currentUser. Tapping the picture offers camera or gallery. Either result
 * goes to a system crop request for a 256 x 256 square, and the cropped bitmap is shown, then
 * stored as Base64 PNG both in shared preferences and in AppState. The agree button checks
 * nickname and email, then runs submitProfile on a new thread, which posts the form to the server.
 * On HTTP 200 it copies the fields into preferences and AppState and opens MainActivity.
 */
package com.solrirel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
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

public class User_Profile_Activity extends Activity {

	/**
	 * Both fields are static, so each onCreate replaces the instances seen by every instance of
	 * this activity.
	 */
	public static GoogleAnalytics analytics;
	public static Tracker tracker;

	/**
	 * Index preselected in the image source dialog, read again from the "itemSelected" extra on
	 * each tap of the picture; it is 0 (camera) when that extra is absent.
	 */
	int selectedSource;

	AlertDialog imageSourceDialog;

	private Uri imageUri;           // Uri of the image to crop

	/**
	 * Sent as "cccode" by submitProfile; it stays empty unless the launching intent carries
	 * "selected_country", which also sets countrySelected to "y".
	 */
	public String countryCode = "";
	public String countrySelected = "n";

	/**
	 * onActivityResult tells the three results apart only by these codes, so they must stay
	 * distinct.
	 */
	final int  cameraRequestCode  = 1;
	final int  cropRequestCode    = 2;
	final int  pickRequestCode=101;

	/**
	 * Holds the last decoded or cropped picture; it is null until loadProfilePicture finds a
	 * non-empty Base64 string or a crop result arrives.
	 */
	Bitmap profileBitmap          = null;

	// Interface implementations for ads listener

	AdListener adListener = new AdListener() {

		@Override
		public void a() {
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
		}

		@Override
		public void b() {
		}

		@Override
		public void c() {
		}

		@Override
		public void d() {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.userprofile);

		analytics = GoogleAnalytics.getInstance(this);
		// setLocalDispatchPeriod takes seconds, so 30 * 60 gives 1800 seconds between dispatches.
		analytics.setLocalDispatchPeriod(30 * 60);
		tracker = analytics.newTracker("UA-00000000-1");

		tracker.a(true);

		tracker.c(true);

		tracker.b(true);

		final EditText edtnickname=(EditText)findViewById(R.id.txtnickname);

		// A missing user is replaced so the reads below have an object; the gender check still
		// calls equalsIgnoreCase on gender, so gender must not be null.
		if (AppState.currentUser == null)
			AppState.currentUser = new Contact();

		edtnickname.setText(AppState.currentUser.name);

		Spinner spinner=(Spinner)findViewById(R.id.spinner1);

		// "M" selects position 0 and "F" position 1, matching submitProfile, which maps position 1
		// back to "F" and any other position to "M"; any other value leaves the spinner at its
		// default.
		if(AppState.currentUser.gender.equalsIgnoreCase("M"))
			spinner.setSelection(0);
		if(AppState.currentUser.gender.equalsIgnoreCase("F"))
			spinner.setSelection(1);

		final EditText edtaddress=(EditText)findViewById(R.id.txtaddress);
		edtaddress.setText(AppState.currentUser.address);

		final  EditText edtemail=(EditText)findViewById(R.id.txtemail);
		edtemail.setText(AppState.currentUser.email);


		final TextView progressStatus = (TextView)findViewById(R.id.txt_progress_status);

		if (getIntent().getStringExtra("selected_country")!=null)
		{countryCode= getIntent().getStringExtra("selected_country");countrySelected="y";}

		// Runs after setContentView because it looks up the picture view.
		loadProfilePicture();

		Button btncancel=(Button)findViewById(R.id.btncancel);


		btncancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Edited text is dropped here, but a picture cropped earlier stays saved, because
				// onActivityResult stored it in preferences and AppState as soon as it arrived.
				Intent mainIntent = new Intent(User_Profile_Activity.this,MainActivity.class);
				startActivity(mainIntent);
				finish();

			}
		});

		Button btniagree=(Button)findViewById(R.id.btniagree);
		btniagree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				progressStatus.setText("");
				boolean cancel=false;

				EditText nicknamein=(EditText)findViewById(R.id.txtnickname);
				EditText emailin=(EditText)findViewById(R.id.txtemail);

				// Only the first empty field is reported: email is checked only when the nickname
				// is non-empty. Whitespace-only text passes both checks.
				if(nicknamein.getText().toString().equalsIgnoreCase(""))
				{

					progressStatus.setText(getResources().getString(R.string.Please_Enter_your_full_name));
					cancel=true;

				}
				else if(emailin.getText().toString().equalsIgnoreCase(""))
				{
					progressStatus.setText(getResources().getString(R.string.Please_Enter_your_email));

					cancel=true;
				}
				if(!cancel)
				{
					progressStatus.setText(R.string.wait_message);
					// submitProfile does network I/O, so it runs off the UI thread; its return
					// value is discarded here.
					Thread thread = new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								submitProfile();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					thread.start();

				}
			}
		});

		ImageView iv_user_picture = (ImageView)findViewById(R.id. user_picture);
		iv_user_picture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Order matters: index 0 is the camera and 1 the gallery, matching the which
				// checks below.
				CharSequence[] options = new CharSequence[] { getResources().getString(R.string.camera), getResources().getString(R.string.gallery) };

				AlertDialog.Builder builder = new AlertDialog.Builder(User_Profile_Activity.this);
				builder.setTitle(getResources().getString(R.string.image_source));

				// 1 means Gallery picker selected
				selectedSource = getIntent().getIntExtra("itemSelected", 0);
				// Picking an item starts the action at once. The dialog stays open until
				// onActivityResult dismisses it after a successful result.
				builder.setSingleChoiceItems(options, selectedSource, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0)
							openCamera();

						if (which == 1)
							openGallery();
					}
				});
				// The empty handler is enough, because AlertDialog dismisses itself when its
				// negative button is pressed.
				builder.setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				// Kept in a field so onActivityResult can close it.
				imageSourceDialog = builder.create();
				imageSourceDialog.show();
			}
		});

		ImageView iv_user_image_max = (ImageView)findViewById(R.id.img_maximize);
		iv_user_image_max.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent_max_image = new Intent(getApplicationContext(),ImageViewerDialogActivity.class);
				// The viewer gets no image through the intent, only this flag.
				intent_max_image.putExtra("i_p_u", "y");
				startActivity(intent_max_image);
			}
		});

	}

	public void loadProfilePicture() {
		String profileBase64    = AppState.currentUser.pictureBase64;

		// pictureBase64 must be non-null, and an empty string means no picture. If the bytes do
		// not decode to an image, decodeByteArray returns null and the view is cleared.
		if (!profileBase64.equalsIgnoreCase(""))
		{
			byte[] decodedByte    = Base64.decode(profileBase64, Base64.DEFAULT);
			profileBitmap         = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
			ImageView imageView       = (ImageView)findViewById(R.id.user_picture);
			imageView.setImageBitmap(profileBitmap);
		}
	}

	public void openCamera() {
		try {
			// No output file is requested, so the camera app returns either a Uri, which goes to
			// cropping, or only a thumbnail in the "data" extra, which the crop branch of
			// onActivityResult accepts.
			Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(imageCaptureIntent, cameraRequestCode);
		} catch (ActivityNotFoundException anfe) {
			Toast toast = Toast.makeText(this, "Whoops - your device doesn't support capturing images!",
					Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	public void openGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		try {
			startActivityForResult(photoPickerIntent, pickRequestCode);
		} catch (ActivityNotFoundException e) {
			Toast toast = Toast.makeText(this, "Whoops - your device doesn't support capturing images!",
					Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored entirely, so the dialog stays open and the
		// picture is unchanged.
		if (resultCode == Activity.RESULT_OK) {
			// Image Source Dialog Dismisse in case it's open
			if (imageSourceDialog != null) {
				imageSourceDialog.dismiss();
			}
			// User clicked the image capture button
			if (requestCode == cameraRequestCode && data != null && data.getData() != null) {
				// A camera Uri is cropped before use; the crop result comes back here under
				// cropRequestCode.
				imageUri = data.getData();
				cropImage();    // Call the crop image method after setting the imageUri
			}

			// Return from the crop image operation, or from a camera asked for no output file,
			// which gives no uri, only its photo in the "data" extra
			else if (requestCode == cropRequestCode || requestCode == cameraRequestCode) {
				// Retrieve the crop image bitmap data
				Bundle extras = data == null ? null : data.getExtras();
				// The crop extras request return-data with a 256 x 256 output, so the bitmap
				// arrives in the "data" extra rather than at a Uri. A crop app that gives back a
				// Uri instead has the picture read from it; with neither, the picture stays.
				profileBitmap = extras == null ? null : (Bitmap) extras.getParcelable("data");   // Profile bitmap image
				if (profileBitmap == null && data != null && data.getData() != null) {
					try { InputStream cropped = getContentResolver().openInputStream(data.getData()); profileBitmap = BitmapFactory.decodeStream(cropped); cropped.close(); } catch (IOException e) { e.printStackTrace(); }
				}
				if (profileBitmap == null) { return; }

				// Set the image profile bitmap and save the bas64 to shared preferences
				ImageView imageView = (ImageView) findViewById(R.id.user_picture);
				imageView.setImageBitmap(profileBitmap);
				ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument has no effect. DEFAULT Base64 flags
				// match the decode in loadProfilePicture and give the same string that
				// submitProfile sends as "b64".
				profileBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
				byte[] pngBytes = byteArrayBitmapStream.toByteArray();
				String encoded = Base64.encodeToString(pngBytes, Base64.DEFAULT);
				SharedPreferences sharedPref = this.getApplicationContext().getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("current_user_profile_pic_base64", encoded);
				// commit writes synchronously and returns a success flag, which is ignored here.
				editor.commit();
				AppState.currentUser.pictureBase64 = encoded;

				// The whole encoded picture is written to the verbose log.
				Log.v("bmp_to_base64", encoded);
			}else if (requestCode == pickRequestCode)
			{
				if (resultCode == RESULT_OK) {
					if (data != null) {
						// The gallery Uri also goes through cropping, so every picture saved comes
						// out of the crop branch above.
						imageUri = data.getData();

						cropImage(); // Call the crop image method after setting the imageUri

					}
				}
			}
		}
	}

	//Crop Image Method
	private void cropImage() {
		try {
			// When no app handles this action, the toast below is shown and the picture stays as
			// it was.
			Intent cropIntent = new Intent("com.android.camera.action.CROP");

			cropIntent.setDataAndType(imageUri, "image/*");

			// set crop properties
			cropIntent.putExtra("crop", "true");
			// A 1:1 aspect with a 256 x 256 output keeps the stored Base64 small. return-data asks
			// for the bitmap in the "data" extra, which onActivityResult reads first.
			cropIntent.putExtra("aspectX", 1);
			cropIntent.putExtra("aspectY", 1);

			cropIntent.putExtra("outputX", 256);
			cropIntent.putExtra("outputY", 256);

			// retrieve bitmap data
			cropIntent.putExtra("return-data", true);

			startActivityForResult(cropIntent, cropRequestCode);
		} catch (ActivityNotFoundException anfe) {
			Toast toast = Toast.makeText(this, "Whoops - your device doesn't support the crop action!",
					Toast.LENGTH_SHORT);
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
	 * Runs on the worker thread started by the agree button and reads the text fields and spinner
	 * straight from the views. It returns the response body after a 200 answer and an empty string
	 * otherwise, including after an exception.
	 */
	public String submitProfile() {
		String result="";

		try {
			HttpClient httpclient = new DefaultHttpClient();

			String url=AppState.baseUrl+"/Users/n_edituser";

			HttpPost httppost = new HttpPost(url);

			// 13 is only the initial capacity; nine parameters are added.
			List<BasicNameValuePair> clientKeys = new ArrayList<BasicNameValuePair>(13);

			// The user and device identifiers come from AppState, not from the form.
			clientKeys.add(new BasicNameValuePair("AutoCoding", AppState.uniqueUserId));

			clientKeys.add(new BasicNameValuePair("devuid", AppState.deviceUid));

			EditText nicknamein=(EditText)findViewById(R.id.txtnickname);
			EditText emailin=(EditText)findViewById(R.id.txtemail);
			EditText addressin=(EditText)findViewById(R.id.txtaddress);

			clientKeys.add(new BasicNameValuePair("nickname", nicknamein.getText().toString()));

			clientKeys.add(new BasicNameValuePair("email", emailin.getText().toString()));

			Spinner genderSpinner = (Spinner)findViewById(R.id.spinner1);

			String gender="M";

			// Any position other than 1, including -1 when nothing is selected, sends "M".
			if(genderSpinner.getSelectedItemPosition() == 1 )
				gender="F";

			clientKeys.add(new BasicNameValuePair("gender", gender));

			clientKeys.add(new BasicNameValuePair("faddress", addressin.getText().toString()));

			clientKeys.add(new BasicNameValuePair("cccode", countryCode));

			// "b64" is the profile picture encoded in base 64.
			clientKeys.add(new BasicNameValuePair("b64", AppState.currentUser.pictureBase64));

			clientKeys.add(new BasicNameValuePair("fl", "ft"));

			// The form is URL-encoded as UTF-8, so non-ASCII nicknames and addresses keep their
			// characters.
			UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(clientKeys, "UTF-8");

			postEntity.setContentEncoding("UTF-8");
			httppost.setEntity(postEntity);

			// Only a 200 answer with a response stream counts as success, and its content is logged
			// and returned. Preferences and AppState are updated before the body is read.
			HttpResponse response = httpclient.execute(httppost);
			InputStream is = response.getEntity().getContent();
			// A null stream or any status other than 200 falls to the else branch and shows the
			// connection error, with no fields saved.
			if (is!=null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				// Preferences and AppState get the nickname, email, gender and address.
				SharedPreferences sharedPref = this.getApplicationContext().getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("current_user_Name", nicknamein.getText().toString());
				editor.putString("current_user_email", emailin.getText().toString());
				editor.putString("current_user_gender", gender);
				editor.putString("faddress", addressin.getText().toString());
				editor.commit();        // Apply changes


				// AppState is updated along with preferences, so screens reading either see the
				// same values.
				AppState.currentUser.name=nicknamein.getText().toString();

				AppState.currentUser.email=emailin.getText().toString();

				AppState.currentUser.gender=gender;

				AppState.currentUser.address=addressin.getText().toString();
				// MainActivity is started after the body is read, and this activity finishes
				// afterwards.
				String responseBody = readStream(is);

				Intent mainIntent = new Intent(User_Profile_Activity.this, MainActivity.class);

				startActivity(mainIntent);


				result = responseBody;


				Log.v("profile submit", result);

				finish();
			}
			else
			{
				// View changes must happen on the UI thread, so the error message is posted there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						TextView progressStatus = (TextView)findViewById(R.id.txt_progress_status);
						String infoMessage=getResources().getString(R.string.connect_error);

						Spannable spannable = new SpannableString(infoMessage);
						// All three spans cover the whole message, 0 to its length, making it
						// bold, italic and red together.
						spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, infoMessage.length(), 0);
						spannable.setSpan(new StyleSpan(Typeface.ITALIC), 0,infoMessage.length(), 0);
						spannable.setSpan(new ForegroundColorSpan(Color.RED), 0,infoMessage.length(), 0);

						progressStatus.setText(spannable);

					}
				});
			}

		}
		catch (Exception ex)
		{
			// This also catches failures after the save: if readStream throws, preferences and
			// AppState already hold the new fields, yet the error shows and MainActivity is not
			// started.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					TextView progressStatus = (TextView)findViewById(R.id.txt_progress_status);
					String infoMessage=getResources().getString(R.string.connect_error);

					Spannable spannable = new SpannableString(infoMessage);
					spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, infoMessage.length(), 0);
					spannable.setSpan(new StyleSpan(Typeface.ITALIC), 0,infoMessage.length(), 0);
					spannable.setSpan(new ForegroundColorSpan(Color.RED), 0,infoMessage.length(), 0);

					progressStatus.setText(spannable);

				}
			});
			ex.printStackTrace();
		}
		return result;
	}
	/**
	 * Lines are joined with no separator, so a body of "ok\ndone" comes back as "okdone". The
	 * reader uses the platform default charset, and the stream is closed in finally even when
	 * reading fails.
	 */
	private static String readStream(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} finally {
			is.close();
		}
		return sb.toString();

	}


}
