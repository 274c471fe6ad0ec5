package com.dorvalor.camera.db;

import android.net.Uri;

/**
 * The sticker pack table (watermark_configinfo) for loaders: queries watch contentUri and every
 * change notifies it, so the pack lists and the download progress reload.
 */
public class WaterMarkCategoryInfoProvider extends TableProvider {

	public static final Uri contentUri = Uri.parse("content://com.dorvalor.camera.watermarkcategoryinfo/watermarkcategoryinfos");

	public WaterMarkCategoryInfoProvider() {
		super(contentUri, "watermark_configinfo", "vnd.android.cursor.dir/vnd.dorvalor.watermarkcategoryinfo");
	}
}
