/*
 * Tests the full-screen image viewer in two modes. With a URL extra (i_p), it shows a running
 * loading animation until the downloaded picture arrives. With i_p_u set to "y", it shows the
 * current user's stored base64 picture. upload() is package-visible: it registers a device, posts
 * PNG as that device's picture and returns the thumbnail URL the server then serves.
 */
package com.solrirel;

import static com.solrirel.TestServer.post;
import static com.solrirel.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.solrirel.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerDialogActivityTest {
	/** A 3x2 PNG in base64, as a picture upload carries it. */
	static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR4nGP4z8AAQQxwFgBB0gX7h/C5SAAAAABJRU5ErkJggg==";

	static String upload() throws Exception {
		// Strips every non-digit from the pulse reply, and the remaining digits serve as the user
		// id in both the upload and the thumbnail path.
		String me = post("/rc/pulse", "devuid=me").replaceAll("\\D", "");
		post("/Users/grab_my_pic", "curautocoding=" + me + "&b64=" + URLEncoder.encode(PNG, "UTF-8"));
		return AppState.serverUrl + "/pics/thumbs/u" + me + "_0.png";
	}

	private Activity open(String key, String value) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewerDialogActivity.class);
		return Robolectric.buildActivity(ImageViewerDialogActivity.class, intent.putExtra(key, value)).setup().get();
	}

	@Test
	public void urlPictureShowsTheLoadingAnimationThenTheImage() throws Exception {
		BackendServer server = TestServer.start();
		try {
			String url = upload();
			final ImageView img;
			synchronized (server) { // the stand-in answers nobody while this test holds it
				img = (ImageView) open("i_p", url).findViewById(R.id.img_full);
				// While the lock is held the download cannot be answered, so the animation is
				// still running when checked.
				assertTrue(((AnimationDrawable) img.getDrawable()).isRunning());
			}
			waitFor(() -> img.getDrawable() instanceof BitmapDrawable);
			// Once loaded, the view shows the 3-pixel-wide PNG fitted to the center, with its
			// background removed.
			assertEquals(3, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
			assertEquals(ImageView.ScaleType.FIT_CENTER, img.getScaleType());
			assertNull(img.getBackground());
		} finally {
			server.stop();
		}
	}

	@Test
	public void ownSavedPictureIsShownAndCloseFinishes() {
		// The stored base64 picture of AppState.currentUser is decoded and shown, and its height
		// of 2 confirms the decode.
		AppState.currentUser.pictureBase64 = PNG;
		Activity a = open("i_p_u", "y");
		ImageView img = (ImageView) a.findViewById(R.id.img_full);
		assertEquals(2, ((BitmapDrawable) img.getDrawable()).getBitmap().getHeight());
		a.findViewById(R.id.close).performClick();
		assertTrue(a.isFinishing());

		// An empty stored picture leaves the view with no drawable.
		AppState.currentUser.pictureBase64 = "";
		assertNull(((ImageView) open("i_p_u", "y").findViewById(R.id.img_full)).getDrawable());
	}
}
