/*
 * Lists Bluetooth devices the user can pick, starting with paired devices loaded through the
 * connection manager and adding devices found by discovery through a broadcast receiver.
 * Discovered devices are filtered by the saved domain name when one exists, deduplicated by name
 * and appended to the shared deviceArray that backs the DeviceList adapter. Discovery start and
 * finish events show and dismiss a progress dialog, and finishing rebuilds the list or shows a
 * no-devices alert. Selecting a row saves the last known location to preferences, hands the device
 * to the connection manager and opens the picture screen.
 */
package com.elreno.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elreno.android.database.ElreNoDBHelpper;
import com.elreno.android.utility.BluetoothConnectionManager;
import com.elreno.android.utility.SharedPreferenceManager;
import com.elreno.android.utils.LocationManger;

import java.util.ArrayList;

public class ScanDevicesActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, LocationManger.LocationFound {

	ElreNoDBHelpper elreNoDBHelpper;
	// BluetoothAdaper
	BluetoothAdapter bluetoothAdapter;

	/**
	 * Singleton that receives the chosen device in onItemClick and supplies the adapter and paired
	 * devices.
	 */
	BluetoothConnectionManager bluetoothConnManager;
	// List To store Added Devices
	ArrayList<BluetoothDevice> deviceArray;
	/**
	 * Trimmed domain name, re-read for every found device and matched case-insensitively as a
	 * substring of the device name.
	 */
	private String mDomainName;
	// Button
	private Button scanButton;

	// ProgressDialog
	ProgressDialog scaningDialog;

	// ListView
	private ListView deviceLisView;

	private SharedPreferenceManager sharedPreferenceManager = SharedPreferenceManager
			.getInstance();


	// Handler To receive Message object
	Handler readHandler;
	/**
	 * Set up in onCreate; fixes arrive asynchronously through locationFound into myLocation, which
	 * stays null until the first one.
	 */
	LocationManger locationManger = null;
	Location myLocation = null;

	/**
	 * Built anew on each onResume that finds no supervisor email.
	 */
	AlertDialog.Builder settingDialog = null;

	// Receives the Bluetooth discovery events
	BroadcastReceiver scanReciever = new BroadcastReceiver() {

		// Handles exactly the three actions added to the filter in registerReciever: device found,
		// discovery started and discovery finished.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
	            // Discovery has found a device. Get the BluetoothDevice
	            // object and its info from the Intent.
	            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	            
			// Becomes 1 only when the name contains the domain name; a device left at 0 is
			// ignored.
			int un_paired=0;
			
	            int deviceArraySize = deviceArray.size();
	            // With a saved domain name only matching devices are considered; without one, the
	            // else branch accepts any device whose name is non-null. For example, " Elreno "
	            // trims to "Elreno", and a device named "ELRENO-01" lowercases to contain
	            // "elreno", so it is added.
	            if (SharedPreferenceManager.getDomainName(ScanDevicesActivity.this) != null) {
	            mDomainName = SharedPreferenceManager.getDomainName(ScanDevicesActivity.this).trim(); 	            
	            
	                // Only devices whose name contains the domain name are listed
	                if(device.getName() != null
	                		&& device.getName().toLowerCase().contains(mDomainName.toLowerCase())){
	                	un_paired=1;
	                }
	                
	                if(un_paired==1)
	                {
	                boolean checkSame = false;
					// Duplicates are detected by name, not address, so two devices sharing a name
					// appear once; the loop bound is the size captured before any add.
					if (deviceArray.size() > 0) {
						for (int i = 0; i < deviceArraySize; i++) {
							if (deviceArray.get(i).getName()
									.equals(device.getName())) {
								checkSame = true;
								break;
							}
						}
						if (!checkSame) {
							Toast.makeText(ScanDevicesActivity.this,
									device.getName(), Toast.LENGTH_SHORT).show();
							deviceArray.add(device);
						}
					} else {
						Toast.makeText(ScanDevicesActivity.this,
								device.getName(), Toast.LENGTH_SHORT).show();
						deviceArray.add(device); }
	                }
			} else {
				// Without a domain filter, unnamed devices are skipped, since the duplicate check
				// compares names.
				if (device.getName()!= null){
				    
					
					
					if (deviceArraySize > 0) {
						boolean checkSame = false;
						for (int i = 0; i < deviceArraySize; i++) {

							if (deviceArray.get(i).getName()
									.equals(device.getName())) {
								checkSame = true;
								break;
							}

						}
						if (!checkSame) {
							Toast.makeText(ScanDevicesActivity.this,
									device.getName(), Toast.LENGTH_SHORT).show();
							deviceArray.add(device);
						}

					} else {
						Toast.makeText(ScanDevicesActivity.this,
								device.getName(), Toast.LENGTH_SHORT).show();
						deviceArray.add(device); }
				}
			}
				// The adapter exists only once prepareList has seen a non-empty list; until then
				// new devices appear only when discovery finishes and prepareList builds it.
				if (deviceListAdapter != null) {
					deviceListAdapter.notifyDataSetChanged();
				}
			}

