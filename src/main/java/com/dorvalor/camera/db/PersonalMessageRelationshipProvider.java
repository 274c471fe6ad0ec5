package com.dorvalor.camera.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.dorvalor.camera.util.DebugUtil;

import java.util.HashMap;

/**
 * Private chat conversations, one row per chat partner in the table
 * personalmessagerelationshipmetadata (speaker = the local user, audience = the partner, the last
 * message, its time and the unread count). Modelled on PersonalMessageProvider; every change
 * notifies observers of the changed URI, so loaders on contentUri reload. Only the table URI
 * contentUri is served; insert answers with the new row's URI under it.
 */
public class PersonalMessageRelationshipProvider extends ContentProvider {

	private final static String logTag = DebugUtil
	.makeTag(PersonalMessageRelationshipProvider.class);

	public static final Uri contentUri = Uri.parse("content://com.dorvalor.camera.personalmessagerelationship/personalmessagerelationships");

	private DatabaseHelper databaseHelper;

	private static final String AUTHORITY = "com.dorvalor.camera.personalmessagerelationship";
	private static final String PATH_MULTIPLE = "personalmessagerelationships";

	private static final String TABLE_NAME = "personalmessagerelationshipmetadata";
	private static final String ID = "_id";

	private static final UriMatcher uriMatcher;
	private static final int MULTIPLE_RELATIONSHIPS = 1;

	private static HashMap<String, String> projectionMap;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, PATH_MULTIPLE, MULTIPLE_RELATIONSHIPS);

		projectionMap = new HashMap<String, String>();
		String[] columns = new String[] { ID, "id", "speakerId", "speakerHeadIcon", "speakerNickName",
				"audienceId", "audienceHeadIcon", "audienceNickName", "lastedChatContent",
				"unReadCount", "lastedChatTime" };
		for (String column : columns) {
			projectionMap.put(column, column);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int count;
		switch (uriMatcher.match(uri)) {
		case MULTIPLE_RELATIONSHIPS:
			count = db.delete(TABLE_NAME, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case MULTIPLE_RELATIONSHIPS:
			return "vnd.android.cursor.dir/vnd.dorvalor.personalmessagerelationship";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uriMatcher.match(uri) != MULTIPLE_RELATIONSHIPS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		ContentValues valuesMap = values != null ? new ContentValues(values) : new ContentValues();
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		long rowId = db.insert(TABLE_NAME, null, valuesMap);
		if (rowId > 0) {
			Uri rowUri = ContentUris.withAppendedId(contentUri, rowId);
			getContext().getContentResolver().notifyChange(rowUri, null);
			return rowUri;
		}
		throw new SQLException("failed to insert uri=" + uri);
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
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(TABLE_NAME);
		queryBuilder.setProjectionMap(projectionMap);
		switch (uriMatcher.match(uri)) {
		case MULTIPLE_RELATIONSHIPS:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		String orderBy = TextUtils.isEmpty(sortOrder) ? ID + " asc" : sortOrder;
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, orderBy);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int count;
		switch (uriMatcher.match(uri)) {
		case MULTIPLE_RELATIONSHIPS:
			count = db.update(TABLE_NAME, values, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
