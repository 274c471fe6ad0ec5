/*
 * Reads images from the external media store. A lazily created singleton returns the newest
 * photo's row as a PhotoInfo, and a static method returns a thumbnail by its id text. The instance
 * keeps the context passed to the first getInstance call, and contexts passed to later calls are
 * ignored.
 */
package com.dorvalor.camera.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.dorvalor.camera.application.MainApplication;
import com.dorvalor.camera.entity.PhotoInfo;

/**
 * Reads photos from the phone's media store.
 */
public class PhotoLoaderHelper {

	private static PhotoLoaderHelper instance;

	private final Context context;

	private PhotoLoaderHelper(Context context) {
		// Keeps the application context, which outlives any activity, so the singleton does not
		// hold an activity alive.
		this.context = context.getApplicationContext();
	}

	public static synchronized PhotoLoaderHelper getInstance(Context context) {
		if (instance == null) {
			instance = new PhotoLoaderHelper(context);
		}
		return instance;
	}

	/** The most recently added photo, or null when there is none. */
	public PhotoInfo getLastPhotoInfo() {
		String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE,
				MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE,
				MediaStore.Images.Media.DATE_ADDED };
		// The rows are sorted newest first by DATE_ADDED, so the first row is the latest photo.
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor == null) {
			return null;
		}
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			PhotoInfo info = new PhotoInfo();
			// Columns are read by their place in the projection, so the projection and these reads
			// must change together.
			info._ID_LONG = cursor.getLong(0);
			info._ID = String.valueOf(info._ID_LONG);
			info._TITLE = cursor.getString(1);
			info._MIME_TYPE = cursor.getString(2);
			info._DATA = cursor.getString(3);
			info._SIZE = cursor.getString(4);
			info._DATE_ADDED = cursor.getString(5);
			return info;
		} finally {
			cursor.close();
		}
	}

	/** The media store's small thumbnail of the photo with that id; null when there is none. */
	public static Bitmap getThumbnailLocalBitmap(String id) {
		ContentResolver resolver = MainApplication.getInstance().getContentResolver();
		// An id that is not a number throws NumberFormatException, a RuntimeException, so it also
		// returns null.
		try {
			return MediaStore.Images.Thumbnails.getThumbnail(resolver, Long.parseLong(id),
					MediaStore.Images.Thumbnails.MINI_KIND, null);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}
}
