/*
 * Data holder for one list row, with three photo slots and a date label, each read and written
 * through a plain getter and setter with no checks, so any slot may be null.
 */
package com.dorvalor.camera.adapter;

import com.dorvalor.camera.entity.PhotoInfo;

public class CategoryPhotoListItemInfo {

    private PhotoInfo photoInfo1;

    private PhotoInfo photoInfo2;

    private PhotoInfo photoInfo3;

    /**
     * Stored as a ready-made string, with no parsing or validation done here.
     */
    private String date;

    public String getDate() {
        return date;
    }


    public PhotoInfo getPhotoInfo1() {
        return photoInfo1;
    }

    public PhotoInfo getPhotoInfo2() {
        return photoInfo2;
    }

    public PhotoInfo getPhotoInfo3() {
        return photoInfo3;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setPhotoInfo1(PhotoInfo photoInfo1) {
        this.photoInfo1 = photoInfo1;
    }

    public void setPhotoInfo2(PhotoInfo photoInfo2) {
        this.photoInfo2 = photoInfo2;
    }

    public void setPhotoInfo3(PhotoInfo photoInfo3) {
        this.photoInfo3 = photoInfo3;
    }
}
