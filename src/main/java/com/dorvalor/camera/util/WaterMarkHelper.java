package com.dorvalor.camera.util;

import android.content.Context;

import com.dorvalor.camera.application.MainApplication;
import com.dorvalor.camera.entity.WaterMarkConfigInfo;
import com.google.gson.Gson;

import org.json.JSONArray;

/**
 * Where the sticker (watermark) files live, and the sticker config kept in preferences under
 * PREFERENC_WATERMARK_JSON.
 */
public class WaterMarkHelper {

	/** Version of the sticker resources in use (the bundled set is version 1). */
	public static int srcVersionCode = 1;

	/** Whether the config has been read from preferences; false makes the next read load it again. */
	public static boolean configLoaded = false;

	private static WaterMarkConfigInfo configInfo;

	/** {@code <external files dir>/watermark/} */
	public static String getWaterMarkFilePath() {
		return MainApplication.getInstance().getExternalFilesDir(null) + "/watermark/";
	}

	/** Folder of one sticker category: {@code <external files dir>/watermark/sticker_<id>/} */
	public static String getWaterMarkCategoryFilePath(String id) {
		return getWaterMarkFilePath() + "sticker_" + id + "/";
	}

	/** Where downloaded sticker archives are kept and unpacked: {@code <external files dir>/watermark_unzip/} */
	public static String getWaterMarkUnzipFilePath() {
		return MainApplication.getInstance().getExternalFilesDir(null) + "/watermark_unzip/";
	}

	/** The stored sticker config (read once until configLoaded is cleared); null when none is stored. */
	public static WaterMarkConfigInfo getWaterMarkConfigInfoFromSahrePreferences(Context context) {
		if (!configLoaded) {
			setWaterMarkConfigInfoFromSahrePreferences(context);
		}
		return configInfo;
	}

	/**
	 * Reads the config from PREFERENC_WATERMARK_JSON: either a config.json category array or a
	 * WaterMarkConfigInfo object as stored by the editor.
	 */
	public static void setWaterMarkConfigInfoFromSahrePreferences(Context context) {
		String json = SharedPreferencesHelper.readStringValue(context, "PREFERENC_WATERMARK_JSON");
		WaterMarkConfigInfo info = null;
		if (!StringHelper.isEmpty(json)) {
			try {
				if (json.trim().startsWith("[")) {
					info = new WaterMarkConfigInfo();
					info.content = WaterMarkConfigInfo.parseWaterMarkCategoryInfoList(new JSONArray(json));
				} else {
					info = new Gson().fromJson(json, WaterMarkConfigInfo.class);
				}
			} catch (Exception e) {
				e.printStackTrace();
				info = null;
			}
		}
		configInfo = info;
		configLoaded = true;
	}
}
