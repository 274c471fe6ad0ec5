/*
 * Exposes the personalmessagemetadata table as a ContentProvider under the
 * com.dorvalor.camera.personalmessage authority. UriMatcher sorts each URI into either the whole
 * collection (personalmessages) or one row addressed by _id (personalmessages/<n>). Every
 * operation branches on that result and throws IllegalArgumentException for anything else. Writes
 * notify the content resolver on the affected URI, and query registers its cursor on the requested
 * URI, so observers refresh after changes. The database comes from the shared DatabaseHelper
 * singleton obtained in onCreate.
 */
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

import com.dorvalor.camera.db.MetaData.PersonalMessageMetaData;
import com.dorvalor.camera.util.DebugUtil;

import java.util.HashMap;

public class PersonalMessageProvider extends ContentProvider {

	private final static String logTag = DebugUtil
	.makeTag(PersonalMessageProvider.class);

	/**
	 * Base URI for clients; insert appends the new row id to it.
	 */
	public static final Uri contentUri = Uri.parse("content://com.dorvalor.camera.personalmessage/personalmessages");
	
	private DatabaseHelper databaseHelper;

	private static final String AUTHORITY="com.dorvalor.camera.personalmessage";
	/**
	 * # matches only digits, so the second path segment of a single-row URI is always a number, as
	 * in personalmessages/42.
	 */
	private static final String PATH_SINGLE = "personalmessages/#";
	private static final String PATH_MULTIPLE = "personalmessages";

	private static final UriMatcher uriMatcher;
	private static final int SINGLE_ACTIVITY = 2;
	private static final int MULTIPLE_ACTIVITIES = 1;

	/**
	 * Maps each exposed column to itself. SQLiteQueryBuilder rejects requested columns that are
	 * missing from this map, and a null projection selects all of them.
	 */
	private static HashMap<String, String> projectionMap;

