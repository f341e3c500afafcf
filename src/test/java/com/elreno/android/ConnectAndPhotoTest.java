/*
 * Drives ClickPictureActivity under Robolectric against a paired device named ECU-2011: a failed
 * connection that is given up, a retry that connects and then drops, and a full photo round with
 * the camera and an Ecu on the socket. setUp pairs the device and stores it in
 * BluetoothConnectionManager before any screen starts, and connect() passes its toString as
 * machinename. tearDown hangs up through AppHost so that the next test's connection is not left
 * waiting.
 */
package com.elreno.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.elreno.android.utility.BluetoothConnectionManager;
import com.elreno.stubs.Ecu;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectAndPhotoTest {

	private Context app;
	private BluetoothDevice ecu;

	@Before
	public void setUp() throws Exception {
		app = AppHost.newApp();
		ecu = AppHost.pairEcu("ECU-2011");
		BluetoothConnectionManager.getInstance().setBluetoothDevice(ecu);
	}

	/**
	 * Set only by connect(); every test calls connect() because tearDown hangs up this controller.
	 */
	private ActivityController<ClickPictureActivity> controller;

	private ClickPictureActivity connect() {
		controller = Robolectric.buildActivity(ClickPictureActivity.class,
				new Intent().putExtra("machinename", ecu.toString())).setup();
		return controller.get();
	}

	@After
	public void tearDown() throws Exception {
		AppHost.hangUp(controller);
	}

	@Test
	public void failedConnectionAsksToTryAgainAndNoCloses() throws Exception {
		// With the adapter off the connection cannot open, so the try-again alert comes up, and
		// answering no finishes the screen.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		ClickPictureActivity screen = connect();
		AppHost.answerAlert(app.getString(R.string.would_you_like_to_try_again), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void retryConnectsAndADropOffersToReconnect() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		ClickPictureActivity screen = connect();
		AppHost.answerAlert(app.getString(R.string.would_you_like_to_try_again), DialogInterface.BUTTON_POSITIVE);
		// After yes, a dialog shows while it tries again, and switching the adapter on lets that
		// attempt connect.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		TextView name = screen.findViewById(R.id.deviceNameTextView);
		AppHost.await(() -> name.getText().toString().equals(app.getString(R.string.connected_to) + " ECU-2011"));
		assertEquals(app.getString(R.string.connection_to) + " ECU-2011 " + app.getString(R.string.successful),
				ShadowToast.getTextOfLatestToast());
		assertNotNull(name.getAnimation());

		// An ACL disconnect broadcast for this device plays the ECU dropping; yes on the resulting
		// alert shows a dialog whose stop button closes the screen.
		screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, ecu));
		AppHost.answerAlert(app.getString(R.string.diconnected_from), DialogInterface.BUTTON_POSITIVE);
		View stop = ShadowDialog.getLatestDialog().findViewById(R.id.stopConnecting);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		stop.performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void photosAreTakenRetakenWhenCancelledAndThenReportedToTheEcu() throws Exception {
		AppHost.installCamera();
		ClickPictureActivity screen = connect();
		Ecu device = new Ecu(AppHost.socketOf(screen.getFragmentManager().findFragmentById(android.R.id.content)),
				Ecu.record(1, new byte[6], 0, "AB123456"), false);
		device.start();
		View photo = screen.findViewById(R.id.clickPictureButton);
		// Waited for rather than clicked at once, because the picture button becomes visible only
		// some time after the ECU starts.
		AppHost.await(() -> photo.getVisibility() == View.VISIBLE);
		photo.performClick();
		// A cancelled shot is asked for again under the same name: the device name, a dash and ten
		// digits, e.g. ECU-2011-0123456789.png.
		String root = AppHost.answerCamera(screen, false).replace(".png", "");
		assertTrue(root, root.matches("ECU-2011-\\d{10}"));
		assertEquals(root + ".png", AppHost.answerCamera(screen, true));
		String another = app.getString(R.string.would_you_like_to_another_picture);
		// Each yes to the another-picture alert requests root-2, root-3 and root-4 in turn; the
		// first extra is cancelled once to show that extras are also retaken under the same name.
		for (int extra = 2; extra <= 4; extra++) {
			AppHost.answerAlert(another, DialogInterface.BUTTON_POSITIVE);
			if (extra == 2) {
				assertEquals(root + "-2.png", AppHost.answerCamera(screen, false));
			}
			assertEquals(root + "-" + extra + ".png", AppHost.answerCamera(screen, true));
		}
		// Index 4 is the fifth frame the ECU receives, the report that follows the photos, and it
		// is compared byte for byte.
		AppHost.await(() -> device.frames.size() > 4);
		assertArrayEquals(new byte[] {1, 2, 0x24, 0, 4}, device.frames.get(4));
		device.close();
		// All four photos, retaken ones included, must be non-empty files in the operator folder
		// ElreNo/Op.
		File folder = new File(Environment.getExternalStorageDirectory(), "ElreNo/Op");
		for (String name : new String[] {".png", "-2.png", "-3.png", "-4.png"}) {
			assertTrue(name, new File(folder, root + name).length() > 0);
		}
	}
}
