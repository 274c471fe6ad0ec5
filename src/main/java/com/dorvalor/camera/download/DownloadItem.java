/*
 * Holds one download's state, taken from a database cursor row or from passed values, and prepares
 * its local file. checkCanUseNetwork turns the active connection into a status code. initFos
 * requires mounted external storage and falls back to a path made from the watermark unzip
 * directory plus the id. It then creates the parent directories and the file. Items are equal and
 * hashed by id.
 */
package com.dorvalor.camera.download;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.dorvalor.camera.util.DebugUtil;
import com.dorvalor.camera.util.WaterMarkHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Comparator;

public class DownloadItem {

	public long id;
	public String downloadLink;
	public int downloadState;
	public long downloadedSize;
	public long currentSize;

	public String savePath;
	public int flag;
	public FileOutputStream outputStream;
	/**
	 * Starts at 202; it is volatile, so a value written on one thread is visible to readers on
	 * others.
	 */
	public volatile int status = 202;
	public long speed;
	private static final String TAG = DebugUtil.makeTag(DownloadItem.class);

	/**
	 * Reads id, link, state and both sizes by column name from the cursor's current row; savePath
	 * and flag stay unset.
	 */
	public DownloadItem(Cursor cursor) {
		this.id = cursor.getLong(cursor.getColumnIndex("id"));
		this.downloadLink = cursor.getString(cursor
				.getColumnIndex("downloadLink"));
		this.downloadState = cursor.getInt(cursor
				.getColumnIndex("downloadState"));
		this.downloadedSize = cursor.getLong(cursor
				.getColumnIndex("downloadedSize"));
		this.currentSize = cursor.getLong(cursor.getColumnIndex("currentSize"));
	}

	public static final class DownloadItemComparator implements
			Comparator<DownloadItem> {

		@Override
		public int compare(DownloadItem lhs, DownloadItem rhs) {
			// Orders by the difference of the ids, narrowed to int.
			return (int) (lhs.id - rhs.id);
		}

	}

	public DownloadItem(int id, String downloadLink, int downloadState,
			long downloadedSize, long currentSize) {
		this.id = id;
		this.downloadLink = downloadLink;
		this.downloadState = downloadState;
		this.downloadedSize = downloadedSize;
		this.currentSize = currentSize;
	}

	/**
	 * Returns 102 when there is no connectivity service or no available active network, 100 for
	 * Wi-Fi, and 101 for any other network type.
	 */
	public int checkCanUseNetwork(Context cxt) {
		ConnectivityManager connectivity = (ConnectivityManager) cxt
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			return 102;
		}
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info == null || !info.isAvailable()) {
			return 102;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 100
				: 101;
	}

	/**
	 * 初始化本地存储
	 */
	public void initFos(Context cxt) throws StorageException, Exception {
		try {
			String storageState = Environment.getExternalStorageState();
			if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
				throw new StorageException(5, "sdcard is not mounted");
			}
			/** 检查是否需要临时存在sdcard */
			if (savePath == null || savePath.length() < 1) {
				// With id 7, the path is the unzip directory path followed by "7".
				savePath = externalZipPath();
				DebugUtil.logVerbose(TAG, "external zip path==" + savePath);
			}
			File file = new File(savePath);
			if (currentSize > 0 && !file.exists()) {
			}
			file.getParentFile().mkdirs();
			// Append mode creates a missing file without truncating an existing one; the finally
			// block then closes the stream, so outputStream is null on return.
			outputStream = new FileOutputStream(savePath, true);
		} finally {
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
		}
	}

	public String externalZipPath() {
		return WaterMarkHelper.getWaterMarkUnzipFilePath() + id;
	}

	public String externalPath() {
		return WaterMarkHelper.getWaterMarkFilePath();
	}

	@Override
	public boolean equals(Object o) {
		// Identity rests on id alone, matching hashCode, so a cursor-built item and a constructed
		// item with the same id are equal.
		return o instanceof DownloadItem && ((DownloadItem) o).id == this.id;
	}

	@Override
	public int hashCode() {
		return (int) id;
	}

}
