/*
 * Represents one conversation summary between a speaker and an audience, with the latest content
 * and time and an unread count, stored in "personalmessagerelationshipmetadata". The Cursor
 * methods read one row, or a run of rows, into instances. save and update copy all ten fields into
 * a caller-supplied ContentValues and hand it to DbService. Updates find rows by audienceId rather
 * than by id.
 */
package com.dorvalor.camera.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dorvalor.camera.db.DbService;

import java.util.ArrayList;

public class PersonalMessageRelationshipEntity extends BaseItem{

	public int id;//用户编号
	public int speakerId;//说话人编号：标识
	public String speakerHeadIcon;//说话人头像
	public String speakerNickName;//说话人昵称
	public int audienceId;//听众人编号：标识
	public String audienceHeadIcon;//听众人头像
	public String audienceNickName;//听众人昵称
	public String lastedChatContent;//最新聊天内容
	/**
	 * Stored and read as given; nothing here increments or resets it.
	 */
	public int unReadCount;//未读消息数
	/**
	 * Read with getLong, so the value is not cut to the int range.
	 */
	public long lastedChatTime;//最新聊天时间
	
	/**
	 * Reads the row the cursor is on, and a null or empty cursor gives null. getCount does not
	 * move the cursor, so the caller positions it.
	 */
	public static PersonalMessageRelationshipEntity parsePersonalMessageRelationshipEntityCursor(Cursor cursor) {
		PersonalMessageRelationshipEntity personalMessageRelationshipEntity = null;
		if (cursor == null || cursor.getCount() <= 0) {
			return personalMessageRelationshipEntity;
		}
		personalMessageRelationshipEntity = new PersonalMessageRelationshipEntity();
		personalMessageRelationshipEntity.id = cursor.getInt(cursor.getColumnIndex("id"));
		personalMessageRelationshipEntity.speakerId = cursor.getInt(cursor.getColumnIndex("speakerId"));
		personalMessageRelationshipEntity.speakerHeadIcon = cursor.getString(cursor.getColumnIndex("speakerHeadIcon"));
		personalMessageRelationshipEntity.speakerNickName = cursor.getString(cursor.getColumnIndex("speakerNickName"));
		personalMessageRelationshipEntity.audienceId = cursor.getInt(cursor.getColumnIndex("audienceId"));
		personalMessageRelationshipEntity.audienceHeadIcon = cursor.getString(cursor.getColumnIndex("audienceHeadIcon"));
		personalMessageRelationshipEntity.audienceNickName = cursor.getString(cursor.getColumnIndex("audienceNickName"));
		personalMessageRelationshipEntity.lastedChatContent = cursor.getString(cursor.getColumnIndex("lastedChatContent"));
		personalMessageRelationshipEntity.unReadCount = cursor.getInt(cursor.getColumnIndex("unReadCount"));
		personalMessageRelationshipEntity.lastedChatTime = cursor.getLong(cursor.getColumnIndex("lastedChatTime"));
		return personalMessageRelationshipEntity;
	}
	
	
	/**
	 * A null cursor gives null, and a cursor already past its last row gives an empty list. The
	 * cursor is left open for the caller to close.
	 */
	public static ArrayList<PersonalMessageRelationshipEntity> parsePersonalMessageRelationshipEntityCursorList(Cursor cursor) {
		ArrayList<PersonalMessageRelationshipEntity> list = null;
		if (cursor == null) {
			return list;
		}
		list = new ArrayList<PersonalMessageRelationshipEntity>();
		// reads from the cursor's current position
		for (; !cursor.isAfterLast(); cursor.moveToNext()) {
			PersonalMessageRelationshipEntity personalMessageRelationshipEntity = new PersonalMessageRelationshipEntity();
			personalMessageRelationshipEntity.id = cursor.getInt(cursor.getColumnIndex("id"));
			personalMessageRelationshipEntity.speakerId = cursor.getInt(cursor.getColumnIndex("speakerId"));
			personalMessageRelationshipEntity.speakerHeadIcon = cursor.getString(cursor.getColumnIndex("speakerHeadIcon"));
			personalMessageRelationshipEntity.speakerNickName = cursor.getString(cursor.getColumnIndex("speakerNickName"));
			personalMessageRelationshipEntity.audienceId = cursor.getInt(cursor.getColumnIndex("audienceId"));
			personalMessageRelationshipEntity.audienceHeadIcon = cursor.getString(cursor.getColumnIndex("audienceHeadIcon"));
			personalMessageRelationshipEntity.audienceNickName = cursor.getString(cursor.getColumnIndex("audienceNickName"));
			personalMessageRelationshipEntity.lastedChatContent = cursor.getString(cursor.getColumnIndex("lastedChatContent"));
			personalMessageRelationshipEntity.unReadCount = cursor.getInt(cursor.getColumnIndex("unReadCount"));
			personalMessageRelationshipEntity.lastedChatTime = cursor.getLong(cursor.getColumnIndex("lastedChatTime"));
			
			list.add(personalMessageRelationshipEntity);
		}
		return list;
	}
	
