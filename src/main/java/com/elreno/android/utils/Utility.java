package com.elreno.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;
import android.widget.EditText;

import com.elreno.android.R;

/**
 * Small helpers shared by the screens: field checks, the network state and the two-button alert.
 */
public class Utility {

	/**
	 * False, with the error shown on the field, when the trimmed text is empty or not an email
	 * address.
	 */
	public static boolean checkValidEmail(EditText editText, Context context) {
		String email = editText.getEditableText().toString().trim();
		if (email.length() == 0) {
			editText.setError(context.getString(R.string.error_please_enter_email));
			return false;
		}
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			editText.setError(context.getString(R.string.error_invalid_email));
			return false;
		}
		return true;
	}

	/**
	 * Whitespace-only input counts as empty; the error is shown on the field itself.
	 */
	public static boolean validateEditText(EditText editText, String errorMessge) {
		if (editText.getEditableText().toString().trim().length() == 0) {
			editText.setError(errorMessge);
			return false;
		}
		return true;
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Shows an alert whose positive and negative buttons both call onClick, which tells them apart
	 * by DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
	 */
	public static void onCreateDialog(Context context, DialogInterface.OnClickListener onClick,
			String title, String message, String positive, String negative) {
		buildDialog(context, onClick, title, message, positive, negative).show();
	}

	/**
	 * As onCreateDialog, but back and outside touches do not close it.
	 */
	public static void onCreateDialogCancelFalse(Context context,
			DialogInterface.OnClickListener onClick, String title, String message,
			String positive, String negative) {
		buildDialog(context, onClick, title, message, positive, negative).setCancelable(false)
				.show();
	}

	private static AlertDialog.Builder buildDialog(Context context,
			DialogInterface.OnClickListener onClick, String title, String message,
			String positive, String negative) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(positive, onClick).setNegativeButton(negative, onClick);
	}
}
