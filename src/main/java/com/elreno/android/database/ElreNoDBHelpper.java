/*
 * Keeps email addresses and weld records in a local SQLite database, and copies the database file
 * into the app's files folder after table creation, after each upgrade branch and after each weld
 * insert. Callers share one helper from getInstance, whose static Context is what saveDATA and
 * addWeld use for file paths and the creation timestamp. A weld row is inserted with an isuploaded
 * flag, listed by fetchNotUploadedWeld while that flag is 0, set to 1 by updateWeld, and removed
 * together with its files by delete_ByWeldID. The read methods add to lists the caller passes in
 * instead of returning new ones.
 */
package com.elreno.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elreno.android.utility.SharedPreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class ElreNoDBHelpper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database
    // version.
    public static final int DATABASE_VERSION = 4;
    /**
     * Names both the live database file and the copy that saveDATA writes into the files folder.
     */
    public static final String DATABASE_NAME = "FeedReader.db";
    private static final String TEXT_TYPE = " TEXT";
    private static final String TIMESTAMP = " TIMESTAMP";
    private static final String COMMA_SEP = ",";
    private static final String SQL_CREATE_EMAIL = "CREATE TABLE email (email TEXT_TYPE PRIMARY KEY )";
    /**
     * IF NOT EXISTS lets onUpgrade call onCreate again without touching an existing weld table or
     * its rows.
     */
    private static final String SQL_CREATE_WELD = "CREATE TABLE IF NOT EXISTS weld (id INTEGER PRIMARY KEY,photourl TEXT_TYPE ,photourl1 TEXT_TYPE ,photourl2 TEXT_TYPE ," +
            "photourl3 TEXT_TYPE ,operatorname TEXT_TYPE ,weldrecordurl TEXT_TYPE,zipname TEXT_TYPE,ecuname TEXT_TYPE,status TEXT_TYPE,isuploaded INTEGER,weldstatus TEXT_TYPE ,weldnumber INTEGER ," +
            "latitute TEXT_TYPE ,longitute TEXT_TYPE ,createdate TEXT_TYPE)";
    /**
     * Drops only the email table; onUpgrade runs it before onCreate because the email CREATE
     * statement has no IF NOT EXISTS and would fail on an existing table.
     */
    private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS email";
    /**
     * Replaced on every getInstance call, so it holds the most recent caller's context; the
     * constructor is private, so it is always set before saveDATA or addWeld can run.
     */
    static Context mContext;
    static ElreNoDBHelpper elreNoDBHelpper = null;

    /**
     * The first call builds the helper; later calls reuse it and only swap mContext, so a
     * different context never opens a second helper.
     */
    public static ElreNoDBHelpper getInstance(Context context) {
        mContext = context;
        if (elreNoDBHelpper == null)
            elreNoDBHelpper = new ElreNoDBHelpper(context);
        return elreNoDBHelpper;
    }

    private ElreNoDBHelpper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created before saveDATA so that the copied file already contains the new
        // schema.
        db.execSQL(SQL_CREATE_EMAIL);
        db.execSQL(SQL_CREATE_WELD);
        saveDATA();

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each branch below matches one exact old/new pair, so going from 1 to 4 runs only the
        // 1-to-4 branch with its nine ALTERs; a pair that is not listed adds no columns.
        System.out.println("inside onUpgrade oldversion==" + String.valueOf(oldVersion) + "==new Ver==" + String.valueOf(newVersion));
        // An ALTER that throws, for example on a column that already exists, skips the rest of
        // that branch; the error is printed, and control still reaches the email drop and recreate
        // below.
        try {
            if (oldVersion == 1 && newVersion == 2) {
                db.execSQL("ALTER TABLE weld ADD  photourl1 TEXT ");
                db.execSQL("ALTER TABLE weld ADD  photourl2 TEXT ");
                db.execSQL("ALTER TABLE weld ADD  photourl3 TEXT ");
                db.execSQL("ALTER TABLE weld ADD  operatorname TEXT ");
                saveDATA();
                System.out.println("inside 1 and 2");
            }
            if (oldVersion == 2 && newVersion == 3) {
                db.execSQL("ALTER TABLE weld ADD  weldstatus TEXT ");
                db.execSQL("ALTER TABLE weld ADD  latitute TEXT ");
                db.execSQL("ALTER TABLE weld ADD  longitute TEXT ");
                saveDATA();
            }
            if (oldVersion == 1 && newVersion == 3) {
                db.execSQL("ALTER TABLE weld ADD  photourl1 TEXT ");
                db.execSQL("ALTER TABLE weld ADD  photourl2 TEXT ");
                db.execSQL("ALTER TABLE weld ADD  photourl3 TEXT ");
                db.execSQL("ALTER TABLE weld ADD  operatorname TEXT ");
                db.execSQL("ALTER TABLE weld ADD  weldstatus TEXT ");
                db.execSQL("ALTER TABLE weld ADD  latitute TEXT ");
                db.execSQL("ALTER TABLE weld ADD  longitute TEXT ");
                saveDATA();
            }
            if (oldVersion == 1 && newVersion == 4) {
                db.execSQL("ALTER TABLE weld ADD  photourl1 TEXT ");
                db.execSQL("ALTER TABLE weld ADD  photourl2 TEXT ");
                db.execSQL("ALTER TABLE weld ADD  photourl3 TEXT ");
                db.execSQL("ALTER TABLE weld ADD  operatorname TEXT ");
                db.execSQL("ALTER TABLE weld ADD  weldstatus TEXT ");
                db.execSQL("ALTER TABLE weld ADD  latitute TEXT ");
                db.execSQL("ALTER TABLE weld ADD  longitute TEXT ");
                db.execSQL("ALTER TABLE weld ADD weldnumber INTEGER ");
                db.execSQL("ALTER TABLE weld ADD zipname TEXT ");
                saveDATA();
            }
            if (oldVersion == 2 && newVersion == 4) {
                db.execSQL("ALTER TABLE weld ADD  weldstatus TEXT ");
                db.execSQL("ALTER TABLE weld ADD  latitute TEXT ");
                db.execSQL("ALTER TABLE weld ADD  longitute TEXT ");
                db.execSQL("ALTER TABLE weld ADD weldnumber INTEGER ");
                db.execSQL("ALTER TABLE weld ADD zipname TEXT ");
                saveDATA();
            }

            if (oldVersion == 3 && newVersion == 4) {
                db.execSQL("ALTER TABLE weld ADD weldnumber INTEGER ");
                db.execSQL("ALTER TABLE weld ADD zipname TEXT ");
                saveDATA();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every upgrade deletes all stored email rows, while onCreate leaves weld rows in place
        // and also runs saveDATA again.
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // With oldVersion above newVersion no branch in onUpgrade matches, so a downgrade only
        // drops and recreates the email table.
        onUpgrade(db, oldVersion, newVersion);
    }


    public int addEmail(String emailTemp) {

        SQLiteDatabase db = this.getWritableDatabase();
        // The table holds at most five addresses; with five rows stored this returns 1 and nothing
        // is inserted.
        if (countEmail() < 5) {
            ContentValues values = new ContentValues();
            values.put("email", emailTemp);
            // Inserting Row
            long id = db.insert("email", "email", values);
            // insert returns -1 when the row is rejected, such as a duplicate address on the email
            // primary key, which becomes 1; 0 means the row was stored.
            if (id > 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 1;
        }
    }

    public int addWeld(String operatorName, String photoUrl, String photoUrl1, String photoUrl2, String photoUrl3,
                       String weldDataUrl, String devicename, String weldStatus, String latitute, String longitute, int isUploaded, int weldNumber, String zipname) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Extra photos given as null are not put, so those columns stay NULL; every other value is
        // put as given, null included.
        if (photoUrl1 != null)
            values.put("photourl1", photoUrl1);
        if (photoUrl2 != null)
            values.put("photourl2", photoUrl2);
        if (photoUrl3 != null)
            values.put("photourl3", photoUrl3);
        values.put("photourl", photoUrl);
        values.put("weldrecordurl", weldDataUrl);
        values.put("ecuname", devicename);
        values.put("isuploaded", isUploaded);
        values.put("operatorname", operatorName);
        values.put("weldstatus", weldStatus);
        values.put("latitute", latitute);
        values.put("longitute", longitute);
        values.put("weldnumber", weldNumber);
        values.put("zipname", zipname);
        // The timestamp text comes from SharedPreferenceManager, which is passed the context kept
        // by getInstance.
        values.put("createdate", SharedPreferenceManager.getdatetime(mContext));

        // Inserting Row
        db.insert("weld", null, values);
        // The database file is copied after every insert; the method returns 0 whatever insert
        // returned.
        saveDATA();
        return 0;
    }

    public int countEmail() {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] projection = {"email"};
        String sortOrder = "email DESC";
        // Only the row count is used, so the sort order has no effect on the result.
        Cursor cursor = db.query("email", projection, null, null, null, null, sortOrder);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public void readEmail(ArrayList<String> emailList) {
        // Gets the data repository in read mode
        SQLiteDatabase db = this.getReadableDatabase();

        String[] projection = {"email"};
        String sortOrder = "email DESC";
        Cursor cursor = db.query("email", projection, null, null, null, null, sortOrder);
        // Rows are added to whatever the list already holds, sorted by address in descending
        // order.
        while (cursor.moveToNext()) {
            emailList.add(cursor.getString(cursor.getColumnIndex("email")));
        }
        cursor.close();

    }

    public void readWeld(ArrayList<Weld> weldList) {
        // Gets the data repository in read mode
        SQLiteDatabase db = this.getReadableDatabase();

        String[] projection = {"id", "photourl", "photourl1",
                "photourl2", "photourl3",
                "weldrecordurl", "status", "ecuname", "createdate"};
        String sortOrder = "id DESC";
        // Passing null for the columns returns every column, which the getters below need, since
        // they read operatorname, isuploaded, weldnumber, latitute and others that the projection
        // array leaves out.
        Cursor cursor = db.query("weld", null, null, null, null, null, sortOrder);
        // The newest row comes first, because the query sorts by id in descending order.
        while (cursor.moveToNext()) {
            Weld weldTemp = new Weld();
            weldTemp.setId(cursor.getInt(cursor.getColumnIndex("id")));
            weldTemp.setOperatorName(cursor.getString(cursor.getColumnIndex("operatorname")));
            weldTemp.setPhotourl(cursor.getString(cursor.getColumnIndex("photourl")));
            weldTemp.setPhotourl1(cursor.getString(cursor.getColumnIndex("photourl1")));
            weldTemp.setPhotourl2(cursor.getString(cursor.getColumnIndex("photourl2")));
            weldTemp.setPhotourl3(cursor.getString(cursor.getColumnIndex("photourl3")));
            weldTemp.setWeldrecorurl(cursor.getString(cursor.getColumnIndex("weldrecordurl")));
            weldTemp.setEcuname(cursor.getString(cursor.getColumnIndex("ecuname")));
            weldTemp.setWeldStatus(cursor.getString(cursor.getColumnIndex("weldstatus")));
            weldTemp.setLatitute(cursor.getString(cursor.getColumnIndex("latitute")));
            weldTemp.setLongitute(cursor.getString(cursor.getColumnIndex("longitute")));
            weldTemp.setCreatedDate(cursor.getString(cursor.getColumnIndex("createdate")));
            weldTemp.setIsuploaded(cursor.getInt(cursor.getColumnIndex("isuploaded")));
            weldTemp.setWeldNumber(cursor.getInt(cursor.getColumnIndex("weldnumber")));
            weldTemp.setZipname(cursor.getString(cursor.getColumnIndex("zipname")));
            weldList.add(weldTemp);
        }
        cursor.close();

    }

    public void fetchNotUploadedWeld(ArrayList<Weld> weldList) {
        // Gets the data repository in read mode
        SQLiteDatabase db = this.getReadableDatabase();

        String[] projection = {"id", "photourl", "photourl1",
                "photourl2", "photourl3",
                "weldrecordurl", "status", "ecuname", "createdate"};
        String sortOrder = "id ASC";
        String queryStrng = "isuploaded=?";
        String queryStrnValue[] = {"0"};
        // Only rows whose isuploaded is 0 are returned, oldest id first; operatorName is not
        // filled in on these Weld objects.
        Cursor cursor = db.query("weld", null, queryStrng, queryStrnValue, null, null, sortOrder);
        while (cursor.moveToNext()) {
            Weld weldTemp = new Weld();
            weldTemp.setId(cursor.getInt(cursor.getColumnIndex("id")));
            weldTemp.setPhotourl(cursor.getString(cursor.getColumnIndex("photourl")));
            weldTemp.setPhotourl1(cursor.getString(cursor.getColumnIndex("photourl1")));
            weldTemp.setPhotourl2(cursor.getString(cursor.getColumnIndex("photourl2")));
            weldTemp.setPhotourl3(cursor.getString(cursor.getColumnIndex("photourl3")));
            weldTemp.setWeldrecorurl(cursor.getString(cursor.getColumnIndex("weldrecordurl")));
            weldTemp.setWeldStatus(cursor.getString(cursor.getColumnIndex("weldstatus")));
            weldTemp.setLatitute(cursor.getString(cursor.getColumnIndex("latitute")));
            weldTemp.setLongitute(cursor.getString(cursor.getColumnIndex("longitute")));
            weldTemp.setEcuname(cursor.getString(cursor.getColumnIndex("ecuname")));
            weldTemp.setCreatedDate(cursor.getString(cursor.getColumnIndex("createdate")));
            // The flag is read as text and parsed; rows that passed the isuploaded=0 filter give
            // 0.
            weldTemp.setIsuploaded(Integer.parseInt(cursor.getString(cursor.getColumnIndex("isuploaded"))));
            weldTemp.setWeldNumber(cursor.getInt(cursor.getColumnIndex("weldnumber")));
            weldTemp.setZipname(cursor.getString(cursor.getColumnIndex("zipname")));
            weldList.add(weldTemp);
        }
        cursor.close();

    }

    public int updateWeld(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isuploaded", 1);
        String queryStrng = "id=?";
        String[] where = {id + ""};
        // Returns how many rows changed: 1 when the id exists, 0 when it does not.
        int updatedRows = db.update("weld", values, queryStrng, where);
        return updatedRows;
    }

    public int countWeld(ArrayList<String> weldList) {
        // Gets the data repository in read mode
        SQLiteDatabase db = this.getReadableDatabase();

        String[] projection = {"id", "photourl", "weldrecordurl"};
        String sortOrder =
                "id DESC";
        Cursor cursor = db.query("weld", projection, null, null, null, null, sortOrder);
        // Counts every weld row, uploaded or not.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Removes only an exact match of the address and does nothing if there is none.
     */
    public void deleteEmail(String email) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Define 'where' part of query.
        String selection = "email = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = {email};
        // Issue SQL statement.
        db.delete("email", selection, selectionArgs);
    }

    public void delete_ByWeldID(ArrayList<Integer> idDeleteArrayList, ArrayList<String> deleteImageFile, ArrayList<String> deleteDatFile) {
        SQLiteDatabase db = this.getReadableDatabase();
        int idDeleteArrayListSize = idDeleteArrayList.size();
        // Ids and deleteDatFile are paired by index, so deleteDatFile needs at least as many
        // entries as there are ids; each row is deleted before its files.
        for (int i = 0; i < idDeleteArrayListSize; i++) {
            db.delete("weld",
                    "id=" + String.valueOf(idDeleteArrayList.get(i)), null);
            // The zip archive sits next to the .dat file with a .czip extension
            String part1 = deleteDatFile.get(i).split("\\.dat")[0];
            // The text before the first ".dat" is kept: "/files/w12.dat" becomes "/files/w12" and
            // then "/files/w12.czip"; a path without ".dat" simply gets ".czip" added.
            String zip = part1 + ".czip";
            File zipfile = new File(zip);
            File datFile = new File(deleteDatFile.get(i));
            // Files that are already gone are skipped, and the result of delete is not checked.
            if (datFile.exists())
                datFile.delete();
            if (zipfile.exists())
                zipfile.delete();
        }
        // Image paths are handled apart from the ids, so this list may hold any number of entries.
        for (int i = 0; i < deleteImageFile.size(); i++) {
            File imageFile = new File(deleteImageFile.get(i));
            if (imageFile.exists())
                imageFile.delete();
        }

    }

    // Copies the database file to the app's private files folder.
    @SuppressWarnings("resource")
    public void saveDATA() {
        System.out.println("DB Exporteddddddd");
        File filesDir = mContext.getFilesDir();

        FileChannel source = null;
        FileChannel destination = null;
        // This path is only printed; the copy reads from getDatabasePath instead.
        String currentDBPath = "/data/" + "com.elreno.android"
                + "/databases/" + DATABASE_NAME;
        System.out.println("currentDBPath==" + String.valueOf(currentDBPath));
        String backupDBPath = DATABASE_NAME;
        File currentDB = mContext.getDatabasePath(DATABASE_NAME);
        // Each call overwrites the previous copy, since the copy always has the same name.
        File backupDB = new File(filesDir, backupDBPath);
        try {
            source = new FileInputStream(currentDB).getChannel();
            destination = new FileOutputStream(backupDB).getChannel();
            // Copies source.size() bytes, starting at position 0 of the destination.
            destination.transferFrom(source, 0, source.size());
        } catch (IOException e) {
            // Failures are only printed, so the caller gets no sign that the copy did not happen.
            e.printStackTrace();
        } finally {
            // Both channels are closed even if opening the destination or the copy failed partway.
            try {
                if (source != null) source.close();
                if (destination != null) destination.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
