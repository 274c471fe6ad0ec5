/*
 * Holds one list row of up to three SquareData entries, filled in slot order by
 * MySquareListAdapter.processData; a slot left unset stays null and its cell is hidden.
 */
package com.dorvalor.camera.adapter;

import com.dorvalor.camera.entity.SquareData;

public class MySquareListItemInfo {
	
	private SquareData photoInfo1;
	
	private SquareData photoInfo2;
	
	private SquareData photoInfo3;

	public SquareData getPhotoInfo1() {
		return photoInfo1;
	}

	public SquareData getPhotoInfo2() {
		return photoInfo2;
	}

	public SquareData getPhotoInfo3() {
		return photoInfo3;
	}

	public void setPhotoInfo1(SquareData photoInfo1) {
		this.photoInfo1 = photoInfo1;
	}

	public void setPhotoInfo2(SquareData photoInfo2) {
		this.photoInfo2 = photoInfo2;
	}
	
	public void setPhotoInfo3(SquareData photoInfo3) {
		this.photoInfo3 = photoInfo3;
	}


}
