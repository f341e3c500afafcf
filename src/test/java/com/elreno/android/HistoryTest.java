/*
 * Drives the weld history screen over welds stored through the database helper, with matching
 * files on disk. It checks list order and sent labels, opening a weld's detail, multi-select
 * deletion behind a confirmation, and resending from the detail screen to a local upload server.
 * setUp gives each test a fresh app and weld folder. storeWeld runs before the activity is built.
 * Welds stored later only appear after the fragment's refreshWeldList. Dialog clicks and
 * select-all are each followed by AppHost.idle so that posted work runs before the next assertion.
 */
package com.elreno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elreno.android.database.ElreNoDBHelpper;
import com.elreno.android.fragments.HistoryFragment;
import com.elreno.stubs.UploadServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	private Context app;
	private File folder;

	@Before
	public void setUp() throws Exception {
		app = AppHost.newApp();
		folder = AppHost.weldFolder();
	}

	/** Stores a weld whose photo, record and zip are W<number>.png, .dat and .czip. */
	private void storeWeld(int number, int sent) throws Exception {
		// The same PHOTO bytes go into all three files, since only their existence matters to the
		// deletion checks.
		for (String ending : new String[] {".png", ".dat", ".czip"}) {
			Files.write(new File(folder, "W" + number + ending).toPath(), AppHost.PHOTO);
		}
		// The photo and .dat paths point at the files just written, sent is stored as the upload
		// flag read back as sent or not sent, and number becomes the weld number shown as "Weld
		// No." in the list.
		ElreNoDBHelpper.getInstance(app).addWeld("Op", folder + "/W" + number + ".png", null, null,
				null, folder + "/W" + number + ".dat", "ECU-2011", "Good Weld", "12.5", "45.25", sent,
				number, "W" + number);
	}

	/**
	 * deleteStatus "delete" makes the delete menu item visible and "no" hides it, as the two tests
	 * assert; setup().visible() lays the list out so rows and clicks work.
	 */
	private HistoryActivity history(String deleteStatus) {
		return Robolectric.buildActivity(HistoryActivity.class,
				new Intent().putExtra("deleteStatus", deleteStatus)).setup().visible().get();
	}

	/**
	 * Throws ClassCastException if the id names a view that is not a TextView.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsWeldsNewestFirstAndOpensTheDetail() throws Exception {
		// Weld 301 is stored last and left unsent, so finding it at position 0 with the not-sent
		// label proves newest-first order and the label together.
		storeWeld(300, 1);
		storeWeld(301, 0);
		HistoryActivity history = history("no");
		ListView list = history.findViewById(R.id.weld_record_list);
		assertEquals(2, list.getAdapter().getCount());
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("Weld No.301", text(newest, R.id.device_name));
		assertEquals(app.getString(R.string.not_sent), text(newest, R.id.sent_status));
		// The operator label is the operator_name string with the name appended directly, with no
		// separator.
		assertEquals(app.getString(R.string.operator_name) + "Op", text(newest, R.id.operator_name));
		assertEquals(app.getString(R.string.sent),
				text(list.getAdapter().getView(1, null, list), R.id.sent_status));

		// A row click in normal mode opens DetailActivity and passes the weld number as the string
		// "301", not an int.
		shadowOf(list).performItemClick(0);
		Intent detail = shadowOf(history).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("301", detail.getStringExtra("weldnumber"));
		// In "no" mode the delete item stays hidden, and cancel_history finishes the screen.
		assertFalse(shadowOf(history).getOptionsMenu().findItem(R.id.delete_history).isVisible());
		shadowOf(history).clickMenuItem(R.id.cancel_history);
		assertTrue(history.isFinishing());
	}

	@Test
	public void deleteModeDeletesTheSelectedWeldsAndTheirFiles() throws Exception {
		storeWeld(300, 1);
		storeWeld(301, 0);
		HistoryActivity history = history("delete");
		assertTrue(shadowOf(history).getOptionsMenu().findItem(R.id.delete_history).isVisible());
		// Pressing done before entering selection, with nothing picked, only shows this toast.
		shadowOf(history).clickMenuItem(R.id.delete_done);
		assertEquals("Select atleast one item to delete", ShadowToast.getTextOfLatestToast());

		// After delete_history, row clicks toggle selection: row 0 (weld 301) is picked once, and
		// row 1 (weld 300) is picked then unpicked, so only 301 is deleted.
		shadowOf(history).clickMenuItem(R.id.delete_history);
		ListView list = history.findViewById(R.id.weld_record_list);
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(1);
		shadowOf(list).performItemClick(1);
		shadowOf(history).clickMenuItem(R.id.delete_done);
		// Nothing is removed until the confirmation's positive button is pressed.
		confirm();
		assertEquals(1, AppHost.welds().size());
		assertEquals(300, AppHost.welds().get(0).getWeldNumber());
		// Deleting a weld also removes its photo, record and zip files, and leaves weld 300's
		// files alone.
		for (String ending : new String[] {".png", ".dat", ".czip"}) {
			assertFalse(new File(folder, "W301" + ending).exists());
			assertTrue(new File(folder, "W300" + ending).exists());
		}

		// Adds welds 302 to 331, 31 rows in all with weld 300; the fragment's refreshWeldList must
		// then run, or the new rows would not be in the list the menu acts on.
		for (int number = 302; number < 332; number++) {
			storeWeld(number, 0);
		}
		((HistoryFragment) history.getFragmentManager().findFragmentById(android.R.id.content)).refreshWeldList();
		// select_all followed by select_all_checked, then done without confirming, must leave all
		// 31 welds stored.
		shadowOf(history).clickMenuItem(R.id.select_all);
		// Advances the looper so selection work posted by the menu click has run before the next
		// click.
		AppHost.idle(100);
		shadowOf(history).clickMenuItem(R.id.select_all_checked);
		AppHost.idle(100);
		shadowOf(history).clickMenuItem(R.id.delete_done);
		assertEquals(31, AppHost.welds().size());
		// A fresh select_all plus a confirmed done removes every row, including the 30 added after
		// the first refresh.
		shadowOf(history).clickMenuItem(R.id.select_all);
		AppHost.idle(100);
		shadowOf(history).clickMenuItem(R.id.delete_done);
		confirm();
		assertEquals(0, AppHost.welds().size());
	}

	/**
	 * Presses the positive button of the newest alert dialog, then idles so work posted by that
	 * click runs; throws NullPointerException if no alert has been shown.
	 */
	private static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
	}

	@Test
	public void detailResendMarksTheWeldSent() throws Exception {
		storeWeld(301, 0);
		HistoryActivity history = history("no");
		shadowOf((ListView) history.findViewById(R.id.weld_record_list)).performItemClick(0);
		// The detail screen is built from the intent the history row click started, so it gets the
		// same weld number extra.
		ActivityController<DetailActivity> opened = Robolectric.buildActivity(DetailActivity.class,
				shadowOf(history).getNextStartedActivity()).setup();
		DetailActivity detail = opened.get();
		View screen = detail.getWindow().getDecorView();
		// The stored PNG path must decode to a drawable for this to be non-null.
		assertNotNull(((ImageView) screen.findViewById(R.id.capturedImageView)).getDrawable());
		assertEquals("Weld Number:301", text(screen, R.id.deviceNameTextView));
		assertEquals("Op", text(screen, R.id.operator_value));
		assertEquals("ECU-2011", text(screen, R.id.module_value));
		assertEquals(app.getString(R.string.not_sent), text(screen, R.id.sent_status));

		// The server exists before the resend click and is stopped in finally, so a failing
		// assertion does not leave it bound for later tests.
		UploadServer server = new UploadServer(app.getString(R.string.weld_record_upload_url),
				new File(app.getCacheDir(), "uploads"));
		try {
			com.elreno.android.utility.SharedPreferenceManager.getInstance().setFcmToken("token-1", app);
			detail.findViewById(R.id.submitLayout).performClick();
			// The progress dialog stays up while the upload service runs.
			ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
			assertTrue(progress.isShowing());
			// AppHost.upload runs the started service intent, after which the server has the weld
			// number, the row is marked uploaded, and the progress dialog is gone.
			Intent upload = shadowOf(detail).getNextStartedService();
			AppHost.upload(upload);
			assertEquals("301", server.fields.get("weld_number"));
			assertEquals(1, AppHost.welds().size());
			assertEquals(1, AppHost.welds().get(0).getIsuploaded());
			assertFalse(progress.isShowing());
		} finally {
			server.stop();
		}

		// Offline, the resend click only shows the no-connection toast and starts no service.
		AppHost.offline();
		detail.findViewById(R.id.submitLayout).performClick();
		assertEquals(app.getString(R.string.internet_connection_is_not_availble), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(detail).getNextStartedService());
		// Destroying the detail screen clears the listener it set on the UploadReciever singleton,
		// so later uploads do not call back a dead screen.
		opened.destroy();
		assertEquals(null, UploadReciever.getInstance().getUpLoadListener());
	}
}
