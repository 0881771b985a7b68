/*
 * Reads the phone field when the button is tapped and sends it as an AuthRestore request. Success
 * closes the screen with result 1. Failure shows an error dialog and leaves the screen open, so
 * the user can try again.
 */
package com.syvitix.androidgvnu;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.syvitix.androidgvnu.api.AuthRestore;

/**
 * Asks for the phone number of a lost account and sends it to the server; recovery then goes on
 * in the browser (result code 1).
 */
public class RestoreActivity extends VKActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.restore);
		findViewById(R.id.restore_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = ((EditText) findViewById(R.id.restore_phone)).getText().toString();
				// An empty field sends nothing and shows no message.
				if (phone.length() > 0)
					restore(phone);
			}
		});
	}

	private void restore(String phone) {
		new AuthRestore(phone, null, false).setCallback(new AuthRestore.Callback() {
			@Override
			public void success(String sid) {
				setResult(1);
				finish();
			}

			@Override
			public void fail(int code, String message) {
				// Code -1 shows the app's generic error text instead of the server's message.
				new VKAlertDialog.Builder(RestoreActivity.this).setTitle(R.string.error)
						.setMessage(code == -1 ? getString(R.string.err_text) : message)
						.setPositiveButton(R.string.ok, null).show();
			}
		}).wrapProgress(this).exec(this);
	}
}
