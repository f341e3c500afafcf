/*
 * Launches whichever activity the manifest marks as launcher and prints what its first screen
 * shows to standard output, asserting nothing. An ECU named "ECU-2011" is paired and an upload
 * server writing into target/uploads is started before the launch, and the server is stopped in
 * finally. print walks the view tree depth first and reports text from visible leaves and list
 * rows.
 */
package com.elreno.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elreno.stubs.UploadServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start example, run by the README's start command: does the host's part (the ECU stand-in
 * paired, the upload stand-in serving), launches the activity the manifest declares as launcher,
 * and prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		AppHost.pairEcu("ECU-2011");
		UploadServer server = new UploadServer(app.getString(R.string.weld_record_upload_url),
				new File("target/uploads"));
		try {
			// Loading the class named by the launch intent builds the declared launcher activity
			// without naming it here.
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity first = Robolectric.buildActivity(Class.forName(launch.getComponent()
					.getClassName()).asSubclass(Activity.class), launch).setup().visible().get();
			System.out.println("== " + first.getTitle() + " (" + launch.getComponent().getShortClassName() + ")");
			print(first.getWindow().getDecorView());
			// An alert shown during startup, such as a notice about connectivity, is printed after
			// the screen text.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("== alert: " + org.robolectric.Shadows.shadowOf(dialog).getMessage());
			}
		} finally {
			server.stop();
		}
	}

	/**
	 * Views that are not VISIBLE are skipped along with their whole subtree.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// ListView is tested before ViewGroup because it is one; its rows come from the adapter
		// and must be TextViews, or the cast fails.
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				System.out.println("  list item: " + ((TextView) row).getText());
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
	}
}
