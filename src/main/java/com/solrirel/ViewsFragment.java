/*
 * Posts a fixed set of form fields for the known phone to the search server and turns the JSON
 * answer into Contact rows. onCreateView asks for verification when AppState.myPhone is empty, and
 * initViews then fetches only when a phone exists. fetchHistoricalViews checks connectivity,
 * builds the URL-encoded body and passes the URL and body to HistoricalViewsTask. The task's
 * postRequest runs in the background and fills either responseBody or errorMessage, which
 * showResults reads on the UI thread. The static searchStatus records the outcome as "ready" or
 * "failed".
 */
package com.solrirel;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solrirel.menu.ResideMenu;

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

/**
 * Lists the contacts that "/Users/n_getmyhistoricalviews" returns for the current phone. Tapping
 * an entry opens QuoteDialogActivity.
 */
public class ViewsFragment extends Fragment {
    /**
     * Set to "ready" after an error message or any parsed list, and to "failed" on a JSON error. A
     * null or empty body leaves it as it was.
     */
    public static String searchStatus = "";

    private View rootView;
    private ResideMenu resideMenu;
    ListView resultList;
    private NetworkChecker network;

    /**
     * Same start as ProfileFragment: a null myPhone becomes "", and an empty one raises the yes/no
     * prompt. The views are initialised either way, but with an empty phone no fetch is made.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_views, container, false);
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
                    // Runs on a new thread: it starts VerifierActivity, finishes the host and
                    // swaps in HomeFragment. The host must be a MainActivity, and any exception is
                    // only printed.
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
            builder.setNegativeButton(getResources().getString(R.string.str_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ((MainActivity) getActivity()).changeFragment(new HomeFragment());
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
        }
        initViews();

        return rootView;
    }

    /**
     * The phone is shown in the search box and also used as the query. With a null or empty phone,
     * the list stays empty and nothing is sent.
     */
    private void initViews() {
        resideMenu = ((MainActivity)getActivity()).getResideMenu();
        EditText txt_main_search = (EditText) rootView.findViewById(R.id.txt_main_search);
        resultList = (ListView) rootView.findViewById(R.id.list);

        String current_phone = AppState.myPhone;
        if(current_phone != null && !current_phone.equals(""))
        {
            txt_main_search.setText(current_phone);
            fetchHistoricalViews();
        }

    }
    /**
     * Without a connection, only an alert is shown and nothing is sent. Otherwise the body is
     * built from AppState. If encoding throws, data stays "" and the request is still sent, with
     * an empty body.
     */
    public void fetchHistoricalViews(){

        network = new NetworkChecker(rootView.getContext());
        if (network.isConnected() == false){
            AlertDialog.Builder builder = new AlertDialog.Builder( rootView.getContext());
            builder.setTitle("Internet Connection Error");
            builder.setMessage("Please connect to an internet connection!");
            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which){

                }
            });
            builder.show();
        }
        else{
            String data = "";
            try {
                TextView statusView = (TextView) rootView.findViewById(R.id.txt_progress_status);
                // onPreExecute replaces this text with the wait message as soon as the task
                // starts.
                statusView.setText("Please Wait, Refreshing list...");

                // nid carries the phone with every "+" removed, while my_phone keeps it. For
                // example, "+100" gives nid=100 and my_phone=%2B100.
                String nidParam = URLEncoder.encode("nid", "UTF-8") + "=" + URLEncoder.encode(AppState.myPhone.replace("+", ""), "UTF-8");
                String devUidParam = URLEncoder.encode("devuid", "UTF-8") + "=" + URLEncoder.encode(AppState.deviceUid, "UTF-8");
                String versionParam = URLEncoder.encode("vers", "UTF-8") + "=" + URLEncoder.encode(AppState.appVersion, "UTF-8");
                String machineNameParam = URLEncoder.encode("machname", "UTF-8") + "=" + URLEncoder.encode(AppState.machineName, "UTF-8");

                String appNameParam = URLEncoder.encode("AppName", "UTF-8") + "=" + URLEncoder.encode(getActivity().getPackageName(), "UTF-8");
                String autoCodingParam = URLEncoder.encode("curautocoding", "UTF-8") + "=" + URLEncoder.encode(AppState.uniqueUserId, "UTF-8");
                String platformParam = URLEncoder.encode("platform", "UTF-8") + "=" + URLEncoder.encode("Android", "UTF-8");
                String searchSourceParam = URLEncoder.encode("searchsourceofnative", "UTF-8") + "=" + URLEncoder.encode("1", "UTF-8");
                String forceDecParam = URLEncoder.encode("forcdedec", "UTF-8") + "=" + URLEncoder.encode("y", "UTF-8");
                // fcntry is always sent with an empty value, as "fcntry=".
                String countryParam = URLEncoder.encode("fcntry", "UTF-8") + "=" + URLEncoder.encode("", "UTF-8");

                String my_phone = URLEncoder.encode("my_phone", "UTF-8") + "=" + URLEncoder.encode(AppState.myPhone, "UTF-8");

                // The pairs are joined with "&" in this fixed order into one form-encoded string,
                // which postRequest writes unchanged.
                data = nidParam + "&" + devUidParam + "&" + versionParam + "&" + machineNameParam + "&" + appNameParam+ "&" + autoCodingParam + "&" + platformParam + "&" + searchSourceParam + "&" + forceDecParam + "&" + countryParam + "&" + my_phone;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            HistoricalViewsTask fetchtask = new HistoricalViewsTask();
            // The task reads the URL as args[0] and the body as args[1]. The URL is built on
            // searchServerUrl, not serverUrl.
            fetchtask.execute(new String[]{ AppState.searchServerUrl + "/Users/n_getmyhistoricalviews", data});
        }
    }
    /**
     * Each instance runs once. postRequest fills either responseBody or errorMessage in the
     * background, and showResults reads them on the UI thread after doInBackground returns. The
     * Void result carries nothing.
     */
    private class HistoricalViewsTask extends AsyncTask<String, Void, Void> {

        private String responseBody;
        private String errorMessage = null ;

        protected void onPreExecute() {
            TextView statusView = (TextView) rootView.findViewById(R.id.txt_progress_status);
            statusView.setText(R.string.wait_message);
        }

        protected void onPostExecute(Void result) {
            showResults(result);
        }

        /**
         * An error text, when set, takes precedence over any body and shows connect_error in bold
         * italic red over its whole length. Otherwise the body is parsed.
         */
        protected void showResults(Void result) {

            // A null getActivity() means the fragment was detached while the request ran.
            // getResources below would then throw, so the result is dropped.
            if (ViewsFragment.this == null || getActivity() == null) {
                //fragment not attached to an activity
                return;
            }
            TextView statusView = (TextView) rootView.findViewById(R.id.txt_progress_status);
            statusView.setText("");
            if (errorMessage != null) {
                String fullString = getResources().getString(R.string.connect_error);
                final SpannableString spannabletext = new SpannableString(fullString);
                spannabletext.setSpan(new StyleSpan(Typeface.BOLD), 0, fullString.length(), 0);
                spannabletext.setSpan(new StyleSpan(Typeface.ITALIC), 0, fullString.length(), 0);
                spannabletext.setSpan(new ForegroundColorSpan(Color.RED), 0, fullString.length(), 0);

                statusView.setText(spannabletext);
                searchStatus = "ready";


            } else {

                try

                {

                    // A null or empty body leaves the list and searchStatus unchanged.
                    if(responseBody != null && !responseBody.equals(""))
                    {
                        JSONObject json = new JSONObject(responseBody);
                        {
                            JSONArray contacts = json.getJSONArray("t");
                            // getJSONArray and getString throw if "t" or "rcpicpath" is missing,
                            // which sends control to the catch and sets "failed".
                            String rcpicpath = json.getString("rcpicpath");
                            int searchCount = contacts.length();

                            // An empty "t" array still runs the code below and installs an empty
                            // adapter, which clears earlier rows.
                            if (searchCount == 0)
                            {
                                searchStatus = "ready";

                            }

                            final ArrayList<Contact> items = new ArrayList<Contact>();
                            // Missing fields become "" through optString. For example, a contact
                            // without "avatar" gets picture "", while "avatar":"a.png" with
                            // rcpicpath "/p/" gives "/p/a.png".
                            for (int i = 0; i < searchCount; i++) {
                                JSONObject contactJson = contacts.getJSONObject(i);

                                Contact currentContact = new Contact();
                                currentContact.id = contactJson.optString("ID");

                                currentContact.name = contactJson.optString("Name");
                                currentContact.number = contactJson.optString("Phone");

                                currentContact.address = contactJson.optString("Address");
                                currentContact.country = contactJson.optString("Country");
                                currentContact.job = contactJson.optString("Job");
                                currentContact.gender = contactJson.optString("Gender");
                                currentContact.countryFlag = contactJson.optString("countryflag");
                                currentContact.email = contactJson.optString("email");
                                if (!contactJson.optString("avatar").equalsIgnoreCase(""))
                                {
                                    currentContact.picture = rcpicpath + contactJson.optString("avatar");
                                }
                                else {
                                    currentContact.picture = "";
                                }
                                currentContact.extraInfo = "";
                                currentContact.extraNote = "";
                                // extraInfo, extraNote and pillCount are not read from the answer;
                                // every row starts with "", "" and "0".
                                currentContact.pillCount = "0";
                                currentContact.facebook = contactJson.optString("facebook");
                                currentContact.linkedin = contactJson.optString("linkedin");
                                currentContact.twitter = contactJson.optString("twitter");
                                currentContact.countryCode = contactJson.optString("CountryCode");
                                currentContact.cid = contactJson.optString("cid");
                                currentContact.isVerified = contactJson.optString("isverified");
                                currentContact.isVip = contactJson.optString("isvip");
                                currentContact.usedContacts = contactJson.optString("usedcontacts");
                                currentContact.id = contactJson.optString("ID");
                                currentContact.curLevel = contactJson.optString("curlevel");
                                currentContact.location = contactJson.optString("lastlocation");
                                currentContact.distanceFar = contactJson.optString("distancefar");
                                currentContact.iniPhone = contactJson.optString("iniPhone");
                                currentContact.isLocked = contactJson.optString("islocked");
                                // filling in the list item
                                items.add(currentContact);
                            }
                            final ContactsAdapter adapter = new ContactsAdapter(ViewsFragment.this, items);
                            ViewsFragment.this.resultList.setAdapter(adapter);
                            // The listener captures this answer's items list, so positions map to
                            // these rows. The contact travels whole as the "Quote" extra, which
                            // needs Contact to be Serializable or Parcelable. Its name fills both
                            // search extras.
                            ViewsFragment.this.resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    Contact clickedContact = items.get(position);
                                    Intent i = new Intent(rootView.getContext(), QuoteDialogActivity.class);
                                    i.putExtra("main_phone_search", clickedContact.name);
                                    i.putExtra("txt_main_search", clickedContact.name);
                                    i.putExtra("Quote", clickedContact);
                                    startActivity(i);

                                }
                            });

                            statusView.setText("");
                            searchStatus = "ready";
                        }
                    }
                } catch(JSONException e)

                {
                    // A body that is not JSON also ends here, and the old list stays in place.
                    e.printStackTrace();

                    searchStatus = "failed";
                }
            }

        }


        /**
         * Runs on the task's background thread and only delegates, so no view may be touched from
         * here.
         */
        @Override
        protected Void doInBackground(String... args) {
            return postRequest(args);
        }

        /**
         * Writes args[1] as the request body and joins the answer's lines, without separators,
         * into responseBody. Any failure is kept as ex.toString() in errorMessage, including a bad
         * URL, no network, or an error status that makes getInputStream throw. It returns null, as
         * the Void type requires.
         */
        protected Void postRequest(String... args)  {
            BufferedReader reader = null;
            try
            {
                URL url = new URL(args[0]);
                String data = args[1];
                URLConnection con = url.openConnection();
                // On an HTTP connection, enabling output switches the request from GET to POST.
                con.setDoOutput(true);
                // The writer uses the platform charset, but the URL-encoded body is plain ASCII,
                // so the charset does not change it.
                OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                wr.write(data);
                wr.flush();
                wr.close();
                reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null)
                {
                    sb.append(line);
                }
                responseBody = sb.toString();

            }
            catch(Exception ex)
            {

                errorMessage = ex.toString();
            }
            finally
            {
                try {
                    // reader is still null when the failure came before the answer stream opened.
                    // The resulting NullPointerException is swallowed by the empty catch.
                    reader.close();
                }
                catch(Exception e)
                {

                }
            }

            return null;
        }

    }
}