	/**
	 * cv is filled in place. These ten keys are overwritten, and other keys already present go
	 * into the insert too.
	 */
	public static void savePersonalMessageRelationshipData(Context mContext, PersonalMessageRelationshipEntity personalMessageRelationshipEntity, ContentValues cv) {
		cv.put("id", personalMessageRelationshipEntity.id);
		cv.put("speakerId", personalMessageRelationshipEntity.speakerId);
		cv.put("speakerHeadIcon", personalMessageRelationshipEntity.speakerHeadIcon);
		cv.put("speakerNickName", personalMessageRelationshipEntity.speakerNickName);
		cv.put("audienceId", personalMessageRelationshipEntity.audienceId);
		cv.put("audienceHeadIcon", personalMessageRelationshipEntity.audienceHeadIcon);
		cv.put("audienceNickName", personalMessageRelationshipEntity.audienceNickName);
		cv.put("lastedChatContent", personalMessageRelationshipEntity.lastedChatContent);
		cv.put("unReadCount", personalMessageRelationshipEntity.unReadCount);
		cv.put("lastedChatTime", personalMessageRelationshipEntity.lastedChatTime);
		DbService.save(mContext, "personalmessagerelationshipmetadata", cv);
	}

	/**
	 * Returns whatever DbService.update returns for the audienceId match.
	 */
	public static int updatePersonalMessageRelationshipEntity(Context mContext, PersonalMessageRelationshipEntity personalMessageRelationshipEntity,
			ContentValues cv) {
		// id is written as well, so the update also sets the id column of every matched row.
		cv.put("id", personalMessageRelationshipEntity.id);
		cv.put("speakerId", personalMessageRelationshipEntity.speakerId);
		cv.put("speakerHeadIcon", personalMessageRelationshipEntity.speakerHeadIcon);
		cv.put("speakerNickName", personalMessageRelationshipEntity.speakerNickName);
		cv.put("audienceId", personalMessageRelationshipEntity.audienceId);
		cv.put("audienceHeadIcon", personalMessageRelationshipEntity.audienceHeadIcon);
		cv.put("audienceNickName", personalMessageRelationshipEntity.audienceNickName);
		cv.put("lastedChatContent", personalMessageRelationshipEntity.lastedChatContent);
		cv.put("unReadCount", personalMessageRelationshipEntity.unReadCount);
		cv.put("lastedChatTime", personalMessageRelationshipEntity.lastedChatTime);
		// The where text is built from audienceId with no selection arguments, so 8 gives
		// "audienceId = 8". Every row with that audienceId receives this entity's values.
		return  DbService.update(mContext, "personalmessagerelationshipmetadata", cv, "audienceId"
				+ " = " + personalMessageRelationshipEntity.audienceId, null);
	}
	
	
}
