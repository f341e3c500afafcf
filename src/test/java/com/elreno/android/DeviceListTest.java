/*
 * Runs ScanDevicesActivity under Robolectric with shadowed Bluetooth and shared preferences,
 * covering what the list holds at start, the alerts for first setup, no devices and exit, the
 * menu, a discovery scan filtered by the stored module name, and a tap that hands the device to
 * ClickPictureActivity. Unlike ConnectAndPhotoTest it does not call AppHost.newApp. The supervisor
 * email is therefore missing unless a test saves one, and that is what brings up the setup alert
 * in the first test.
 */
package com.elreno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import com.elreno.android.utility.BluetoothConnectionManager;
import com.elreno.android.utility.SharedPreferenceManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

	/**
	 * The Robolectric application, used both for string lookups and for the preferences the
	 * activity reads.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	private ListView list(ScanDevicesActivity activity) {
		return activity.findViewById(R.id.deviceListView);
	}

	@Test
	public void listsPairedEcuAndLeadsToSetupWhileNoSupervisorEmail() {
		AppHost.pairEcu("ECU-2011");
		ScanDevicesActivity activity = Robolectric.setupActivity(ScanDevicesActivity.class);
		// The ECU bonded by pairEcu is the only entry, and the adapter returns it as a
		// BluetoothDevice item.
		assertEquals(1, list(activity).getAdapter().getCount());
		assertEquals("ECU-2011", ((BluetoothDevice) list(activity).getAdapter().getItem(0)).getName());

		AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.email_alert_text1), shadowOf(setup).getMessage());
		// The setup alert is not cancelable, so only a button leaves it; yes opens
		// SelectUserActivity.
		assertFalse(shadowOf(setup).isCancelable());
		setup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper so that the work the click posts, such as starting the next
		// activity, has happened before the check.
		AppHost.idle(0);
		assertEquals(SelectUserActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void noPairedDeviceShowsAlertAndMenuOpensSettingsAndHistory() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Saving the email skips the setup alert, so the latest alert is the no-paired-devices
		// one; the adapter is on but nothing is bonded.
		SharedPreferenceManager.getInstance().saveSupervisorEmail("boss@example.com", app);
		ScanDevicesActivity activity = Robolectric.setupActivity(ScanDevicesActivity.class);
		assertEquals(app.getString(R.string.you_have_no_paired_devices),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		shadowOf(activity).clickMenuItem(R.id.action_settings);
		assertEquals(SelectUserActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.action_history);
		Intent history = shadowOf(activity).getNextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
		assertEquals("no", history.getStringExtra("deleteStatus"));
	}

	@Test
	public void backAsksBeforeExiting() {
		AppHost.pairEcu("ECU-2011");
		ScanDevicesActivity activity = Robolectric.setupActivity(ScanDevicesActivity.class);
		// Back goes through onKeyDown, which asks first instead of finishing the screen.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.are_you_sure_you_want_to_exit), shadowOf(exit).getMessage());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void scanKeepsNewDevicesWhoseNameHasTheModuleName() {
		AppHost.pairEcu("ECU-2011");
		// Module name "ecu" while the kept device is ECU-3000, so the name match ignores case.
		SharedPreferenceManager.getInstance().saveDomainName("ecu", app);
		ActivityController<ScanDevicesActivity> screen = Robolectric.buildActivity(ScanDevicesActivity.class).setup();
		ScanDevicesActivity activity = screen.get();
		activity.findViewById(R.id.scanForDeviceBtn).performClick();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		// Starting a scan empties the list, so the paired ECU-2011 is gone until devices are
		// found.
		assertEquals(0, list(activity).getAdapter().getCount());

		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		AppHost.idle(0);
		// The discovery-started broadcast brings up a progress dialog, and discovery-finished
		// hides it again.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Of ECU-3000, Phone, a second ECU-3000 and a nameless device, only the first is kept:
		// Phone lacks the module name, the repeat is not added again and the null name is skipped.
		found(activity, "ECU-3000");
		assertEquals(1, list(activity).getCount());
		found(activity, "Phone");
		found(activity, "ECU-3000");
		found(activity, null);
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		AppHost.idle(0);
		assertFalse(((ProgressDialog) activity.scaningDialog).isShowing());
		assertEquals(1, list(activity).getAdapter().getCount());
		assertEquals("ECU-3000", ((BluetoothDevice) list(activity).getAdapter().getItem(0)).getName());

		// With no module name stored, any named device is kept.
		SharedPreferenceManager.getInstance().saveDomainName(null, app);
		activity.findViewById(R.id.scanForDeviceBtn).performClick();
		// Now Phone is kept, but the nameless device still is not.
		found(activity, "Phone");
		found(activity, null);
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		AppHost.idle(0);
		assertEquals(1, list(activity).getAdapter().getCount());
		assertEquals("Phone", ((BluetoothDevice) list(activity).getAdapter().getItem(0)).getName());
		// Destroying the screen must unregister its discovery receiver, so no receiver for
		// ACTION_DISCOVERY_FINISHED may remain.
		screen.destroy();
		assertTrue(shadowOf((android.app.Application) app).getRegisteredReceivers().stream()
				.noneMatch(r -> r.intentFilter.hasAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)));
	}

	/**
	 * Announces a found device whose address ends in the current size of deviceArray, e.g.
	 * 00:00:00:00:00:01 after one device is kept. Devices announced while nothing new is kept
	 * therefore share an address.
	 */
	private void found(ScanDevicesActivity activity, String name) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:00:00:00:00:0" + activity.deviceArray.size());
		shadowOf(device).setName(name);
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		AppHost.idle(0);
	}

	@Test
	public void tapWithoutFixSavesZeroAndHandsTheDeviceOn() {
		BluetoothDevice ecu = AppHost.pairEcu("ECU-2011");
		ScanDevicesActivity activity = Robolectric.setupActivity(ScanDevicesActivity.class);
		// No location reading arrives in this test, so the tap saves 0.0 for both coordinates
		// before handing the device on.
		shadowOf(list(activity)).performItemClick(0);
		assertEquals("0.0", SharedPreferenceManager.getlatitude(app));
		assertEquals("0.0", SharedPreferenceManager.getlongitude(app));
		assertEquals(ecu, BluetoothConnectionManager.getInstance().getBluetoothDevice());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ClickPictureActivity.class.getName(), next.getComponent().getClassName());
		// The device goes both into BluetoothConnectionManager and, as its toString, into the
		// machinename extra that ClickPictureActivity receives.
		assertEquals(ecu.toString(), next.getStringExtra("machinename"));
	}

	@Test
	public void testActivityIsDeclaredAndStarts() {
		assertTrue(Robolectric.setupActivity(TestActivity.class).getWindow() != null);
	}
}
