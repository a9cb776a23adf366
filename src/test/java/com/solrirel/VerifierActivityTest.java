package com.solrirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VerifierActivityTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppState.myPhone = "";
		AppState.line1Number = "";
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}

	private VerifierActivity open() {
		return Robolectric.buildActivity(VerifierActivity.class).setup().get();
	}

	private static EditText field(VerifierActivity a) {
		return (EditText) a.findViewById(R.id.txt_verify_phone);
	}

	@Test
	public void numberIsSavedAndOpensMain() {
		VerifierActivity a = open();
		field(a).setText(" 33612345678 ");
		a.findViewById(R.id.btn_verify_confirm).performClick();
		assertEquals("33612345678", prefs().getString("myverifiedphonenumber", ""));
		assertEquals("33612345678", AppState.myPhone);
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void emptyNumberShowsMessageAndStays() {
		VerifierActivity a = open();
		field(a).setText("  ");
		a.findViewById(R.id.btn_verify_confirm).performClick();
		assertEquals(app.getString(R.string.verify_empty_phone), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(a.isFinishing());
		assertFalse(prefs().contains("myverifiedphonenumber"));
		assertEquals("", AppState.myPhone);
	}

	@Test
	public void fieldStartsWithSavedNumberElseSim() {
		AppState.line1Number = "15551234567";
		assertEquals("15551234567", field(open()).getText().toString());
		prefs().edit().putString("myverifiedphonenumber", "33612345678").commit();
		assertEquals("33612345678", field(open()).getText().toString());
	}
}
