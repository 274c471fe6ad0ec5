package com.dorvalor.camera.adapter;

import com.dorvalor.camera.entity.WaterMarkConfigInfo;

/**
 * Callbacks for a click or long click on a watermark icon.
 */
public interface SourceLibarayDiyAdapterListener
{
	/**
	 * @description item click
	 */
	void onSBDiyItemClick(WaterMarkConfigInfo.WaterMarkIconInfo icon);
	
	/**
	 * @description item long click
	 */
	void onSDDiyItemLongClick(WaterMarkConfigInfo.WaterMarkIconInfo icon);
}
