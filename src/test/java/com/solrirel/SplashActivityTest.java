/*
 * Tests where SplashActivity routes after its delay, based on saved prefs: with no server id it
 * goes to the agreement, with an id but no phone to the verifier, and with both to MainActivity
 * with the start extras forwarded. startAndWait checks that nothing starts and the splash is not
 * finishing right after setup, then advances 700 ms and returns the started intent.
 */
package com.solrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Granted so phone-state checks pass without a prompt.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}

	private Intent startAndWait(Intent intent) {
		ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class, intent).setup();
		// peek leaves the intent queued, so the later get still returns it.
		assertNull(shadowOf(app).peekNextStartedActivity());
		assertFalse(c.get().isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertTrue(c.get().isFinishing());
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void freshInstallGoesToAgreementAfterTheDelay() {
		Intent next = startAndWait(null);
		assertEquals(AgreementConfirmationActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", AppState.appVersion);
		// The device uid must equal a key generated again for this application, so it is
		// reproducible.
		assertEquals(AppState.deviceUid, new device.identity.core.util.DeviceKeyGenerator(app).generateKey());
	}

	@Test
	public void idWithoutPhoneGoesToVerifier() {
		// "inptsrvuid" holds the server user id.
		prefs().edit().putString("inptsrvuid", "1001").commit();
		Intent next = startAndWait(null);
		assertEquals(VerifierActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1001", AppState.uniqueUserId);
	}

	@Test
	public void idAndPhoneOpenMainWithProfileAndCommand() {
		prefs().edit().putString("inptsrvuid", "1001").putString("myverifiedphonenumber", "33612345678")
				.putString("current_user_Name", "Ann").putString("faddress", "Paris")
				.putString("current_user_profile_pic_base64", "AAAA").putString("lang", "fr").commit();
		// The command and param_value extras must be copied onto the MainActivity intent.
		Intent start = new Intent(app, SplashActivity.class).putExtra("command", "show").putExtra("param_value", "42");
		Intent next = startAndWait(start);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("show", next.getStringExtra("command"));
		assertEquals("42", next.getStringExtra("param_value"));
		assertEquals("33612345678", AppState.myPhone);
		assertEquals("Ann", AppState.currentUser.name);
		assertEquals("Paris", AppState.currentUser.address);
		assertEquals("AAAA", AppState.currentUser.pictureBase64);
		// The saved language becomes the default locale.
		assertEquals("fr", Locale.getDefault().getLanguage());
	}
}
