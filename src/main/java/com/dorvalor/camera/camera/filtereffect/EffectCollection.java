package com.dorvalor.camera.camera.filtereffect;

import com.dorvalor.camera.R;

/**
 * Display names and sample pictures of the filters listed in R.array.filter_effect. Each id is
 * rendered by GLEffectRender with the android.media.effect effect of the same name.
 */
public class EffectCollection {

	/**
	 * The name shown under a filter's thumbnail; an unknown id is shown as it is.
	 */
	public static String getFilterName(String effectId) {
		if ("none".equals(effectId)) {
			return "原图";
		} else if ("brightness".equals(effectId)) {
			return "明亮";
		} else if ("crossprocess".equals(effectId)) {
			return "冲印";
		} else if ("filllight".equals(effectId)) {
			return "补光";
		} else if ("saturate".equals(effectId)) {
			return "鲜艳";
		} else if ("sepia".equals(effectId)) {
			return "怀旧";
		} else if ("temperature".equals(effectId)) {
			return "暖色";
		} else if ("tint".equals(effectId)) {
			return "着色";
		} else if ("vignette".equals(effectId)) {
			return "暗角";
		}
		return effectId;
	}

	/**
	 * The sample picture shown for a filter when there is no photo to preview it on.
	 */
	public static int getFilterSample(String effectId) {
		if ("brightness".equals(effectId)) {
			return R.drawable.filter_brightness;
		} else if ("crossprocess".equals(effectId)) {
			return R.drawable.filter_crossprocess;
		} else if ("filllight".equals(effectId)) {
			return R.drawable.filter_filllight;
		} else if ("saturate".equals(effectId)) {
			return R.drawable.filter_saturate;
		} else if ("sepia".equals(effectId)) {
			return R.drawable.filter_sepia;
		} else if ("temperature".equals(effectId)) {
			return R.drawable.filter_temperature;
		} else if ("tint".equals(effectId)) {
			return R.drawable.filter_tint;
		} else if ("vignette".equals(effectId)) {
			return R.drawable.filter_vignette;
		}
		return R.drawable.filter_none;
	}
}
