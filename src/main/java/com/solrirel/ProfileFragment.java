/*
 * Shows and edits the signed-in user's profile held in AppState.currentUser: nickname, gender,
 * address, email and a Base64-encoded picture. onCreateView first asks for phone verification when
 * AppState.myPhone is empty, then bindViews fills the form and wires its buttons. Saving posts the
 * form on a worker thread through submitProfile, which copies the values into SharedPreferences
 * and AppState only on a 200 answer. The picture moves from launchCamera or pickFromGallery
 * through cropImage to onActivityResult, which stores it locally and starts uploadProfilePicture
 * on its own thread. Both network methods read their answers with readStream.
 */
package com.solrirel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solrirel.menu.ResideMenu;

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

public class ProfileFragment extends  Fragment{
    public static String statusMessage = "";

    private View rootView;
    private ResideMenu resideMenu;
    /**
     * Both are set in bindViews whenever arguments exist: selectedCountry from the
     * "selected_country" entry, which is null when that entry is absent, and hasSelectedCountry to
     * "y". Otherwise they keep "" and "n".
     */
    public String selectedCountry = "";
     public String hasSelectedCountry = "n";
    /**
     * Source of the next crop. It is set from the camera or gallery result just before cropImage
     * reads it.
     */
    private Uri imageUri;
    /**
     * onActivityResult tells the camera, crop and gallery flows apart by these request codes, so
     * the three values must stay distinct.
     */
    final int requestCamera = 1;
    final int requestCrop = 2;
    final int requestGallery = 101;
    /**
     * Chooser dialog, built again on each picture tap and null until the first tap. A successful
     * result dismisses it.
     */
    AlertDialog imageSourceDialog ;
    /**
     * Initially checked row of the chooser, read from the "itemSelected" argument each time the
     * chooser opens.
     */
    int selectedSourceIndex;
    /**
     * Last decoded or returned picture. A result that carries no bitmap sets it to null.
     */
    Bitmap profilePicture = null;

