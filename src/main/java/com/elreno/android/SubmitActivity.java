package com.elreno.android;

import android.app.Fragment;

import com.elreno.android.fragments.SubmitFragment;

public class SubmitActivity extends FragmentHostActivity {

	@Override
	protected Fragment newFragment() {
		return new SubmitFragment();
	}

	/**
	 * Next weld closes this screen, which hands the result back to ClickPictureFragment.
	 */
	public void onfinish() {
		finish();
	}
}
