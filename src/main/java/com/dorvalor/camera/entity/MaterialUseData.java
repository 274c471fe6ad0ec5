/*
 * Keeps a use count for each material in the "materialuse" table, keyed by materialID. Instances
 * come from Cursor rows or from callers. saveMaterianUse adds a new count onto the stored one, or
 * inserts a row when none exists. getMaterianUseJsonString turns a list of counts into one
 * pretty-printed JSON object.
 */
package com.dorvalor.camera.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.dorvalor.camera.db.DbService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MaterialUseData extends BaseItem{

	public String materialID;
	public int useCount;
	/**
	 * Each ID becomes a key whose value is the count as text, so ID "a" with count 3 gives
	 * "a":"3". A repeated ID keeps only its last count, and an empty list yields {}.
	 */
	public static String getMaterianUseJsonString(List<MaterialUseData> list){
		Map<String, Object> data = new HashMap<String, Object>(); 
		for (MaterialUseData materialuse:list) {
			data.put(materialuse.materialID, materialuse.useCount+"");
		}
		return JSON.toJSONString(data, true);
	}
	/**
	 * Reads only the row the cursor is on, so the caller must move it onto a row first. A null
	 * cursor gives null.
	 */
	public static MaterialUseData parseMaterialUseData(Cursor cursor) {
		MaterialUseData data=null;
		if (cursor == null) {
			return data;
		}
			data=new MaterialUseData();
			data.materialID = cursor.getString(cursor.getColumnIndex("materialID"));
			data.useCount = cursor.getInt(cursor.getColumnIndex("useCount"));
		return data;
	}
	
	/**
	 * A null cursor gives null rather than an empty list. The cursor is neither reset nor closed
	 * here.
	 */
	public static List<MaterialUseData> parseMaterialUseDataList(Cursor cursor) {
		List<MaterialUseData> data=null;
		if (cursor == null) {
			return data;
		}
		data=new ArrayList<MaterialUseData>();
		// reads from the cursor's current position
		for (; !cursor.isAfterLast(); cursor.moveToNext()) {
			MaterialUseData useData=new MaterialUseData();
			useData.materialID = cursor.getString(cursor.getColumnIndex("materialID"));
			useData.useCount = cursor.getInt(cursor.getColumnIndex("useCount"));
			data.add(useData);
		}
		return data;
	}

	public static void saveMaterianUse(Context context,MaterialUseData materialUse){
		Log.e("tag", "saveWaterMarkCategoryInfo");
		ContentValues cv = new ContentValues();
		Cursor cursor = DbService.query(context, "materialuse", null, "materialID = ?", new String[]{materialUse.materialID}, null);
		Log.e("tag", materialUse.materialID);
		// A null cursor, or a moveToFirst that finds no row for this ID, sends the call to the
		// insert branch.
		if (cursor != null && cursor.moveToFirst()) {
			MaterialUseData materialUse2 = parseMaterialUseData(cursor);
			Log.e("tag", "saveWaterMarkCategoryInfo===" + materialUse2.materialID + "===" + materialUse.materialID);
			cv.put("materialID", materialUse.materialID);
			// Counts accumulate: a stored 5 plus an incoming 2 writes 7.
			cv.put("useCount", materialUse2.useCount+materialUse.useCount);
			DbService.update(context, "materialuse", cv, "materialID = ?", new String[]{materialUse.materialID});
		}else{
			cv.put("materialID", materialUse.materialID);
			cv.put("useCount", materialUse.useCount);
			DbService.save(context, "materialuse", cv);
		}
		if (cursor != null) {
			cursor.close();
		}
	}

}
