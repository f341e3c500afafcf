/*
 * Runs on the IntentService worker thread. It reads a weld record's image paths, record file and
 * metadata from the intent, falling back to saved preferences for zip name, date and location. It
 * then zips those files into a .czip under external storage and posts the archive with e-mail
 * addresses to the upload URL. A JSON reply with status "success" marks a resent row as sent or
 * stores a new weld as sent; any other reply, or an exception, keeps a new weld stored as not
 * sent. Results reach the user and any upload listener through Runnables posted 100 ms later on a
 * Handler. onHandleIntent fills the fields that createZip and createZipFile read, so it must run
 * before them.
 */
package com.elreno.android;

import android.app.AlertDialog;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.elreno.android.database.ElreNoDBHelpper;
import com.elreno.android.utility.Compress;
import com.elreno.android.utility.SharedPreferenceManager;
import com.elreno.android.utils.Utility;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UploadWeldService extends IntentService {
    /**
     * Shared database helper, used for the offline store, the e-mail list, and the sent and
     * not-sent rows.
     */
    ElreNoDBHelpper elreNoDBHelpper = null;
    /**
     * Replaced by a new empty list on each intent and filled by readEmail just before the upload.
     */
    ArrayList<String> emailList = null;
    private String mCreatedDate;
    private String mLatitute;
    private String mLongitute;
    /**
     * Has no preference fallback, so without the extra it keeps the value from an earlier intent
     * on this instance, or stays null.
     */
    private String weldStatus;
    Handler handler = null;
    /**
     * Set to "2" and saved only after a successful resend of a stored weld.
     */
    private String timerCheck;
    private SharedPreferenceManager sharedPreferenceManager;
    int id = 1;
    /**
     * Base name of the archive; createZipFile appends ".czip".
     */
    private String zipname;
    private int weldNumber;
 
    /**
     * Constructor for service
     */
    public UploadWeldService() {
        // The name given here is the name of the worker thread that runs onHandleIntent.
        super("ElreNo");
        elreNoDBHelpper = ElreNoDBHelpper.getInstance(this);
        sharedPreferenceManager = SharedPreferenceManager.getInstance();
        // Field initializers run before this constructor body, so call is already set even though
        // it is declared further down. The service is built on the main thread, so this Handler
        // posts to the main looper.
        handler = new Handler(call);
    }

    /**
     * Callback that shows a toast with the upload result
     */
    Handler.Callback call = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // A what of 23 shows the success toast; any other what shows the failure toast.
            if (msg.what == 23) {
                Toast.makeText(UploadWeldService.this, getString(R.string.uploading_file_report), Toast.LENGTH_SHORT).show();

            } else {
                Toast.makeText(UploadWeldService.this, getString(R.string.failed_to_upload_file), Toast.LENGTH_SHORT).show();
            }

            // Returning false also passes the message on to the Handler's own handleMessage, which
            // does nothing for a plain Handler.
            return false;
        }
    };
 
    String ZIP_FILE_NAME = null;
    private String deviceToken;
    private String deviceType;

    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each path stays null when its extra is absent; createZip uses these nulls to choose how
        // many files go into the archive.
        String capturedImage1Path = null, capturedImage2Path1 = null, capturedImage3Path2 = null, capturedImage4Path3 = null;
        emailList = new ArrayList<String>();
        // take values from the intent, falling back to the saved preferences
        if (intent.getStringExtra("mCapturedImagePath") != null) {
            capturedImage1Path = intent.getStringExtra("mCapturedImagePath");
        }
        if (intent.getStringExtra("mCapturedImagePath1") != null) {
            capturedImage2Path1 = intent.getStringExtra("mCapturedImagePath1");
        }
        if (intent.getStringExtra("mCapturedImagePath2") != null) {
            capturedImage3Path2 = intent.getStringExtra("mCapturedImagePath2");
        }
        if (intent.getStringExtra("mCapturedImagePath3") != null) {
            capturedImage4Path3 = intent.getStringExtra("mCapturedImagePath3");
        }
        if (intent.getStringExtra("zipname") != null) {
            zipname = intent.getStringExtra("zipname");
        }else{
            zipname = sharedPreferenceManager.getZipfilename(getApplicationContext());
        }
        if (intent.getStringExtra("weldstatus") != null) {
            weldStatus = intent.getStringExtra("weldstatus");
        }
        if (intent.getStringExtra("createddate") != null) {
            mCreatedDate = intent.getStringExtra("createddate");
        }else{
            mCreatedDate = sharedPreferenceManager.getdatetime(getApplicationContext());
        }
        if (intent.getStringExtra("latitute") != null) {
            mLatitute = intent.getStringExtra("latitute");
        }else{
            mLatitute = sharedPreferenceManager.getlatitude(getApplicationContext());
        }
        if (intent.getStringExtra("longitute") != null) {
            mLongitute = intent.getStringExtra("longitute");
        }else{
            mLongitute = sharedPreferenceManager.getlongitude(getApplicationContext());
        }
        String textFilePath = intent.getStringExtra("recordDataUrl");
        String deviceName = intent.getStringExtra("deviceName");
        // -1 means a new weld with no database row yet; any other value is the id of a stored row
        // being resent.
        int weldRecordId = intent.getIntExtra("id",-1);

        String weldnumber = intent.getStringExtra("weldnumber");
        // A missing or non-numeric weldnumber throws NumberFormatException here, before anything
        // is stored or zipped.
        weldNumber = Integer.parseInt(weldnumber);

        // save in db when not connected internet
        if (!Utility.isConnected(getApplicationContext())) {
            // Offline, a weld with a first image is stored with flag 0 (not sent), using the
            // preference location rather than mLatitute and mLongitute. The zip and upload are
            // still attempted afterwards.
            if(capturedImage1Path!=null) {
                elreNoDBHelpper.addWeld(sharedPreferenceManager.getOperatorName(getApplicationContext()), capturedImage1Path, capturedImage2Path1, capturedImage3Path2, capturedImage4Path3, textFilePath, deviceName, weldStatus, sharedPreferenceManager.getlatitude(getApplicationContext()), sharedPreferenceManager.getlongitude(getApplicationContext()), 0, weldNumber, zipname);
                elreNoDBHelpper.saveDATA();
            }
        }
        //Calling the method for zipping the data
        createZip(deviceName,weldRecordId,capturedImage1Path,capturedImage2Path1,capturedImage3Path2,capturedImage4Path3,textFilePath);

    }

    /**
     * Zips the captured images and the record data file and uploads the archive.
     *
     * @param deviceName name of the device
     * @param weldRecordId id of a stored weld record, or -1 for a new one
     * @param textFilePath record data file path
     */
    public void createZip(String deviceName,int weldRecordId,String capturedImage1Path, String capturedImage2Path1, String capturedImage3Path2, String capturedImage4Path3, String textFilePath) {
        // Only builds the path and its parent directories; Compress writes the archive itself.
        final File file = createZipFile();
        final String dirPath = file.getAbsolutePath();

        String[] filesToAdd = null;
        // The highest-numbered non-null image picks the branch, and every lower slot is included
        // even when null. Example: images 1 and 3 set, 2 and 4 null gives {image1, null, image3,
        // textFilePath}.
        if(capturedImage4Path3!=null){
            filesToAdd = new String[]{capturedImage1Path,capturedImage2Path1, capturedImage3Path2,capturedImage4Path3, textFilePath};                                  //array of files to be added
        }else if(capturedImage3Path2!=null){
            filesToAdd = new String[]{capturedImage1Path, capturedImage2Path1, capturedImage3Path2, textFilePath};
        }else if(capturedImage2Path1!=null){
            filesToAdd = new String[]{capturedImage1Path,capturedImage2Path1, textFilePath};
        }else if(capturedImage1Path!=null){
            filesToAdd = new String[]{capturedImage1Path,textFilePath};
        }else{
            filesToAdd = new String[]{textFilePath};
        }

        Compress mycompress = new Compress(filesToAdd, dirPath);
        int result = mycompress.zip();
        // A zip result of 0 is taken as success; any other value skips the upload and only shows
        // the failure toast.
        if (result == 0) {

//Read the email list for email platform
            elreNoDBHelpper.readEmail(emailList);
            // The client is shut down after the try block, whether the upload succeeded, was
            // refused or threw.
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost post = new HttpPost(getString(R.string.weld_record_upload_url));
            try {

                MultipartEntity multiPartContent = new MultipartEntity();
                // The supervisor always takes email_1, and stored addresses follow from email_2.
                // Example: two stored addresses are sent as email_2 and email_3.
                multiPartContent.addPart("email_1", new StringBody(sharedPreferenceManager.getSupervisorEmail(this)));
                for (int i = 0; i < emailList.size(); i++) {
                    multiPartContent.addPart("email_" + (i + 2), new StringBody(emailList.get(i)));
                }
                multiPartContent.addPart("operator_name", new StringBody(sharedPreferenceManager.getOperatorName(this)));
                // The serial number is a fixed literal, not a value read from the device.
                multiPartContent.addPart("serial_number", new StringBody("Hello"));
                multiPartContent.addPart("weld_status", new StringBody(weldStatus));
                multiPartContent.addPart("date_time", new StringBody(mCreatedDate));
                multiPartContent.addPart("latitude", new StringBody(mLatitute));
                multiPartContent.addPart("longitude", new StringBody(mLongitute));
                // The stored FCM token goes with the record; device_type on the next line is
                // always the literal "android".
                multiPartContent.addPart("device_token", new StringBody(sharedPreferenceManager.getFcmToken(this)));
                multiPartContent.addPart("device_type", new StringBody("android"));
                multiPartContent.addPart("weld_number", new StringBody(Integer.toString(weldNumber)));
 //Add file
                FileBody zipFileBody = new FileBody(new File(dirPath));
                // The part is read from the archive at dirPath, which the zip step above has just
                // written.
                multiPartContent.addPart("file", zipFileBody);

                post.setEntity(multiPartContent);

//Get response from server
                HttpResponse response = httpClient.execute(post);
                HttpEntity resEntityPost = response.getEntity();

                // Reads the whole response body as text so it can be parsed as JSON.
                String responseText = EntityUtils.toString(resEntityPost);

                // A non-JSON body or a body without "status" throws, and the catch below reports
                // either as a failed upload.
                JSONObject jsonObject = new JSONObject(responseText);
                final AlertDialog.Builder alertDBuilder = new AlertDialog.Builder(UploadWeldService.this);
//check for status code
                if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                    alertDBuilder.setMessage(getString(R.string.uploading_file_report));
                    // Database changes and listener calls on success need both a first image and a
                    // record file; without them a success leaves no trace.
                    if (capturedImage1Path != null && textFilePath != null) {
                        if(weldRecordId!=-1){
                            // Marks the existing row as sent; saveDATA follows each database
                            // change in this class.
                            elreNoDBHelpper.updateWeld(weldRecordId);
                            elreNoDBHelpper.saveDATA();
                            // Toasts and listener calls are posted to the main-thread handler,
                            // because this worker thread has no looper of its own.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (UploadReciever.getInstance().getUpLoadListener() != null)
                                        UploadReciever.getInstance().getUpLoadListener().onUploadFinish();
                                    Toast.makeText(UploadWeldService.this, getString(R.string.uploading_file_report), Toast.LENGTH_SHORT).show();
                                    timerCheck = "2";
                                    sharedPreferenceManager.saveTimerCheck(timerCheck, getApplicationContext());

                                }
                            }, 100);
                        }else{
                            //  db data added into database
                            elreNoDBHelpper.addWeld(sharedPreferenceManager.getOperatorName(getApplicationContext()), capturedImage1Path, capturedImage2Path1, capturedImage3Path2, capturedImage4Path3, textFilePath, deviceName, weldStatus, sharedPreferenceManager.getlatitude(getApplicationContext()), sharedPreferenceManager.getlongitude(getApplicationContext()), 1, weldNumber, zipname);
                            // The addWeld above stores the new weld with flag 1 (sent); the
                            // failure paths use 0 (not sent).
                            elreNoDBHelpper.saveDATA();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (UploadReciever.getInstance().getUpLoadListener() != null)
                                        UploadReciever.getInstance().getUpLoadListener().onUploadFinish();
                                    Toast.makeText(UploadWeldService.this, getString(R.string.uploading_file_report), Toast.LENGTH_SHORT).show();
                                }
                            }, 100);
                        }
                    }
                } else {

                    // A refused upload changes the database only when a first image and record
                    // file exist, the same guard as on success.
                    if (capturedImage1Path != null && textFilePath != null) {

                        if(weldRecordId!=-1){
                            // A refused resend leaves the stored row not sent.
                            postUploadFailed();
                        }else {

                            // A new weld the server refused is kept as not sent so it can be
                            // resent later with its row id.
                            elreNoDBHelpper.addWeld(sharedPreferenceManager.getOperatorName(getApplicationContext()), capturedImage1Path, capturedImage2Path1, capturedImage3Path2, capturedImage4Path3, textFilePath, deviceName, weldStatus, sharedPreferenceManager.getlatitude(getApplicationContext()), sharedPreferenceManager.getlongitude(getApplicationContext()), 0, weldNumber, zipname);
                            elreNoDBHelpper.saveDATA();
                            postUploadFailed();
                        }
                    }

                    alertDBuilder.setMessage(getString(R.string.failed_to_upload_file));



                }

            } catch (Exception e) {
                e.printStackTrace();
                // A network error or unreadable reply is a failed upload: a new weld is kept not
                // sent, unless the offline branch of onHandleIntent has stored it already.
                if (capturedImage1Path != null && textFilePath != null) {
                    if (weldRecordId == -1 && Utility.isConnected(getApplicationContext())) {
                        elreNoDBHelpper.addWeld(sharedPreferenceManager.getOperatorName(getApplicationContext()), capturedImage1Path, capturedImage2Path1, capturedImage3Path2, capturedImage4Path3, textFilePath, deviceName, weldStatus, sharedPreferenceManager.getlatitude(getApplicationContext()), sharedPreferenceManager.getlongitude(getApplicationContext()), 0, weldNumber, zipname);
                        elreNoDBHelpper.saveDATA();
                    }
                    // Called once per caught failure, whichever database branch ran.
                    postUploadFailed();
                }
            }
            // Releases the client's connections once the response or the failure has been handled.
            httpClient.getConnectionManager().shutdown();

        }else{
            // A failed zip only shows a toast: nothing is stored here and no listener is told. An
            // offline weld was already stored in onHandleIntent.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(UploadWeldService.this, getString(R.string.failed_to_upload_file), Toast.LENGTH_SHORT).show();
                }
            }, 100);
        }
    }

    /**
     * Tells the listener, if any, and the user that the upload failed, on the main-thread handler
     * after 100 ms.
     */
    private void postUploadFailed() {
        // Delayed by 100 ms, matching the success paths.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (UploadReciever.getInstance().getUpLoadListener() != null)
                    UploadReciever.getInstance().getUpLoadListener().onUploadFailed();
                Toast.makeText(UploadWeldService.this, getString(R.string.failed_to_upload_file), Toast.LENGTH_SHORT).show();
            }
        }, 100);
    }

    /**
     * create a directory and specific file
     *
     */
    private File createZipFile() {

        // With a null zipname, string concatenation gives "null.czip".
        ZIP_FILE_NAME = zipname + ".czip";
        File externalStorage = Environment.getExternalStorageDirectory();
        String appName = getString(R.string.app_name);
        File appDirectory = new File(externalStorage, appName);

        if (!appDirectory.exists()) {
            // mkdir creates a single level and its result is ignored, so the operator directory
            // below depends on this one existing.
            appDirectory.mkdir();
        }
        String operatorName = sharedPreferenceManager.getOperatorName(getApplicationContext());
        // The operator name from preferences becomes a subdirectory, so each operator's archives
        // are kept apart.
        File operatorDirectory = new File(appDirectory, operatorName);
        if (!operatorDirectory.exists()) {
            operatorDirectory.mkdir();
        }
        // A zip with the same name overwrites or merges with the archive already at this path,
        // depending on Compress.
        File zipFile = new File(operatorDirectory, ZIP_FILE_NAME);

        return zipFile;
    }
}
