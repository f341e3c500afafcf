/*
 * Shows SettingsFragment full screen; PinActivity opens it once the operator PIN checks out.
 */
package com.elreno.android;

import android.app.Fragment;

import com.elreno.android.fragments.SettingsFragment;

public class AddEmailActivity extends FragmentHostActivity {

	@Override
	protected Fragment newFragment() {
		return new SettingsFragment();
	}
}
