/*
 * Tests the contact details dialog, which is opened with a Contact passed as the "Quote" extra,
 * against a local backend. setUp builds a contact whose name has a trailing space, with a German
 * number and country code. The tests check the rendered fields, the picture loaded from the
 * backend, the star toggle, each action in the share popup, and the location lookup with its map
 * link.
 */
package com.solrirel;

import static com.solrirel.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrirel.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuoteDialogActivityTest {
	private BackendServer server;
	private Application app;
	private Contact bob;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		app = RuntimeEnvironment.getApplication();
		bob = new Contact();
		// The trailing space is trimmed on screen, giving "Bob", but kept in the share text,
		// giving "Bob  -".
		bob.name = "Bob ";
		bob.number = "4915112345678";
		bob.countryCode = "DE";
		bob.gender = "M";
		bob.email = "b@x.org";
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private QuoteDialogActivity open() {
		return Robolectric.buildActivity(QuoteDialogActivity.class,
				new Intent(app, QuoteDialogActivity.class).putExtra("Quote", bob)).setup().get();
	}

	private static String text(QuoteDialogActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Drawables are compared by the resource id they were created from.
	 */
	private static int resId(Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	@Test
	public void showsTheContactWithPictureAndTogglesTheStarThenCloses() throws Exception {
		// The picture is uploaded to the backend first, and its returned name is what the contact
		// refers to.
		bob.picture = ImageViewerDialogActivityTest.upload();
		final QuoteDialogActivity a = open();
		assertEquals("Bob", text(a, R.id.text));
		// The number is shown with a leading "+".
		assertEquals("+4915112345678", text(a, R.id.author));
		// Country code "DE" selects the R.drawable.de flag.
		assertEquals(R.drawable.de, resId(((ImageView) a.findViewById(R.id.imgcontactcountryflag)).getDrawable()));
		assertEquals("M", text(a, R.id.txt_gender));
		assertEquals("b@x.org", text(a, R.id.txt_email));
		// Without a location, the field shows not_available.
		assertEquals(app.getString(R.string.not_available), text(a, R.id.txt_last_location));
		// The picture loads asynchronously, so the test waits until the view holds a bitmap; a
		// width of 3 matches the uploaded image.
		waitFor(() -> ((ImageView) a.findViewById(R.id.picture)).getDrawable() instanceof BitmapDrawable);
		assertEquals(3, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.picture)).getDrawable()).getBitmap().getWidth());

		ImageButton star = (ImageButton) a.findViewById(R.id.star);
		assertEquals(R.drawable.star_off, resId(star.getDrawable()));
		// Each click flips the star between star_off and star_on.
		star.performClick();
		assertEquals(R.drawable.star_on, resId(star.getDrawable()));
		star.performClick();
		assertEquals(R.drawable.star_off, resId(star.getDrawable()));

		a.findViewById(R.id.close).performClick();
		assertTrue(a.isFinishing());
	}

	/**
	 * Clicks share and returns the latest popup's content view, which holds one text item per
	 * action.
	 */
	private ViewGroup shareMenu(QuoteDialogActivity a) {
		a.findViewById(R.id.share).performClick();
		return (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
	}

	@Test
	public void shareMenuSendsByWhatsAppSmsEmailAndCopies() {
		QuoteDialogActivity a = open();
		// The text is built from name, " -  ", "+" with the number, two spaces and the app link:
		// "Bob " + " -  " + "+4915112345678" + "  " + link.
		String share = "Bob  -  +4915112345678  http://share.example/app";
		ViewGroup menu = shareMenu(a);
		String[] labels = {"WhatsApp", "SMS", "Email", "Copy"};
		assertEquals(labels.length, menu.getChildCount());
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], ((TextView) menu.getChildAt(i)).getText().toString());
		}
		menu.getChildAt(0).performClick();
		// Choosing an action closes the popup.
		assertTrue(!shadowOf(app).getLatestPopupWindow().isShowing());
		// The started intent carries the real one in EXTRA_INTENT, and that inner intent targets
		// the com.whatsapp package.
		Intent wa = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.whatsapp", wa.getPackage());
		assertEquals(share, wa.getStringExtra(Intent.EXTRA_TEXT));
		// Each further action reopens the menu, because choosing an action closed it.
		shareMenu(a).getChildAt(1).performClick();
		Intent sms = shadowOf(app).getNextStartedActivity();
		// SMS is addressed by MIME type, with the text in the sms_body extra.
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(share, sms.getStringExtra("sms_body"));
		shareMenu(a).getChildAt(2).performClick();
		assertEquals(share, shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		shareMenu(a).getChildAt(3).performClick();
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(share, clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void aLocationIsLookedUpAndOpensTheMapWhileZeroZeroIsNotAvailable() throws Exception {
		// A location is written as "lat~lng".
		bob.location = "48.5~2.25";
		final QuoteDialogActivity a = open();
		// The lookup is done once unlock_to_see_full_details is hidden; the address lookup finds
		// nothing here, so the text reads "Not Found.".
		waitFor(() -> a.findViewById(R.id.unlock_to_see_full_details).getVisibility() == View.GONE);
		assertEquals("Not Found.", text(a, R.id.txt_last_location));
		a.findViewById(R.id.txt_last_location).performClick();
		// The map link prints both coordinates with six decimals and zoom 3, e.g. 48.5 becomes
		// 48.500000.
		assertTrue(shadowOf(app).getNextStartedActivity().getData().toString().startsWith("geo:48.500000,2.250000?z=3"));

		// "0~0" counts as no location at all and shows not_available.
		bob.location = "0~0";
		final QuoteDialogActivity b = open();
		waitFor(() -> text(b, R.id.txt_last_location).equals(app.getString(R.string.not_available)));
	}
}
