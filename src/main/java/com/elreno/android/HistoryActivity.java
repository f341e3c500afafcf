/*
 * Hosts HistoryFragment full screen; the history menu of ScanDevicesActivity starts it with
 * deleteStatus "no".
 */
package com.elreno.android;

import android.app.Fragment;

import com.elreno.android.fragments.HistoryFragment;

public class HistoryActivity extends FragmentHostActivity {

	@Override
	protected Fragment newFragment() {
		return new HistoryFragment();
	}
}
