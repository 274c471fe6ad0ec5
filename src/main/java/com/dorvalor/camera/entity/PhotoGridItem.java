package com.dorvalor.camera.entity;

/**
 * One photo of the photo grid: its file, the day it was taken ("yyyy-MM-dd") and the section of
 * that day, which the grid's date headers group by.
 */
public class PhotoGridItem {

	private String path;
	private String time;
	private int section;

	public PhotoGridItem(String path, String time) {
		this.path = path;
		this.time = time;
	}

	public String getPath() {
		return path;
	}

	public String getTime() {
		return time;
	}

	public int getSection() {
		return section;
	}

	public void setSection(int section) {
		this.section = section;
	}
}
