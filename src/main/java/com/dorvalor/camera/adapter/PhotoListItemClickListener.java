package com.dorvalor.camera.adapter;

import com.dorvalor.camera.entity.PhotoInfo;

/**
 * Callbacks a photo list raises for a single PhotoInfo item.
 */
public interface PhotoListItemClickListener
{
	/**
	 * @description item click
	 */
	void onPhotoListItemClick(PhotoInfo item);
	
	/**
	 * @description item long click
	 */
	void onPhotoListItemLongClick(PhotoInfo item);
	
	/**
	 * @description check box check changed
	 */
	void onCheckedChanged(PhotoInfo item, boolean isChecked);
}
