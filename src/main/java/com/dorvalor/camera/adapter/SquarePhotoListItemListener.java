package com.dorvalor.camera.adapter;

import com.dorvalor.camera.entity.SquareData;

/**
 * These are callbacks for a selectable photo list. onCheckedChanged receives the new checked state
 * together with the item.
 */
public interface SquarePhotoListItemListener {
	/**
	 * 点击广场列表图片项时触发
	 * 
	 * @param data
	 *            广场数据信息
	 */
	void onPhotoListItemClick(SquareData data);

	/**
	 * 长按广场列表图片项时触发
	 * 
	 * @param data
	 *            广场数据信息
	 */
	void onPhotoListItemLongClick(SquareData data);

	/**
	 * 选中/取消按钮被点击时触发
	 * 
	 * @param data
	 *            广场数据信息（其中包括当前按钮选中/取消的状态）
	 */
	void onCheckedChanged(SquareData data, boolean isChecked);

}
