package com.dorvalor.camera.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * Private chat conversations, one row per chat partner in the table
 * personalmessagerelationshipmetadata (speaker = the local user, audience = the partner, the last
 * message, its time and the unread count). Modelled on PersonalMessageProvider: queries read the
 * columns below, oldest row first unless told otherwise; every change notifies observers of the
 * changed URI, so loaders on contentUri reload. Only the table URI contentUri is served; insert
 * answers with the new row's URI under it.
 */
public class PersonalMessageRelationshipProvider extends TableProvider {

	public static final Uri contentUri = Uri.parse("content://com.dorvalor.camera.personalmessagerelationship/personalmessagerelationships");

	private static final String TABLE_NAME = "personalmessagerelationshipmetadata";
	private static final String ID = "_id";

	private static HashMap<String, String> projectionMap;

	static {
		projectionMap = new HashMap<String, String>();
		String[] columns = new String[] { ID, "id", "speakerId", "speakerHeadIcon", "speakerNickName",
				"audienceId", "audienceHeadIcon", "audienceNickName", "lastedChatContent",
				"unReadCount", "lastedChatTime" };
		for (String column : columns) {
			projectionMap.put(column, column);
		}
	}

	public PersonalMessageRelationshipProvider() {
		super(contentUri, TABLE_NAME, "vnd.android.cursor.dir/vnd.dorvalor.personalmessagerelationship");
	}

	@Override
	Cursor find(SQLiteDatabase db, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(TABLE_NAME);
		queryBuilder.setProjectionMap(projectionMap);
		String orderBy = TextUtils.isEmpty(sortOrder) ? ID + " asc" : sortOrder;
		return queryBuilder.query(db, projection, selection, selectionArgs, null, null, orderBy);
	}
}
