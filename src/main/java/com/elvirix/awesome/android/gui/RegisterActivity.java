package com.elvirix.awesome.android.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.elvirix.awesome.R;

/**
 * The account form of the login screen's register button. Create hands user name and password to
 * LoginActivity's request 1 (extras EXTRA_USERNAME, EXTRA_PASSWORD), which fills them in and
 * connects; an empty field marks itself and keeps the form open.
 */
public class RegisterActivity extends Activity {

	private EditText username;
	private EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		setTitle(R.string.login_register);
		username = (EditText) findViewById(R.id.register_username);
		password = (EditText) findViewById(R.id.register_password);
		findViewById(R.id.register_create).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (username.getText().toString().trim().equals("")) {
					username.setError(getString(R.string.register_username));
					return;
				}
				if (password.getText().toString().equals("")) {
					password.setError(getString(R.string.register_password));
					return;
				}
				Intent result = new Intent();
				result.putExtra("EXTRA_USERNAME", username.getText().toString().trim());
				result.putExtra("EXTRA_PASSWORD", password.getText().toString());
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}
}
