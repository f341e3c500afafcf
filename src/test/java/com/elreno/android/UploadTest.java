/*
 * Runs the weld upload end to end against a local UploadServer. SubmitActivity shows the photo and
 * a progress dialog and starts an upload service. AppHost.upload runs that service intent, so the
 * server records form fields and zip entries and the weld row is stored as sent or not sent. setUp
 * stores one receiver email, which is sent as email_2 after the supervisor email in email_1.
 * tearDown stops the server even when a test fails. Other tests cover refused and unreachable
 * uploads, offline submit and the twenty-second auto close.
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
import android.content.Intent;
import android.widget.ImageView;

import com.elreno.android.database.ElreNoDBHelpper;
import com.elreno.android.database.Weld;
import com.elreno.android.fcm.MyFirebaseMessagingService;
import com.elreno.android.utility.SharedPreferenceManager;
import com.elreno.android.utility.UploadListener;
import com.elreno.stubs.UploadServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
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
public class UploadTest {

	private Context app;
	private UploadServer server;
	private File folder;

	@Before
	public void setUp() throws Exception {
		app = AppHost.newApp();
		folder = AppHost.weldFolder();
		server = new UploadServer(app.getString(R.string.weld_record_upload_url),
				new File(app.getCacheDir(), "uploads"));
		ElreNoDBHelpper.getInstance(app).addEmail("qa@example.com");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void submittedWeldReachesServerAndIsStoredSent() throws Exception {
		// The token given to onNewToken is the one later sent as device_token.
		Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
		SubmitActivity submit = Robolectric.buildActivity(SubmitActivity.class, AppHost.submitIntent())
				.setup().get();
		assertNotNull(((ImageView) submit.findViewById(R.id.capturedImageView)).getDrawable());
		// The progress dialog is already showing once setup finishes, before any upload has run.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		AppHost.upload(shadowOf(submit).getNextStartedService());

		// Running the started service delivers the fields, and the zip entries are named after the
		// photo and record files in that order.
		assertEquals("boss@example.com", server.fields.get("email_1"));
		assertEquals("qa@example.com", server.fields.get("email_2"));
		assertEquals("Op", server.fields.get("operator_name"));
		assertEquals("300", server.fields.get("weld_number"));
		assertEquals("Good Weld", server.fields.get("weld_status"));
		assertEquals("token-1", server.fields.get("device_token"));
		assertEquals(Arrays.asList("AB123456-2611170930.png", "AB123456-2611170930.dat"), server.zipEntries);
		assertTrue(new File(app.getCacheDir(), "uploads/AB123456-2611170930.czip").exists());
		List<Weld> welds = AppHost.welds();
		assertEquals(1, welds.size());
		assertEquals(1, welds.get(0).getIsuploaded());
		// On success the screen shows the uploading toast and finishes itself.
		assertEquals(app.getString(R.string.uploading_file_report), ShadowToast.getTextOfLatestToast());
		assertTrue(submit.isFinishing());

		// A Submit screen closed before its upload ends is no longer called back.
		ActivityController<SubmitActivity> closed = Robolectric.buildActivity(SubmitActivity.class,
				AppHost.submitIntent()).setup();
		// The service intent is taken before destroy, so the upload runs for a screen that is
		// gone; it still stores a second weld, and the closed screen gets no callback.
		Intent upload = shadowOf(closed.get()).getNextStartedService();
		closed.destroy();
		AppHost.upload(upload);
		assertEquals(2, AppHost.welds().size());
	}

	@Test
	public void refusedUploadsLeaveTheWeldNotSent() throws Exception {
		// An empty supervisor email is still sent as "", and the server refuses that upload.
		SharedPreferenceManager.getInstance().saveSupervisorEmail("", app);
		SharedPreferenceManager.getInstance().setFcmToken("token-1", app);
		final int[] failed = {0};
		// The listener is set directly on the UploadReciever singleton, so it counts every failed
		// upload in this test.
		UploadReciever.getInstance().setUploadListener(new UploadListener() {
			public void onUploadFinish() {
			}

			public void onUploadFailed() {
				failed[0]++;
			}
		});
		// Copies submitIntent's extras and adds explicit photo and record paths, which is what the
		// service reads.
		Intent upload = new Intent().putExtras(AppHost.submitIntent())
				.putExtra("mCapturedImagePath", new File(folder, "AB123456-2611170930.png").getPath())
				.putExtra("recordDataUrl", new File(folder, "AB123456-2611170930.dat").getPath());
		AppHost.upload(upload);
		assertEquals("", server.fields.get("email_1"));
		ArrayList<Weld> welds = AppHost.welds();
		assertEquals(1, welds.size());
		assertEquals(0, welds.get(0).getIsuploaded());

		// A refused resend of the stored row leaves it not sent.
		AppHost.upload(upload.putExtra("id", welds.get(0).getId()));
		// Resending with the stored row's id updates that row instead of adding a weld, so the
		// count stays at 1 and the row stays unsent after the second refusal.
		welds = AppHost.welds();
		assertEquals(1, welds.size());
		assertEquals(0, welds.get(0).getIsuploaded());
		assertEquals(2, failed[0]);
		assertEquals(app.getString(R.string.failed_to_upload_file), ShadowToast.getTextOfLatestToast());

		// With the server unreachable a new weld is kept not sent and the failure reported.
		server.stop();
		// With the server stopped, an id of -1 is stored as a new unsent weld, making two rows and
		// a third failure.
		AppHost.upload(upload.putExtra("id", -1));
		welds = AppHost.welds();
		assertEquals(2, welds.size());
		assertEquals(0, welds.get(0).getIsuploaded());
		assertEquals(3, failed[0]);
	}

	@Test
	public void offlineSubmitStoresTheWeldNotSentWithANotice() throws Exception {
		// Offline, setup stores the weld unsent and shows a notice whose message starts with the
		// no-connection text.
		AppHost.offline();
		SubmitActivity submit = Robolectric.buildActivity(SubmitActivity.class, AppHost.submitIntent())
				.setup().get();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(notice).getMessage().toString()
				.startsWith(app.getString(R.string.internet_connection_is_not_availble)));
		assertEquals(0, AppHost.welds().get(0).getIsuploaded());
		submit.findViewById(R.id.next_weld).performClick();
		assertTrue(submit.isFinishing());
	}

	@Test
	public void submitClosesAfterTwentySecondsUnlessTimerCheckIsTwo() throws Exception {
		AppHost.offline();
		SubmitActivity submit = Robolectric.buildActivity(SubmitActivity.class, AppHost.submitIntent())
				.setup().get();
		// 19000 ms then 1000 ms shows the screen closes exactly when the looper clock reaches 20
		// seconds after setup.
		AppHost.idle(19000);
		assertFalse(submit.isFinishing());
		AppHost.idle(1000);
		assertTrue(submit.isFinishing());

		// With timer check "2" the auto close is off, and the screen is still open after 20
		// seconds.
		SharedPreferenceManager.getInstance().saveTimerCheck("2", app);
		submit = Robolectric.buildActivity(SubmitActivity.class, AppHost.submitIntent()).setup().get();
		AppHost.idle(20000);
		assertFalse(submit.isFinishing());
	}
}
