/*
 * The number is read from and written to the SharedPreferences file named after the package. The
 * confirm button is the only way onward, and it finishes this screen so Back does not return to
 * it.
 */
package com.solrirel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Asks for the user's phone number, filled with the saved one or else the SIM's. Confirming saves
 * it as "myverifiedphonenumber" and in AppState.myPhone, then opens MainActivity.
 */
public class VerifierActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verifier);

		final SharedPreferences pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		final EditText phoneField = (EditText) findViewById(R.id.txt_verify_phone);
		String saved = pref.getString("myverifiedphonenumber", "");
		// An empty saved value counts as none, so the SIM's number is offered instead, and that
		// may be empty too.
		phoneField.setText(!saved.equals("") ? saved : AppState.line1Number);

		Button confirm = (Button) findViewById(R.id.btn_verify_confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The input is trimmed first, so input of only spaces is refused with a toast and
				// nothing is saved.
				String phone = phoneField.getText().toString().trim();
				if (phone.equals("")) {
					Toast.makeText(VerifierActivity.this, R.string.verify_empty_phone, Toast.LENGTH_LONG).show();
					return;
				}
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("myverifiedphonenumber", phone);
				// commit writes synchronously, so the number is stored before MainActivity opens.
				editor.commit();
				AppState.myPhone = phone;
				startActivity(new Intent(VerifierActivity.this, MainActivity.class));
				finish();
			}
		});
	}
}
