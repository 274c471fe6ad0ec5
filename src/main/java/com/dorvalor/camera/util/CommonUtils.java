package com.dorvalor.camera.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Saving pictures: to a file, or to the phone's photo folder.
 */
public class CommonUtils {

	/** A new, not yet existing file for a photo: {@code DCIM/Camera/IMG_yyyyMMdd_HHmmss.jpg}. */
	public static File getOutputMediaFile() {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		dir.mkdirs();
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File file = new File(dir, "IMG_" + time + ".jpg");
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, "IMG_" + time + "_" + i + ".jpg");
		}
		return file;
	}

	/** Writes bitmap to file (its folder made when missing); whether it was written. */
	public static boolean writeBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(format, quality, out);
			out.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Writes bitmap to path off the UI thread (PNG for a ".png" path, JPEG otherwise). When
	 * saveImage is true the file is added to the media store and a toast tells the user: tip, or a
	 * default text when tip is empty. fileLength and fileExists describe the target before the
	 * save (logged only; the file is always rewritten with the new picture).
	 */
	public static void startSaveImageAsyncTask(final Bitmap bitmap, long fileLength, boolean fileExists,
			final String path, final String tip, final boolean saveImage, final Activity activity) {
		Log.d("CommonUtils", "saving " + path + " (exists=" + fileExists + ", length=" + fileLength + ")");
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				if (bitmap == null) {
					return false;
				}
				Bitmap.CompressFormat format = path.toLowerCase(Locale.US).endsWith(".png")
						? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
				return writeBitmap(bitmap, new File(path), format, 100);
			}

			@Override
			protected void onPostExecute(Boolean saved) {
				if (!saveImage) {
					return;
				}
				if (saved) {
					MediaScannerConnection.scanFile(activity, new String[] { path }, null, null);
					ToasterHelper.showShort(activity, StringHelper.isEmpty(tip) ? "图片已保存到相册" : tip,
							android.R.drawable.ic_dialog_info);
				} else {
					ToasterHelper.showShort(activity, "图片保存失败", android.R.drawable.ic_dialog_info);
				}
			}
		}.execute();
	}
}
