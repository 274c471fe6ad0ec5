/*
 * Holds one media entry's fields as strings plus a Checked selection flag.
 */
package com.dorvalor.camera.entity;

import java.io.Serializable;

public class PhotoInfo extends BaseItem implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * 
	 * 媒体表 ID
	 */
	public String _ID;
	public long _ID_LONG;
	public boolean Checked = false;

	/**
	 * 标题
	 */
	public String _TITLE;

	/**
	 * 媒体描述
	 */
	public String _MIME_TYPE;

	/**
	 * 文件物理地址
	 */
	public String _DATA;

	/**
	 * 文件大小
	 */
	public String _SIZE;

	/**
	 * 文件加入到数据库的日期
	 */
	public String _DATE_ADDED;

	/**
	 * Multiplies _DATE_ADDED by 1000, so "1500" gives 1500000. Null or non-numeric text throws
	 * NumberFormatException.
	 */
	public long getDate_Added() {
		long value = Long.valueOf(_DATE_ADDED) * 1000;
		return value;
	}
}
