/*
 * Tests profile editing on two screens, ProfileFragment inside MainActivity and
 * User_Profile_Activity, against a fresh local backend. setUp creates a user on the backend and
 * stores its id, a phone and an empty Contact in AppState, so both screens start as a verified
 * user with a blank profile. A save is checked in three places: the app's SharedPreferences, the
 * row the backend lists via serverProfile, and AppState.currentUser after a restart through
 * SplashActivity. Picture choice is simulated by answering the camera or gallery request and the
 * crop request with made-up results.
 */
package com.solrirel;

import static com.solrirel.TestServer.post;
import static com.solrirel.TestServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrirel.backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
	private Application app;
	private BackendServer server;
	private String uid;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Granted up front so phone-state permission checks pass during the test.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		server = TestServer.start();
		uid = new JSONObject(post("/rc/pulse", "devuid=d1")).getJSONArray("t").getJSONObject(0).getString("cid");
		AppState.uniqueUserId = uid;
		AppState.myPhone = "33612345678";
		// A fresh Contact ensures no profile fields from another test leak into the form.
		AppState.currentUser = new Contact();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}

	/** The user's own profile as the server lists it to whoever the user viewed. */
	private JSONObject serverProfile() throws Exception {
		// The get_listing call records user 999 viewing this user, so the history request that
		// follows lists this user's stored profile first. Calling this repeatedly is how the
		// avatar wait polls the backend.
		post("/rc/get_listing", "nid=999&dvuniqueuserid=" + uid);
		return new JSONObject(post("/Users/n_getmyhistoricalviews", "nid=999")).getJSONArray("t").getJSONObject(0);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Runs the splash, advances the clock 700 ms past its delay, and builds MainActivity from the
	 * intent the splash started, so any extras it added carry over.
	 */
	private MainActivity startThroughSplash() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	private MainActivity showProfile(MainActivity main) {
		// Idling completes the fragment transaction, so the profile views exist for findViewById.
		main.changeFragment(new ProfileFragment());
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Taps the picture, picks the source (0 camera, 1 gallery), then crops; answers both with OK. */
	private void pickPicture(Activity a, int source) {
		a.findViewById(R.id.user_picture).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		// The content URI is made up; it only needs to be present so the screen moves on to
		// cropping.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		// A picked image is sent to the system crop action before it becomes the picture.
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop result carries a 4x4 red bitmap in the "data" extra, which the screen stores as
		// the picture.
		Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", bmp));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void profileSavedInMainIsOnServerAndBackAfterRestart() throws Exception {
		// Seeds a returning verified user: server id, phone, name, email, gender F and address.
		// The splash loads these into AppState.currentUser, which fills the form.
		prefs().edit().putString("inptsrvuid", uid).putString("myverifiedphonenumber", "33612345678")
				.putString("current_user_Name", "Ann").putString("current_user_email", "ann@x.org")
				.putString("current_user_gender", "F").putString("faddress", "Paris").commit();
		MainActivity main = showProfile(startThroughSplash());
		assertEquals("Ann", text(main, R.id.txtnickname));
		assertEquals("ann@x.org", text(main, R.id.txtemail));
		assertEquals("Paris", text(main, R.id.txtaddress));
		// Gender "F" selects spinner position 1.
		assertEquals(1, ((Spinner) main.findViewById(R.id.spinner1)).getSelectedItemPosition());

		pickPicture(main, 1);
		// The chosen picture is stored base64-encoded under this key.
		String pic = prefs().getString("current_user_profile_pic_base64", "");
		assertTrue(pic.length() > 0);
		// The maximize button opens the image viewer with the "i_p_u" extra set to "y".
		main.findViewById(R.id.img_maximize).performClick();
		Intent preview = shadowOf(app).getNextStartedActivity();
		assertEquals(ImageViewerDialogActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals("y", preview.getStringExtra("i_p_u"));

		((TextView) main.findViewById(R.id.txtnickname)).setText("Bob");
		((TextView) main.findViewById(R.id.txtaddress)).setText("Lyon");
		// Saving shows the wait message at once. It is cleared when the backend answers, and
		// MainActivity is started again.
		main.findViewById(R.id.btniagree).performClick();
		assertEquals(main.getString(R.string.wait_message), text(main, R.id.txt_progress_status));
		waitFor(() -> text(main, R.id.txt_progress_status).isEmpty());
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Bob", prefs().getString("current_user_Name", ""));
		// Showing a new profile fragment proves the address is read back from the saved state.
		showProfile(main);
		assertEquals("Lyon", text(main, R.id.txtaddress));

		// The avatar may reach the backend after the profile fields do, so the backend row is
		// polled until it names an avatar.
		waitFor(() -> !serverProfile().getString("avatar").isEmpty());
		JSONObject row = serverProfile();
		assertEquals("Bob", row.getString("Name"));
		assertEquals("Lyon", row.getString("Address"));
		assertEquals("F", row.getString("Gender"));
		assertEquals("ann@x.org", row.getString("email"));
		// The backend serves the upload under /pics/original/ by its avatar name. Its bytes must
		// equal the decoded base64 held in prefs, so the picture arrived unaltered.
		HttpURLConnection png = (HttpURLConnection) new URL(AppState.serverUrl + "/pics/original/" + row.getString("avatar")).openConnection();
		assertArrayEquals(Base64.decode(pic, Base64.DEFAULT), png.getInputStream().readAllBytes());

		// Clearing the in-memory user before a new splash run proves the values come back from
		// prefs alone.
		AppState.currentUser = new Contact();
		startThroughSplash();
		assertEquals("Bob", AppState.currentUser.name);
		assertEquals("Lyon", AppState.currentUser.address);
		assertEquals(pic, AppState.currentUser.pictureBase64);
	}

	@Test
	public void emptyNameOrEmailIsRefusedAndNoServerShowsError() throws Exception {
		// The fresh profile has an empty name and an empty email.
		MainActivity main = showProfile(Robolectric.buildActivity(MainActivity.class).setup().get());
		main.findViewById(R.id.btniagree).performClick();
		// The name is checked first, so with both empty only the name message appears.
		assertEquals(main.getString(R.string.Please_Enter_your_full_name), text(main, R.id.txt_progress_status));
		((TextView) main.findViewById(R.id.txtnickname)).setText("Bob");
		main.findViewById(R.id.btniagree).performClick();
		assertEquals(main.getString(R.string.Please_Enter_your_email), text(main, R.id.txt_progress_status));
		// Failed validation sends nothing: the backend row's name is still empty.
		assertEquals("", serverProfile().getString("Name"));

		// Stopping the backend makes the save fail to connect. The status then starts with "Error"
		// and nothing is written to prefs.
		server.stop();
		((TextView) main.findViewById(R.id.txtemail)).setText("b@x.org");
		main.findViewById(R.id.btniagree).performClick();
		waitFor(() -> text(main, R.id.txt_progress_status).startsWith("Error"));
		assertFalse(prefs().contains("current_user_Name"));
		// A new backend is started so tearDown has a running server to stop; start also points
		// AppState at the new port.
		server = TestServer.start();
	}

	@Test
	public void cameraPhotoWithoutUriIsThePictureOnBothProfileScreens() throws Exception {
		// The same camera steps run on both screens.
		MainActivity main = showProfile(Robolectric.buildActivity(MainActivity.class).setup().get());
		Activity own = Robolectric.buildActivity(User_Profile_Activity.class).setup().get();
		for (Activity a : new Activity[] {main, own}) {
			a.findViewById(R.id.user_picture).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
			// A result with no data, as a camera gives when it returns no URI, must be handled
			// without a crash.
			shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
			// A camera result holding only a bitmap in "data" is shown directly; the width of 5
			// proves it is this bitmap.
			shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888)));
			assertEquals(5, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.user_picture)).getDrawable()).getBitmap().getWidth());
			// No crop is requested for a bitmap that arrives without a URI.
			assertNull(shadowOf(a).getNextStartedActivityForResult());
		}
		assertFalse(AppState.currentUser.pictureBase64.isEmpty());
	}

	@Test
	public void aServerErrorStatusLeavesBothProfileScreensUnsaved() throws Exception {
		// Appending /missing makes every request go to paths under /missing on the running
		// backend.
		AppState.serverUrl += "/missing";
		AppState.baseUrl += "/missing";
		MainActivity main = showProfile(Robolectric.buildActivity(MainActivity.class).setup().get());
		((TextView) main.findViewById(R.id.txtnickname)).setText("Bob");
		((TextView) main.findViewById(R.id.txtemail)).setText("b@x.org");
		main.findViewById(R.id.btniagree).performClick();
		waitFor(() -> text(main, R.id.txt_progress_status).startsWith("Error"));

		// User_Profile_Activity prefills from AppState.currentUser, so setting a name and email
		// gets the save past validation.
		AppState.currentUser.name = "Ann";
		AppState.currentUser.email = "ann@x.org";
		Activity a = Robolectric.buildActivity(User_Profile_Activity.class).setup().get();
		a.findViewById(R.id.btniagree).performClick();
		// This screen reports the failure with connect_error instead of an "Error" text. It stays
		// open, starts nothing and saves nothing.
		waitFor(() -> text(a, R.id.txt_progress_status).equals(app.getString(R.string.connect_error)));
		assertFalse(a.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(prefs().contains("current_user_Name"));
	}

	@Test
	public void userProfileActivitySendsProfileWithPicture() throws Exception {
		AppState.currentUser.name = "Ann";
		AppState.currentUser.email = "ann@x.org";
		Activity a = Robolectric.buildActivity(User_Profile_Activity.class).setup().get();
		assertEquals("Ann", text(a, R.id.txtnickname));
		((TextView) a.findViewById(R.id.txtemail)).setText("");
		a.findViewById(R.id.btniagree).performClick();
		assertEquals(a.getString(R.string.Please_Enter_your_email), text(a, R.id.txt_progress_status));

		// Source 0 is the camera; it returns a URI here, so the crop step follows.
		pickPicture(a, 0);
		String pic = prefs().getString("current_user_profile_pic_base64", "");
		// The picture is held both in prefs and in AppState.currentUser.
		assertEquals(pic, AppState.currentUser.pictureBase64);
		((TextView) a.findViewById(R.id.txtemail)).setText("ann@y.org");
		((TextView) a.findViewById(R.id.txtaddress)).setText("Rome");
		a.findViewById(R.id.btniagree).performClick();
		// A successful save finishes the screen and starts MainActivity; the address is saved
		// under "faddress".
		waitFor(a::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Rome", prefs().getString("faddress", ""));
		JSONObject row = serverProfile();
		assertEquals("ann@y.org", row.getString("email"));
		assertEquals("Rome", row.getString("Address"));
		assertFalse(row.getString("avatar").isEmpty());

		// A new instance prefills the address from the saved state. Cancel finishes it and returns
		// to MainActivity.
		a = Robolectric.buildActivity(User_Profile_Activity.class).setup().get();
		assertEquals("Rome", text(a, R.id.txtaddress));
		a.findViewById(R.id.btncancel).performClick();
		assertTrue(a.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
