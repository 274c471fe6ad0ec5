/*
 * Gives each subclass a full content provider over one SQLite table, built from the URI it serves,
 * the table name and the MIME type. Each entry point checks the URI first and then uses the shared
 * DatabaseHelper taken in onCreate, so onCreate must run before any call. Reads go through the
 * overridable find; writes go straight to the table.
 */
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
 * A provider of one table under one URI (contentUri), for loaders: queries watch the URI they were
 * given and every change notifies observers of the changed URI; insert answers with the new row's
 * URI under contentUri. Any other URI is refused.
 */
abstract class TableProvider extends ContentProvider {

	private static final int MULTIPLE = 1;

	private final Uri contentUri;
	private final String tableName;
	private final String type;
	private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private DatabaseHelper databaseHelper;

	TableProvider(Uri contentUri, String tableName, String type) {
		this.contentUri = contentUri;
		this.tableName = tableName;
		this.type = type;
		// Only the table path is registered, so a row URI such as contentUri with /5 appended does
		// not match and checkUri refuses it.
		uriMatcher.addURI(contentUri.getAuthority(), contentUri.getLastPathSegment(), MULTIPLE);
	}

	private void checkUri(Uri uri) {
		if (uriMatcher.match(uri) != MULTIPLE) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/** The rows asked for; by default the table queried as it is. */
	Cursor find(SQLiteDatabase db, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Subclasses override this to add a projection map or a default order; query passes in the
		// readable database.
		return db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public boolean onCreate() {
		DebugUtil.logVerbose(DebugUtil.makeTag(getClass()), "onCreate");
		databaseHelper = DatabaseHelper.getInstance(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		checkUri(uri);
		Cursor c = find(databaseHelper.getReadableDatabase(), projection, selection, selectionArgs, sortOrder);
		// setNotificationUri also follows descendant URIs, so this cursor hears the row URI that
		// insert notifies.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		checkUri(uri);
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int count = db.update(tableName, values, selection, selectionArgs);
		// Notifies even when count is 0, so observers reload after every update call.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		checkUri(uri);
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		long rowId = db.insert(tableName, null, values);
		// SQLiteDatabase.insert returns -1 on failure, and that case ends in the SQLException
		// below.
		if (rowId > 0) {
			// The row URI is built from contentUri rather than the uri argument; for example, row
			// 7 gives contentUri with /7 appended.
			Uri rowUri = ContentUris.withAppendedId(contentUri, rowId);
			getContext().getContentResolver().notifyChange(rowUri, null);
			return rowUri;
		}
		throw new SQLException("failed to insert uri=" + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		checkUri(uri);
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int count = db.delete(tableName, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		checkUri(uri);
		return type;
	}
}
