package com.elreno.android.utility;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Holds the Bluetooth adapter calls of the device list and hands the device picked there on to
 * the connection screen.
 */
public class BluetoothConnectionManager {

	/**
	 * The request code ScanDevicesActivity.onActivityResult waits for.
	 */
	public static final int REQUEST_ENABLE_BLUETOOTH = 343;

	private static BluetoothConnectionManager manager = null;

	private BluetoothDevice bluetoothDevice = null;

	private BluetoothConnectionManager() {

	}

	public static BluetoothConnectionManager getInstance() {
		if (manager == null) {
			manager = new BluetoothConnectionManager();
		}
		return manager;
	}

	/**
	 * Null where the device has no Bluetooth. While Bluetooth is off, the user is asked to turn it
	 * on, and the answer comes back to the activity's onActivityResult.
	 */
	public BluetoothAdapter getBlueToothAdapter(Context context) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && !adapter.isEnabled()) {
			((Activity) context).startActivityForResult(new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
		}
		return adapter;
	}

	public void getPairedDevices(ArrayList<BluetoothDevice> deviceArray) {
		deviceArray.addAll(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
	}

	public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
		this.bluetoothDevice = bluetoothDevice;
	}

	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}
}
