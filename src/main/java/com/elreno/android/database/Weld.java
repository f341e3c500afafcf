/*
 * Carries one weld record between ElreNoDBHelpper.readWeld, which fills a list of these, and the
 * screens that show it. Every field sits behind a plain getter and setter that store and return
 * the value unchanged, with no checks and no defaults beyond Java's own (null, 0, false). Nothing
 * here talks to the database, so changing a field changes only this object.
 */
package com.elreno.android.database;

/**
 * One row of the weld table, as ElreNoDBHelpper reads it. The selection flag is not stored: it
 * only marks the row while the history list is in delete mode.
 */
public class Weld {
    /**
     * Row key as the reader sets it; a new Weld holds 0 until then.
     */
    private int id;
    private String operatorName;
    private String photourl;
    private String photourl1;
    private String photourl2;
    private String photourl3;
    private String weldrecorurl;
    private String ecuname;
    private String weldStatus;
    /**
     * Latitude and longitude stay text, so a value is shown or passed on exactly as stored, with
     * no parsing or rounding here.
     */
    private String latitute;
    private String longitute;
    private String createdDate;
    /**
     * Upload state is kept as an int rather than a boolean, so any value the table holds passes
     * through unchanged.
     */
    private int isuploaded;
    /**
     * An int here, so whoever fills it must turn text such as "300" into a number first.
     */
    private int weldNumber;
    private String zipname;
    private boolean isSeleted;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public String getPhotourl() {
        return photourl;
    }

    public void setPhotourl(String photourl) {
        this.photourl = photourl;
    }

    public String getPhotourl1() {
        return photourl1;
    }

    public void setPhotourl1(String photourl1) {
        this.photourl1 = photourl1;
    }

    public String getPhotourl2() {
        return photourl2;
    }

    public void setPhotourl2(String photourl2) {
        this.photourl2 = photourl2;
    }

    public String getPhotourl3() {
        return photourl3;
    }

    public void setPhotourl3(String photourl3) {
        this.photourl3 = photourl3;
    }

    public String getWeldrecorurl() {
        return weldrecorurl;
    }

    public void setWeldrecorurl(String weldrecorurl) {
        this.weldrecorurl = weldrecorurl;
    }

    public String getEcuname() {
        return ecuname;
    }

    public void setEcuname(String ecuname) {
        this.ecuname = ecuname;
    }

    public String getWeldStatus() {
        return weldStatus;
    }

    public void setWeldStatus(String weldStatus) {
        this.weldStatus = weldStatus;
    }

    public String getLatitute() {
        return latitute;
    }

    public void setLatitute(String latitute) {
        this.latitute = latitute;
    }

    public String getLongitute() {
        return longitute;
    }

    public void setLongitute(String longitute) {
        this.longitute = longitute;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public int getIsuploaded() {
        return isuploaded;
    }

    public void setIsuploaded(int isuploaded) {
        this.isuploaded = isuploaded;
    }

    public int getWeldNumber() {
        return weldNumber;
    }

    public void setWeldNumber(int weldNumber) {
        this.weldNumber = weldNumber;
    }

    public String getZipname() {
        return zipname;
    }

    public void setZipname(String zipname) {
        this.zipname = zipname;
    }

    public boolean isSeleted() {
        return isSeleted;
    }

    /**
     * The getter for this flag is isSeleted, not getIsSeleted, so callers pair it with this setter
     * by hand.
     */
    public void setIsSeleted(boolean isSeleted) {
        this.isSeleted = isSeleted;
    }
}
