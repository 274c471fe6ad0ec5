/*
 * Represents one private message between a speaker and an audience, stored in the
 * "personalmessagemetadata" table. The Cursor methods read all ten columns, while the JSON parser
 * fills only messageID, content and createTime. The save and update methods copy all ten fields
 * into a caller-supplied ContentValues before passing it to DbService.
 */
package com.dorvalor.camera.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dorvalor.camera.db.DbService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalMessageEntity extends BaseItem{

	public int messageID;//消息编号
	public int speakerId;//说话人编号：标识
	public String speakerHeadIcon;//说话人头像
	public String speakerNickName;//说话人昵称
	public int audienceId;//听众人编号：标识
	public String audienceHeadIcon;//听众人头像
	public String audienceNickName;//听众人昵称
	public String content;//内容
	public int readState;//是否已读
	public long createTime;//创建时间

	/**
	 * A null cursor gives null, and an empty or already exhausted cursor gives an empty list. The
	 * cursor is not closed here, so the caller keeps ownership of it.
	 */
	public static ArrayList<PersonalMessageEntity> parsePersonalMessageEntityCursorList(Cursor cursor) {
		ArrayList<PersonalMessageEntity> list = null;
		if (cursor == null) {
			return list;
		}
		list = new ArrayList<PersonalMessageEntity>();
		// reads from the cursor's current position
		for (; !cursor.isAfterLast(); cursor.moveToNext()) {
			PersonalMessageEntity personalMessageEntity = new PersonalMessageEntity();
			personalMessageEntity.messageID = cursor.getInt(cursor.getColumnIndex("messageID"));
			personalMessageEntity.speakerId = cursor.getInt(cursor.getColumnIndex("speakerId"));
			personalMessageEntity.speakerHeadIcon = cursor.getString(cursor.getColumnIndex("speakerHeadIcon"));
			personalMessageEntity.speakerNickName = cursor.getString(cursor.getColumnIndex("speakerNickName"));
			personalMessageEntity.audienceId = cursor.getInt(cursor.getColumnIndex("audienceId"));
			personalMessageEntity.audienceHeadIcon = cursor.getString(cursor.getColumnIndex("audienceHeadIcon"));
			personalMessageEntity.audienceNickName = cursor.getString(cursor.getColumnIndex("audienceNickName"));
			personalMessageEntity.content = cursor.getString(cursor.getColumnIndex("content"));
			personalMessageEntity.readState = cursor.getInt(cursor.getColumnIndex("readState"));
			personalMessageEntity.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
			list.add(personalMessageEntity);
		}
		return list;
	}
	
	/**
	 * The JSON key "id" fills messageID. content uses getString, so a missing content key throws
	 * JSONException, while a missing id or createTime becomes 0. The speaker, audience and
	 * readState fields keep their defaults.
	 */
	public static PersonalMessageEntity parsePersonalMessageJson(JSONObject obj) throws JSONException{
		PersonalMessageEntity personalMessageEntity=null;
		if (obj == null) {
			throw new JSONException("null data");
		}
		personalMessageEntity=new PersonalMessageEntity();
		personalMessageEntity.messageID=obj.optInt("id");
		personalMessageEntity.content=obj.getString("content");
		personalMessageEntity.createTime=obj.optLong("createTime");
		return personalMessageEntity;
	}
	
	
	/**
	 * Reads the current row only. getCount does not move the cursor, so the caller must position
	 * it first. A null or empty cursor gives null.
	 */
	public static PersonalMessageEntity parseUserDataCursor(Cursor cursor) {
		PersonalMessageEntity user = null;
		if (cursor == null || cursor.getCount() <= 0) {
			return user;
		}
		user = new PersonalMessageEntity();
		user.messageID = cursor.getInt(cursor.getColumnIndex("messageID"));
		user.speakerId = cursor.getInt(cursor.getColumnIndex("speakerId"));
		user.speakerHeadIcon = cursor.getString(cursor.getColumnIndex("speakerHeadIcon"));
		user.speakerNickName = cursor.getString(cursor.getColumnIndex("speakerNickName"));
		user.audienceId = cursor.getInt(cursor.getColumnIndex("audienceId"));
		user.audienceHeadIcon = cursor.getString(cursor.getColumnIndex("audienceHeadIcon"));
		user.audienceNickName = cursor.getString(cursor.getColumnIndex("audienceNickName"));
		user.content = cursor.getString(cursor.getColumnIndex("content"));
		user.readState = cursor.getInt(cursor.getColumnIndex("readState"));
		user.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
		return user;
	}
	
	/**
	 * cv is filled in place. These ten keys are overwritten and any others already in it are kept,
	 * so a reused ContentValues carries its earlier extra keys into the insert.
	 */
	public static void savePersonalMessageData(Context mContext, PersonalMessageEntity personalMessageEntity, ContentValues cv) {
		cv.put("messageID", personalMessageEntity.messageID);
		cv.put("speakerId", personalMessageEntity.speakerId);
		cv.put("speakerHeadIcon", personalMessageEntity.speakerHeadIcon);
		cv.put("speakerNickName", personalMessageEntity.speakerNickName);
		cv.put("audienceId", personalMessageEntity.audienceId);
		cv.put("audienceHeadIcon", personalMessageEntity.audienceHeadIcon);
		cv.put("audienceNickName", personalMessageEntity.audienceNickName);
		cv.put("content", personalMessageEntity.content);
		cv.put("readState", personalMessageEntity.readState);
		cv.put("createTime", personalMessageEntity.createTime);
		// Log only; it does not affect what is saved.
		Log.e("tag", personalMessageEntity.audienceNickName+"===="+personalMessageEntity.speakerNickName);
		DbService.save(mContext, "personalmessagemetadata", cv);
	}

	/**
	 * Writes the same ten columns as savePersonalMessageData and returns whatever DbService.update
	 * returns.
	 */
	public static int updatePersonalMessageEntity(Context mContext, PersonalMessageEntity personalMessageEntity,
			ContentValues cv) {
		cv.put("messageID", personalMessageEntity.messageID);
		cv.put("speakerId", personalMessageEntity.speakerId);
		cv.put("speakerHeadIcon", personalMessageEntity.speakerHeadIcon);
		cv.put("speakerNickName", personalMessageEntity.speakerNickName);
		cv.put("audienceId", personalMessageEntity.audienceId);
		cv.put("audienceHeadIcon", personalMessageEntity.audienceHeadIcon);
		cv.put("audienceNickName", personalMessageEntity.audienceNickName);
		cv.put("content", personalMessageEntity.content);
		cv.put("readState", personalMessageEntity.readState);
		cv.put("createTime", personalMessageEntity.createTime);
		// Rows are matched by messageID written directly into the where text, so 17 gives
		// "messageID = 17" and no selection arguments are passed.
		return  DbService.update(mContext, "personalmessagemetadata", cv, "messageID"
				+ " = " + personalMessageEntity.messageID, null);
	}
}
