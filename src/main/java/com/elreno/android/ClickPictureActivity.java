/*
 * Hosts ClickPictureFragment full screen, handing it the starting intent's extras, such as
 * machinename, as arguments.
 */
package com.elreno.android;

import android.app.Fragment;

import com.elreno.android.fragments.ClickPictureFragment;

public class ClickPictureActivity extends FragmentHostActivity {

	@Override
	protected Fragment newFragment() {
		return new ClickPictureFragment();
	}
}
