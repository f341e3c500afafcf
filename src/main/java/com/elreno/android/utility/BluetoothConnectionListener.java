/*
 * Callback contract reporting whether a Bluetooth connection attempt succeeded or failed.
 */
package com.elreno.android.utility;

public interface BluetoothConnectionListener {
	public void connectedSuccessful();
	public void connectionFailed();
}
