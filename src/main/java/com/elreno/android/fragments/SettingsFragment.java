/*
 * Lets the user manage a short list of stored email addresses and change the operator PIN. The
 * emails live in the database behind ElreNoDBHelpper. emailArrayList is a cache that
 * refreshEmailList rebuilds from the database after every add or delete, and EmailListAdapter
 * reads that same list directly, so the list and its adapter must be refreshed together. An add
 * passes a size check, then Utility.checkValidEmail, then the helper's status code; a delete
 * passes a confirmation dialog. The PIN dialog checks the old PIN against SharedPreferenceManager
 * before saving the new one there.
 */
package com.elreno.android.fragments;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elreno.android.R;
import com.elreno.android.database.ElreNoDBHelpper;
import com.elreno.android.utility.SharedPreferenceManager;
import com.elreno.android.utils.Utility;

import java.util.ArrayList;

public class SettingsFragment extends Fragment implements OnClickListener {
	private Button saveButon, doneButton, changePinButtonUser;
	private EditText emailEditText;
	private ListView emailListView;
	/**
	 * Filled only by refreshEmailList from the database; its size drives the add limit and the
	 * adapter's row count.
	 */
	private ArrayList<String> emailArrayList = null;
	EmailListAdapter emailListAdapter = null;
	ElreNoDBHelpper elreNoDBHelpper;
	/**
	 * Assigned at the end of onCreateView; the save listener reads it only when clicked, by which
	 * time it has been set.
	 */
	private InputMethodManager imm;
	private View rootView;
	RelativeLayout settingsLayout, historyLayout, popupmenuLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_settings, container, false);
		saveButon = (Button) rootView.findViewById(R.id.saveButton);
		doneButton = (Button) rootView.findViewById(R.id.doneButton);
		doneButton.setOnClickListener(this);
		emailEditText = (EditText) rootView.findViewById(R.id.emailEditText);
		emailListView = (ListView) rootView.findViewById(R.id.emailListView);
		emailArrayList = new ArrayList<String>();
		elreNoDBHelpper = ElreNoDBHelpper
				.getInstance(getActivity());

		changePinButtonUser = (Button) rootView.findViewById(R.id.changePinButtonUser);
		changePinButtonUser.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showChangePinDialog();
			}
		});

		saveButon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the keyboard before any dialog appears.
				imm.hideSoftInputFromWindow(emailEditText.getWindowToken(),
						InputMethodManager.RESULT_UNCHANGED_SHOWN);
				// Adding is allowed only while fewer than four emails are stored: with 3 stored
				// the add goes ahead, with 4 the warning dialog is shown instead.
				if (emailArrayList.size() < 4) {
					addEmail();
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getString(R.string.app_name));
					builder.setMessage(getString(R.string.you_cannot_add_more_than_4_emails));
					builder.setCancelable(false);
					builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int pos) {
				        	   // Clearing the field and reloading the list keeps the screen in
				        	   // step with the database after the refused add.
				        	   emailEditText.setText("");
				        	   refreshEmailList();
				           }
				       });
					builder.show();
				}

			}
		});
		// Fills the list from the database before the view is returned, so the screen opens with
		// the stored emails.
		refreshEmailList();
		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		return rootView;

	}
	/*
	 * This function is used to add the email in the listView after validating it
	 */
	private void addEmail() {
		// Nothing is stored unless Utility.checkValidEmail returns true for the field's contents.
		if (Utility.checkValidEmail(emailEditText, getActivity())) {
			if(elreNoDBHelpper != null){
				int status = elreNoDBHelpper
						.addEmail(emailEditText.getText().toString());
				// Status 0 leads to a success dialog whose OK clears the field and reloads the
				// list; status 1 shows a refusal and reloads nothing; any other status shows
				// nothing at all.
				if (status == 0) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							getActivity());
					alertDialog.setTitle(getString(R.string.app_name));
					alertDialog.setMessage(getString(R.string.email_added_successfully));
					alertDialog.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									emailEditText.setText("");
									refreshEmailList();
								}
							});					
					alertDialog.show();
				} else if (status == 1) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							getActivity());
					alertDialog.setTitle(getString(R.string.app_name));
					alertDialog.setMessage(getString(R.string.you_can_add_only_five_distinct_email));
					alertDialog.setPositiveButton("Ok", null);
					alertDialog.show();
				}
			}
		}
	}
	/*
	 * This function is used to refresh the listview when any modification is been done in the listView
	 */
	public void refreshEmailList() {
		// Clearing first makes readEmail refill the list rather than append to rows already held;
		// the adapter is created once and reused, and it reads this same list.
		emailArrayList.clear();
		elreNoDBHelpper.readEmail(emailArrayList);
		if (emailListAdapter == null) {
			emailListAdapter = new EmailListAdapter();
		}
		emailListView.setAdapter(emailListAdapter);
		emailListAdapter.notifyDataSetChanged();
		emailListAdapter.notifyDataSetInvalidated();
	}
	/*
	 * This function is used to delete the email from the db and refresh the listView
	 */
	public void delete(final String email) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				getActivity());
		alertDialog.setTitle(getString(R.string.app_name));
		alertDialog.setMessage(getString(R.string.are_you_sure_you_want_to_delete_this_email));
		alertDialog.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// Deletes by address value, then reloads so the row disappears from the
						// list.
						elreNoDBHelpper.deleteEmail(email);
						refreshEmailList();
					}
				});
		// The cancel listener adds nothing beyond the dialog's own dismissal.
		alertDialog.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
					}
				});
		alertDialog.show();
	}
	/*
	 *This is a adapter for listView, It is use to add the view and also delete a single view from the listView
	 */
	private class EmailListAdapter extends BaseAdapter {	 
	    LayoutInflater mInflater;

	    public EmailListAdapter() {
	    	// Needs the fragment to be attached, because the inflater comes from getActivity().
	    	mInflater = LayoutInflater.from(getActivity());
		}

	    @Override
	    public int getCount() {
	        return emailArrayList.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        return emailArrayList.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        // Positions serve as ids, so an id can point at a different email after a refresh.
	        return position;
	    }

	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        TextView addedEmailEditText;
	        ImageView deleteEmailImageView;

	        // Recycled rows are reused as they are, so the text and the delete listener are set
	        // again below on every call.
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.inflate_email_layout, null);
	        }
	        addedEmailEditText = (TextView) convertView.findViewById(R.id.addedEmailEditText);
	        deleteEmailImageView = (ImageView) convertView.findViewById(R.id.deleteEmailImageView);
	        addedEmailEditText.setText(emailArrayList.get(position));
	        // The address is shown read-only; it can only be deleted, not edited.
	        addedEmailEditText.setEnabled(false);
	        deleteEmailImageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The address is looked up at click time from the current list, using the
					// position captured when the row was bound.
					delete(emailArrayList.get(position));
				}
			});

	        return convertView;
	    }
	}
	@Override
	public void onClick(View v) {
		// Only the done button is registered with this listener, and a click on it closes the host
		// activity.
		if (doneButton.getId() == R.id.doneButton) {
			getActivity().finish();
		}
	}
	
	private void showChangePinDialog() {
		// Back presses and outside touches cannot close the dialog; only a successful save or the
		// cancel button does.
		final Dialog builder = new Dialog(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.pin_change_layout, null);
		ViewGroup.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
		builder.setTitle(getString(R.string.change_pin));
		builder.setCancelable(false);		
		builder.addContentView(v, lp);
		final EditText oldPin = (EditText) v.findViewById(R.id.oldPinEditText);
		final EditText newPin = (EditText) v.findViewById(R.id.newPinEditText);
		final EditText confirmNewPin = (EditText) v.findViewById(R.id.confirmNewPinEditText);
		Button okButton = (Button) v.findViewById(R.id.okButton);
		okButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Both the old and the new PIN must pass Utility.validateEditText, each with its
				// own error message, before anything else is checked; the confirm field is not
				// validated here.
				if(Utility.validateEditText(oldPin, getString(R.string.error_please_enter_old_pin)) && Utility.validateEditText(newPin, getString(R.string.error_please_enter_new_pin))){
					String storedPin = SharedPreferenceManager.getOperatorPin(getActivity());
					// When no PIN is stored yet, this check is skipped and any old PIN that passed
					// validation is accepted; otherwise the trimmed entry must match the stored
					// PIN exactly.
					if(!storedPin.isEmpty() && !storedPin.equals(oldPin.getEditableText().toString().trim())){
						oldPin.setError(getString(R.string.error_wrong_pin));
					}else if(confirmNewPin.getEditableText().toString().trim().equalsIgnoreCase(newPin.getEditableText().toString().trim())){
						SharedPreferenceManager.getInstance().saveOperatorPin(newPin.getEditableText().toString().trim(), getActivity());
						builder.dismiss();
					}else{
						confirmNewPin.setError(getString(R.string.error_pin_does_not_match));
					}
				}
			}
		});
		Button cancelButton = (Button) v.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
		builder.show();
	}

}
