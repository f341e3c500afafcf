/*
 * Hosts DetailFragment full screen, handing it the starting intent's extras as its arguments.
 */
package com.elreno.android;

import android.app.Fragment;

import com.elreno.android.fragments.DetailFragment;

public class DetailActivity extends FragmentHostActivity {

	@Override
	protected Fragment newFragment() {
		return new DetailFragment();
	}
}
