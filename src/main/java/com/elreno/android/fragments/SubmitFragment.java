/*
 * Shows a captured weld photo and either uploads the weld record at once or stores it for later,
 * depending on connectivity. onCreateView builds file paths under external storage from the
 * fragment arguments. addToWeldRecord then either triggers the hidden submit button, which starts
 * UploadWeldService with those paths as extras, or writes the record to the database and shows an
 * offline notice. Upload results arrive through UploadReciever, where this fragment is registered
 * as listener until it is destroyed. The static ClickPictureFragment.submitType flag decides
 * whether a progress dialog is shown and whether the upload callbacks act, and a 20-second timer
 * may also close the activity.
 */
package com.elreno.android.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.elreno.android.R;
import com.elreno.android.SubmitActivity;
import com.elreno.android.UploadReciever;
import com.elreno.android.UploadWeldService;
import com.elreno.android.database.ElreNoDBHelpper;
import com.elreno.android.utility.SharedPreferenceManager;
import com.elreno.android.utility.UploadListener;
import com.elreno.android.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SubmitFragment extends Fragment implements OnClickListener,
		UploadListener {
	private String mCapturedImagePath;
	private String mCapturedImagePath1, mCapturedImagePath2, mCapturedImagePath3;
	private View rootView;
	private ImageView capturedImageView;
	private Button submitWeld, nextWeld;
	private String recordDataUrl, deviceToken, deviceType, zipname, weldStatus;
	private int weldNumber;
	ElreNoDBHelpper elreNoDBHelpper = null;
	String deviceName = null;
	ArrayList<String> emailList = null;
	UploadReciever uploadReciever = null;
	AlertDialog noticeBuilder = null;
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotifyManager;
	ProgressDialog progressDialog =  null;
	
	int id =1;
	private Handler handler;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_submit, container, false);

		elreNoDBHelpper = ElreNoDBHelpper
				.getInstance(getActivity());
		emailList = new ArrayList<String>();
		uploadReciever = UploadReciever.getInstance();
		// Routes upload callbacks to this instance; onDestroy removes the registration again.
		uploadReciever.setUploadListener(this);
		elreNoDBHelpper.readEmail(emailList);

		capturedImageView = (ImageView) rootView
				.findViewById(R.id.capturedImageView);
		submitWeld = (Button) rootView.findViewById(R.id.submit_weld);
		submitWeld.setVisibility(View.GONE);
		submitWeld.setOnClickListener(this);
		nextWeld = (Button) rootView.findViewById(R.id.next_weld);
		nextWeld.setOnClickListener(this);
		deviceName=getArguments().getString("devicename");

		// Each photo path is set only when its argument is present, in the form external storage /
		// app name / operator name / file name. Absent photos stay null and are passed on as null.
		if (getArguments().getString("photourl") != null) {
			mCapturedImagePath = Environment.getExternalStorageDirectory() + "/"
					+ getString(R.string.app_name) + "/"
					+ SharedPreferenceManager.getOperatorName(getActivity()) + "/"
					+ getArguments().getString("photourl");
		}
		if(getArguments().getString("photourl1") != null){
			mCapturedImagePath1 = Environment.getExternalStorageDirectory() + "/"
					+ getString(R.string.app_name) + "/"
					+ SharedPreferenceManager.getOperatorName(getActivity()) + "/"
					+ getArguments().getString("photourl1");
		}
		if(getArguments().getString("photourl2") != null){
			mCapturedImagePath2 = Environment.getExternalStorageDirectory() + "/"
					+ getString(R.string.app_name) + "/"
					+ SharedPreferenceManager.getOperatorName(getActivity()) + "/"
					+ getArguments().getString("photourl2");
		}
		if(getArguments().getString("photourl3") != null){
			mCapturedImagePath3 = Environment.getExternalStorageDirectory() + "/"
					+ getString(R.string.app_name) + "/"
					+ SharedPreferenceManager.getOperatorName(getActivity()) + "/"
					+ getArguments().getString("photourl3");
		}
		if (getArguments().getString("zipname") != null) {
			zipname=getArguments().getString("zipname");
		}
		if(getArguments().getString("weldstatus") != null){
			weldStatus = getArguments().getString("weldstatus");
		}
		if(getArguments().getString("weldnumber") != null){
			// Integer.parseInt throws NumberFormatException if the argument is not a whole number;
			// when the argument is absent, weldNumber stays 0.
			weldNumber =  Integer.parseInt(getArguments().getString("weldnumber"));
		}
		// Unlike the photo paths, the record path is built whether or not its argument is present.
		recordDataUrl = Environment.getExternalStorageDirectory() + "/"
				+ getString(R.string.app_name) + "/"
				+ SharedPreferenceManager.getOperatorName(getActivity()) + "/"
				+ getArguments().getString("weldrecordurl");
		
		

		// Runs the submit-or-store step before the image is decoded, so the upload service may
		// already be started when setPic runs.
		addToWeldRecord();

		setPic(capturedImageView, mCapturedImagePath);
		handler = new Handler();
		// After 20000 ms (20 seconds), unless the timer-check preference equals "2", any open
		// offline notice is dismissed and the activity finishes. The toast is shown either way,
		// and any exception is printed and swallowed.
		handler.postDelayed(new Runnable() {
			public void run() {
				try {
					if (!"2".equals(SharedPreferenceManager.getTimerCheck(getActivity()))) {
						if (noticeBuilder != null && noticeBuilder.isShowing()){
							
							noticeBuilder.dismiss();
						}
						getActivity().finish();
					}
					Toast.makeText(getActivity(), "20 Seconds Completed",
							Toast.LENGTH_SHORT).show();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 20000);
		return rootView;
	}

	public void addToWeldRecord() {
		if (Utility.isConnected(getActivity())) {
			ClickPictureFragment.submitType = 1;
			// performClick runs onClick even though the button is GONE, so the upload starts
			// without user input.
			submitWeld.performClick();			
		} else {
			// The weld is stored only when both the main photo path and the record path exist;
			// location values come from preferences, and saveDATA is called after addWeld.
			if (mCapturedImagePath != null && recordDataUrl != null) {
				elreNoDBHelpper.addWeld(
						SharedPreferenceManager.getOperatorName(getActivity()),
						mCapturedImagePath, mCapturedImagePath1, mCapturedImagePath2, mCapturedImagePath3, recordDataUrl, deviceName, weldStatus,
						SharedPreferenceManager.getlatitude(getActivity()),
						SharedPreferenceManager.getlongitude(getActivity()), 0, weldNumber, zipname);
				elreNoDBHelpper.saveDATA();
			}
			noticeBuilder = new AlertDialog.Builder(getActivity())
					.create();
			// The notice cannot be cancelled; its OK button finishes the activity, and the timer
			// may also do so.
			noticeBuilder.setCancelable(false);
			noticeBuilder.setMessage(getString(R.string.internet_connection_is_not_availble) + " " + getString(R.string.you_can_uplaod_it_later));
			noticeBuilder.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							getActivity().finish();
						}
					});
			noticeBuilder.show();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.submit_weld) {

			// The progress dialog appears only when submitType is 1, which addToWeldRecord sets;
			// the upload callbacks below dismiss it.
			if (ClickPictureFragment.submitType == 1) {
				progressDialog=new ProgressDialog(getActivity());
				progressDialog.setTitle(getString(R.string.app_name));
				progressDialog.setMessage(getString(R.string.uploading_weld_record_pls_wait));
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			Intent i = new Intent(getActivity(), UploadWeldService.class);
			i.putExtra("mCapturedImagePath", mCapturedImagePath);
			i.putExtra("mCapturedImagePath1", mCapturedImagePath1);
			i.putExtra("mCapturedImagePath2", mCapturedImagePath2);
			i.putExtra("mCapturedImagePath3", mCapturedImagePath3);
			i.putExtra("recordDataUrl", recordDataUrl);
			i.putExtra("deviceName", deviceName);
			i.putExtra("zipname", zipname);
			i.putExtra("createddate", getCurrentDate());
			i.putExtra("devicetype", "android");
			i.putExtra("weldstatus", weldStatus);
			// Every extra is a String except id, which is an int.
			i.putExtra("weldnumber", String.valueOf(weldNumber));
			i.putExtra("id", -1);
			
			// startService returns at once, so the progress dialog stays up until an upload
			// callback dismisses it.
			getActivity().startService(i);
		} else if (v.getId() == R.id.next_weld) {
			((SubmitActivity) getActivity()).onfinish();
		}
	}

	public static void setPic(ImageView imageView, String path) {
		// decodeFile loads the full-size image and returns null when the file cannot be decoded,
		// in which case the view shows no image.
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		imageView.setImageBitmap(bitmap);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			// Removing the pending timer keeps it from finishing the activity or showing a toast
			// after the fragment is gone.
			handler.removeCallbacksAndMessages(null);
		}
		// The listener is cleared only if it is still this instance, so a listener registered
		// later by another fragment is left in place.
		if (UploadReciever.getInstance().getUpLoadListener() == this) {
			UploadReciever.getInstance().setUploadListener(null);
		}
	}

	@Override
	public void onUploadFinish() {
		// Acts only when an automatic submit showed the progress dialog and it is still showing:
		// the dialog is dismissed and the activity finishes.
		if (ClickPictureFragment.submitType == 1) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				ClickPictureFragment.submitType = 1;
				getActivity().finish();
			}
		}
	}

	@Override
	public void onUploadFailed() {
		// On failure the dialog is dismissed, but the activity stays open.
		if (ClickPictureFragment.submitType == 1) {
			
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				ClickPictureFragment.submitType = 1;
			}
		}
	}
	private String getCurrentDate() {
        // Formats the current time in the device's default locale and time zone as the abbreviated
        // day name, abbreviated month, day, four-digit year and 24-hour hours:minutes.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd yyyy HH:mm");
        return dateFormat.format(new Date());
    }

}
