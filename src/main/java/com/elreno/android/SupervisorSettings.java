/*
 * Shows a settings screen that loads the supervisor email, operator name, storage choice and
 * operator status from SharedPreferenceManager into its widgets and writes changes back. Most
 * clicks go through onClick, which hides the keyboard and then branches on the clicked view's id.
 * The storage choice and the operator toggle are saved as soon as they change. Email and name are
 * saved only when the Done button or the done menu action passes validation, and then the screen
 * finishes. Dialogs change the supervisor PIN or the domain name, and two helpers copy a directory
 * tree and build a timestamped name.
 */
package com.elreno.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.elreno.android.database.ElreNoDBHelpper;
import com.elreno.android.database.Weld;
import com.elreno.android.utility.SharedPreferenceManager;
import com.elreno.android.utils.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SupervisorSettings extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	private EditText supervisorEmailEditText = null;
	private EditText operatorNameEditText = null;
	private Button domainNameButton;
	private Button addRecevierEmail;
	private Button doneButton;
	private Button deleteRecord;
	private Button changePinButton;
	private InputMethodManager imm;
	private ToggleButton operatorStatus;
	private ImageView clearModuleName;

	private RadioButton internalRadioButton;
	private RadioButton externalRadioButton;

	private RadioGroup storageRadioGroup;

	String folderName;
	ArrayList<Weld> weldArraylist = null;

	private ElreNoDBHelpper elreNoDBHelpper = null;

	public static final String DATABASE_NAME = "FeedReader.db";

	ArrayList<String> imageImageNameBackUp = new ArrayList<String>();
	ArrayList<String> datFileBackUp = new ArrayList<String>();
	ArrayList<String> photoUrl1BackUp = new ArrayList<String>();
	ArrayList<String> photoUrl2BackUp = new ArrayList<String>();
	ArrayList<String> photoUrl3BackUp = new ArrayList<String>();

	/**
	 * Save calls go through this shared instance, while the reads in onCreate use static getters
	 * that take a Context.
	 */
	private SharedPreferenceManager sharedPreferenceManager = SharedPreferenceManager.getInstance();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.supervisor_settings_layout);
		supervisorEmailEditText = (EditText) findViewById(R.id.supervisor_email);
		operatorNameEditText = (EditText) findViewById(R.id.operator_name);
		storageRadioGroup = (RadioGroup) findViewById(R.id.storageRadioGroup);
		weldArraylist = new ArrayList<Weld>();
		elreNoDBHelpper = ElreNoDBHelpper.getInstance(this);
		// An empty stored value leaves the field as the layout defines it, so a first run shows no
		// saved email or name.
		if (!SharedPreferenceManager.getSupervisorEmail(this).equalsIgnoreCase("")) {
			supervisorEmailEditText.setText(SharedPreferenceManager.getSupervisorEmail(this));
		}
		if (!SharedPreferenceManager.getOperatorName(this).equalsIgnoreCase("")) {
			operatorNameEditText.setText(SharedPreferenceManager.getOperatorName(this));
		}
		domainNameButton = (Button) findViewById(R.id.domain_name);
		domainNameButton.setOnClickListener(this);
		
		addRecevierEmail = (Button) findViewById(R.id.addEmailButton);
		clearModuleName = (ImageView) findViewById(R.id.clearModuleName);
		clearModuleName.setOnClickListener(this);
		addRecevierEmail.setOnClickListener(this);
		doneButton = (Button) findViewById(R.id.doneButton);
		doneButton.setOnClickListener(this);

		deleteRecord = (Button) findViewById(R.id.delete_record);
		deleteRecord.setOnClickListener(this);


		// Saves the chosen storage on every change, unlike the email and name, which wait for a
		// validated Done.
		storageRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.internalStorage) {
					sharedPreferenceManager.saveStorageStatus("internal", SupervisorSettings.this);
				} else if (checkedId == R.id.externalStorage) {
					sharedPreferenceManager.saveStorageStatus("external", SupervisorSettings.this);
				}

			}
		});

		internalRadioButton = (RadioButton) findViewById(R.id.internalStorage);
		externalRadioButton = (RadioButton) findViewById(R.id.externalStorage);
		
		// An empty stored status counts as internal, so internal is the default before anything
		// has been saved.
		if (SharedPreferenceManager.getStorageStatus(this).equalsIgnoreCase("internal") || SharedPreferenceManager.getStorageStatus(this).equalsIgnoreCase("")) {
			internalRadioButton.setChecked(true);
			externalRadioButton.setChecked(false);
		} else {
			externalRadioButton.setChecked(true);
			internalRadioButton.setChecked(false);
		}
		operatorStatus = (ToggleButton) findViewById(R.id.operatorToggleButton);
		operatorStatus.setOnClickListener(this);
		// Restores the toggle from the saved operator flag so the switch matches the stored state
		// on every open.
		if (SharedPreferenceManager.getOperatorStatus(this)) {
			operatorStatus.setChecked(true);
		} else {
			operatorStatus.setChecked(false);
		}
		changePinButton = (Button) findViewById(R.id.changePinButton);
		changePinButton.setOnClickListener(this);

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public void onClick(View v) {
		// Both fields are cleared of the soft keyboard before any branch runs, so every button
		// closes it.
		imm.hideSoftInputFromWindow(supervisorEmailEditText.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(operatorNameEditText.getWindowToken(), 0);
		// A ToggleButton flips its checked state before its click listener runs, so isChecked here
		// is already the new state and is what gets stored.
		if (v.getId() == operatorStatus.getId()) {
			if (operatorStatus.isChecked()) {
				SharedPreferenceManager.getInstance().setOperatorStatus(true, this);
			} else {
				SharedPreferenceManager.getInstance().setOperatorStatus(false, this);
			}
		} else if (v.getId() == changePinButton.getId()) {
			showChangePinDialog();
		} else if (v.getId() == R.id.domain_name) {
			changeDomainName();
		} else if (v.getId() == R.id.delete_record) {
			// Opens the history screen with the "deleteStatus" extra set to "delete".
			Intent intent = new Intent(this, HistoryActivity.class);
			intent.putExtra("deleteStatus", "delete");
			startActivity(intent);
		} else if (v.getId() == addRecevierEmail.getId()) {
			startActivity(new Intent(SupervisorSettings.this, AddEmailActivity.class));
		} else if (v.getId() == R.id.doneButton) {
			// Email is checked first, and the name only if the email passes; both are stored
			// trimmed and finish runs only after both saves, the same sequence the done menu
			// action uses.
			if (Utility.checkValidEmail(supervisorEmailEditText, this)) {
				if (validateEditText(operatorNameEditText, getString(R.string.error_please_enter_operator_name))) {
					sharedPreferenceManager.saveSupervisorEmail(supervisorEmailEditText.getEditableText().toString().trim(), this);
					sharedPreferenceManager.saveOperatorName(operatorNameEditText.getEditableText().toString().trim(), this);
					finish();
				}
			}
		}else if (v.getId()==R.id.clearModuleName) {
		// Clearing stores an empty domain name, the same result as saving an empty field in the
		// domain dialog.
		Toast.makeText(this,  getString(R.string.your_module_name_has_been_cleared), Toast.LENGTH_SHORT).show();
		sharedPreferenceManager.saveDomainName("", this);
		}

	}

	/**
	 * Builds a non-cancelable dialog, so Back and outside taps do not close it; only a successful
	 * OK or Cancel dismisses it.
	 */
	private void showChangePinDialog() {
		final Dialog builder = new Dialog(this);
		LayoutInflater inflater = getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.pin_change_layout, null);

		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
		builder.setTitle(getString(R.string.change_pin));
		builder.setCancelable(false);
		builder.addContentView(dialogLayout, params);
		final EditText oldPin = (EditText) dialogLayout.findViewById(R.id.oldPinEditText);
		final EditText newPin = (EditText) dialogLayout.findViewById(R.id.newPinEditText);
		final EditText confirmNewPin = (EditText) dialogLayout.findViewById(R.id.confirmNewPinEditText);

		Button okButton = (Button) dialogLayout.findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order: old PIN present, new PIN present, old PIN equal to the
				// stored PIN, then confirmation. The confirmation field is not checked for
				// emptiness on its own; an empty one fails the match and shows the mismatch error.
				if (validateEditText(oldPin, getString(R.string.error_please_enter_old_pin))) {
					if (validateEditText(newPin, getString(R.string.error_please_enter_new_pin))) {
						// The old PIN match is exact and case-sensitive after trimming.
						if (!oldPin.getEditableText().toString().trim().equals(SharedPreferenceManager.getSupervisorPin(SupervisorSettings.this))) {
							oldPin.setError(getString(R.string.error_wrong_pin));
						} else if (confirmNewPin.getEditableText().toString().trim().equalsIgnoreCase(newPin.getEditableText().toString().trim())) {
							SharedPreferenceManager.getInstance().saveSupervisorPin(newPin.getEditableText().toString().trim(), SupervisorSettings.this);
							builder.dismiss();
						} else {
							confirmNewPin.setError(getString(R.string.error_pin_does_not_match));
						}
					}
				}

			}
		});

		Button cancelButton = (Button) dialogLayout.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
		builder.show();
	}
	
	/**
	 * Opens a non-cancelable dialog prefilled with the stored domain name.
	 */
	private void changeDomainName() {
		final Dialog builder = new Dialog(this);
		LayoutInflater inflater = getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.domain_change_layout, null);

		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
		builder.setTitle(getString(R.string.change_domain));
		builder.setCancelable(false);
		builder.addContentView(dialogLayout, params);
		final EditText domainName = (EditText) dialogLayout.findViewById(R.id.domain_name);
		domainName.setText(SharedPreferenceManager.getDomainName(SupervisorSettings.this));
		

		Button okButton = (Button) dialogLayout.findViewById(R.id.save_domain);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saves the trimmed text with no validation, so an empty field stores an empty
				// domain name.
				sharedPreferenceManager.saveDomainName(domainName.getText().toString().trim(), SupervisorSettings.this);
				builder.dismiss();
			}
		});

		Button cancelButton = (Button) dialogLayout.findViewById(R.id.cancel_domain);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Treats whitespace-only text as empty: "  " trims to length 0, so this returns false and
	 * shows the error on that field; any other text returns true.
	 */
	private boolean validateEditText(EditText editText, String errorMessge) {
		boolean isValidate = true;
		if (editText.getEditableText().toString().trim().length() == 0) {
			isValidate = false;
			editText.setError(errorMessge);
		}
		return isValidate;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The done action reports the item as handled even when validation fails and the screen stays
	 * open; other items go to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.action_done:
			if (Utility.checkValidEmail(supervisorEmailEditText, this)) {
				if (validateEditText(operatorNameEditText, getString(R.string.error_please_enter_operator_name))) {
					SharedPreferenceManager.getInstance().saveSupervisorEmail(supervisorEmailEditText.getEditableText().toString().trim(), this);
					SharedPreferenceManager.getInstance().saveOperatorName(operatorNameEditText.getEditableText().toString().trim(), this);
					finish();
				}
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

	}

	/**
	 * Copies recursively: a directory is created if needed and each child is copied under the same
	 * name, while a file is streamed into its target, replacing any existing file. A directory
	 * that cannot be created stops the copy with an IOException.
	 */
	public void copyDirectory(File sourceLocation, File targetLocation) throws IOException {

		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				if (!targetLocation.mkdirs()) {
					throw new IOException(" 33333333333 Cannot create dir " + targetLocation.getAbsolutePath());
				}
			}
			String[] children = sourceLocation.list();
			// Each child is passed back into this method, so nested folders are copied to any
			// depth.
			for (int i = 0; i < children.length; i++) {
				copyDirectory(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
			}
		} else {

			// make sure the parent directory of the target file exists
			File directory = targetLocation.getParentFile();
			// mkdirs also creates missing ancestors, so a target several levels deep still gets
			// its parent folders.
			if (directory != null && !directory.exists() && !directory.mkdirs()) {
				throw new IOException("3333333333333Cannot create dir2 " + directory.getAbsolutePath());
			}

			InputStream in = new FileInputStream(sourceLocation);
			OutputStream out = null;
			try {
			out = new FileOutputStream(targetLocation);

			// Copy the bits from instream to outstream
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, which ends the loop; each pass writes only the len
			// bytes actually read from the 1024-byte buffer.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			} finally {
			// The input stream is closed even when opening or writing the output fails; out is
			// still null if its constructor threw.
			in.close();
			if (out != null) out.close();
			}
		}
	}

	/**
	 * Returns "CS14_" followed by ten digits, two each for year, month, day, hour and minute of
	 * the current time.
	 */
	public String getDateName() {
		String defaultName = "";
		// Create a date string to use in the name
		Date now = new Date();
		String nowString = "yyMMddHHmm";
		// Locale.US keeps the digits ASCII whatever the device locale is.
		SimpleDateFormat sdf = new SimpleDateFormat(nowString, Locale.US);
		String dateString = sdf.format(now);

		defaultName = "CS14_" + dateString;
		return defaultName;
	}
}