	/**
	 * Full column list that clients can pass to query; its entries are the keys of projectionMap.
	 */
	public static String[] projection = new String[] {
		PersonalMessageMetaData._ID,
		PersonalMessageMetaData.MESSAGE_ID,
		PersonalMessageMetaData.SPEAKER_ID,
		PersonalMessageMetaData.SPEAKER_HEAD_ICON,
		PersonalMessageMetaData.SPEAKER_NICK_NAME,
		PersonalMessageMetaData.AUDIENCE_ID,
		PersonalMessageMetaData.AUDIENCE_HEAD_ICON,
		PersonalMessageMetaData.AUDIENCE_NICK_NAME,
		PersonalMessageMetaData.CONTENT,
		PersonalMessageMetaData.READ_STATE,
		PersonalMessageMetaData.CREATE_TIME
	};
	
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, PATH_MULTIPLE, MULTIPLE_ACTIVITIES);
		uriMatcher.addURI(AUTHORITY, PATH_SINGLE, SINGLE_ACTIVITY);

		projectionMap = new HashMap<String, String>();
		projectionMap.put(PersonalMessageMetaData._ID, PersonalMessageMetaData._ID);
		projectionMap.put(PersonalMessageMetaData.MESSAGE_ID, PersonalMessageMetaData.MESSAGE_ID);
		projectionMap.put(PersonalMessageMetaData.SPEAKER_ID, PersonalMessageMetaData.SPEAKER_ID);
		projectionMap.put(PersonalMessageMetaData.SPEAKER_HEAD_ICON, PersonalMessageMetaData.SPEAKER_HEAD_ICON);
		projectionMap.put(PersonalMessageMetaData.SPEAKER_NICK_NAME, PersonalMessageMetaData.SPEAKER_NICK_NAME);
		projectionMap.put(PersonalMessageMetaData.AUDIENCE_ID, PersonalMessageMetaData.AUDIENCE_ID);
		projectionMap.put(PersonalMessageMetaData.AUDIENCE_HEAD_ICON, PersonalMessageMetaData.AUDIENCE_HEAD_ICON);
		projectionMap.put(PersonalMessageMetaData.AUDIENCE_NICK_NAME, PersonalMessageMetaData.AUDIENCE_NICK_NAME);
		projectionMap.put(PersonalMessageMetaData.CONTENT, PersonalMessageMetaData.CONTENT);
		projectionMap.put(PersonalMessageMetaData.READ_STATE, PersonalMessageMetaData.READ_STATE);
		projectionMap.put(PersonalMessageMetaData.CREATE_TIME, PersonalMessageMetaData.CREATE_TIME);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int count = -1;
		switch(uriMatcher.match(uri)) {
		case SINGLE_ACTIVITY:
			String segment = uri.getPathSegments().get(1);
			count = db.delete(PersonalMessageMetaData.TABLE_NAME,
					PersonalMessageMetaData._ID + "=" + segment
					+ (!TextUtils.isEmpty(selection) ? " AND (" + 
							selection + ')' : ""), selectionArgs);
			break;
		case MULTIPLE_ACTIVITIES:
			count = db.delete(PersonalMessageMetaData.TABLE_NAME, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Notifies on the request URI even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String result = null;
		// Single-row URIs report the item MIME type and the collection reports the dir type.
		switch (uriMatcher.match(uri)) {
		case SINGLE_ACTIVITY:
			result = "vnd.android.cursor.item/vnd.dorvalor.personalmessage";
			break;
		case MULTIPLE_ACTIVITIES:
			result = "vnd.android.cursor.dir/vnd.dorvalor.personalmessage";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return result;  
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Rows can be added only through the collection URI, never through an id URI.
		if (uriMatcher.match(uri) != MULTIPLE_ACTIVITIES) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		ContentValues valuesMap;
		if (values != null) {
			// Copied so that the caller's ContentValues is left untouched.
			valuesMap = new ContentValues(values);
		} else {
			valuesMap = new ContentValues();
		}
		// Inserts lacking MESSAGE_ID are refused with SQLException before the database is opened.
		if (!valuesMap.containsKey(PersonalMessageMetaData.MESSAGE_ID)) {
			throw new SQLException("episode id must need to insert");
		}

		SQLiteDatabase localSQLiteDatabase = databaseHelper.getWritableDatabase();
		long rowId = localSQLiteDatabase.insert(PersonalMessageMetaData.TABLE_NAME, null, valuesMap);
		// insert returns -1 on failure, so only a positive id yields a row URI such as
		// .../personalmessages/7, which is also the URI notified.
		if (rowId > 0) {
			Uri episodeUri = ContentUris.withAppendedId(contentUri, rowId);
			getContext().getContentResolver().notifyChange(episodeUri, null);
			return episodeUri;
		}
		throw new SQLException("failed to insert uri=" + uri);
	}

	@Override
	public boolean onCreate() {
		DebugUtil.logVerbose(logTag, "onCreate");
		// Only fetches the helper; the database file opens on the first getReadableDatabase or
		// getWritableDatabase call.
		databaseHelper = DatabaseHelper.getInstance(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
		switch (uriMatcher.match(uri)) {
		case MULTIPLE_ACTIVITIES:
			sqLiteQueryBuilder.setTables(PersonalMessageMetaData.TABLE_NAME);
			sqLiteQueryBuilder.setProjectionMap(projectionMap);
			break;
		case SINGLE_ACTIVITY:
			sqLiteQueryBuilder.setTables(PersonalMessageMetaData.TABLE_NAME);
			sqLiteQueryBuilder.setProjectionMap(projectionMap);
			// Restricts the query to the id from the URI, and the caller's selection is still
			// applied alongside this where clause.
			sqLiteQueryBuilder.appendWhere(PersonalMessageMetaData._ID + "="
					+ uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		String orderBy;
		// Without a sort order, rows come back in ascending _id order.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = PersonalMessageMetaData._ID + " " + "asc";
		} else {
			orderBy = sortOrder;
		}
		SQLiteDatabase localSQLiteDatabase = databaseHelper.getReadableDatabase();
		// projection here is the caller's argument, which shadows the static array of the same
		// name.
		Cursor c = sqLiteQueryBuilder.query(localSQLiteDatabase, projection,
				selection, selectionArgs, null, null, orderBy);
		// Lets observers of this cursor reload when notifyChange fires for this URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 0;
		SQLiteDatabase localSQLiteDatabase = databaseHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case SINGLE_ACTIVITY:
			String activityId = uri.getPathSegments().get(1);
			// Uses the same id scoping as delete: the path id and any selection are ANDed, and
			// count is the number of rows changed.
			count = localSQLiteDatabase.update(PersonalMessageMetaData.TABLE_NAME, values,
					PersonalMessageMetaData._ID + "="
					+ activityId
					+ (!TextUtils.isEmpty(selection) ? " AND ("
							+ selection + ')' : ""), selectionArgs);
			break;
		case MULTIPLE_ACTIVITIES:
			count = localSQLiteDatabase.update(PersonalMessageMetaData.TABLE_NAME, values, selection,
					selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}
}
