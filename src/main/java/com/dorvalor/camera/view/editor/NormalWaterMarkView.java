/*
 * Watermark view that shows a bitmap as given and fixes its size scale to half of
 * DisplayHelper.getDensity().
 */
package com.dorvalor.camera.view.editor;

import android.content.Context;
import android.graphics.Bitmap;

import com.dorvalor.camera.util.DisplayHelper;

public class NormalWaterMarkView extends WaterMarkView {
	public Bitmap originBitmap;

	/**
	 * Leaves originBitmap null.
	 */
	public NormalWaterMarkView(Context context, Bitmap sourceBitMap) {
		super(context, sourceBitMap, true);
	}

	public NormalWaterMarkView(Context context, Bitmap originBitmap,
			boolean cropEnable) {
		super(context, originBitmap, cropEnable);
		this.originBitmap = originBitmap;

	}

	@Override
	void WaterMarkClicked(float eventX, float eventY) {

	}

	@Override
	protected void setBitSizeScale(float sizeScale) {
		// The passed scale is ignored: a density of 3 gives 1.5.
		super.setBitSizeScale(DisplayHelper.getDensity()/2f);
	}

}
