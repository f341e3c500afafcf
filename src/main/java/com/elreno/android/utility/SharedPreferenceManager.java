/*
 * Persists small user and device settings in Android SharedPreferences, one value per setting.
 * Most settings get their own private preferences file whose name equals the key constant. Each
 * save method opens that file, writes one value through an editor and calls commit, and the
 * matching static getter opens the same file and reads the same key with a fallback default.
 * Saving goes through the lazily created single instance, while reading needs no instance because
 * every getter is static. The domain name shares the storage-status file, and a few settings use a
 * key string that differs from their file name.
 */
package com.elreno.android.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceManager {

    /**
     * Created on the first getInstance call; the class keeps no other state, so the instance only
     * gives access to the non-static save methods.
     */
    private static SharedPreferenceManager manager = null;

    /**
     * File name for the captured image path; the key inside it, "image_path", is a literal rather
     * than a constant.
     */
    static final String INFO = "UserInfo";
    /**
     * Most constants below serve as both the preferences file name and the key inside that file,
     * so renaming one moves the data to a new file and leaves any previously saved value unread.
     */
    static final String SUPERVISOR_PIN = "supervisorPin";
    static final String OPERATOR_PIN = "operatorPin";
    static final String OPERATOR_NAME = "operatorName";
    static final String SUPERVISOR_EMAIL = "supervisorEmail";
    static final String OPERATOR_STATUS = "operatorStatus";
    static final String STORAGE_STATUS = "storageStatus";
    static final String DEVICE_NAME = "devicename";
    static final String PHOTO_STATUS = "photostatus";
    /**
     * Names only the file for the timer check; the key written inside it is the literal
     * "timerCheck", which differs in case.
     */
    static final String TIMER_CHECK = "timercheck";
    static final String WELD_STATUS = "weldstatus";
    /**
     * Names only the file for the token; the token itself is stored under the literal key
     * "device_token".
     */
    static final String DEVICE_TOKEN = "devicetoken";
    static final String ZIP_FILE_NAME = "zipfilename";
    static final String LONGITUDE = "longitude";
    static final String LATITUDE = "latitude";
    static final String DATE_TIME = "datetime";

    /**
     * Private so that callers obtain the object through getInstance instead of constructing their
     * own.
     */
    private SharedPreferenceManager() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static SharedPreferenceManager getInstance() {
        if (manager == null) {
            manager = new SharedPreferenceManager();
        }
        return manager;
    }

    /**
     * Opens only the INFO file, which holds just the image path. The other settings are in
     * separate files and cannot be reached through this object.
     */
    public SharedPreferences getSharedPrefernces(Context context) {
        // MODE_PRIVATE limits the file to this app; the returned object reads and writes the same
        // data as the image-path methods.
        return context.getSharedPreferences(INFO, Context.MODE_PRIVATE);
    }


    public void saveCapturedImagePath(String paths,
                                      Context mContext) {
        // commit writes synchronously before returning; its boolean success result is not checked,
        // so the caller gets no signal if the write did not persist.
        SharedPreferences pf = mContext.getSharedPreferences(
                INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pf.edit();
        edit.putString("image_path", paths);
        edit.commit();
    }

    /**
     * Static like every getter here, so it can be called without getInstance.
     */
    public static String getCapturedImagePath(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                INFO, Context.MODE_PRIVATE);
        // Returns the empty string when no path was saved, so callers must test for "" rather than
        // null.
        String value = pref.getString("image_path", "");
        return value;
    }

    // supervisor pin

    public void saveSupervisorPin(String supervisorPin,
                                  Context mContext) {
        SharedPreferences pf = mContext.getSharedPreferences(
                SUPERVISOR_PIN, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pf.edit();
        edit.putString(SUPERVISOR_PIN, supervisorPin);
        edit.commit();
    }

    public static String getSupervisorPin(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                SUPERVISOR_PIN, Context.MODE_PRIVATE);
        // Before the first save this getter returns a fixed built-in value instead of an empty
        // string; saving any pin, including "", replaces it.
        String value = pref.getString(SUPERVISOR_PIN, "2904");
        return value;
    }

    //  operator pin

    public void saveOperatorPin(String operatorPin,
                                Context mContext) {
        SharedPreferences pf = mContext.getSharedPreferences(
                OPERATOR_PIN, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pf.edit();
        edit.putString(OPERATOR_PIN, operatorPin);
        edit.commit();
    }

    public static String getOperatorPin(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                OPERATOR_PIN, Context.MODE_PRIVATE);
        // Unlike the supervisor pin, the operator pin falls back to "" until one is saved.
        String value = pref.getString(OPERATOR_PIN, "");
        return value;
    }

    // operator name
    public void saveOperatorName(String operatorName,
                                 Context mContext) {
        SharedPreferences pf = mContext.getSharedPreferences(
                OPERATOR_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pf.edit();
        edit.putString(OPERATOR_NAME, operatorName);
        edit.commit();
    }

    public static String getOperatorName(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                OPERATOR_NAME, Context.MODE_PRIVATE);
        // Returns "" until a name has been saved.
        String value = pref.getString(OPERATOR_NAME, "");
        return value;
    }

    // supervisor email id
    public void saveSupervisorEmail(String supervisorEmail,
                                    Context mContext) {
        SharedPreferences pf = mContext.getSharedPreferences(
                SUPERVISOR_EMAIL, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pf.edit();
        edit.putString(SUPERVISOR_EMAIL, supervisorEmail);
        edit.commit();
    }

    public static String getSupervisorEmail(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                SUPERVISOR_EMAIL, Context.MODE_PRIVATE);
        String value = pref.getString(SUPERVISOR_EMAIL, "");
        return value;
    }


    // operator status
    public void setOperatorStatus(Boolean status,
                                  Context mContext) {
        // status is unboxed when passed to putBoolean, so a null argument throws
        // NullPointerException before anything is written.
        SharedPreferences pf = mContext.getSharedPreferences(
                OPERATOR_STATUS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pf.edit();
        edit.putBoolean(OPERATOR_STATUS, status);
        edit.commit();
    }

    public static boolean getOperatorStatus(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                OPERATOR_STATUS, Context.MODE_PRIVATE);
        // Defaults to true, so the status reads as true until false is saved explicitly.
        boolean value = pref.getBoolean(OPERATOR_STATUS, true);
        return value;
    }


    // storage status

    public void saveStorageStatus(String storageStatus,
                                  Context mContext) {
        SharedPreferences pf = mContext.getSharedPreferences(
                STORAGE_STATUS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pf.edit();
        edit.putString(STORAGE_STATUS, storageStatus);
        edit.commit();
    }

    public static String getStorageStatus(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                STORAGE_STATUS, Context.MODE_PRIVATE);
        // Returns "" until a storage status is saved; this file also holds the domain name.
        String value = pref.getString(STORAGE_STATUS, "");
        return value;
    }

    // domain name

    public void saveDomainName(String domainName,
                               Context mContext) {
        // Opens the STORAGE_STATUS file, so the domain name is stored beside the storage status
        // under the separate key "domainName"; clearing that file removes both values.
        SharedPreferences pf = mContext.getSharedPreferences(
                STORAGE_STATUS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pf.edit();
        edit.putString("domainName", domainName);
        edit.commit();
    }

    public static String getDomainName(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                STORAGE_STATUS, Context.MODE_PRIVATE);
        // Defaults to null rather than "", so callers must null-check before using the value.
        String value = pref.getString("domainName", null);
        return value;
    }

    // Device name

    public void saveDeviceName(String deviceName,
                               Context mContext) {
        SharedPreferences pf = mContext.getSharedPreferences(
                DEVICE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pf.edit();
        edit.putString(DEVICE_NAME, deviceName);
        edit.commit();
    }

    public static String getDeviceName(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                DEVICE_NAME, Context.MODE_PRIVATE);
        // Also defaults to null when no device name has been stored.
        String value = pref.getString(DEVICE_NAME, null);
        return value;
    }

    public void savePhotoStatus(String photoStatus,
                                Context mContext) {
        SharedPreferences pf = mContext.getSharedPreferences(
                PHOTO_STATUS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pf.edit();
        edit.putString(PHOTO_STATUS, photoStatus);
        edit.commit();
    }


    public static String getPhotoStatus(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                PHOTO_STATUS, Context.MODE_PRIVATE);
        // Returns null until a photo status has been saved.
        String value = pref.getString(PHOTO_STATUS, null);
        return value;
    }

    public void saveZipfilename(String zipFileName,
                                Context mContext) {
        SharedPreferences pf = mContext.getSharedPreferences(
                ZIP_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pf.edit();
        edit.putString(ZIP_FILE_NAME, zipFileName);
        edit.commit();
    }


    public static String getZipfilename(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                ZIP_FILE_NAME, Context.MODE_PRIVATE);
        // Returns "" when no zip file name has been stored.
        String value = pref.getString(ZIP_FILE_NAME, "");
        return value;
    }


    //timer check
    public void saveTimerCheck(String timerCheck,
                               Context mContext) {
        SharedPreferences pf = mContext.getSharedPreferences(
                TIMER_CHECK, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pf.edit();
        // The key "timerCheck" does not match the file name "timercheck"; getTimerCheck reads the
        // same literal, and both must change together.
        edit.putString("timerCheck", timerCheck);
        edit.commit();
    }

    public static String getTimerCheck(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                TIMER_CHECK, Context.MODE_PRIVATE);
        // The default is the string "0", so a caller that parses it as a number gets zero before
        // the first save.
        String value = pref.getString("timerCheck", "0");
        return value;
    }

    public void saveWeldStatus(String weldStatus,
                               Context mContext) {
        SharedPreferences pf = mContext.getSharedPreferences(
                WELD_STATUS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pf.edit();
        edit.putString(WELD_STATUS, weldStatus);
        edit.commit();
    }

    public static String getWeldStatus(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                WELD_STATUS, Context.MODE_PRIVATE);
        // Returns "" until a weld status has been saved.
        String value = pref.getString(WELD_STATUS, "");
        return value;
    }

    public void savelongitude(String longitude,
                              Context mContext) {
        // Longitude and latitude are kept in separate files, so saving a position takes two
        // separate commits, one through each save method.
        SharedPreferences pf = mContext.getSharedPreferences(
                LONGITUDE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pf.edit();
        edit.putString(LONGITUDE, longitude);
        edit.commit();
    }

    public static String getlongitude(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                LONGITUDE, Context.MODE_PRIVATE);
        // Returns "" when no longitude has been stored; the value is kept as text and is not
        // parsed here.
        String value = pref.getString(LONGITUDE, "");
        return value;
    }

    public void savelatitude(String latitude,
                             Context mContext) {
        SharedPreferences pf = mContext.getSharedPreferences(
                LATITUDE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pf.edit();
        edit.putString(LATITUDE, latitude);
        edit.commit();
    }

    public static String getlatitude(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                LATITUDE, Context.MODE_PRIVATE);
        // Returns "" when no latitude has been stored.
        String value = pref.getString(LATITUDE, "");
        return value;
    }

    public void savedatetime(String datetime,
                             Context mContext) {
        // The date and time are stored as an opaque string; no format is checked here.
        SharedPreferences pf = mContext.getSharedPreferences(
                DATE_TIME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pf.edit();
        edit.putString(DATE_TIME, datetime);
        edit.commit();
    }

    public static String getdatetime(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                DATE_TIME, Context.MODE_PRIVATE);
        String value = pref.getString(DATE_TIME, "");
        return value;
    }

    // Device Token

    public void setFcmToken(String token, Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                DEVICE_TOKEN, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Writes to the DEVICE_TOKEN file under "device_token"; getFcmToken reads the same file
        // and key.
        edit.putString("device_token", token);
        edit.commit();
    }

    public static String getFcmToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                DEVICE_TOKEN, Context.MODE_PRIVATE);
        // Returns null until a token has been saved.
        String value = pref.getString("device_token", null);
        return value;
    }

}
