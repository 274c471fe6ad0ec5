package com.dorvalor.camera.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dorvalor.camera.util.DebugUtil;

/**
 * The sticker pack table (watermark_configinfo) for loaders: queries watch contentUri and every
 * change notifies it, so the pack lists and the download progress reload.
 */
public class WaterMarkCategoryInfoProvider extends ContentProvider {

	private final static String logTag = DebugUtil
	.makeTag(WaterMarkCategoryInfoProvider.class);

	public static final Uri contentUri = Uri.parse("content://com.dorvalor.camera.watermarkcategoryinfo/watermarkcategoryinfos");

	private static final String AUTHORITY = "com.dorvalor.camera.watermarkcategoryinfo";
	private static final String PATH_MULTIPLE = "watermarkcategoryinfos";
	private static final String TABLE_NAME = "watermark_configinfo";

	private static final UriMatcher uriMatcher;
	private static final int MULTIPLE_CATEGORIES = 1;

	private DatabaseHelper databaseHelper;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, PATH_MULTIPLE, MULTIPLE_CATEGORIES);
	}

	private void checkUri(Uri uri) {
		if (uriMatcher.match(uri) != MULTIPLE_CATEGORIES) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public boolean onCreate() {
		DebugUtil.logVerbose(logTag, "onCreate");
		databaseHelper = DatabaseHelper.getInstance(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		checkUri(uri);
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		checkUri(uri);
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int count = db.update(TABLE_NAME, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		checkUri(uri);
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		long rowId = db.insert(TABLE_NAME, null, values);
		if (rowId > 0) {
			Uri rowUri = ContentUris.withAppendedId(contentUri, rowId);
			getContext().getContentResolver().notifyChange(uri, null);
			return rowUri;
		}
		throw new SQLException("failed to insert uri=" + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		checkUri(uri);
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int count = db.delete(TABLE_NAME, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		checkUri(uri);
		return "vnd.android.cursor.dir/vnd.dorvalor.watermarkcategoryinfo";
	}
}