    /**
     * Inflates the layout, then shows a yes/no prompt when no phone is known. Binding runs whether
     * or not the prompt is answered, so the form is filled behind the dialog. A null
     * AppState.myPhone is first turned into "" so that equalsIgnoreCase cannot throw.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_userprofile, container, false);
        if (AppState.myPhone == null) {
            AppState.myPhone = "";
        }
        if(AppState.myPhone.equalsIgnoreCase(""))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder( rootView.getContext());
            builder.setTitle(R.string.please_confirm);
            builder.setMessage(R.string.verification_prompt_message);

            builder.setPositiveButton(getResources().getString(R.string.str_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Opens VerifierActivity, finishes the hosting activity, then goes home. Any
                    // exception is only printed.
                    new Thread(new Runnable() {
                        public void run() {
                            try {

                                Intent intent = new Intent(getActivity(), VerifierActivity.class);
                                startActivity(intent);

                                getActivity().finish();
                                ((MainActivity) getActivity()).changeFragment(new HomeFragment());


                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                        }
                    }).start();
                }
            });
            // Declining swaps in HomeFragment without verifying. The host must be a MainActivity,
            // or the cast throws ClassCastException.
            builder.setNegativeButton(getResources().getString(R.string.str_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ((MainActivity) getActivity()).changeFragment(new HomeFragment());
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
        }
        bindViews();

        return rootView;
    }


    /**
     * Fills the form from AppState.currentUser, creating an empty Contact when there is none, and
     * attaches the click handlers. Gender "M" selects spinner row 0 and "F" selects row 1,
     * case-insensitively; any other value leaves the spinner at its default. Gender is
     * dereferenced directly, so a null gender throws here.
     */
    private void bindViews() {
        resideMenu = ((MainActivity)getActivity()).getResideMenu();
        EditText txtnickname = (EditText) rootView.findViewById(R.id.txtnickname);
        if(AppState.currentUser == null)
        {
            AppState.currentUser = new Contact();
        }
        txtnickname.setText(AppState.currentUser.name);
        Spinner spinner = (Spinner) rootView.findViewById(R.id.spinner1);
        if(AppState.currentUser.gender.equalsIgnoreCase("M"))
        {

            spinner.setSelection(0);

        }
        if(AppState.currentUser.gender.equalsIgnoreCase("F"))
        {

            spinner.setSelection(1);

        }

        EditText txtfaddress = (EditText) rootView.findViewById(R.id.txtaddress);
        txtfaddress.setText(AppState.currentUser.address);
        EditText txtemail = (EditText) rootView.findViewById(R.id.txtemail);
        txtemail.setText(AppState.currentUser.email);


        final TextView statusView = (TextView) rootView.findViewById(R.id.txt_progress_status);
        // Any arguments bundle marks a country as chosen. For example, arguments without
        // "selected_country" still set the flag to "y", with a null country.
        if(getArguments() != null)
        {
            selectedCountry = getArguments().getString("selected_country");
             hasSelectedCountry = "y";
        }

        // This call relies on currentUser having been created above. It also needs a non-null
        // pictureBase64.
        loadProfilePicture();
        Button btniagree = (Button) rootView.findViewById(R.id.btniagree);
        // Validation runs on the UI thread and stops at the first empty field. For example, an
        // empty nickname shows the full-name prompt and sends nothing, and the email is not
        // checked. The address may be empty. Only after both checks pass does the wait message
        // show and submitProfile run on a new thread.
        btniagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                statusView.setText("");
                EditText txtNickname = (EditText) rootView.findViewById(R.id.txtnickname);
                EditText txtemail = (EditText) rootView.findViewById(R.id.txtemail);
                if (txtNickname.getText().toString().equalsIgnoreCase("")) {
                    statusView.setText(getResources().getString(R.string.Please_Enter_your_full_name));
                    return;
                }
                if (txtemail.getText().toString().equalsIgnoreCase("")) {
                    statusView.setText(getResources().getString(R.string.Please_Enter_your_email));
                    return;
                }

                statusView.setText(R.string.wait_message);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            submitProfile();


                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    }
                }).start();
            }
        });
        ImageView iv_user_picture = (ImageView) rootView.findViewById(R.id.user_picture);
        // Each tap builds a new single-choice chooser. Picking row 0 starts the camera, row 1 the
        // gallery and row 2 the preview at once, without closing the chooser.
        iv_user_picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final CharSequence[] items = { getResources().getString(R.string.camera), getResources().getString(R.string.gallery), getResources().getString(R.string.preview)};

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.image_source));
                Bundle arguments = getArguments();
                // With no arguments, or no "itemSelected" entry, row 0 (camera) starts out
                // checked.
                selectedSourceIndex = arguments != null ? arguments.getInt("itemSelected", 0) : 0;
                builder.setSingleChoiceItems(items, selectedSourceIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        if(item == 0)
                        {
                            launchCamera();
                        }
                        if(item == 1)
                        {
                            pickFromGallery();
                        }
                        if(item == 2)
                        {
                            openImagePreview();
                        }
                    }
                });
                // The close button only dismisses the dialog, as any AlertDialog button does.
                builder.setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                imageSourceDialog = builder.create();
                imageSourceDialog.show();

            }
        });


        ImageView img_maximize = (ImageView) rootView.findViewById(R.id.img_maximize);
         // The maximize icon is optional in the layout. When it is present, it sends the same
         // intent as openImagePreview.
         if(img_maximize != null)
         {
             img_maximize.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     Intent intent = new Intent(getActivity(), ImageViewerDialogActivity.class);
                     intent.putExtra("i_p_u", "y");
                     startActivity(intent);
                 }
             });
         }

    }

    /**
     * Opens ImageViewerDialogActivity with "i_p_u" set to "y", with no picture data in the intent.
     */
    private void openImagePreview()
    {
        Intent intent = new Intent(getActivity(), ImageViewerDialogActivity.class);
        intent.putExtra("i_p_u", "y");
        startActivity(intent);
    }

    /**
     * An empty string means there is no stored picture, and the layout's default image stays. This
     * expects currentUser and pictureBase64 to be non-null.
     */
    public void loadProfilePicture()
    {
        String base64 = AppState.currentUser.pictureBase64;
        if (!base64.equalsIgnoreCase(""))
        {
            // The text is expected to be the DEFAULT-flag Base64 that onActivityResult writes.
            // Base64.decode throws IllegalArgumentException on malformed text, and decodeByteArray
            // returns null for bytes that are not an image.
            byte[] bytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
            profilePicture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            ImageView imageView = (ImageView) rootView.findViewById(R.id.user_picture);
            imageView.setImageBitmap(profilePicture);
        }

    }

    /**
     * Starts any camera app for a result under requestCamera. When no app can take a picture, the
     * ActivityNotFoundException is caught and a toast is shown instead.
     */
    public void launchCamera() {
        try {

            // No output file is requested, so onActivityResult takes the image from data.getData()
            // when there is one, otherwise from the "data" extra.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(intent, requestCamera);


        }
        catch(ActivityNotFoundException anfe){

            Toast toast = Toast.makeText(getActivity(), "Whoops - your device doesn't support capturing images!", Toast.LENGTH_SHORT);
            toast.show();
        }

    }

    /**
     * Asks for one image from external media. The picked uri comes back in data under
     * requestGallery. The failure toast reuses the camera's wording.
     */
    public void pickFromGallery() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, requestGallery);
        }
        catch(ActivityNotFoundException anfe){

            Toast toast = Toast.makeText(getActivity(), "Whoops - your device doesn't support capturing images!", Toast.LENGTH_SHORT);
            toast.show();
        }
    }
    /**
     * The flow is camera or gallery, then crop (a camera photo without a uri skips it), then store
     * and upload. Results other than RESULT_OK are ignored and leave the chooser dialog open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {

            // Any successful result closes the chooser, so a cancelled camera or crop leaves the
            // user able to pick again.
            if (imageSourceDialog != null) {
                imageSourceDialog.dismiss();
            }
            // For example, a camera that returns a content uri gets it cropped first. The picture
            // is then stored only when the crop answers under requestCrop.
            if (requestCode == requestCamera && data != null && data.getData() != null) {

                imageUri = data.getData();
                cropImage();
            }
            // A camera asked for no output file gives no uri, only its photo in the "data" extra,
            // which is then taken as the picture as a crop's is.
            else if (requestCode == requestCrop || requestCode == requestCamera)
            {

                // The bitmap arrives inline under "data" because cropImage sets "return-data". A
                // crop app that gives back a uri instead has the picture read from it; with
                // neither, the picture stays.
                Bundle extras = data == null ? null : data.getExtras();
                profilePicture = extras == null ? null : (Bitmap) extras.getParcelable("data");
                if (profilePicture == null && data != null && data.getData() != null) {
                    // The returned uri is opened through the content resolver, decoded and closed.
                    // An IOException is only printed and leaves the picture null.
                    try { InputStream cropped = getActivity().getContentResolver().openInputStream(data.getData()); profilePicture = BitmapFactory.decodeStream(cropped); cropped.close(); } catch (IOException e) { e.printStackTrace(); }
                }
                // When no bitmap came back, nothing is shown, stored or uploaded, so the earlier
                // Base64 in AppState and preferences stays.
                if (profilePicture == null) { return; }
                ImageView imgview = (ImageView) rootView.findViewById(R.id.user_picture);
                imgview.setImageBitmap(profilePicture);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The PNG format ignores the quality value of 100 and is lossless. DEFAULT
                // encoding inserts line breaks into the Base64 text.
                profilePicture.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream .toByteArray();
                String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);

                Context context = getActivity();
                // This is the package-named preferences file that submitProfile also writes, so
                // the picture persists under "current_user_profile_pic_base64".
                SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("current_user_profile_pic_base64", encoded);
                editor.commit();
                // AppState must hold the new text before the upload thread starts, because
                // uploadProfilePicture reads the picture from there.
                AppState.currentUser.pictureBase64 = encoded;

                new Thread(new Runnable() {
                    public void run() {
                        try {
                            uploadProfilePicture();


                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    }
                }).start();
                Log.v("bmp_to_base64", encoded);
            }
            else if (requestCode == requestGallery) {
                // When data is present, its uri goes to crop just as a camera uri does. A null
                // data ends the flow without any change.
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        imageUri = data.getData();
                        cropImage();
                    }
                }
            }

        }

    }

    /**
     * Sends imageUri to an app that handles "com.android.camera.action.CROP", asking for a square
     * 256 by 256 crop returned inline. If no app handles the action, only a toast appears and the
     * chooser stays open.
     */
    private void cropImage() {
        try {
            //call the standard crop action intent (the user device may not support it)
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            //indicate image type and Uri
            cropIntent.setDataAndType(imageUri, "image/*");
            //set crop properties
            cropIntent.putExtra("crop", "true");
            //indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            //indicate output X and Y
            cropIntent.putExtra("outputX", 256);
            cropIntent.putExtra("outputY", 256);
            //retrieve data on return
            cropIntent.putExtra("return-data", true);
            //start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, requestCrop);
        }
        catch(ActivityNotFoundException anfe){
            //display an error message
            String errorMessage = "Whoops - your device doesn't support the crop action!";
            Toast toast = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Runs on a worker thread. It returns the response body, or "" on failure. Local copies are
     * updated only on a 200 answer with a response stream. Failures show a retry message.
     */
    public String submitProfile() {
        String fullString = "";
        // "M" is sent unless spinner row 1 is selected. Row 0, and any other position, saves as
        // "M".
        String gender = "M";

        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(AppState.serverUrl + "/Users/n_edituser");
            // Add your data
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(13);
            // The account is named by AppState.uniqueUserId and deviceUid, not by anything in the
            // form.
            nameValuePairs.add(new BasicNameValuePair("AutoCoding", AppState.uniqueUserId));
            nameValuePairs.add(new BasicNameValuePair("devuid", AppState.deviceUid));

            // These view reads run on the worker thread started by the save button.
            EditText txtNickName = (EditText) rootView.findViewById(R.id.txtnickname);
            EditText txtEmail = (EditText) rootView.findViewById(R.id.txtemail);
            EditText txtfaddress = (EditText) rootView.findViewById(R.id.txtaddress);

            nameValuePairs.add(new BasicNameValuePair("nickname",txtNickName.getText().toString()));
            nameValuePairs.add(new BasicNameValuePair("email", txtEmail.getText().toString()));
            Spinner spinner = (Spinner) rootView.findViewById(R.id.spinner1);
            if(spinner.getSelectedItemPosition() == 1)
            {
                gender = "F";
            }
            nameValuePairs.add(new BasicNameValuePair("gender", gender));
            nameValuePairs.add(new BasicNameValuePair("faddress", txtfaddress.getText().toString()));
            // cccode comes from AppState.countryCode, not from the selectedCountry argument.
            nameValuePairs.add(new BasicNameValuePair("cccode", AppState.countryCode));
            nameValuePairs.add(new BasicNameValuePair("fl", "st"));

            // Execute HTTP Post Request
            UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
            postEntity.setContentEncoding("UTF-8");
            httppost.setEntity(postEntity);

            HttpResponse response = httpclient.execute(httppost);
            InputStream in = response.getEntity().getContent();
            // Only a 200 answer counts. Preferences and AppState are updated before the body is
            // read, so a read failure after this point still leaves the new values stored locally.
            if(in != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                Context context = getActivity();
                SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("current_user_Name", txtNickName.getText().toString());
                editor.putString("current_user_email", txtEmail.getText().toString());
                editor.putString("current_user_gender", gender);
                editor.putString("faddress", txtfaddress.getText().toString());
                editor.commit();
                // AppState is updated to match, so bindViews shows the saved values the next time
                // without reading preferences.
                AppState.currentUser.name = txtNickName.getText().toString();
                AppState.currentUser.email = txtEmail.getText().toString();
                AppState.currentUser.gender = gender;
                AppState.currentUser.address = txtfaddress.getText().toString();
                // MainActivity is started after the body is read and before the status is cleared.
                String responseBody = readStream(in);
                startActivity(new Intent(getActivity(), MainActivity.class));

                Log.v("profile submit", responseBody);
                fullString = responseBody;
                // The worker thread cannot touch views, so the status is cleared through
                // runOnUiThread.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        TextView statusView = (TextView) rootView.findViewById(R.id.txt_progress_status);
                        statusView.setText("");
                    }
                });

            }       else
            {
                // Reached on a non-200 status or a null content stream. Nothing is stored locally
                // in that case.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        TextView statusView = (TextView) rootView.findViewById(R.id.txt_progress_status);
                        statusView.setText("Error occured, please try again.");
                    }
                });

            }
        } catch (Exception e) {
            // Any exception, whether from the network, the views or a detached activity, shows the
            // same retry text and leaves the return value "".
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    TextView statusView = (TextView) rootView.findViewById(R.id.txt_progress_status);
                    statusView.setText("Error occured, please try again.");
                }
            });

            e.printStackTrace();
        }

        return fullString;
    }
    /**
     * Lines are joined without separators, so "a\nb" becomes "ab". Bytes are read in the platform
     * default charset. The stream is closed whether or not the read fails.
     */
    private static String readStream(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line = "";
        String fullString = "";

        try {
            while (null != (line = reader.readLine())) {

                fullString += line;

            }
        } finally {
            is.close();
        }

        return fullString;
    }

   /**
    * Posts AppState.currentUser.pictureBase64 under "b64", together with the account keys, to
    * "/Users/grab_my_pic", and returns the response body. It returns "" when the stream is null or
    * anything throws. The status code is not checked, and both failure branches post empty
    * runnables, so nothing appears on screen.
    */
   public String uploadProfilePicture() {
        String fullString = "";
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(AppState.serverUrl + "/Users/grab_my_pic");
            // Add your data
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(13);
            nameValuePairs.add(new BasicNameValuePair("curautocoding", AppState.uniqueUserId));
            nameValuePairs.add(new BasicNameValuePair("devuid", AppState.deviceUid));

            nameValuePairs.add(new BasicNameValuePair("b64", AppState.currentUser.pictureBase64));

            // Execute HTTP Post Request
            UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(nameValuePairs);
            httppost.setEntity(postEntity);

            InputStream in = httpclient.execute(httppost).getEntity().getContent();
            if(in != null)
            {
                fullString = readStream(in);

            }       else
            {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });

            }
        } catch (Exception e) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                }
            });
        }
        return fullString;
    }

    }
