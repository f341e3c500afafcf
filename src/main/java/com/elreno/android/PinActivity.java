package com.elreno.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.elreno.android.utility.SharedPreferenceManager;
import com.elreno.android.utils.Utility;

/**
 * Checks the PIN of the role chosen on SelectUserActivity (extra "login": "supervisor" or "user")
 * and opens that role's settings. The user role is let in only while the supervisor's operator
 * toggle is on.
 */
public class PinActivity extends Activity implements View.OnClickListener {

	private EditText pinEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pin_layout);
		pinEditText = (EditText) findViewById(R.id.pinEditText);
		findViewById(R.id.loginButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (!Utility.validateEditText(pinEditText, getString(R.string.error_please_enter_pin))) {
			return;
		}
		boolean supervisor = "supervisor".equals(getIntent().getStringExtra("login"));
		String pin = pinEditText.getEditableText().toString().trim();
		String storedPin = supervisor ? SharedPreferenceManager.getSupervisorPin(this)
				: SharedPreferenceManager.getOperatorPin(this);
		if (!supervisor && !SharedPreferenceManager.getOperatorStatus(this)) {
			pinEditText.setError(getString(R.string.error_operator_login_is_off));
		} else if (!pin.equals(storedPin)) {
			pinEditText.setError(getString(R.string.error_wrong_pin));
		} else {
			startActivity(new Intent(this, supervisor ? SupervisorSettings.class
					: AddEmailActivity.class));
			finish();
		}
	}
}
