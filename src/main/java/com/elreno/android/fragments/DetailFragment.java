/*
 * Shows one saved weld record that arrives through fragment arguments and lets the user upload it
 * again. onCreateView copies the argument values into fields, fills the labels and decodes the
 * main photo. Tapping the submit layout while online opens a progress dialog and starts
 * UploadWeldService, passing those same values as intent extras. The fragment registers itself on
 * the shared UploadReciever so that onUploadFinish or onUploadFailed can close that dialog.
 * onDestroy unregisters it only while it is still the current listener.
 */
package com.elreno.android.fragments;

import android.app.Fragment;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elreno.android.R;
import com.elreno.android.UploadReciever;
import com.elreno.android.UploadWeldService;
import com.elreno.android.utility.UploadListener;
import com.elreno.android.utils.Utility;

import java.util.ArrayList;

public class DetailFragment extends Fragment implements View.OnClickListener, UploadListener {
    private View rootView = null;

    private ImageView capturedImageView = null;

    private TextView  dateValueTextView = null;

    private TextView weldNumberTextView = null;
    private TextView tvOperatorName = null;
    private TextView tvModule = null;
    private TextView sentTextView = null;

    private RelativeLayout submitLayout = null;

    private String deviceName = "";
    private String weldNumber = "";
    private String mCapturedImagePath = null;
    private String recordDataUrl = "";
    private String mLatitute = "";
    private String mLongitute = "";
    UploadReciever uploadReciever = null;
    ArrayList<String> emailList = null;
    private String mCreatedDate = "";
    private String mCapturedImagePath1 = null;
    private String mCapturedImagePath2 = null;
    private String mCapturedImagePath3 = null;
    int notId = 1;
    private int id = 0;
    private int isSent = 0;
    private String weldStatus = "";
    private String zipname = "";
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;
    ProgressDialog progressDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_detail, container, false);
        emailList = new ArrayList<>();
        uploadReciever = UploadReciever.getInstance();
        // Setting the listener here replaces any earlier one, so upload callbacks go to the most
        // recently created detail fragment.
        uploadReciever.setUploadListener(this);

        capturedImageView = (ImageView) rootView.findViewById(R.id.capturedImageView);
        weldNumberTextView = (TextView) rootView.findViewById(R.id.deviceNameTextView);
        sentTextView = (TextView) rootView.findViewById(R.id.sent_status);
        dateValueTextView = (TextView) rootView.findViewById(R.id.date_value);
        submitLayout = (RelativeLayout) rootView.findViewById(R.id.submitLayout);
        tvOperatorName = (TextView) rootView.findViewById(R.id.operator_value);
        tvModule = (TextView) rootView.findViewById(R.id.module_value);

        submitLayout.setOnClickListener(this);

        // getArguments must not be null here; a fragment created without a bundle throws on this
        // first read.
        deviceName = getArguments().getString("devicename");

        weldNumber = getArguments().getString("weldnumber");

        weldNumberTextView.setText("Weld Number:"+weldNumber);
        tvOperatorName.setText(getArguments().getString("operatorname"));
        // The module label is filled from the "devicename" argument, the same value held in
        // deviceName.
        tvModule.setText(getArguments().getString("devicename"));
        dateValueTextView.setText(getArguments().getString("createddate"));

        mCreatedDate = getArguments().getString("createddate");

        mCapturedImagePath = getArguments().getString("photourl");
        mCapturedImagePath1 = getArguments().getString("photourl1");
        mCapturedImagePath2 = getArguments().getString("photourl2");
        mCapturedImagePath3 = getArguments().getString("photourl3");
        recordDataUrl = getArguments().getString("weldrecordurl");
        mLatitute = getArguments().getString("latitute");
        mLongitute = getArguments().getString("longitute");
        weldStatus = getArguments().getString("weldstatus");
        // Bundle.getInt returns 0 for a missing key, so a record without "id" or "sent" reads as
        // id 0 and not sent.
        id = getArguments().getInt("id");
        isSent = getArguments().getInt("sent");
        // The zip name is the photo file name without its ".png" extension
        zipname = mCapturedImagePath.substring(mCapturedImagePath.lastIndexOf("/")+1);
        // For example, "/pictures/weld_12.png" becomes "weld_12". replace removes every ".png" in
        // the name, not only the ending, and a null "photourl" throws at the substring call above.
        zipname = zipname.replace(".png","");

        setPic(capturedImageView, mCapturedImagePath);

        // Only 1 and 0 are mapped; any other value leaves the label text from the layout.
        if(isSent == 1){
            sentTextView.setText(getActivity().getString(R.string.sent));
        }else if(isSent == 0){
            sentTextView.setText(getActivity().getString(R.string.not_sent));
        }

        return rootView;
    }

    /**
     * Decodes the file at full size with default options, without scaling. If decoding fails,
     * decodeFile returns null and the image view is left empty.
     */
    public static void setPic(ImageView imageView, String photoPath) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();

        Bitmap bitmap = BitmapFactory.decodeFile(photoPath, bmOptions);
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void onClick(View view) {

        // submitLayout is the only view given this listener, so matching its id selects the upload
        // action.
        if (submitLayout.getId() == view.getId()) {

            // When offline, only a toast is shown and no service is started.
            if(Utility.isConnected(getActivity())) {

                // The dialog stays open until the receiver calls onUploadFinish or onUploadFailed
                // on this fragment.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle(getString(R.string.app_name));
                progressDialog.setMessage(getString(R.string.uploading_weld_record_pls_wait));
                progressDialog.show();

                // The extra key strings are the contract with UploadWeldService; renaming one here
                // without changing the service side loses that value.
                Intent intent = new Intent(getActivity(),UploadWeldService.class);
                intent.putExtra("mCapturedImagePath",mCapturedImagePath);
                intent.putExtra("recordDataUrl",recordDataUrl);
                intent.putExtra("deviceName",deviceName);
                intent.putExtra("zipname",zipname);
                intent.putExtra("mCapturedImagePath1",mCapturedImagePath1);
                intent.putExtra("mCapturedImagePath2",mCapturedImagePath2);
                intent.putExtra("mCapturedImagePath3",mCapturedImagePath3);
                intent.putExtra("weldstatus",weldStatus);
                intent.putExtra("createddate",mCreatedDate);
                intent.putExtra("latitute",mLatitute);
                intent.putExtra("longitute",mLongitute);
                intent.putExtra("weldnumber",weldNumber);
                intent.putExtra("id",id);
                getActivity().startService(intent);
            }else {
                Toast.makeText(getActivity(),getString(R.string.internet_connection_is_not_availble),Toast.LENGTH_LONG).show();
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The check stops a newer fragment's registration from being cleared when an older
        // fragment is destroyed.
        if (UploadReciever.getInstance().getUpLoadListener() == this) {
            UploadReciever.getInstance().setUploadListener(null);
        }
    }

    @Override
    public void onUploadFinish() {
        // The null check covers a callback that arrives when this fragment never opened a dialog.
        if(progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    @Override
    public void onUploadFailed() {
        if(progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }
}
