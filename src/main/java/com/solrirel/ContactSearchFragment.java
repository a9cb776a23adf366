/*
 * Shows the user's own contact listing fetched from the server, and lets them reload it, remove an
 * entry or add a profile. onCreateView asks for phone verification when AppState.myPhone is empty,
 * then setupViews calls loadContacts only when a phone is known. loadContacts builds a
 * form-encoded body and hands it to ListingTask, which POSTs it off the UI thread and parses the
 * JSON reply into Contact objects for the ListView and AppState.contacts. removeContact sends a
 * GET and reloads the list on the UI thread when the server answers. The static statusMessage
 * records the outcome of the last load as "ready" or "failed".
 */
package com.solrirel;

import org.apache.http.HttpEntity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Implementing Callback means onComplete reloads the list, so any caller holding this fragment as
 * a Callback can trigger a refresh.
 */
public class ContactSearchFragment extends Fragment implements com.solrirel.Callback {
    private View rootView;
    ListView listView;
    MainActivity activity;
    /**
     * Starts as "" and is written only in ListingTask.onPostExecute: "ready" after a connection
     * error or a parsed listing, "failed" after a JSON error. It keeps its old value when the
     * device is offline, the reply is empty or the fragment is detached.
     */
    public static String statusMessage = "";
    /**
     * Recreated on every loadContacts call from the root view's context.
     */
    private NetworkChecker networkChecker;
    @Override
    public View  onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_unlist, container, false);
        // Turning null into "" lets the equalsIgnoreCase check below run without a
        // NullPointerException; an empty phone counts as not yet verified.
        if(AppState.myPhone==null)
        {
            AppState.myPhone = "";
        }
        if(AppState.myPhone.equalsIgnoreCase(""))
        {
                android.app.AlertDialog.Builder builder=new android.app.AlertDialog.Builder(rootView.getContext());
                builder.setTitle(R.string.please_confirm);
                builder.setMessage(R.string.verification_prompt_message);
                builder.setPositiveButton(getResources().getString(R.string.str_yes),new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(android.content.DialogInterface dialog, final int which) {
                            // The Yes handler runs on a new thread, which opens VerifierActivity,
                            // finishes the host activity and then asks it to switch to
                            // HomeFragment. Any exception is only printed.
                            Thread t = new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        Intent completeProfile = new Intent(getActivity(), VerifierActivity.class);
                                        startActivity(completeProfile);
                                        getActivity().finish();
                                        ((MainActivity)getActivity()).changeFragment(new HomeFragment());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                            t.start();
                    }
                });
                // Choosing No returns to HomeFragment without loading any contacts.
                builder.setNegativeButton(getResources().getString(R.string.str_no),new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        ((MainActivity)getActivity()).changeFragment(new HomeFragment());
                    }
                });
                android.app.AlertDialog alert=builder.create();
                alert.show();
        }

        // Runs whether or not the dialog is showing; with an empty phone it sets up the views but
        // sends no request.
        setupViews();

        // Tapping the image opens the profile editor with "behavior" set to "add".
        ImageView image = (ImageView) rootView.findViewById(R.id.imageView1);
        image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), com.solrirel.Add_Edit_User_Profile_Activity.class);
                intent.putExtra("behavior", "add");
                getActivity().startActivity(intent);
            }
        });
        return rootView;
    }
    /**
     * Caches the host as MainActivity and calls prepareScreen before touching the views. It loads
     * contacts only for a non-empty phone, which also fills the search field with that phone.
     */
    private void setupViews() {
        activity=(MainActivity) getActivity();
        activity.prepareScreen();
        EditText searchField = (EditText) rootView.findViewById(R.id.txt_main_search);
        listView = (ListView) rootView.findViewById(R.id.list);
        String phonenumber = AppState.myPhone;
        if (phonenumber != null&&!phonenumber.equals(""))
        {
            searchField.setText(phonenumber);
            loadContacts();
        }

    }

    public void loadContacts(){
        networkChecker = new NetworkChecker(rootView.getContext());
        // When offline, only a dialog is shown. Its OK button does nothing more, no request is
        // sent and statusMessage keeps its previous value.
        if (!networkChecker.isConnected()) {
            android.app.AlertDialog.Builder builder=new android.app.AlertDialog.Builder(rootView.getContext());
            builder.setTitle("Internet Connection Error");
            builder.setMessage("Please connect to an internet connection!");
            builder.setNeutralButton("OK",new android.content.DialogInterface.OnClickListener() {

                @Override
                public void onClick(android.content.DialogInterface dialog, int which) {

                }
            });
            builder.show();
        } else {
//execute a background task
            String phoneDigits = "";
            String data = "";
            try {
                TextView tv = (TextView) rootView.findViewById(R.id.txt_progress_status);
                tv.setText("Please Wait, Refreshing list...");
                // Only '+' is removed, so "+15551234" becomes "15551234" and other characters pass
                // through unchanged.
                phoneDigits = AppState.myPhone.replace("+", "");
                // Each key and value is URL-encoded and the pairs are joined with '&', giving a
                // form body such as "nid=15551234&devuid=..." that ListingTask writes as the
                // request body. If encoding fails, data is reset to "" and the request still goes
                // out with an empty body.
                data  =URLEncoder.encode("nid", "UTF-8") + "=" + URLEncoder.encode(phoneDigits, "UTF-8");
                data += "&" + URLEncoder.encode("devuid", "UTF-8") + "=" + URLEncoder.encode(AppState.deviceUid, "UTF-8");
                data += "&" + URLEncoder.encode("vers", "UTF-8") + "=" + URLEncoder.encode(AppState.appVersion, "UTF-8");
                data += "&" + URLEncoder.encode("machname", "UTF-8") + "=" + URLEncoder.encode(AppState.machineName, "UTF-8");
                data += "&" + URLEncoder.encode("AppName", "UTF-8") + "=" + URLEncoder.encode(rootView.getContext().getPackageName(), "UTF-8");
                data += "&" + URLEncoder.encode("dvuniqueuserid", "UTF-8") + "=" + URLEncoder.encode(AppState.uniqueUserId, "UTF-8");
                data += "&" + URLEncoder.encode("platform", "UTF-8") + "=" + URLEncoder.encode("Android", "UTF-8");
                data += "&" + URLEncoder.encode("searchsourceofnative", "UTF-8") + "=" + URLEncoder.encode("1", "UTF-8");
                data += "&" + URLEncoder.encode("forcdedec", "UTF-8") + "=" + URLEncoder.encode("y", "UTF-8");
                data += "&" + URLEncoder.encode("fcntry", "UTF-8") + "=" + URLEncoder.encode("", "UTF-8");
                data += "&" + URLEncoder.encode("mynums", "UTF-8") + "=" + URLEncoder.encode("1", "UTF-8");
                data += "&" + URLEncoder.encode("modu", "UTF-8") + "=" + URLEncoder.encode("unl", "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                data = "";
            }
            // A new task is created on each call because an AsyncTask instance can be executed
            // only once. params[0] is the endpoint URL and params[1] is the body.
            final ListingTask task = new ListingTask();
            task.execute(new String[]{AppState.baseUrl + "/rc/get_listing",data});
        }
    }
    // Removes a contact on the server and reloads the list when the server answers
    public void removeContact(String contactId,String oldvalue,String newvalue){

        // The HTTP call below runs on whichever thread calls this method and blocks it until the
        // server answers. View changes are therefore posted through runOnUiThread.
        try {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        TextView tv = (TextView) rootView.findViewById(R.id.txt_progress_status);
                        tv.setText("Please Wait, Removing Contact.");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            HttpClient httpclient = new DefaultHttpClient();

            String Url = AppState.baseUrl + "/Users/removeacontact";
            // Unlike the listing request, the parameters go in a query string beginning with "?"
            // that is appended to the URL of a GET, and the current coordinates are included.
            String data = "?";
            data += URLEncoder.encode("cautocoding", "UTF-8") + "=" + URLEncoder.encode(contactId, "UTF-8");
            data += "&" + URLEncoder.encode("oldvalue", "UTF-8") + "=" + URLEncoder.encode(oldvalue, "UTF-8");
            data += "&" + URLEncoder.encode("newvalue", "UTF-8") + "=" + URLEncoder.encode(newvalue, "UTF-8");
            data += "&" + URLEncoder.encode("curAutoCoding", "UTF-8") + "=" + URLEncoder.encode(AppState.uniqueUserId, "UTF-8");
            data += "&" + URLEncoder.encode("devuid", "UTF-8") + "=" + URLEncoder.encode(AppState.deviceUid, "UTF-8");
            data += "&" + URLEncoder.encode("vers", "UTF-8") + "=" + URLEncoder.encode(AppState.appVersion, "UTF-8");
            data += "&" + URLEncoder.encode("AppName", "UTF-8") + "=" + URLEncoder.encode(rootView.getContext().getPackageName(), "UTF-8");
            data += "&" + URLEncoder.encode("concat_contacts", "UTF-8") + "=" + URLEncoder.encode("", "UTF-8");
            data += "&" + URLEncoder.encode("c_id", "UTF-8") + "=" + URLEncoder.encode("0", "UTF-8");
            data += "&" + URLEncoder.encode("coord", "UTF-8") + "=" + URLEncoder.encode(AppState.coordinates, "UTF-8");
            data += "&" + URLEncoder.encode("forcdedec", "UTF-8") + "=" + URLEncoder.encode("y", "UTF-8");
            data += "&" + URLEncoder.encode("platform", "UTF-8") + "=" + URLEncoder.encode("Android", "UTF-8");

            // The whole body is read into a string just to test that it is non-empty. A null
            // entity or an empty body leaves the list as it was and keeps the "Removing Contact"
            // text. Any exception, including a detached fragment whose getActivity() is null, is
            // printed and swallowed.
            HttpEntity entity = httpclient.execute(new HttpGet(Url + data)).getEntity();
            if (entity != null && !EntityUtils.toString(entity).equalsIgnoreCase("")) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            loadContacts();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Called through Callback; it reloads the listing, which repeats the connectivity check.
     */
    @Override
    public void onComplete() {
        loadContacts();
    }

    /**
     * doInBackground passes its result to onPostExecute only through the response and errorMessage
     * fields. A non-null errorMessage means the transfer failed, whatever response holds.
     */
    private class ListingTask extends AsyncTask<String, Void, Void> {


        private String response;
        private String errorMessage = null;

        @Override
        protected void onPreExecute() {
            // Replaces the "Refreshing list" text that loadContacts set just before executing with
            // the wait_message string.
            TextView tv = (TextView) rootView.findViewById(R.id.txt_progress_status);
            tv.setText(R.string.wait_message);
        }

        @Override
        protected Void doInBackground(String... params) {

            try {
                URL url = new URL(params[0]);
                String data = params[1];
                URLConnection conn = url.openConnection();
                // For an http URL, enabling output makes URLConnection send the request as a POST
                // carrying the body written below.
                conn.setDoOutput(true);
                // The writer uses the platform default charset, which is harmless here because the
                // URL-encoded body is plain ASCII.
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();
                wr.close();
                // Reading the input stream sends the request and waits for the reply.
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                try {

                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    // Lines are joined without separators, so a reply split as {"t":[], and
                    // "rcpicpath":""} becomes one JSON string; whitespace between JSON tokens is
                    // not needed.
                    while ((line = rd.readLine()) != null) {
                        sb.append(line);
                    }
                    response = sb.toString();
                } catch (Exception e) {
                    // A read failure records the error, while the finally block still closes the
                    // reader and ignores any error from close.
                    errorMessage = e.toString();
                } finally {
                    try {
                        rd.close();
                    } catch (Exception e) {
                    }

                }

            } catch (Exception e) {
                // Catches URL, connect and write failures. The method always returns null, since
                // its results travel through the fields.
                errorMessage = e.toString();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {


            // Results are applied only while the fragment is attached to an activity; otherwise
            // they are dropped and statusMessage is left unchanged.
            if (ContactSearchFragment.this != null && ContactSearchFragment.this.getActivity()!= null) {
                TextView tv = (TextView) rootView.findViewById(R.id.txt_progress_status);
                tv.setText("");
                // On a connection error the connect_error text is shown bold, italic and red
                // across its full length, and statusMessage is still set to "ready".
                if (errorMessage != null) {
                    String msgText = getResources().getString(R.string.connect_error);
                    SpannableString ss = new SpannableString(msgText);
                    ss.setSpan(new StyleSpan(Typeface.BOLD), 0, msgText.length(), 0);
                    ss.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.ITALIC), 0, msgText.length(), 0);
                    ForegroundColorSpan fcsred = new ForegroundColorSpan(Color.RED);
                    ss.setSpan(fcsred, 0, msgText.length(), 0);
                    tv.setText(ss);
                    statusMessage = "ready";
                } else {

                    try {
                        // A null or empty reply without an error leaves the old adapter and
                        // statusMessage untouched, with the status text already cleared.
                        if (response != null && !response.equals("")) {
                            JSONObject listing = new JSONObject(response);
                            JSONArray entries = listing.getJSONArray("t");
                            // "t" and rcpicpath are required. getJSONArray and getString throw
                            // JSONException when one is missing, which lands in the catch below
                            // and marks the load "failed".
                            String rcpicpath = listing.getString("rcpicpath");
                            int size = entries.length();
                            // An empty "t" array still reaches the adapter below, so the list is
                            // cleared rather than left with stale rows.
                            if(size==0){
                                statusMessage = "ready";
                            }
                            ArrayList<Contact> arraylist = new ArrayList<Contact>();
                            Contact contact = null;
                            JSONObject arrayElement = null;
                            for (int i = 0; i < size; i++) {
                                // getJSONObject throws when an entry is not an object, which
                                // aborts the whole load as "failed". The optString calls return ""
                                // for missing keys, so absent fields never fail it.
                                arrayElement = entries.getJSONObject(i);
                                contact = new Contact();
                                contact.id = arrayElement.optString("ID");
                                contact.name = arrayElement.optString("Name");
                                contact.number = arrayElement.optString("Phone");
                                contact.address = arrayElement.optString("Address");
                                contact.country = arrayElement.optString("Country");
                                contact.job = arrayElement.optString("Job");
                                contact.gender = arrayElement.optString("Gender");
                                contact.countryFlag = arrayElement.optString("countryflag");
                                contact.email = arrayElement.optString("email");
                                // The avatar URL is rcpicpath followed by the avatar value; for
                                // example "pics/" and "a1.jpg" give "pics/a1.jpg". An empty avatar
                                // leaves picture as "".
                                if (!arrayElement.optString("avatar").equalsIgnoreCase("")) {
                                    contact.picture = rcpicpath + arrayElement.optString("avatar");
                                } else {
                                    contact.picture = "";
                                }


                                // These three fields are local defaults and are not taken from the
                                // reply.
                                contact.extraInfo = "";
                                contact.extraNote = "";
                                contact.pillCount = "0";
                                contact.facebook = arrayElement.optString("facebook");
                                contact.linkedin = arrayElement.optString("linkedin");
                                contact.twitter = arrayElement.optString("twitter");
                                contact.countryCode = arrayElement.optString("CountryCode");
                                contact.cid = arrayElement.optString("cid");
                                contact.isVerified = arrayElement.optString("isverified");
                                contact.isVip = arrayElement.optString("isvip");
                                contact.usedContacts = arrayElement.optString("usedcontacts");
                                contact.id = arrayElement.optString("ID");
                                contact.curLevel = arrayElement.optString("curlevel");
                                contact.location = arrayElement.optString("lastlocation");
                                contact.distanceFar = arrayElement.optString("distancefar");
                                contact.iniPhone = arrayElement.optString("iniPhone");
                                contact.isLocked = arrayElement.optString("islocked");
                                arraylist.add(contact);
                            }
                            // The same ArrayList backs the adapter and is published as
                            // AppState.contacts, so any change made through one is seen through
                            // the other.
                            ContactsAdapter adapter = new ContactsAdapter(ContactSearchFragment.this, arraylist);
                            listView.setAdapter(adapter);
                            AppState.contacts = arraylist;
                            tv.setText("");
                            statusMessage = "ready";
                        }
                    } catch (final JSONException e) {
                        e.printStackTrace();
                        statusMessage = "failed";
                    }
                }
            }
        }


        }


}
