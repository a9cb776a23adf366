/*
 * Launches the app the way the home screen would and prints where it ends up. It starts the
 * backend on port 8080, or uses one already bound there. It then runs the splash activity,
 * advances the clock so the splash can hand off, and builds whichever activity the splash started.
 * Finally it dumps that screen's visible text and WebView URLs to stdout.
 */
package com.solrirel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.solrirel.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.BindException;
import java.time.Duration;

/** Starts the app as its launcher would, against the stand-in server, and prints the screen it reaches. Not a test. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void launch() throws Exception {
		// Stays null when port 8080 is already taken, so that finally stops only a server this run
		// started itself.
		BackendServer server = null;
		try {
			server = BackendServer.start(8080);
		} catch (BindException e) {
			System.out.println("Using the server already on port 8080");
		}
		try {
			Application app = RuntimeEnvironment.getApplication();
			// Phone-state permission is granted before the splash screen is built.
			shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
			Robolectric.buildActivity(SplashActivity.class).setup();
			// Moves the main-looper clock forward 700 ms so that the splash's delayed start of the
			// next screen runs.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
			Intent next = shadowOf(app).getNextStartedActivity();
			// The next screen is built with the splash's own intent, so its extras reach that
			// screen.
			Activity screen = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			System.out.println("Screen: " + screen.getClass().getSimpleName());
			print(screen.getWindow().getDecorView());
		} finally {
			if (server != null) {
				server.stop();
			}
		}
	}

	/**
	 * Walks the view tree depth-first, printing each visible TextView (buttons and edit fields
	 * included, as subclasses) and each WebView's last loaded URL.
	 */
	private static void print(View view) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof WebView) {
			System.out.println("  [WebView] " + shadowOf((WebView) view).getLastLoadedUrl());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
