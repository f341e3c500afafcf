/*
 * Runs one welding session with a device reached over Bluetooth RFCOMM. A background AsyncTask
 * connects, reads command bytes one at a time and answers each one, asks the operator for up to
 * four photos when told to, and then receives the weld record in 128-byte blocks into temp.dat.
 * After the transfer the record gets GPS coordinates written in, the record and photos are renamed
 * with eight characters read from the record, and the names go to SubmitActivity. Worker and timer
 * threads report to the UI by posting message codes to connectionhandler, whose callback call runs
 * on the main thread. Shared fields tie the steps together: the photoUrl fields pick the next
 * photo slot, isXmodemModeOn switches the reader from command replies to block reception, and the
 * static name fields give photos and record one name stem.
 */
package com.elreno.android.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elreno.android.R;
import com.elreno.android.SubmitActivity;
import com.elreno.android.database.ElreNoDBHelpper;
import com.elreno.android.utility.BluetoothConnectionListener;
import com.elreno.android.utility.BluetoothConnectionManager;
import com.elreno.android.utility.SharedPreferenceManager;
import com.elreno.android.utils.Utility;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the click listener for the picture button and as the Bluetooth connection listener;
 * ConnectionThread also calls the listener methods directly.
 */
public class ClickPictureFragment extends Fragment implements View.OnClickListener,
		BluetoothConnectionListener {

	private final int CAMERA_REQUEST = 1;
	private TextView deviceNameTextView;
	private Animation animation = null;
	private Button clickPictureButton;
	private View rootView;
	/**
	 * Raw byte at record offset 34, mapped to the WELD_STATUS text after a transfer.
	 */
	private char weld_status;
	/**
	 * The single RFCOMM socket. ConnectionThread and deviceConnected replace it when it is not
	 * connected, and every send method does nothing while it is null.
	 */
	private BluetoothSocket currentConnectedSocket = null;

	/**
	 * Message codes posted to connectionhandler; each value picks one branch in call.
	 * SUBMIT_REQUEST_CODE is used instead as the request code when SubmitActivity is started.
	 */
	final int CONNECTIONSUCCESSFUL = 321;
	final int CONNECTIONFAILED = 322;
	final int MESSAGE_BANNER = 323;
	final int TAKE_PHOTO_MESSAGE = 324;
	final int PHOTO_TAKEN_MESSAGE = 333;
	final int MESSAGE = 325;
	final int TRANSFER_START = 326;
	final int TRANSFER_DONE = 327;
	final int SUBMIT_REQUEST_CODE = 328;

	final int CONNECTION_DROPPED = 329;
	final int RECONNECT_FAILED = 330;
	final int RECONNECTING = 331;
	final int ADDING_GPS_DATA = 332;

	private String deviceName;

	private BluetoothDevice bluetoothDevice;
	private BluetoothConnectionManager blueConnManager;
	private Timer timer;
	/**
	 * Created in onCreateView on the main thread around call, so messages posted from the
	 * connection, timer and transfer threads are handled on the UI thread.
	 */
	private Handler connectionhandler = null;

	/**
	 * Reconnect dialog built by initializeCustomDialog; the progress bar, text view and stop
	 * button below are views inside it.
	 */
	private Dialog customProgressDialog = null;
	private ProgressBar progressBar;
	private TextView dilogTextView;
	private Button stopConnectingButton;

	private ImageView weldImageView;
	private ImageView imageView1;
	private ImageView imageView2;
	private ImageView imageView3;
	private ProgressDialog dialog;
	private TextView messageTextView;

	/**
	 * True when the photo just accepted should be followed by the another-picture prompt.
	 */
	private boolean dialogStatus;
	private int weldNumber = -1;
	/**
	 * Photo slot just filled, from 1 to 4; at 4 the another-picture prompt is skipped.
	 */
	private int imageCount;
 /**
  * When 1, takeNextPhoto restarts the first photo even though photoUrl is set. It becomes 2 once
  * the first photo is shown, after which button taps do nothing until photoUrl is cleared.
  */
 private int backOne;
	/**
	 * Block framing bytes. The reader compares incoming bytes with the values 0x01 and EOT, and
	 * sendAck writes the value of ACK.
	 */
	final byte SOH = 0x01;
	final byte EOT = 0x04;
	final byte ACK = 0x06;
	final byte NAK = 0x15;

	/**
	 * Volatile because addjointByte's worker thread and the broadcast receiver on the main thread
	 * change it while ConnectionThread's read loop checks it on every byte.
	 */
	private volatile boolean isXmodemModeOn = false;
	private Thread connectionThread = null;
	private BroadcastReceiver mReceiver;

	/**
	 * Name of the first photo; null means no photo has been started for this weld. Together with
	 * photoUrl1 to photoUrl3, which fields are null decides which slot the next camera result
	 * fills.
	 */
	private String photoUrl;

	private String photoUrl1;

	private String photoUrl2;

	private String photoUrl3;

	/**
	 * Photo, record and zip names after the rename in TRANSFER_DONE; these are the names passed to
	 * SubmitActivity.
	 */
	private String UPDATE_photoUrl;

	private String UPDATE_photoUrl1;

	private String UPDATE_photoUrl2;

	private String UPDATE_photoUrl3;

	private String UPDATED_DAT_FILE_NAME;

	private String UPDATED_ZIP_FILE;

	private String WELD_STATUS;

	boolean looping = true;

	private Location mLocation;

	private String mCapturedImagePath;

	/**
	 * Counts received blocks starting at 1; reset when a connection opens and after each transfer.
	 */
	private int blockCount = 1;

	File fdat;

	
    private SharedPreferenceManager sharedPreferenceManager=SharedPreferenceManager.getInstance();

	static final int REQUEST_TAKE_PHOTO = 1;
	Handler handler = new Handler();

	/**
	 * Eight characters copied from record offsets 1030 to 1037. After a transfer they replace the
	 * device-name part of each file name.
	 */
	private char[] mChangedFileCharArray = new char[8];

	public static int submitType = 1;
	static String IMAGE_NAME;
	static String IMAGE_NAME_SMALL;
	/**
	 * Static names shared by every instance: DATA_FILE_NAME is the stem plus ".dat", ZIP_FILE_NAME
	 * is the bare stem, and IMAGE_NAME is the photo most recently named by createPhotoUrl.
	 */
	static String DATA_FILE_NAME;
	static String ZIP_FILE_NAME;
	/**
	 * Name stem "<device name>-" followed by ten digits in yyMMddHHmm form. It stays fixed for one
	 * weld so photos and record match, and clearing it to null makes the next createDataFileNames
	 * build a new stem.
	 */
	static String COMBINED_FILE_NAME = null;
	/**
	 * Fixed name "temp.dat". Each transfer writes here first, and addGPSData then copies the data
	 * into DATA_FILE_NAME.
	 */
	static String TEMP_DATA_FILE;

	/**
	 * Runs on the main thread for every message posted to connectionhandler and turns message
	 * codes into dialog, label and button changes. Returning false leaves the message to the
	 * Handler's own handleMessage.
	 */
	Handler.Callback call = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			// Both dialogs are dismissed because a first connect shows the plain progress dialog
			// and a reconnect shows customProgressDialog. The device label then blinks through
			// startAnimation.
			if (msg.what == CONNECTIONSUCCESSFUL) {
				if (dialog.isShowing()) {
					dialog.dismiss();

				}
				if (customProgressDialog != null
						&& customProgressDialog.isShowing()) {
					customProgressDialog.dismiss();
				}
				Toast.makeText(
						getActivity(),
						getString(R.string.connection_to) + " "
								+ bluetoothDevice.getName() + " "
								+ getString(R.string.successful),
						Toast.LENGTH_SHORT).show();
				deviceNameTextView.setText(getString(R.string.connected_to)
						+ " " + bluetoothDevice.getName());
				startAnimation(true);
			}

			else if (msg.what == CONNECTIONFAILED) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						getActivity());
				alertDialog.setTitle(getString(R.string.app_name));
				alertDialog.setMessage(getString(R.string.failed_to_connect_with)
						+ " "
						+ bluetoothDevice.getName()
						+ getString(R.string.would_you_like_to_try_again));
				alertDialog.setPositiveButton(getString(R.string.yes),
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								progressBar.setVisibility(View.VISIBLE);
								dilogTextView.setTextColor(getResources().getColor(android.R.color.black));
								dilogTextView.setText(getString(R.string.connecting_again)
										+ " " + bluetoothDevice.getName());
								customProgressDialog.show();
								timer = new Timer();
								// First retry after one second, then every ten seconds, until
								// MyTimerTask cancels the timer after a successful connect.
								timer.schedule(new MyTimerTask(), 1000, 10000);
							}
						});
				alertDialog.setNegativeButton(getString(R.string.no),
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								getActivity().finish();
							}
						});
				alertDialog.show();
			} else if (msg.what == MESSAGE_BANNER) {
				messageTextView
						.setText(getString(R.string.please_follow_on_screen_ECU_instructions));
			} else if (msg.what == MESSAGE) {
				messageTextView.setText(msg.obj.toString());
				enableClickPicture(false);
			} else if (msg.what == TAKE_PHOTO_MESSAGE) {
				enableClickPicture(true);
				messageTextView
						.setText(getString(R.string.please_take_primary_photo));
			} else if (msg.what == PHOTO_TAKEN_MESSAGE) {
				enableClickPicture(false);
			}

			else if (msg.what == TRANSFER_START) {

				if (transferigDataDailog != null) {
					if (!transferigDataDailog.isShowing()) {
						transferigDataDailog = new ProgressDialog(
								getActivity());
						transferigDataDailog
								.setMessage(getString(R.string.trasferring_welding_data));
               sharedPreferenceManager.savePhotoStatus("no", getActivity());
						transferigDataDailog.setCancelable(false);
						transferigDataDailog.show();
					}
				} else {
					transferigDataDailog = new ProgressDialog(getActivity());
					transferigDataDailog
							.setMessage(getString(R.string.trasferring_welding_data));
					transferigDataDailog.setCancelable(false);
					transferigDataDailog.show();
           sharedPreferenceManager.savePhotoStatus("no", getActivity());
				}
			} else if (msg.what == TRANSFER_DONE) {

				// Acts only while the transfer dialog is showing, so a repeated TRANSFER_DONE does
				// nothing. Resetting the name stem makes the next weld get a new name, and the
				// connection task is cancelled.
				if (transferigDataDailog.isShowing()) {
					transferigDataDailog.dismiss();
					blockCount = 1;
					COMBINED_FILE_NAME = null;
					connThread.cancel(true);

					Handler handler = new Handler();
					int toastDuration = 8000;
					final Toast myToast = Toast.makeText(getActivity(),  getString(R.string.just_wait_for_a_moment),
							Toast.LENGTH_LONG);
					// A Toast on its own stays up for a few seconds; re-showing it every second
					// keeps the wait message visible for the full eight seconds, and the timer
					// cancels it at the end.
					CountDownTimer countDownTimer = new CountDownTimer(
							toastDuration, 1000) {
						public void onTick(long millisUntilFinished) {
							myToast.show();
						}

						public void onFinish() {
							myToast.cancel();
						}
					};
					myToast.show();
					countDownTimer.start();

					// Processes the finished record after the same eight seconds the wait message
					// lasts.
					handler.postDelayed(new Runnable() {
						public void run() {
							File root = Environment.getExternalStorageDirectory();

							// The record written by addGPSData, under <app name>/<operator name>/
							// on external storage.
							File binfile = new File(
									root,
									getString(R.string.app_name)
											+ "/"
											+ sharedPreferenceManager.getOperatorName(getActivity())
											+ "/" + DATA_FILE_NAME);
							DataInputStream in = null;
							try {
								Log.d("ElreNo", "Input File Name:"
										+ binfile + " Length:" + binfile.length());
								FileInputStream savefile = new FileInputStream(
										binfile);
								in = new DataInputStream(savefile);
								FileInputStream fis = new FileInputStream(binfile);
								int b;
								int charInt = 0;
								// the read method returns -1 at the end of the file
								Log.d("ElreNo", "Read : " + fis.read());
								int positionOfFile = 0;
								String weldNum = "";
								StringBuilder splitSring = new StringBuilder();
								splitSring.append("0x");
								while ((b = fis.read()) != -1) {
									positionOfFile++;
									// The bytes at offsets 4 to 7 are joined as hex into a
									// big-endian number. For example, bytes 00 00 01 2C build
									// "0x0000012c", which Integer.decode turns into weldNum "300".
									if (positionOfFile == 4
											|| positionOfFile == 5
											|| positionOfFile == 6
											|| positionOfFile == 7) {
										String hexStringTemp = Integer
												.toHexString(b);
										// Pads single-digit hex to two digits so each byte takes
										// two places; for example, 0x0A becomes "0a" and not "a".
										if (b <= 0x0F) {
											hexStringTemp = "0" + hexStringTemp;
										}
										splitSring.append(hexStringTemp);
										if (positionOfFile == 7)
											weldNum = String.valueOf(Integer
													.decode(splitSring
															.toString()));

									}
									// Status byte at offset 34. Codes without a match, including
									// any value not listed, give "Undefined Error".
									if (positionOfFile == 34) {
										weld_status = (char) b;

										if (weld_status == 0x0011) {
											WELD_STATUS = "Current surge";
										} else if (weld_status == 0x007F) {
											WELD_STATUS = "Power failure";
										} else if (weld_status == 0x0010) {
											WELD_STATUS = "Power relay failure";
										} else if (weld_status == 0x000C) {
											WELD_STATUS = "Stuck button";
										} else if (weld_status == 0x000B) {
											WELD_STATUS = "Stop button pressed";
										} else if (weld_status == 0x0009) {
											WELD_STATUS = "Low current";
										} else if (weld_status == 0x0008) {
											WELD_STATUS = "Fitting disconnected";
										} else if (weld_status == 0x0006) {
											WELD_STATUS = "Voltage high";
										} else if (weld_status == 0x0005) {
											WELD_STATUS = "Voltage low";

										} else if (weld_status == 0x0000) {
											WELD_STATUS = "Good Weld";
										} else {
											WELD_STATUS = "Undefined Error";
										}

									}
									// Offsets 1030 to 1037 fill the eight slots. charInt starts at
									// 0 on each run, but the array is a field, so a record shorter
									// than 1038 bytes leaves characters from an earlier run in the
									// slots it does not reach.
									if (positionOfFile > 1029
											&& positionOfFile < 1038) {

										mChangedFileCharArray[charInt] = (char) b;
										charInt++;

									}

								}
								fis.close();
								in.close();
								CharSequence changedString = String
										.valueOf(mChangedFileCharArray);

								File externalsDirectory = Environment
										.getExternalStorageDirectory();
								File externalsFilesDirectory = new File(
										externalsDirectory,
										getString(R.string.app_name));
								File newdirectory = new File(
										externalsFilesDirectory,
										sharedPreferenceManager.getOperatorName(getActivity()));

								sharedPreferenceManager.saveWeldStatus(WELD_STATUS,
										getActivity());
								// Keeps only the part from the last "-" and drops ".dat". For
								// example, with the characters "ABCD1234" and DATA_FILE_NAME
								// "<device>-<stamp>.dat", the result is "ABCD1234-<stamp>".
								String Zipname = changedString + DATA_FILE_NAME
										.substring(DATA_FILE_NAME.lastIndexOf("-"))
										.replace(".dat", "");
								
								// Saving Zip File name for Submit Activity
							   sharedPreferenceManager.saveZipfilename(Zipname, getActivity());

								Log.d("ElreNo", "Zip File Name:" + Zipname);
								// Same replacement as for the zip name, but keeping ".dat":
								// "<device>-<stamp>.dat" is renamed to "ABCD1234-<stamp>.dat" in
								// the operator folder.
								if (DATA_FILE_NAME != null) {

									UPDATED_DAT_FILE_NAME = changedString
											+ DATA_FILE_NAME.substring(DATA_FILE_NAME
													.lastIndexOf("-"));

									File oldDatFile = new File(newdirectory,
											DATA_FILE_NAME);
									File newDatFile = new File(newdirectory,
											UPDATED_DAT_FILE_NAME);
									Log.d("ElreNo", "Dat File Old Name:"
											+ oldDatFile + " New Name:" + newDatFile);
									oldDatFile.renameTo(newDatFile);

								}
								// ZIP_FILE_NAME has no extension, so this renames whatever entry
								// in the operator folder carries exactly the bare stem.
								if (ZIP_FILE_NAME != null) {
									UPDATED_ZIP_FILE = changedString
											+ ZIP_FILE_NAME
													.substring(ZIP_FILE_NAME
															.lastIndexOf("-"));

									File oldZipFile = new File(newdirectory,
											ZIP_FILE_NAME);
									File newZipFile = new File(newdirectory,
											UPDATED_ZIP_FILE);
									Log.d("ElreNo", "Zip File Old Name:"
											+ oldZipFile + " New Name:" + newZipFile);
									oldZipFile.renameTo(newZipFile);
								}

								// "<device>-<stamp>.png" becomes "ABCD1234-<stamp>.png".
								if (photoUrl != null) {

									UPDATE_photoUrl = changedString
											+ photoUrl
													.substring(photoUrl
															.lastIndexOf("-"));
									File oldPhFile = new File(newdirectory,
											photoUrl);
									File newphFile = new File(newdirectory,
											UPDATE_photoUrl);
									Log.d("ElreNo", "Photo File Old Name:"
											+ oldPhFile + " New Name:" + newphFile);
									oldPhFile.renameTo(newphFile);
								}

								// Extra photos keep their own "-n.png" suffix after the main
								// photo's stem. For example, "<device>-<stamp>-2.png" becomes
								// "ABCD1234-<stamp>-2.png"; this branch reads photoUrl, so it
								// relies on the main photo name being set.
								if (photoUrl1 != null) {

									UPDATE_photoUrl1 = changedString
											+ photoUrl.substring(
													photoUrl.lastIndexOf("-"))
													.replace(".png", "")
											+ photoUrl1.substring(photoUrl1
													.lastIndexOf("-"));
									File oldPhFile = new File(newdirectory,
											photoUrl1);
									File newphFile = new File(newdirectory,
											UPDATE_photoUrl1);
									Log.d("ElreNo", "Photo File Old Name:"
											+ oldPhFile + " New Name:" + newphFile);
									oldPhFile.renameTo(newphFile);
								}

								if (photoUrl2 != null) {

									UPDATE_photoUrl2 = changedString
											+ photoUrl.substring(
													photoUrl.lastIndexOf("-"))
													.replace(".png", "")
											+ photoUrl2.substring(photoUrl2
													.lastIndexOf("-"));
									File oldPhFile = new File(newdirectory,
											photoUrl2);
									File newphFile = new File(newdirectory,
											UPDATE_photoUrl2);
									Log.d("ElreNo", "Photo File Old Name:"
											+ oldPhFile + " New Name:" + newphFile);

									oldPhFile.renameTo(newphFile);

								}

								if (photoUrl3 != null) {

									UPDATE_photoUrl3 = changedString
											+ photoUrl.substring(
													photoUrl.lastIndexOf("-"))
													.replace(".png", "")
											+ photoUrl3.substring(photoUrl3
													.lastIndexOf("-"));
									File oldPhFile = new File(newdirectory,
											photoUrl3);
									File newphFile = new File(newdirectory,
											UPDATE_photoUrl3);
									Log.d("ElreNo", "Photo File Old Name:"
											+ oldPhFile + " New Name:" + newphFile);

									oldPhFile.renameTo(newphFile);

								}

								Activity activity = getActivity();

								// Hands the renamed names, status text, device name and weld
								// number to SubmitActivity. Its result comes back to the
								// SUBMIT_REQUEST_CODE branch of onActivityResult.
								Intent intentSubmit = new Intent(activity,
										SubmitActivity.class);

								Bundle bundle = new Bundle();
							      sharedPreferenceManager.savePhotoStatus("no", getActivity());
								bundle.putString("photourl", UPDATE_photoUrl);

								bundle.putString("photourl1", UPDATE_photoUrl1);

								bundle.putString("photourl2", UPDATE_photoUrl2);

								bundle.putString("photourl3", UPDATE_photoUrl3);
								bundle.putString("weldrecordurl",
										UPDATED_DAT_FILE_NAME);
								bundle.putString("zipname", UPDATED_ZIP_FILE);

								bundle.putString("weldstatus", WELD_STATUS);
								bundle.putString("devicename",
										bluetoothDevice.getName());
								bundle.putString("weldnumber", weldNum);

								intentSubmit.putExtras(bundle);

								startActivityForResult(intentSubmit,
										SUBMIT_REQUEST_CODE);

							} catch (Exception e) {
								e.printStackTrace();
							}
							Log.d("ElreNo", "File is " + binfile);
						}
						
					}, toastDuration);

				}

			} else if (msg.what == CONNECTION_DROPPED) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						getActivity());
				alertDialog.setTitle(getString(R.string.disconnected));
				alertDialog.setMessage(getString(R.string.diconnected_from)
						+ " " + bluetoothDevice.getName());
				alertDialog.setPositiveButton(getString( R.string.ok),
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								progressBar.setVisibility(View.VISIBLE);
								dilogTextView.setTextColor(getResources().getColor(android.R.color.black));
								dilogTextView.setText(getString(R.string.connecting_again)
										+ " " + bluetoothDevice.getName());
								customProgressDialog.show();

								timer = new Timer();
								timer.schedule(new MyTimerTask(), 1000, 10000);
							}

						});
				alertDialog.show();

			} else if (msg.what == RECONNECT_FAILED) {

				if (customProgressDialog != null
						&& customProgressDialog.isShowing()) {
					dilogTextView.setTextColor(getResources().getColor(R.color.color_red));
				}

				progressBar.setVisibility(View.GONE);
				dilogTextView.setText(getString(R.string.failed_to_connect)
						+ " " + bluetoothDevice.getName());

			} else if (msg.what == RECONNECTING) {

				if (customProgressDialog != null
						&& customProgressDialog.isShowing()) {
					dilogTextView.setTextColor(getResources().getColor(android.R.color.black));
				}
				progressBar.setVisibility(View.VISIBLE);
				dilogTextView.setText(getString(R.string.connecting_again) + " "
						+ bluetoothDevice.getName());

			} else if (msg.what == ADDING_GPS_DATA) {
				Toast.makeText(getActivity(),
						"Adding your location data to the Weld record.",
						Toast.LENGTH_SHORT).show();
			}
			return false;
		}

	};

	/**
	 * Transfer progress dialog, shared by the TRANSFER_START and TRANSFER_DONE branches.
	 */
	AlertDialog transferigDataDailog = null;

	public int charInt = 0;

	/**
	 * The task started by startConnectionThread; TRANSFER_DONE cancels it.
	 */
	ConnectionThread connThread = null;

	/**
	 * Socket streams, set once a connection succeeds; getchar and all send methods use them.
	 */
	private InputStream mmInStream = null;

	private OutputStream mmOutStream = null;

	private File recordFile = null;

	/**
	 * Volatile because addjointByte's worker thread opens it while ConnectionThread writes blocks
	 * to it and closes it.
	 */
	private volatile FileOutputStream recordOutputStream = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_clickpicture, container,
				false);
		// The handler must exist before startConnectionThread below, because the connection task
		// posts its results through it.
		connectionhandler = new Handler(call);

		initIds();

		stopConnectingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				customProgressDialog.dismiss();
				getActivity().finish();
			}
		});
		
		// Only stored so enableClickPicture can save it to preferences.
		this.deviceName = getArguments().getString("machinename", null);
		// bluetoothDevice is filled in by initIds, so this check must come after that call; with
		// no device, no connection is started.
		if(bluetoothDevice!=null){
			deviceNameTextView.setText(bluetoothDevice.getName());
			startConnectionThread();
		}
		

		// Fades the label from opaque to clear over two seconds and back, forever, so the
		// connected device name blinks.
		animation = new AlphaAnimation(1, 0); // to change visibility from
		// visible to invisible
		animation.setDuration(2000);
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);

		// Registered after the views exist, because a disconnect posts a dialog that uses
		// bluetoothDevice and the reconnect views.
		ecuConnectionStatListener();
		return rootView;
	}

	private void initIds() {
		dialog = new ProgressDialog(getActivity());

		deviceNameTextView = (TextView) rootView
				.findViewById(R.id.deviceNameTextView);

		messageTextView = (TextView) rootView.findViewById(R.id.messageTextView);

		clickPictureButton = (Button) rootView
				.findViewById(R.id.clickPictureButton);
		weldImageView = (ImageView) rootView.findViewById(R.id.weld_image);
		clickPictureButton.setOnClickListener(this);
		// The device comes from the BluetoothConnectionManager instance.
		blueConnManager = BluetoothConnectionManager.getInstance();

		bluetoothDevice = blueConnManager.getBluetoothDevice();

		imageView1 = (ImageView) rootView.findViewById(R.id.imageView1);
		imageView2 = (ImageView) rootView.findViewById(R.id.imageView2);
		imageView3 = (ImageView) rootView.findViewById(R.id.imageView3);
	
		
		// Must run before any message handler uses progressBar, dilogTextView or
		// customProgressDialog.
		initializeCustomDialog();
		
	}

	private void initializeCustomDialog() {
		customProgressDialog = new Dialog(getActivity());
		customProgressDialog.setCancelable(false);
		customProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		View inflate = getActivity().getLayoutInflater().inflate(
				R.layout.custom_process_dialog, null);

		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
		customProgressDialog.addContentView(inflate, params);
		
		progressBar = (ProgressBar) inflate.findViewById(R.id.progressBar);
		dilogTextView = (TextView) inflate.findViewById(R.id.messgeTextViewDialog);
		stopConnectingButton = (Button) inflate.findViewById(R.id.stopConnecting);
		
	}

	@SuppressWarnings("deprecation")
	private void ecuConnectionStatListener() {
		// Watch the ACL events to notice when the ECU drops the link
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				BluetoothDevice connectingDevice = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// When discovery finds a device
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {

				} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {

				}

				else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
						.equals(action)) {

				} else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED
						.equals(action)) {

				}

				else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {

					// Devices are matched by name, ignoring case, and not by address.
					if (connectingDevice.getName().equalsIgnoreCase(
							bluetoothDevice.getName())) {
						connectionhandler.obtainMessage(CONNECTION_DROPPED,
								"Not Connected.").sendToTarget();
						// Leaving transfer mode sends later bytes back through command dispatch
						// instead of block reception.
						isXmodemModeOn = false;

					}

				}

			}
		};

		// Register the BroadcastReceiver
		IntentFilter filter = new IntentFilter(
				BluetoothDevice.ACTION_ACL_CONNECTED);
		IntentFilter filter1 = new IntentFilter(
				BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		IntentFilter filter2 = new IntentFilter(
				BluetoothDevice.ACTION_ACL_DISCONNECTED);

		// One receiver is registered under three filters; onDestroy removes it with a single
		// unregisterReceiver call.
		getActivity().registerReceiver(mReceiver, filter);
		getActivity().registerReceiver(mReceiver, filter1);
		getActivity().registerReceiver(mReceiver, filter2);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (connectionThread != null) {
			looping = false;
		}
		if (timer != null) {
			// Stops any pending reconnect attempts before the fragment goes away.
			timer.cancel();
		}
		getActivity().unregisterReceiver(mReceiver);
	}

	/**
	 * Shown after a submit while the socket is still connected. Yes clears every photo name so the
	 * next 0x24 command starts a new set, and No closes the socket and ends the activity.
	 */
	private void createNewConfirmationDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setTitle(getString(R.string.new_weld));
		alertDialog.setMessage(getString(R.string.would_you_like_to_perform_weld_again_with) + " "
				+ bluetoothDevice.getName() + "?");
		alertDialog.setPositiveButton(getString(R.string.yes),
				new AlertDialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						photoUrl = null;

						photoUrl1 = null;

						photoUrl2 = null;

						photoUrl3 = null;
						UPDATE_photoUrl = null;

						UPDATE_photoUrl1 = null;

						UPDATE_photoUrl2 = null;

						UPDATE_photoUrl3 = null;

					}
				});

		alertDialog.setNegativeButton(getString(R.string.no),
				new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (currentConnectedSocket.isConnected()) {
							try {
								currentConnectedSocket.close();
							} catch (IOException e) {

								e.printStackTrace();
							}
						}
						getActivity().finish();
					}
				});
		alertDialog.show();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Each call starts a fresh task; an AsyncTask instance can run only once.
	 */
	private void startConnectionThread() {
		connThread = new ConnectionThread();
		connThread.execute();
	}

	@Override
	public void onClick(View v) {
		// Shows the landscape hint, then starts the first photo.
		if (R.id.clickPictureButton == v.getId()) {
			Toast.makeText(
					getActivity(),
					getString(R.string.take_photos_in_landscape_mode),
					Toast.LENGTH_LONG).show();
			takeNextPhoto();
		}
		
		
		
	}

	/**
	 * Gives "<device name>-" plus the timestamp as ten digits, yyMMddHHmm, with the US locale so
	 * the digits stay ASCII.
	 */
	private String buildFileRootName(Date timestamp) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm", Locale.US);
		String dateFormat = sdf.format(timestamp);
		String rootName=bluetoothDevice.getName() + "-" + dateFormat;
		
		return rootName;
	}

	private String getDateName() {
		Date timestamp = new Date();
		return getDateName(timestamp);
	}

	/**
	 * The returned name comes from the timestamp argument, while the saved display text is taken
	 * from the current time.
	 */
	private String getDateName(Date timestamp) {
		String rootName = buildFileRootName(timestamp);
		Date now = new Date();
		// This stores the current time in the default locale with a 24-hour clock, not the
		// timestamp argument.
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("EEE MMM dd yyyy HH:mm");
		String dateTime = dateTimeFormat.format(now);
		sharedPreferenceManager.savedatetime(dateTime, getActivity());
		return rootName;
	}

	/**
	 * Makes the app and operator folders, parent first, because mkdir creates one level only. It
	 * returns the photo path without creating the file, which is left to the camera app.
	 */
	private File createImageFile(String timestamp) throws IOException {

		File externalsDirectory = Environment.getExternalStorageDirectory();
		File externalsFilesDirectory = new File(externalsDirectory,
				getString(R.string.app_name));
		if (!externalsFilesDirectory.exists()) {
			externalsFilesDirectory.mkdir();
		}
		File newdirectory = new File(externalsFilesDirectory,
				sharedPreferenceManager.getOperatorName(getActivity()));
		if (!newdirectory.exists()) {
			newdirectory.mkdir();
		}
		File image = new File(newdirectory, timestamp);
		return image;
	}

	private String createDataFileNames() {
		// The stem is built only when none exists, so the first photo of a weld fixes the name
		// used by later photos and the record.
		if (COMBINED_FILE_NAME == null) {
			COMBINED_FILE_NAME = getDateName();
		}
		ZIP_FILE_NAME = COMBINED_FILE_NAME;
		DATA_FILE_NAME = COMBINED_FILE_NAME + ".dat";

		return DATA_FILE_NAME;

	}

	/**
	 * Index 0 gives "<stem>.png" and n gives "<stem>-n.png". The callers pass 0 for the main photo
	 * and 2, 3 and 4 for the extras.
	 */
	private String createPhotoUrl(int imageNumber) {
		createDataFileNames();
		if (imageNumber == 0) {
			IMAGE_NAME = COMBINED_FILE_NAME + ".png";
		} else {
			IMAGE_NAME = COMBINED_FILE_NAME + "-" + imageNumber + ".png";
		}

		return IMAGE_NAME;
	}

	/**
	 * Always the same temp.dat in the operator folder; opening it with FileOutputStream empties
	 * it, so each transfer starts with an empty file.
	 */
	private File createDataFile() throws IOException {
		TEMP_DATA_FILE = "temp.dat";

		File externalsDirectory = Environment.getExternalStorageDirectory();
		File externalsFilesDirectory = new File(externalsDirectory,
				getString(R.string.app_name));
		if (!externalsFilesDirectory.exists()) {
			externalsFilesDirectory.mkdir();
		}
		File newdirectory = new File(externalsFilesDirectory,
				sharedPreferenceManager.getOperatorName(getActivity()));
		if (!newdirectory.exists()) {
			newdirectory.mkdir();
		}
		File datFile = new File(newdirectory, TEMP_DATA_FILE);
		return datFile;
	}

	/**
	 * The camera is launched only when some app handles ACTION_IMAGE_CAPTURE; otherwise the call
	 * does nothing. The result comes back to onActivityResult under REQUEST_TAKE_PHOTO.
	 */
	private void dispatchTakePictureIntent(String photofile) {
		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);

		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent
				.resolveActivity(getActivity().getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				photoFile = createImageFile(photofile);

			} catch (IOException ex) {
				ex.printStackTrace();
			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				// The camera writes the full-size image straight to this file, and
				// onActivityResult later finds it by IMAGE_NAME.
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(photoFile));
				takePictureIntent.putExtra("outputX", 300);
				takePictureIntent.putExtra("outputY", 300);
				startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
			}
		}

	}

	/**
	 * Starts the main photo only on the first try or a retake (backOne 1). Once the first photo is
	 * accepted, taps are ignored until a submit clears photoUrl.
	 */
	public void takeNextPhoto() {
		
		
		if (photoUrl == null || backOne==1) {
			try { backOne=1;
				photoUrl = createPhotoUrl(0);
				createUserNameFolder();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			dispatchTakePictureIntent(photoUrl);

		}

		
	}

	/**
	 * Builds both levels in one path, but mkdir makes only the last one, so this succeeds only
	 * when the app folder exists. createImageFile makes both levels when dispatchTakePictureIntent
	 * runs next.
	 */
	private void createUserNameFolder() {
		File externalsDirectory = Environment.getExternalStorageDirectory();
		String path = getString(R.string.app_name)
				+ "/"
				+ sharedPreferenceManager.getOperatorName(getActivity());
		File externalsFilesDirectory = new File(externalsDirectory, path);
		if (!externalsFilesDirectory.exists()) {
			externalsFilesDirectory.mkdir();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For photos, an OK result shows the new image in the slot picked by which photoUrl fields
		// are set. Any other result relaunches the capture that was just dropped.
		if (requestCode == REQUEST_TAKE_PHOTO) {
			if (resultCode == Activity.RESULT_OK) {
				clickPictureButton.setVisibility(View.GONE);
				File externalsDirectory = Environment
						.getExternalStorageDirectory();
				File externalsFilesDirectory = new File(externalsDirectory,
						getString(R.string.app_name));
				File newDirectory = new File(externalsFilesDirectory,
						sharedPreferenceManager.getOperatorName(getActivity()));

				// Finds the file the camera just wrote by matching IMAGE_NAME, the name set by the
				// latest createPhotoUrl.
				File[] listFiles = newDirectory.listFiles();
				for (File temp : listFiles) {
					if (temp.getName().equals(IMAGE_NAME)) {
						String absolutePath = temp.getAbsolutePath();
						// The first set name with the next one still null marks the slot just
						// filled. For example, photoUrl and photoUrl1 set with photoUrl2 null
						// means the photo was the first extra, shown in imageView1 with imageCount
						// 2.
						if (photoUrl != null && photoUrl1 == null) {
							weldImageView.setVisibility(View.VISIBLE);
							backOne=2;
							setPic(weldImageView, absolutePath);
							imageCount = 1;
							dialogStatus = true;

						}

						else if (photoUrl1 != null && photoUrl2 == null) {
							imageView1.setVisibility(View.VISIBLE);
							setPic(imageView1, absolutePath);
							imageCount = 2;
							dialogStatus = true;

						} else if (photoUrl2 != null && photoUrl3 == null) {
							imageView2.setVisibility(View.VISIBLE);
							setPic(imageView2, absolutePath);
							imageCount = 3;
							dialogStatus = true;
						}

						else if (photoUrl3 != null) {
							imageView3.setVisibility(View.VISIBLE);
							setPic(imageView3, absolutePath);
							imageCount = 4;
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									takePhotoByte();

								}
							}, 2000);
						} else {
							// Reached when the file matched but photoUrl is null; the photo step
							// is ended as for the last photo.
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									takePhotoByte();

								}
							}, 2000);

							dialogStatus = false;
						}

						// Prompts again only while fewer than four photos exist.
						if (dialogStatus && imageCount < 4) {

							DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {

										// Yes names and launches the next extra slot, numbered 2,
										// 3 or 4. The 700 ms delay lets the prompt close before
										// the camera opens.
										if (photoUrl != null
												&& photoUrl1 == null) {
											try {
												photoUrl1 = createPhotoUrl(2);
												createImageFile(photoUrl1);
											} catch (Exception ex) {
												ex.printStackTrace();
											}
											handler.postDelayed(new Runnable() {
												public void run() {
													dispatchTakePictureIntent(photoUrl1);
												}
											}, 700);

										} else if (photoUrl1 != null
												&& photoUrl2 == null) {
											try {
												photoUrl2 = createPhotoUrl(3);
												createImageFile(photoUrl2);
											} catch (IOException ex) {
												ex.printStackTrace();
											}
											handler.postDelayed(new Runnable() {
												public void run() {
													dispatchTakePictureIntent(photoUrl2);
												}
											}, 700);

										} else if (photoUrl2 != null
												&& photoUrl3 == null) {
											try {
												photoUrl3 = createPhotoUrl(4);
												createImageFile(photoUrl3);
											} catch (IOException ex) {
												ex.printStackTrace();
											}
											handler.postDelayed(new Runnable() {
												public void run() {

													dispatchTakePictureIntent(photoUrl3);
												}
											}, 700);

										}

										else {
											handler.postDelayed(new Runnable() {

												@Override
												public void run() {
													takePhotoByte();

												}
											}, 4000);

										}

									} else {
										// No ends the photo step; takePhotoByte is sent four
										// seconds later.
										dialogStatus = false;
										ElreNoDBHelpper
												.getInstance(getActivity());

										handler.postDelayed(new Runnable() {

											@Override
											public void run() {
												takePhotoByte();

											}
										}, 4000);

									}

								}
							};

							handler.postDelayed(new Runnable() {
								public void run() {
									Utility.onCreateDialogCancelFalse(
											getActivity(),
											onclick,
											getString(R.string.app_name),
											getString(R.string.would_you_like_to_another_picture),
											getString(R.string.yes),
											getString(R.string.no));
								}
							}, 700);

						}

						// Posted for every matching file, after any prompt is scheduled, so the
						// waiting text shows and the button stays hidden.
						connectionhandler.obtainMessage(MESSAGE,
              					getString(R.string.waiting_for_weld_operation)).sendToTarget();

					}

				}
			} else if (photoUrl1 != null && photoUrl2 == null) {
				try {
					photoUrl1 = null;
					photoUrl1 = createPhotoUrl(2);
					createImageFile(photoUrl1);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				handler.postDelayed(new Runnable() {
					public void run() {
						dispatchTakePictureIntent(photoUrl1);
					}
				}, 700);

			} else if (photoUrl2 != null && photoUrl3 == null) {
				try {
					photoUrl2 = null;
					photoUrl2 = createPhotoUrl(3);
					createImageFile(photoUrl2);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				handler.postDelayed(new Runnable() {
					public void run() {
						dispatchTakePictureIntent(photoUrl2);
					}
				}, 700);

			}

			else if (photoUrl2 != null && photoUrl3 != null) {

				photoUrl3 = null;
				photoUrl3 = createPhotoUrl(4);
				handler.postDelayed(new Runnable() {
					public void run() {

						dispatchTakePictureIntent(photoUrl3);
					}
				}, 700);

			}

			else {
				photoUrl = null;
			     backOne=1;
				takeNextPhoto();

			}
		}

		else if (requestCode == SUBMIT_REQUEST_CODE) {

			connectionhandler.obtainMessage(MESSAGE_BANNER, null)
					.sendToTarget();
			weldImageView.setImageBitmap(null);
			imageView1.setImageBitmap(null);
			imageView2.setImageBitmap(null);
			imageView3.setImageBitmap(null);
			photoUrl3 = null;
			photoUrl2 = null;
			photoUrl1 = null;
			photoUrl = null;
			isXmodemModeOn = false;

			enableClickPicture(false);
			if (currentConnectedSocket.isConnected()) {
				createNewConfirmationDialog();
			} else {
				startConnectionThread();
			}

		}

	}

	
	/**
	 * Shrinks the camera image and writes the smaller version back over the IMAGE_NAME file in the
	 * operator folder, then shows it in the given view.
	 */
	private void setPic(ImageView imageView, String absolutePath) {
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();

		BitmapFactory.decodeFile(absolutePath, bmOptions);

		// Determine how much to scale down the image
		int scaleFactor = 4;
		// Decode the image file into a Bitmap at a quarter of its size
		bmOptions.inJustDecodeBounds = false;
		// inSampleSize 4 decodes at a quarter of the width and height; for example, a 4000x3000
		// photo becomes 1000x750.
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;
		Bitmap smallbitmap = BitmapFactory.decodeFile(absolutePath, bmOptions);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		// The JPEG bytes at quality 80 replace the full-size file under the same IMAGE_NAME, which
		// keeps its ".png" name.
		smallbitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
		File externalsDirectory = Environment.getExternalStorageDirectory();
		File externalsFilesDirectory = new File(externalsDirectory,
				getString(R.string.app_name));
		if (!externalsFilesDirectory.exists()) {
			externalsFilesDirectory.mkdir();
		}
		File newdirectory = new File(externalsFilesDirectory,
				sharedPreferenceManager.getOperatorName(getActivity()));
		if (!newdirectory.exists()) {
			newdirectory.mkdir();
		}
		FileOutputStream fo;
		try {
			File f = new File(newdirectory, IMAGE_NAME);
			if (!f.exists())
				f.createNewFile();
			// write the bytes in file
			fo = new FileOutputStream(f);
			fo.write(bytes.toByteArray());
			fo.close();

		} catch (Exception e) {
			e.printStackTrace();

			// Runs only when writing the smaller file fails.
			IMAGE_NAME_SMALL = IMAGE_NAME;
		}

		imageView.setImageBitmap(smallbitmap);

	}

	/**
	 * Runs on the connection thread after EOT. It copies temp.dat into DATA_FILE_NAME with the
	 * saved latitude and longitude written over record offsets 998 to 1019, then posts
	 * TRANSFER_DONE.
	 */
	private void addGPSData() {
		int offset = 0;
		int lengthCurrentoffset = 0;

		// Each value gets at least two integer digits and exactly eight decimals. For example,
		// 12.5 and 77.25 give "12.50000000" and "77.25000000", 22 characters in all, which exactly
		// fill the 22 patched bytes.
		DecimalFormat df2 = new DecimalFormat("00.00000000", new DecimalFormatSymbols(Locale.US));
		String latitude = df2.format(Double.parseDouble(sharedPreferenceManager
				.getlatitude(getActivity())));
		String coordinates = latitude
				+ df2.format(Double.parseDouble(sharedPreferenceManager
						.getlongitude(getActivity())));
		// getBytes uses the default charset; the digits, sign and '.' are single bytes, so the
		// byte count equals the char count. US symbols keep '.' whatever the default locale.
		byte[] coordinateBytes = coordinates.getBytes();
		int coordinateLength = coordinateBytes.length;

		try {

			File externalsFilesDirectory = new File(
					Environment.getExternalStorageDirectory(),
					getString(R.string.app_name));
			File newdirectory = new File(externalsFilesDirectory,
					sharedPreferenceManager.getOperatorName(getActivity()));
			if (!newdirectory.exists()) {
				newdirectory.mkdir();
			}
			File tempDatFile = new File(newdirectory, TEMP_DATA_FILE);
			// Without a name yet, build it from the date stored in the record
			if (DATA_FILE_NAME == null) {
				// No photo has been taken, so the name comes from the record itself. The six bytes
				// at offsets 28 to 33 are year, month (1 to 12, made zero-based for Calendar), day,
				// hour, minute and second.
				byte dateByte[] = new byte[6];
				Calendar datefromData = Calendar.getInstance();
				FileInputStream fis = new FileInputStream(tempDatFile);

				fis.skip(28);
				fis.read(dateByte, 0, 6);
				fis.close();
				// The year byte is passed as is, and buildFileRootName keeps only two year digits;
				// for example, a year byte of 24 still gives "24" in the name.
				datefromData.set(dateByte[0], dateByte[1] - 1, dateByte[2],
						dateByte[3], dateByte[4], dateByte[5]);
				COMBINED_FILE_NAME = buildFileRootName(datefromData.getTime());
				createDataFileNames();

			}

			// Every run rewrites this file from temp.dat, so the output always holds the latest
			// transfer.
			File fdat = new File(newdirectory, DATA_FILE_NAME);
			if (!fdat.exists()) {
				fdat.createNewFile();
			}
			FileInputStream in = new FileInputStream(tempDatFile);
			FileOutputStream out = new FileOutputStream(fdat);

			// the read method returns -1 at the end of the file
			int b;
			while ((b = in.read()) != -1) {

				if (coordinateBytes != null) {
					// The 22 positions take the coordinate bytes in order. Longer text, such as a
					// negative or three-digit value, is cut at 22 bytes, and shorter text leaves
					// the original record bytes at the end of the range.
					if (offset >= 998 && offset <= 1019 && coordinateBytes != null) {

						if (lengthCurrentoffset < coordinateLength) {
							b = coordinateBytes[lengthCurrentoffset];
						}
						lengthCurrentoffset++;
					}
				}

				out.write(b);
				offset++;
			}

			in.close();
			out.close();

			// Posted only after the output is closed, so the TRANSFER_DONE handler reads a
			// complete file.
			connectionhandler.obtainMessage(TRANSFER_DONE, -1).sendToTarget();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Blocks until one byte arrives. Callers mask the result with 0xff to get 0 to 255; for
	 * example, (byte)0xFE is -2 and becomes 254.
	 */
	private byte getchar() throws IOException {
		return (byte) (mmInStream.read());
	}

	protected void putchar(int c) throws IOException {
		mmOutStream.write(c);
	}

	// -------------------------Start Sending Header-------------------------

	private void sendPingByte() {
		// Reply to the command byte 0x43. Every reply below starts with 0x01, ends with 0x04 and
		// repeats the command byte that triggered it. Like the sync and operator-name replies, it
		// pauses the reading thread for half a second first.
		if (currentConnectedSocket != null) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			byte[] byteArray = new byte[] { 0x01, 0x02, 0x43, 0x00, 0x04 };

			try {
				for (int i = 0; i < byteArray.length; i++) {
					mmOutStream.write(byteArray[i]);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Reply to the command byte 0x20, made of a fixed three-byte header, the sync text and a
	 * two-byte tail.
	 */
	private void sendSyncByte() {
		if (currentConnectedSocket != null) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			int[] headerbyte = new int[] { 0x01, 0x09, 0x20 };
			byte[] sync = getSyncString(bluetoothDevice.getName()).getBytes();
			int[] tailbyte = new int[] { 0x00, 0x04 };
			try {
				int length = headerbyte.length;
				for (int i = 0; i < length; i++) {
					mmOutStream.write(headerbyte[i]);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				int length = sync.length;
				for (int i = 0; i < length; i++) {
					mmOutStream.write(sync[i]);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				int length = tailbyte.length;
				for (int i = 0; i < length; i++) {
					mmOutStream.write(tailbyte[i]);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Needs a device name of at least four characters. The result is the name's last four
	 * characters followed by the app's versionName; for example, a name ending "ABCD" with version
	 * "1.2" gives "ABCD1.2".
	 */
	private String getSyncString(String bluetoothName) {

		int len = bluetoothName.length();

		String ecuVersion = bluetoothName.substring(len - 4, len);
		PackageInfo pInfo = null;
		try {
			pInfo = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String version = pInfo.versionName;
		return ecuVersion + version;
	}

	

	public Location getLocation() {
		return mLocation;
	}

	/**
	 * Reply to the command byte 0x27, run on its own thread. It switches the reader into transfer
	 * mode, opens an empty temp.dat for the blocks, then sendC asks the device to start sending.
	 */
	private void addjointByte() {
		if (currentConnectedSocket != null) {
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					byte[] byteArray = new byte[] { 0x01, 0x02, 0x27, 0x00,
							0x04 };
					// Set before the reply is written, so the reading loop treats the following
					// bytes as blocks and not as commands.
					isXmodemModeOn = true;

					try {
						int length = byteArray.length;
						for (int i = 0; i < length; i++) {
							mmOutStream.write(byteArray[i]);
						}

					} catch (IOException e) {

						e.printStackTrace();
					}

					try {
						recordFile = createDataFile();
						recordOutputStream = new FileOutputStream(recordFile);
						Log.d("ElreNo", String.valueOf(recordFile.length()));
						Log.d("ElreNo",
								"IS read" + String.valueOf(recordFile.canRead()));
					} catch (IOException e) {
						e.printStackTrace();
					}
					sendC();

				}
			});
			thread.start();
		}

	}

	/**
	 * Reply to the command byte 0x46, written from a separate thread so the reading loop keeps
	 * going.
	 */
	private void handShakeByte() {
		if (currentConnectedSocket != null) {
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					byte[] c = new byte[] { 0x01, 0x03, 0x46, 0x00, 0x00, 0x04 };

					try {
						int length = c.length;
						for (int i = 0; i < length; i++) {
							mmOutStream.write(c[i]);
						}

					} catch (IOException e) {

						e.printStackTrace();
					}

				}
			});
			thread.start();
		    }

	     	}

	/**
	 * Reply to the command byte 0x44. The second header byte is the name's byte count; for
	 * example, "abc" sends 01 03 44 61 62 63 00 04. A count above 127 wraps negative in the byte
	 * cast.
	 */
	private void sendOperatorNameByte() {
		if (currentConnectedSocket != null) {
			byte[] opeName = sharedPreferenceManager
					.getOperatorName(getActivity()).getBytes();
			byte length = (byte) opeName.length;
			byte[] headerbyte = new byte[] { 0x01, length, 0x44 };
			byte[] tailbyte = new byte[] { 0x00, 0x04 };

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				int length2 = headerbyte.length;
				for (int i = 0; i < length2; i++) {
					mmOutStream.write(headerbyte[i]);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

			try {

				int len = opeName.length;
				for (int i = 0; i < len; i++) {
					mmOutStream.write(opeName[i]);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				int len = tailbyte.length;
				for (int i = 0; i < len; i++) {
					mmOutStream.write(tailbyte[i]);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	// -------------------------End Sending
	// Header-------------------------------------------------

	private void sendAck() {

		// Writes one ACK byte (0x06) and flushes, acknowledging each block as it is received.
		if (currentConnectedSocket != null) {

			byte[] b = new byte[] { 0x06 };

			try {
				DataOutputStream dos = new DataOutputStream(mmOutStream);

				dos.write(b);
				dos.flush();

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * The loop runs once, writing a single 0x43 byte; in XMODEM this asks the sender to start in
	 * CRC mode.
	 */
	private void sendC() {
		if (currentConnectedSocket != null) {

			int[] c = new int[] { 0x43 };
			try {
				for (int i = 0; i < c.length; i++) {

					mmOutStream.write(0x43);
					mmOutStream.flush();

				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Sent once the operator has finished or declined photos; it repeats the 0x24 byte of the
	 * command that started the photo step.
	 */
	private void takePhotoByte() {
		if (currentConnectedSocket != null) {

			byte[] takePhotoByte = new byte[] { 0x01, 0x02, 0x24, 0x00, 0x04 };

			try {
				int length = takePhotoByte.length;
				for (int i = 0; i < length; i++) {
					mmOutStream.write(takePhotoByte[i]);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Called on the connection thread, so the dialog and label changes are left to the handler.
	 * MESSAGE_BANNER then shows the follow-the-instructions text.
	 */
	@Override
	public void connectedSuccessful() {
		connectionhandler.obtainMessage(CONNECTIONSUCCESSFUL, -1)
				.sendToTarget();
		connectionhandler.obtainMessage(MESSAGE_BANNER, -1).sendToTarget();

	}

	@Override
	public void connectionFailed() {
		connectionhandler.obtainMessage(CONNECTIONFAILED, -1).sendToTarget();
	}

	

	

	/**
	 * Connects, then stays in a blocking read loop for as long as the socket is connected. Each
	 * byte either answers a command or, in transfer mode, takes part in receiving one 128-byte
	 * block.
	 */
	private class ConnectionThread extends
			AsyncTask<String, Integer, Boolean> {
		private int packetNumberB2;
		private int packetNumberB3;

		@Override
		protected void onPreExecute() {
			 // Skips the plain progress dialog when a reconnect has already put up
			 // customProgressDialog.
			 if(!customProgressDialog.isShowing()){
	                
					dialog.setMessage(getString(R.string.connecting_to) + " " + bluetoothDevice.getName());
					dialog.show();
	                
	                }
			
		}

		@Override
		protected Boolean doInBackground(String... params) {
			if (bluetoothDevice != null) {
				try {
					if (currentConnectedSocket == null) {
						// createRfcommSocket(int) is not part of the public BluetoothDevice API,
						// so it is reached by reflection and asked for channel 1. Any failure here
						// falls to the outer catch and reports connectionFailed.
						currentConnectedSocket = (BluetoothSocket) bluetoothDevice
								.getClass()
								.getMethod("createRfcommSocket",
										new Class[] { int.class })
								.invoke(bluetoothDevice, Integer.valueOf(1));
						currentConnectedSocket.connect();

					} else {
						// After a successful MyTimerTask attempt the socket is already connected
						// and is reused as is.
						if (!currentConnectedSocket.isConnected()) {
							currentConnectedSocket = (BluetoothSocket) bluetoothDevice
									.getClass()
									.getMethod("createRfcommSocket",
											new Class[] { int.class })
									.invoke(bluetoothDevice, Integer.valueOf(1));
							currentConnectedSocket.connect();
						}
					}
					try {
						if (currentConnectedSocket.isConnected()) {
							connectedSuccessful();
							mmInStream = currentConnectedSocket
									.getInputStream();
							mmOutStream = currentConnectedSocket
									.getOutputStream();
							// Block counting restarts for each new connection.
							blockCount = 1;

							try {
							while (currentConnectedSocket.isConnected()) {
						
							byte[] bufferByte1 = new byte[128];

							int character = 0;
							if (mmInStream != null) {
								// read returns one byte as 0 to 255, or -1 at stream end; neither
								// value matches the framing checks or the command bytes.
								character = mmInStream.read();
							}

								if (isXmodemModeOn) {
									connectionhandler.obtainMessage(
											TRANSFER_START, -1).sendToTarget();

									// A block is 0x01, a block number and its complement, 128 data
									// bytes and two trailing bytes. For block 1 the pair is 0x01
									// and 0xFE, which sum to 0xFF.
									if (character == 0x01) {

										packetNumberB2 = getchar() & 0xff;
										packetNumberB3 = getchar() & 0xff;
										int sum = packetNumberB2
												+ packetNumberB3;
										// Only when the pair sums to 0xFF are the data bytes read,
										// acknowledged and appended to temp.dat.
										if (sum == 0xFF) {
											int k = 0;
											while (k < 128) {
												bufferByte1[k] = getchar();
												k++;
											}
											// The two trailing bytes are read so the next read
											// starts at the next frame.
											int checksum1 = getchar();
											int checksum2 = getchar();

											sendAck();

											// Data Read

											try {
												if (!recordFile.exists()) {
													recordFile
															.createNewFile();
												}

												try {
													recordOutputStream.write(
															bufferByte1, 0, 128);
												} catch (FileNotFoundException e) {
												}
											} catch (IOException e) {
											}
											blockCount++;
										}
									} else if (character == EOT) {
										// EOT ends the transfer: the record stream is closed
										// before addGPSData reads temp.dat, and transfer mode is
										// turned off.
										isXmodemModeOn = false;
										recordOutputStream.close();
										// This Function will add GPS DATA  called after the sucessful transfer of file
										addGPSData();

									}
									// In transfer mode no byte is ever treated as a command.
									continue;
								}

								// Command dispatch: each known byte triggers one reply, or for
								// 0x24 the photo prompt, and any other byte is ignored.
								if (character == 0x43) {
									sendPingByte();
								}

								else if (character == 0x20) {
									sendSyncByte();
								} else if (character == 0x24) {
									connectionhandler.obtainMessage(
											TAKE_PHOTO_MESSAGE, -1)
											.sendToTarget();

								} else if (character == 0x27) {
									addjointByte();
								}

								else if (character == 0x44) {
									sendOperatorNameByte();
								}

								else if (character == 0x46) {
									handShakeByte();
								}

						}
							} catch (IOException e) {
								// the link dropped while reading, stop listening
								if (recordOutputStream != null) {
									recordOutputStream.close();
								}
							}
							}

					} catch (IOException e) {
						e.printStackTrace();
					}

				} catch (Exception e) {
					e.printStackTrace();
					connectionFailed();
				}
			}

			// The result is always false; onPostExecute only uses the call to close the dialog.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean response) {
			// Runs on the main thread when the loop ends because the socket is closed or a read
			// fails.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

		}
	}

	/**
	 * Runs on the Timer thread every ten seconds. Each run blocks while trying to connect; on
	 * success it stops the timer and starts a connection task, which reuses the socket just
	 * opened.
	 */
	public class MyTimerTask extends TimerTask {
		public void run() {
			connectionhandler.obtainMessage(RECONNECTING, "")
					.sendToTarget();

			if (deviceConnected()) {
				timer.cancel();
				startConnectionThread();
			} else {

				connectionhandler.obtainMessage(RECONNECT_FAILED, "")
						.sendToTarget();
			}

		}

	}

	/**
	 * Replaces currentConnectedSocket with a new channel-1 socket and returns true only if connect
	 * returns. On failure it closes the new socket and returns false.
	 */
	private boolean deviceConnected() {

		boolean connFlag = false;
		try {
			currentConnectedSocket = (BluetoothSocket) bluetoothDevice
					.getClass()
					.getMethod("createRfcommSocket", new Class[] { int.class })
					.invoke(bluetoothDevice, Integer.valueOf(1));
			currentConnectedSocket.connect();
			connFlag = true;

		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (currentConnectedSocket != null) {
					currentConnectedSocket.close();
				}
			} catch (IOException e1) {
			}

		}
		
		return connFlag;
	}

	/**
	 * True only for a non-null socket that reports connected.
	 */
	public boolean isSocketConnected() {
		return currentConnectedSocket != null
				&& currentConnectedSocket.isConnected();

	}

	

	/**
	 * Closes the socket only while it is connected; a null or closed socket is left alone.
	 */
	public void disconnectSocket() {

		if (currentConnectedSocket != null && currentConnectedSocket.isConnected()) {
			try {
				currentConnectedSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * true starts the blinking animation on the device label, and false stops it.
	 */
	private void startAnimation(boolean start) {
		if (start) {
			deviceNameTextView.startAnimation(animation);
		} else {
			deviceNameTextView.clearAnimation();
		}
	}

	/**
	 * Show and enable the picture button, or grey it out and hide it.
	 * */
	public void enableClickPicture(boolean enables) {
		if (enables) {
			clickPictureButton.setBackgroundResource(R.drawable.click_picture);
			clickPictureButton.setVisibility(View.VISIBLE);
			clickPictureButton.setEnabled(true);
			 // Enabling also saves photo status "yes" and, when one was given, the device name.
			 // Disabling leaves the saved status alone, which TRANSFER_START and the transfer
			 // handler set to "no".
			 sharedPreferenceManager.savePhotoStatus("yes", getActivity());
		
			if(deviceName!=null){
				sharedPreferenceManager.saveDeviceName(deviceName, getActivity());
			}
		}

		else {
			clickPictureButton
					.setBackgroundResource(R.drawable.click_picture_grey);
			clickPictureButton.setVisibility(View.GONE);
			clickPictureButton.setEnabled(false);

		}

	}

	/**
	 * Does no work: onPreExecute only sets keepPinging, doInBackground returns false at once and
	 * onPostExecute is empty.
	 */
	private class AwkAsynctask extends AsyncTask<String, Void, Boolean> {

		boolean keepPinging = false;

		@Override
		protected void onPreExecute() {
			keepPinging = true;
		}

		@Override
		protected Boolean doInBackground(String... params) {

			return false;
		}

		@Override
		protected void onPostExecute(Boolean response) {

		}

	}

	class ConnectionValid implements Runnable{

		@Override
		public void run() {
			// Checks the socket every two seconds until looping is set to false.
			while(looping){
				
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(currentConnectedSocket !=null){
					
					if(!currentConnectedSocket.isConnected()){
						connectionhandler.obtainMessage(CONNECTIONSUCCESSFUL, "Not Connected.").sendToTarget();
						
					}
				}
			}
			
		}
		
		
	}

}