			else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
					.equals(action)) {
				// discovery starts, show progress dialog
				scaningDialog.show();
				// Keeps the dialog up until the finished broadcast dismisses it.
				scaningDialog.setCanceledOnTouchOutside(false);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				// discovery is finished, dismiss progress dialog
				scaningDialog.dismiss();
				// On finish, an empty list produces the no-devices alert instead of an adapter.
				prepareList();
			}
		}
	};

	/**
	 * Reads deviceArray directly, so edits to that list only need notifyDataSetChanged.
	 */
	DeviceList deviceListAdapter = null;
	// Devcie used for Selection
	BluetoothDevice currentDevice = null;
	
	// Used to store open bluetooth socket
	BluetoothSocket currentConnectedSocket = null;

	/**
	 * Lets onDestroy call unregisterReceiver only after registerReciever has run at least once.
	 */
	private boolean scanRecieverRegistered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_device); 
		// Starting location early gives a fix time to arrive before a device is tapped.
		setUpLocationManager();
		deviceArray = new ArrayList<BluetoothDevice>();
		deviceLisView = (ListView) findViewById(R.id.deviceListView);
		deviceLisView.setOnItemClickListener(this);

		bluetoothConnManager = BluetoothConnectionManager.getInstance();
		getBluetoothAdapter();
		if (bluetoothAdapter != null) {
			// Fills deviceArray with paired devices before the first list build; with none,
			// prepareList shows the alert.
			bluetoothConnManager.getPairedDevices(deviceArray);
			prepareList();
		}
		scanButton = (Button) findViewById(R.id.scanForDeviceBtn);

		// Created here but shown only by the receiver when discovery starts.
		scaningDialog = new ProgressDialog(this);
		scaningDialog.setMessage(getString(R.string.scanning_for_new_devices));
		

	}
	
	
	private void saveLatLong()
	{
		// Without a received location both values stay 0.0, so tapping a device before
		// locationFound fires stores "0.0" for each.
		double longitute= 0.0, latitute= 0.0;
		Location loc = getLocation();
	
		if(loc != null)
		{
		longitute = loc.getLongitude();
		latitute = loc.getLatitude();
		
		}
		sharedPreferenceManager.savelongitude(String.valueOf(longitute),this);
		sharedPreferenceManager.savelatitude(String.valueOf(latitute),this);
	}

	
	
	
	/**
	 * Returns 0 in every case.
	 */
	public int setUpLocationManager()
	{
		
		locationManger = LocationManger.getInstance(this); 
		locationManger.setUpLocation();
		   
		return 0;
	}
	

	@Override
	public void locationFound(Location location) {

		myLocation = location;

	}

	@Override
	public void locationFailed() {
	}

	public Location getLocation() {
		return myLocation;
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		elreNoDBHelpper = ElreNoDBHelpper.getInstance(this);
		// An empty supervisor email blocks the screen with a non-cancelable dialog whose only
		// button opens SelectUserActivity; because this runs in onResume, the dialog returns each
		// time the screen resumes while the email is still empty.
		if (SharedPreferenceManager.getSupervisorEmail(
				ScanDevicesActivity.this).equalsIgnoreCase("")) {
			settingDialog = new AlertDialog.Builder(this);
			settingDialog.setMessage(R.string.email_alert_text1);
			settingDialog.setTitle(R.string.app_name);
			settingDialog.setPositiveButton(
					getString(R.string.action_settings),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent settingIntent = new Intent(
									ScanDevicesActivity.this,
									SelectUserActivity.class);
							startActivity(settingIntent);

						}
					});
			settingDialog.setCancelable(false);
			settingDialog.show();

		}
	}
	
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.actionbar_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent settingIntent = new Intent(this,
					SelectUserActivity.class);
			startActivity(settingIntent);
			return true;
			
		case R.id.action_history:
			Intent historyIntent = new Intent(this,
					HistoryActivity.class);
			// Opens history with deleteStatus set to "no".
			historyIntent.putExtra("deleteStatus","no");
			startActivity(historyIntent);
			return true;
			 
		
		}

		// Items other than settings and history fall through to the default handling.
		return super.onOptionsItemSelected(item);
	}

	// Method to get Bluetooth Adapter
	public void getBluetoothAdapter() {
		bluetoothAdapter = bluetoothConnManager
				.getBlueToothAdapter(ScanDevicesActivity.this);
	}

	// Check the same device Name as above
	private boolean checkSame(String deviceName,
			ArrayList<BluetoothDevice> deviceArrayList) {
		boolean checkSame = false;
		for (int i = 0; i < deviceArrayList.size(); i++) {
			if (deviceArray.get(i).getName().equals(deviceName)) {
				checkSame = true;
				break;
			}
		}
		return checkSame;
	}

	// Register Reciever which get Discovery Devices
	public void registerReciever() {
		// The filter covers the three actions onReceive distinguishes.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		
		registerReceiver(scanReciever, filter);
		scanRecieverRegistered = true;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (scanRecieverRegistered) {
			unregisterReceiver(scanReciever);
		}
	}

	// add Devcie names
	public void prepareList() {
		// A new adapter is created on each call instead of refreshing the existing one.
		if (deviceArray.size() > 0) {
			deviceListAdapter = new DeviceList();
			deviceLisView.setAdapter(deviceListAdapter);
		} else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(getString(R.string.app_name));
			alertDialog
					.setMessage(getString(R.string.you_have_no_paired_devices));
			alertDialog.setPositiveButton("Ok", null);
			alertDialog.show();

		}

	}

	@Override
	public void onClick(View v) {
		// Scanning clears the list, refreshes any adapter, registers the receiver and starts
		// discovery; results then arrive through scanReciever.
		if (v.getId() == R.id.scanForDeviceBtn) {

			getBluetoothAdapter();
			if (bluetoothAdapter != null) {

				// Clearing first drops the paired devices loaded in onCreate unless discovery
				// finds them again.
				deviceArray.clear();
				if (deviceListAdapter != null) {
					deviceListAdapter.notifyDataSetChanged();
				}
				
				registerReciever();
				
				bluetoothAdapter.startDiscovery();
				
			}

		}
	}

	

	// Class To prepare a list of devices with name
	class DeviceList extends BaseAdapter {

		@Override
		public int getCount() {
			return deviceArray.size();
		}

		@Override
		public Object getItem(int position) {
			return deviceArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; only the name text is set for each position.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.inflate_bluetooth_device, null);

			}

			TextView deviceName = (TextView) convertView
					.findViewById(R.id.deviceTapTextView);
			deviceName.setText(deviceArray.get(position).getName());
			return convertView;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) { 
		// Stores the latest location, or the 0.0 defaults, in shared preferences before leaving
		// this screen.
		saveLatLong();
		BluetoothDevice device = deviceArray.get(position);
		
		bluetoothConnManager.setBluetoothDevice(device);
		
		Intent i = new Intent(this,ClickPictureActivity.class);
		// BluetoothDevice.toString() yields the hardware address, so "machinename" carries the
		// address rather than the display name.
		i.putExtra("machinename", this.deviceArray.get(position).toString());
		this.startActivity(i);

	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After Bluetooth is enabled on request, paired devices are added to deviceArray; the list
        // view is not rebuilt here.
        if (requestCode == BluetoothConnectionManager.REQUEST_ENABLE_BLUETOOTH){
        	if ( resultCode == RESULT_OK){
        		if (bluetoothAdapter != null)
        			bluetoothConnManager.getPairedDevices(deviceArray);
        	}
        }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Back asks for confirmation; only Yes finishes the activity, and No just closes the
		// dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(getString(R.string.app_name));
			alertDialog
					.setMessage(getString(R.string.are_you_sure_you_want_to_exit));
			alertDialog.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();

						}
					});
			alertDialog.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {

						}
					});
			alertDialog.show();
		}
		// Returns false for every key without calling super.onKeyDown.
		return false;
	}
	
	

}
