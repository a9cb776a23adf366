/*
 * Tests the contact listing in MainActivity's search fragment and the screen for adding and
 * editing entries, against a local backend. It covers listing entries under the user's number,
 * offline and server errors, adding, editing and removing entries, and choosing a picture by
 * camera or gallery with a crop step. setUp registers the device through /rc/pulse, and the
 * returned cid becomes the user id that seeding and listing use. After an entry is saved,
 * reloadAfter passes MainActivity's restart intent to the running controller so the listing
 * reloads in place. Loading happens off the main thread, so tests wait on
 * ContactSearchFragment.statusMessage and on the rendered rows.
 */
package com.solrirel;

import static com.solrirel.TestServer.closedUrl;
import static com.solrirel.TestServer.post;
import static com.solrirel.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrirel.backend.BackendServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactListingTest {
	private BackendServer server;
	private Application app;
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		app = RuntimeEnvironment.getApplication();
		AppState.deviceUid = "dev-t3";
		// The first object in the pulse reply's t array holds this device's cid, which becomes the
		// owner id of every seeded entry.
		AppState.uniqueUserId = new JSONObject(post("/rc/pulse", "devuid=dev-t3")).getJSONArray("t").getJSONObject(0).getString("cid");
		AppState.myPhone = "+33612345678";
		AppState.currentUser = new Contact();
		// Fresh contacts and an empty status, so a value left by an earlier test cannot satisfy
		// the waits below.
		AppState.contacts = new ArrayList<Contact>();
		ContactSearchFragment.statusMessage = "";
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void seed(String name) throws Exception {
		post("/Users/n_edituser", "behavior=add&AutoCoding=" + AppState.uniqueUserId + "&nickname=" + name + "&email=" + name + "@x.org&faddress=Rome");
	}

	private void showListing(String... names) throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().changeFragment(new ContactSearchFragment());
		// Waits until the fragment reports ready and the rendered rows match the given names in
		// order; with no names given, that means an empty listing.
		waitFor(() -> "ready".equals(ContactSearchFragment.statusMessage) && names().equals(Arrays.asList(names)));
	}

	/**
	 * Reads the names from the ListView's attached child views, so only rows that have been laid
	 * out are counted.
	 */
	private List<String> names() {
		List<String> names = new ArrayList<>();
		ListView list = main.get().findViewById(R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) names.add(text(list.getChildAt(i).findViewById(R.id.text)));
		return names;
	}

	private View row(int i) {
		return ((ListView) main.get().findViewById(R.id.list)).getChildAt(i);
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/**
	 * Returns 0 when the view holds no bitmap, so a wait can tell which picture, if any, is shown.
	 */
	private static int pictureWidth(View v) {
		Drawable d = ((ImageView) v).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
	}

	private static Add_Edit_User_Profile_Activity open(Intent intent) {
		return Robolectric.buildActivity(Add_Edit_User_Profile_Activity.class, intent).setup().get();
	}

	private static Add_Edit_User_Profile_Activity submit(Add_Edit_User_Profile_Activity a, String name, String email) {
		((TextView) a.findViewById(R.id.txtnickname)).setText(name);
		((TextView) a.findViewById(R.id.txtemail)).setText(email);
		a.findViewById(R.id.btniagree).performClick();
		return a;
	}

	/** The entry screen finishes and restarts MainActivity with reload_listing, which singleTask delivers. */
	private void reloadAfter(Activity a) throws Exception {
		waitFor(a::isFinishing);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Delivers the restart intent to the existing MainActivity as a new intent instead of
		// building a second activity.
		main.newIntent(next);
	}

	@Test
	public void listingShowsTheEntriesUnderMyNumber() throws Exception {
		seed("Ann");
		seed("Bob");
		showListing("Ann", "Bob");
		// The search box shows the user's number with its plus sign, while the stored entry number
		// has none.
		assertEquals("+33612345678", text(main.get().findViewById(R.id.txt_main_search)));
		assertEquals("Bob", AppState.contacts.get(1).name);
		assertEquals("33612345678", AppState.contacts.get(1).number);
	}

	@Test
	public void offlineShowsTheConnectionAlertAndAServerErrorTheErrorText() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// Reports a disconnected network, so the fragment shows the connection alert and lists
		// nothing.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		seed("Ann");
		main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().changeFragment(new ContactSearchFragment());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Internet Connection Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(Arrays.asList(), names());

		// Back online but with an unreachable base URL, the reload_listing intent triggers a fetch
		// that fails with the connect-error text.
		shadowOf(cm).setActiveNetworkInfo(online);
		AppState.baseUrl = closedUrl();
		main.newIntent(new Intent(app, MainActivity.class).putExtra("reload_listing", "reload_listing"));
		waitFor(() -> text(main.get().findViewById(R.id.txt_progress_status)).equals(app.getString(R.string.connect_error)));
		assertEquals(Arrays.asList(), names());
	}

	@Test
	public void listingWithoutItsArrayIsMarkedFailed() throws Exception {
		// A reply that carries only a picture path and no listing array leaves the status as
		// failed and shows no rows.
		HttpServer other = TestServer.answering("{\"rcpicpath\":\"/pics/\"}");
		main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().changeFragment(new ContactSearchFragment());
		waitFor(() -> "failed".equals(ContactSearchFragment.statusMessage));
		assertEquals(Arrays.asList(), names());
		other.stop(0);
	}

	@Test
	public void addedEntryIsSentAndTheListingReloadsWithIt() throws Exception {
		showListing();
		// The add button starts the entry screen with behavior set to add; that intent is then
		// built into a real activity.
		main.get().findViewById(R.id.imageView1).performClick();
		Intent add = shadowOf(app).getNextStartedActivity();
		assertEquals("add", add.getStringExtra("behavior"));
		reloadAfter(submit(open(add), "Carl", "carl@x.org"));
		waitFor(() -> names().equals(Arrays.asList("Carl")));
		assertEquals("carl@x.org", AppState.contacts.get(0).email);
	}

	@Test
	public void entryWithoutNameOrEmailIsRefusedAndAServerErrorShown() throws Exception {
		// The name is checked before the email, and each missing field shows its own prompt in the
		// status line.
		Add_Edit_User_Profile_Activity a = submit(open(new Intent()), "", "carl@x.org");
		assertEquals(app.getString(R.string.Please_Enter_your_full_name), text(a.findViewById(R.id.txt_progress_status)));
		((TextView) a.findViewById(R.id.txtnickname)).setText("Carl");
		((TextView) a.findViewById(R.id.txtemail)).setText("");
		a.findViewById(R.id.btniagree).performClick();
		assertEquals(app.getString(R.string.Please_Enter_your_email), text(a.findViewById(R.id.txt_progress_status)));

		// With valid fields but no server, saving fails, the screen stays open and MainActivity is
		// not restarted.
		AppState.serverUrl = closedUrl();
		((TextView) a.findViewById(R.id.txtemail)).setText("carl@x.org");
		a.findViewById(R.id.btniagree).performClick();
		waitFor(() -> text(a.findViewById(R.id.txt_progress_status)).equals(app.getString(R.string.connect_error)));
		assertFalse(a.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void editPreloadsTheRowAndSavesTheChange() throws Exception {
		seed("Ann");
		showListing("Ann");
		row(0).findViewById(R.id.btnedit).performClick();
		Intent edit = shadowOf(app).getNextStartedActivity();
		Add_Edit_User_Profile_Activity a = open(edit);
		// Editing preloads the name, email and address from the chosen row.
		assertEquals("Ann", text(a.findViewById(R.id.txtnickname)));
		assertEquals("Ann@x.org", text(a.findViewById(R.id.txtemail)));
		assertEquals("Rome", text(a.findViewById(R.id.txtaddress)));
		reloadAfter(submit(a, "Anna", "anna@x.org"));
		waitFor(() -> names().equals(Arrays.asList("Anna")));
		// The address survives when only the name and email change.
		assertEquals("Rome", AppState.contacts.get(0).address);
	}

	@Test
	public void editOpensTheEntryOfExactlyThatId() {
		Contact ann = new Contact();
		ann.id = "7";
		ann.name = "Ann";
		Contact bob = new Contact();
		bob.id = "17";
		bob.name = "Bob";
		AppState.contacts = new ArrayList<>(Arrays.asList(ann, bob));
		// Bob's id 17 also contains "7", yet the screen must load Ann, whose id is exactly 7.
		Add_Edit_User_Profile_Activity a = open(new Intent().putExtra("behavior", "edit").putExtra("selected_id", "7"));
		assertEquals("Ann", text(a.findViewById(R.id.txtnickname)));
	}

	@Test
	public void confirmedRemovalDeletesOnTheServerAndReloads() throws Exception {
		seed("Ann");
		seed("Bob");
		showListing("Ann", "Bob");
		// Removing the second row asks for confirmation; once it is accepted, the server listing
		// no longer contains Bob.
		row(1).findViewById(R.id.btnremove).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> names().equals(Arrays.asList("Ann")));
		assertFalse(post("/rc/get_listing", "mynums=1&nid=33612345678&dvuniqueuserid=" + AppState.uniqueUserId).contains("Bob"));
	}

	@Test
	public void croppedPictureIsSentThenShownInTheRowAndOpensTheViewer() throws Exception {
		showListing();
		Add_Edit_User_Profile_Activity a = open(new Intent());
		Uri photo = Uri.parse("content://media/7");
		a.findViewById(R.id.user_picture).performClick();
		// Item 1 of the picture chooser opens the gallery, and item 0 opens the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
		// A gallery result is followed by a crop request for the picked URI.
		assertEquals(photo, shadowOf(a).getNextStartedActivityForResult().intent.getData());

		// A camera photo then replaces the gallery pick, so the saved picture is 4 pixels wide.
		takePicture(a, 4);

		reloadAfter(submit(a, "Dan", "dan@x.org"));
		waitFor(() -> names().equals(Arrays.asList("Dan")) && pictureWidth(row(0).findViewById(R.id.picture)) == 4);
		row(0).findViewById(R.id.picture).performClick();
		Intent viewer = shadowOf(app).getNextStartedActivity();
		// Tapping the row's picture opens the viewer with that picture's URL under i_p, and the
		// viewer loads the same 4-wide image.
		assertEquals(AppState.contacts.get(0).picture, viewer.getStringExtra("i_p"));
		Activity v = Robolectric.buildActivity(ImageViewerDialogActivity.class, viewer).setup().get();
		waitFor(() -> pictureWidth(v.findViewById(R.id.img_full)) == 4);

		reloadAfter(submit(open(new Intent().putExtra("behavior", "add")), "Eve", "eve@x.org"));
		waitFor(() -> names().equals(Arrays.asList("Dan", "Eve")));
		// The entry added without a picture gets an empty picture field.
		assertEquals("", AppState.contacts.get(1).picture);
		row(0).findViewById(R.id.btnedit).performClick();
		a = open(shadowOf(app).getNextStartedActivity());
		// Editing Dan with a new 5-wide photo replaces the row's picture after the reload.
		takePicture(a, 5);
		reloadAfter(submit(a, "Dan", "dan@x.org"));
		waitFor(() -> pictureWidth(row(0).findViewById(R.id.picture)) == 5);
	}

	@Test
	public void cameraPhotoWithoutUriOrACropUriIsThePicture() throws Exception {
		Add_Edit_User_Profile_Activity a = open(new Intent());
		a.findViewById(R.id.user_picture).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		// A camera result with a bitmap under data and no URI is used directly, and no crop is
		// started.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(6, 3, Bitmap.Config.ARGB_8888)));
		assertEquals(6, pictureWidth(a.findViewById(R.id.user_picture)));
		assertNull(shadowOf(a).getNextStartedActivityForResult());

		Uri cropped = Uri.parse("content://media/9");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(7, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Registers the PNG bytes of a 7-wide image under the crop result URI so the screen can
		// read them through the content resolver.
		shadowOf(app.getContentResolver()).registerInputStream(cropped, new ByteArrayInputStream(png.toByteArray()));
		a.findViewById(R.id.user_picture).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(cropped));
		assertEquals(7, pictureWidth(a.findViewById(R.id.user_picture)));
		// A crop result with neither a URI nor data leaves the current picture unchanged.
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());
		assertEquals(7, pictureWidth(a.findViewById(R.id.user_picture)));
	}

	/** Takes a photo and crops it to a picture of the given width. */
	private static void takePicture(Activity a, int width) {
		a.findViewById(R.id.user_picture).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera result's URI is handed to the crop action, and the crop returns its bitmap
		// under data.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/8")));
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(width, 3, Bitmap.Config.ARGB_8888)));
		assertEquals(width, pictureWidth(a.findViewById(R.id.user_picture)));
	}
}
