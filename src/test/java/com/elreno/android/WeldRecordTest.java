/*
 * Drives a weld end to end under Robolectric and checks what the app saves and sends on. In the
 * first test a paired ECU is picked from the device list, and the Ecu stub plays the device over
 * the picture screen's Bluetooth socket. The test then checks the app's answer frames, the extras
 * handed to SubmitActivity and the record file written to external storage. The second test opens
 * the picture screen directly, with no photo and no position fix, and checks that the record's
 * file name comes from the date bytes inside the record.
 */
package com.elreno.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.elreno.android.fragments.ClickPictureFragment;
import com.elreno.android.utility.BluetoothConnectionManager;
import com.elreno.android.utility.SharedPreferenceManager;
import com.elreno.stubs.Ecu;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WeldRecordTest {

	@Test
	public void pickedEcuWeldRecordReachesSubmitScreen() throws Exception {
		Context app = AppHost.newApp();
		// The record's position keeps '.' under a locale whose decimal separator is ','.
		Locale.setDefault(Locale.GERMANY);
		AppHost.pairEcu("ECU-2011");
		AppHost.installCamera();
		ScanDevicesActivity list = Robolectric.setupActivity(ScanDevicesActivity.class);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(12.5);
		fix.setLongitude(45.25);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Runs pending tasks so the simulated fix reaches the app before the list item is tapped,
		// since the latitude saved on the tap is checked right after.
		AppHost.idle(0);

		shadowOf((ListView) list.findViewById(R.id.deviceListView)).performItemClick(0);
		Intent started = AppHost.awaitStarted(list, ClickPictureActivity.class);
		assertEquals("12.5", SharedPreferenceManager.getlatitude(app));

		ActivityController<ClickPictureActivity> controller = Robolectric.buildActivity(
				ClickPictureActivity.class, started).setup();
		ClickPictureActivity screen = controller.get();
		Fragment fragment = screen.getFragmentManager().findFragmentById(android.R.id.content);
		Ecu ecu = new Ecu(AppHost.socketOf(fragment),
				Ecu.record(300, new byte[] {26, 11, 17, 9, 30, 0}, 0x09, "AB123456"), true);
		ecu.start();

		Button photo = screen.findViewById(R.id.clickPictureButton);
		AppHost.await(() -> photo.getVisibility() == View.VISIBLE);
		assertEquals("yes", SharedPreferenceManager.getPhotoStatus(app));
		photo.performClick();
		AppHost.answerCamera(screen, true);
		AppHost.answerAlert(app.getString(R.string.would_you_like_to_another_picture), DialogInterface.BUTTON_NEGATIVE);

		// Waits for either EOT or an exception in the stub, so a failed transfer ends the wait
		// instead of hanging it.
		AppHost.await(() -> ecu.sentEot || ecu.failure != null);
		assertNull(ecu.failure);
		Intent submit = AppHost.awaitStarted(screen, SubmitActivity.class);
		shadowOf(screen).receiveResult(submit, Activity.RESULT_OK, null);
		AppHost.answerAlert(app.getString(R.string.would_you_like_to_perform_weld_again_with),
				DialogInterface.BUTTON_POSITIVE);
		// The stub keeps its thread alive until closed, as the app's reads need a live writer, so
		// it is closed only after the last dialog is answered.
		ecu.close();
		AppHost.hangUp(controller);

		// Holds one answer frame per command the stub sent, in order 0x43, 0x20, 0x44, 0x46, 0x24,
		// 0x27; each frame starts with SOH and ends with 0 and EOT.
		byte[][] frames = ecu.frames.toArray(new byte[0][]);
		assertArrayEquals(new byte[] {1, 2, 0x43, 0, 4}, frames[0]);
		assertArrayEquals(new byte[] {1, 9, 0x20, '2', '0', '1', '1', '2', '.', '8', 0, 4}, frames[1]);
		assertArrayEquals(new byte[] {1, 2, 0x44, 'O', 'p', 0, 4}, frames[2]);
		assertArrayEquals(new byte[] {1, 3, 0x46, 0, 0, 4}, frames[3]);
		assertArrayEquals(new byte[] {1, 2, 0x24, 0, 4}, frames[4]);
		assertArrayEquals(new byte[] {1, 2, 0x27, 0, 4}, frames[5]);
		assertFalse("a block with a bad number is not acknowledged", ecu.badBlockAcked);

		Bundle extras = submit.getExtras();
		assertEquals("300", extras.getString("weldnumber"));
		assertEquals("Low current", extras.getString("weldstatus"));
		assertEquals("ECU-2011", extras.getString("devicename"));
		String record = extras.getString("weldrecordurl");
		assertTrue(record, record.matches("AB123456-\\d{10}\\.dat"));
		assertEquals(record.replace(".dat", ".png"), extras.getString("photourl"));
		File folder = new File(Environment.getExternalStorageDirectory(), "ElreNo/Op");
		assertTrue(new File(folder, extras.getString("photourl")).exists());
		byte[] data = Files.readAllBytes(new File(folder, record).toPath());
		// The 1038-byte record arrives as nine 128-byte blocks, eight full ones plus 14 bytes
		// padded with 0x1A, and the saved file keeps all 1152 bytes.
		assertEquals(9 * 128, data.length);
		// Offsets 998-1019 hold 22 ASCII characters: the latitude and then the longitude, each
		// with eight decimals and a '.' even under the German locale.
		assertEquals("12.5000000045.25000000",
				new String(Arrays.copyOfRange(data, 998, 1020), StandardCharsets.US_ASCII));
	}

	@Test
	public void recordWithoutPhotoIsNamedFromItsOwnDate() throws Exception {
		Context app = AppHost.newApp();
		BluetoothDevice ecu = AppHost.pairEcu("ECU-2011");
		// As a tap on the device list without a fix leaves them.
		BluetoothConnectionManager.getInstance().setBluetoothDevice(ecu);
		SharedPreferenceManager.getInstance().savelatitude("0.0", app);
		SharedPreferenceManager.getInstance().savelongitude("0.0", app);
		// No weld has named its files yet in this process.
		Field dataFileName = ClickPictureFragment.class.getDeclaredField("DATA_FILE_NAME");
		dataFileName.setAccessible(true);
		dataFileName.set(null, null);
		ActivityController<ClickPictureActivity> controller = Robolectric.buildActivity(
				ClickPictureActivity.class, new Intent().putExtra("machinename", ecu.toString())).setup();
		Ecu device = new Ecu(AppHost.socketOf(controller.get().getFragmentManager().findFragmentById(android.R.id.content)),
				Ecu.record(301, new byte[] {26, 11, 17, 9, 30, 0}, 0, "AB123456"), false);
		// Set before start, so the stub never sends 0x24 and the weld record follows the add-joint
		// command directly.
		device.skipPhoto = true;
		device.start();
		Intent submit = AppHost.awaitStarted(controller.get(), SubmitActivity.class);
		device.close();
		AppHost.hangUp(controller);
		assertEquals("AB123456-2611170930.dat", submit.getStringExtra("weldrecordurl"));
	}
}
