/*
 * Static shortcuts over the shared DatabaseHelper. Each call opens a readable or writable database
 * and runs one query, update, insert or delete on a named table. The helper stays cached in a
 * static field until close().
 */
package com.dorvalor.camera.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dorvalor.camera.util.DebugUtil;

public class DbService {

	private final static String logTag = DebugUtil.makeTag(DbService.class);

	private static DatabaseHelper helper = null;

	private static synchronized DatabaseHelper getHelper(Context context) {
		if (helper == null) {
			helper = DatabaseHelper.getInstance(context);
		}
		DebugUtil.logVerbose(logTag, "" + (helper == null));
		return helper;
	}

	/**
	 * The groupBy argument is passed in the ORDER BY position, and GROUP BY and HAVING are always
	 * null. Callers must close the returned Cursor.
	 */
	public static Cursor query(Context context, String tableName, String[] projection, String selection, String[] selectionArgs, String groupBy) {
			return getHelper(context).getReadableDatabase()
			.query(tableName, projection, selection, selectionArgs, null, null, groupBy, null);
	}
	
	/**
	 * Same as query, but with a LIMIT string such as "10".
	 */
	public static Cursor queryLimit(Context context, String tableName, String[] projection, String selection, String[] selectionArgs, String groupBy, String limit) {
		return getHelper(context).getReadableDatabase()
		.query(tableName, projection, selection, selectionArgs, null, null, groupBy, limit);
	}

	public static int update(Context context, String tableName, ContentValues values, String conditionString, String[] conditionArgs) {
		return getHelper(context).getWritableDatabase().
		update(tableName, values, conditionString, conditionArgs);
	}

	/**
	 * insert returns -1 on failure; the id is only logged, never returned to the caller.
	 */
	public static void save(Context context, String tableName, ContentValues values) {
		long id = getHelper(context).getWritableDatabase().insert(tableName, null, values);
		Log.e("tag","id===========" + id);
	}

	public static void delete(Context context, String tableName, String whereClause, String[] whereArgs) {
		getHelper(context).getWritableDatabase().delete(tableName, whereClause, whereArgs);
	}

	/**
	 * Closes the helper and clears the cache. The next call gets the same DatabaseHelper singleton
	 * again through getInstance.
	 */
	public static void close() {
		if (helper != null) {
			helper.close();
			helper = null;
		}
	}
}
