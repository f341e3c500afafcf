package com.elreno.android;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

/**
 * The plainest host of one fragment: the fragment fills the screen and gets the starting intent's
 * extras as its arguments.
 */
public abstract class FragmentHostActivity extends Activity {

	protected abstract Fragment newFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Fragment fragment = newFragment();
			fragment.setArguments(getIntent().getExtras());
			getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
