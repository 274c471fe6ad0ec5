/*
 * Converts watermark packs (categories) and their icons between three forms: server JSON, Android
 * Cursor rows, and ContentValues written through DbService into the "watermark_configinfo" and
 * "watermark_iconinfo" tables. JSON comes in through two paths. The single-object parsers use
 * getString, so a missing key throws. The list parsers read strings through JsonAnalysisHelp and
 * turn blank numbers into 0. The Cursor readers differ in how they move the cursor, so callers
 * must position it to match each one. Both list parsers write each array element into the one
 * static field temp, which is therefore shared by every call.
 */
package com.dorvalor.camera.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.util.JsonAnalysisHelp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaterMarkConfigInfo extends BaseItem{
	public String version;//水印配置单的版本
	public ArrayList<WaterMarkCategoryInfo> content;//水印的列表信息
	/**
	 * Holds the element currently being read by either list parser; it keeps the last element
	 * after a call returns.
	 */
	private static JSONObject temp;
	
	/**
	 * Maps null, "" and the literal text "null" to 0, and passes anything else to parseInt, so for
	 * example "12" gives 12 while "1.5" throws NumberFormatException. The "null".equals check
	 * comes first and cannot fail on a null value.
	 */
	private static int IntegerIsNull(String value) {
		int result = 0;
		if ("null".equals(value) || value == null || "".equals(value)) {
			result = 0;
		} else {
			result = Integer.parseInt(value);
		}
		return result;
	} 
	
	/**
	 * Same rule as IntegerIsNull, parsed as long and returned boxed; for example "1690000000000"
	 * fits, where parseInt would overflow.
	 */
	private static Long LongIsNull(String value){
		long result = 0;
		if ("null".equals(value) || value == null || "".equals(value)) {
			result = 0;
		} else {
			result = Long.parseLong(value);
		}
		return result;
	}
	
	/**
	 * Same null/""/"null" to 0 rule, parsed with parseDouble.
	 */
	private static Double DoubleIsNull(String value) {
		double result = 0;
		if ("null".equals(value) || value == null || "".equals(value)) {
			result = 0;
		} else {
			result = Double.parseDouble(value);
		}
		return result;
	}
	
	/**
	 * 解析单个水印单元的json数据
	 * @param object json数据
	 * @return
	 * @throws JSONException
	 */
	public static WaterMarkCategoryInfo parseWaterMarkCategoryInfo(JSONObject object) throws JSONException {
		// Rejects a null object with the same JSONException type that a missing key raises, so
		// callers handle both failures in one place.
		if(object == null) throw new JSONException("null data");
		
		WaterMarkCategoryInfo info = new WaterMarkCategoryInfo();
		// getString throws for a missing key, while the optInt and optLong reads below fall back
		// to 0 when their key is absent or not numeric.
		info.id = object.getString("id");
		info.name = object.getString("name");
		info.version = object.optInt("version");
		info.count = object.optInt("count");
		info.pic = object.getString("pic");
		info.picSmall = object.getString("picSmall");
		info.description = object.getString("description");
		// The JSON keys "size" and "link" map to downloadedSize and downloadLink. isDefault, the
		// local status, currentSize, downloadState and downloadTime keep their field defaults.
		info.downloadedSize = object.optInt("size");
		info.downloadLink = object.getString("link");
		info.updateTime = object.optLong("updateTime");
		return info;
	}
	
	/**
	 * 解析单个水印素材的json数据
	 * @param object json数据
	 * @return
	 * @throws JSONException
	 */
	public static WaterMarkIconInfo parseWaterMarkIconInfo(JSONObject object) throws JSONException {
		if(object == null) throw new JSONException("null data");
		
		WaterMarkIconInfo waterMarkIconInfo = new WaterMarkIconInfo();
		waterMarkIconInfo.id = object.getString("id");
		// The server key "targetId" becomes parentID, and "picSmall" is stored in the field
		// picSamll.
		waterMarkIconInfo.parentID = object.getString("targetId");
		waterMarkIconInfo.picSamll = object.getString("picSmall");
		waterMarkIconInfo.pic = object.getString("pic");
		return waterMarkIconInfo;
	}
	
	/**
	 * 从当前位置起遍历cursor中的水印单元数据
	 * @param c
	 * @return
	 */
	public static List<WaterMarkCategoryInfo> parseWaterMarkCategoryInfoCursorList(Cursor c) {
		// Reads from the cursor's current row, not from the start. A new cursor sits before the
		// first row, so the caller must call moveToFirst first; after that an empty cursor is
		// already after last and yields an empty list.
		if(c == null) return null;
		
		List<WaterMarkCategoryInfo> waterMarkCategoryList = new ArrayList<WaterMarkCategoryInfo>();
		while(!c.isAfterLast()){
			WaterMarkCategoryInfo w = new WaterMarkCategoryInfo();
			// Column names match the keys written by saveWaterMarkCategoryInfo, so rows saved
			// there read back field for field.
			w.id = c.getString(c.getColumnIndex("id"));
			w.name = c.getString(c.getColumnIndex("name"));
			w.isDefault = c.getInt(c.getColumnIndex("isDefault"));
			w.version = c.getInt(c.getColumnIndex("version"));
			w.count = c.getInt(c.getColumnIndex("count"));
			w.pic = c.getString(c.getColumnIndex("pic"));
			w.picSmall = c.getString(c.getColumnIndex("picSmall"));
			w.description = c.getString(c.getColumnIndex("description"));
			w.waterMarkCategoryLocalStatus = c.getInt(c.getColumnIndex("waterMarkCategoryLocalStatus"));
			w.downloadedSize = c.getInt(c.getColumnIndex("downloadedSize"));
			w.currentSize = c.getInt(c.getColumnIndex("currentSize"));
			w.downloadLink = c.getString(c.getColumnIndex("downloadLink"));
			w.downloadState = c.getInt(c.getColumnIndex("downloadState"));
			w.updateTime = c.getLong(c.getColumnIndex("updateTime"));
			w.downloadTime = c.getLong(c.getColumnIndex("downloadTime"));
			waterMarkCategoryList.add(w);
			// Advancing after the read is what ends the loop once isAfterLast turns true.
			c.moveToNext();
		}
		return waterMarkCategoryList;
	}
	
	/**
	 * Reads only the row the cursor is on and never moves it, so the caller must move it to a row
	 * first. Returns null for a null or empty cursor.
	 */
	public static WaterMarkCategoryInfo parseWaterMarkCategoryInfoCursor(Cursor c){
		WaterMarkCategoryInfo info = null;
		if( c != null && c.getCount() > 0 ) {
			info = new WaterMarkCategoryInfo();
			info.id = c.getString(c.getColumnIndex("id"));
			info.name = c.getString(c.getColumnIndex("name"));
			info.isDefault = c.getInt(c.getColumnIndex("isDefault"));
			info.version = c.getInt(c.getColumnIndex("version"));
			info.count = c.getInt(c.getColumnIndex("count"));
			info.pic = c.getString(c.getColumnIndex("pic"));
			info.picSmall = c.getString(c.getColumnIndex("picSmall"));
			info.description = c.getString(c.getColumnIndex("description"));
			info.waterMarkCategoryLocalStatus = c.getInt(c.getColumnIndex("waterMarkCategoryLocalStatus"));
			info.downloadedSize = c.getInt(c.getColumnIndex("downloadedSize"));
			info.currentSize = c.getInt(c.getColumnIndex("currentSize"));
			info.downloadLink = c.getString(c.getColumnIndex("downloadLink"));
			info.downloadState = c.getInt(c.getColumnIndex("downloadState"));
			info.updateTime = c.getLong(c.getColumnIndex("updateTime"));
			info.downloadTime = c.getLong(c.getColumnIndex("downloadTime"));
		}
		return info;
	}
	
	/**
	 * Icon counterpart of parseWaterMarkCategoryInfoCursor; it reads the current row and returns
	 * null for a null or empty cursor. The column is named "picSamll", as written by
	 * saveWaterMarkIconInfo.
	 */
	public static WaterMarkIconInfo WaterMarkIconInfo(Cursor c) {
		WaterMarkIconInfo waterMarkIconInfo = null;
		if( c != null && c.getCount() > 0 ) {
			waterMarkIconInfo = new WaterMarkIconInfo();
			waterMarkIconInfo.id = c.getString(c.getColumnIndex("id"));
			waterMarkIconInfo.parentID = c.getString(c.getColumnIndex("parentID"));
			waterMarkIconInfo.pic = c.getString(c.getColumnIndex("pic"));
			waterMarkIconInfo.picSamll = c.getString(c.getColumnIndex("picSamll"));
		}
		return waterMarkIconInfo;
	}
	
	/**
	 * 遍历cursor中的水印素材数据
	 * @param c
	 * @return
	 */
	public static List<WaterMarkIconInfo> parseWaterMarkIconInfoCursorList(Cursor c) {
		// Unlike the category list reader, this one calls moveToNext before each read. A fresh
		// cursor therefore yields every row, but a cursor already moved to its first row loses
		// that row.
		if(c == null) return null;
		
		List<WaterMarkIconInfo> waterMarkIconList = new ArrayList<WaterMarkIconInfo>();
		while(c.moveToNext()){
			WaterMarkIconInfo waterMarkIconInfo = new WaterMarkIconInfo();
			waterMarkIconInfo.id =c.getString(c.getColumnIndex("id"));
			waterMarkIconInfo.parentID = c.getString(c.getColumnIndex("parentID"));
			waterMarkIconInfo.pic = c.getString(c.getColumnIndex("pic"));
			waterMarkIconInfo.picSamll = c.getString(c.getColumnIndex("picSamll"));
			waterMarkIconList.add(waterMarkIconInfo);
		}
		return waterMarkIconList;
	}

	
	/**
	 * 解析水印单元列表
	 * @param jArray json数据
	 * @return
	 * @throws JSONException
	 */
	public static ArrayList<WaterMarkCategoryInfo> parseWaterMarkCategoryInfoList(JSONArray jArray ) throws JSONException {
		// A null jArray throws NullPointerException, and a non-object element fails the cast with
		// ClassCastException. Each element is read into temp before its fields are copied out.
		ArrayList<WaterMarkCategoryInfo> waterMarkCategoryInfoList = new ArrayList<WaterMarkCategoryInfo>();
		for(int i =0;i< jArray.length();i++){
			WaterMarkCategoryInfo waterMarkCategoryInfo = new WaterMarkCategoryInfo();
			temp = (JSONObject) jArray.get(i);
			waterMarkCategoryInfo.id = JsonAnalysisHelp.getJsonValue(temp,"id");
			waterMarkCategoryInfo.name = JsonAnalysisHelp.getJsonValue(temp,"name");
			// Numbers arrive as strings here. If the helper yields "3", version becomes 3, and if
			// it yields null, "" or "null", version becomes 0 where parseWaterMarkCategoryInfo
			// would have used optInt.
			waterMarkCategoryInfo.version = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp,"version"));
			waterMarkCategoryInfo.count = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp,"count"));
			waterMarkCategoryInfo.pic = JsonAnalysisHelp.getJsonValue(temp,"pic");
			waterMarkCategoryInfo.picSmall = JsonAnalysisHelp.getJsonValue(temp,"picSmall");
			waterMarkCategoryInfo.description = JsonAnalysisHelp.getJsonValue(temp,"description");
			waterMarkCategoryInfo.downloadedSize = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp,"size"));
			waterMarkCategoryInfo.downloadLink = JsonAnalysisHelp.getJsonValue(temp,"link");
			waterMarkCategoryInfo.updateTime = LongIsNull(JsonAnalysisHelp.getJsonValue(temp,"updateTime"));
			waterMarkCategoryInfoList.add(waterMarkCategoryInfo);
		}
		return waterMarkCategoryInfoList;
	}
	
	/**
	 * 解析水印素材列表
	 * @param jArray json数据
	 * @return
	 * @throws JSONException
	 */
	public static ArrayList<WaterMarkIconInfo> parseWaterMarkIconInfoList(JSONArray jArray ) throws JSONException {
		ArrayList<WaterMarkIconInfo> waterMarkIconInfoList = new ArrayList<WaterMarkIconInfo>();
		for(int j =0;j< jArray.length();j++){
			WaterMarkIconInfo waterMarkIconInfo = new WaterMarkIconInfo();
			// Uses the same shared temp as the category list parser.
			temp = (JSONObject) jArray.get(j);
			waterMarkIconInfo.id = JsonAnalysisHelp.getJsonValue(temp,"id");
			waterMarkIconInfo.pic = JsonAnalysisHelp.getJsonValue(temp,"pic");
			waterMarkIconInfo.picSamll = JsonAnalysisHelp.getJsonValue(temp,"picSmall");
			waterMarkIconInfo.parentID = JsonAnalysisHelp.getJsonValue(temp,"targetId");
			waterMarkIconInfoList.add(waterMarkIconInfo);
		}
		return waterMarkIconInfoList;
	}
	
	/**
	 * 保存WaterMarkIconInfo的信息
	 * @param context
	 * @param info
	 */
	public static void saveWaterMarkIconInfo(Context context, WaterMarkIconInfo info, ContentValues values ) {
		// Fills the caller's ContentValues in place; put replaces existing keys, but any other
		// keys already in the object are also saved.
		values.put("id", info.id);
		values.put("parentID", info.parentID);
		values.put("pic", info.pic);
		values.put("picSamll", info.picSamll);
		// The column keys here are the ones the icon Cursor readers look up.
		DbService.save(context,"watermark_iconinfo", values);
	}
	
	/**
	 * 保存WaterMarkCategoryInfo的信息
	 * @param context
	 * @param info
	 */
	public static void saveWaterMarkCategoryInfo(Context context, WaterMarkCategoryInfo info, ContentValues values ) {
		// Writes every stored field, including the local download state that JSON parsing leaves
		// at its defaults.
		Log.e("tag", "saveWaterMarkCategoryInfo");
		values.put("id", info.id);
		values.put("name", info.name);
		values.put("isDefault", info.isDefault);
		values.put("version", info.version);
		values.put("count", info.count);
		values.put("pic", info.pic);
		values.put("picSmall", info.picSmall);
		values.put("description", info.description);
		values.put("waterMarkCategoryLocalStatus", info.waterMarkCategoryLocalStatus);
		values.put("downloadedSize", info.downloadedSize);
		values.put("currentSize", info.currentSize);
		values.put("downloadLink", info.downloadLink);
		values.put("downloadState", info.downloadState);
		values.put("updateTime", info.updateTime);
		values.put("downloadTime", info.downloadTime);
		DbService.save(context, "watermark_configinfo",values);
	}
	
	/**
	 * 更新水印素材信息
	 * @param context
	 * @param info
	 * @return
	 */
	public static int updateWaterMarkIconInfo(Context context, WaterMarkIconInfo info, ContentValues values ) {
		values.put("id", info.id);
		values.put("parentID", info.parentID);
		values.put("pic", info.pic);
		values.put("picSamll", info.picSamll);
		// Matches rows by id. String.valueOf turns a null id into the text "null", so the id field
		// is also rewritten with its own value.
		return DbService.update(context,"watermark_iconinfo", values,"id = ?" ,new String[]{String.valueOf(info.id)});
	}
	
	/**
	 * 更新水印单元信息
	 * @param context
	 * @param info
	 * @return
	 */
	public static int updateWaterMarkCategoryInfo(Context context, WaterMarkCategoryInfo info, ContentValues values ) {
		values.put("id", info.id);
		values.put("name", info.name);
		values.put("isDefault", info.isDefault);
		values.put("version", info.version);
		values.put("count", info.count);
		values.put("pic", info.pic);
		values.put("picSmall", info.picSmall);
		values.put("description", info.description);
		values.put("waterMarkCategoryLocalStatus", info.waterMarkCategoryLocalStatus);
		values.put("downloadedSize", info.downloadedSize);
		values.put("currentSize", info.currentSize);
		values.put("downloadLink", info.downloadLink);
		values.put("downloadState", info.downloadState);
		values.put("updateTime", info.updateTime);
		values.put("downloadTime", info.downloadTime);
		// Same id match as the icon update; the returned int is DbService.update's result.
		return DbService.update(context, "watermark_configinfo", values, "id = ?",new String[]{String.valueOf(info.id)});
	}
	
	/**
	 * 水印素材单元的属性信息
	 */
	public static class WaterMarkIconInfo implements Serializable {
		private static final long serialVersionUID = -7971488953798453288L;
		public String id;
		public String parentID;
		public String pic;
		public String picSamll;
		/**
		 * Not written by the save or update methods and not read by any parser, so this flag
		 * exists only in memory.
		 */
		public boolean isSelectToDelete = false;//判断该对象是否被选中要删除
	}
	
	/**
	 * 水印单元的属性
	 */
	public static class WaterMarkCategoryInfo implements Serializable {
		private static final long serialVersionUID = -4169682109977772335L;
		public String id;//单元的id
		public String name;//要显示的单元名称
		public int isDefault;//判断是否是系统预制的
		public int version;//本单元的版本号
		public int count;//这一单元有多少素材
		public String pic;
		public String picSmall;
		public String description;//本单元的介绍
		public int waterMarkCategoryLocalStatus = 0;//本地的水印单元的状态
		public long downloadedSize;//表示当前本地的水印单元包的大小
		public long currentSize;//表示当前本地下载的进度与保存的量，方便查看
		public long updateTime;//表示本地水印单元的版本更新日期
		public long downloadTime;//表示开始下载该素材的时间
		public String downloadLink;//表示服务器上当前水印单元的地址
		public int downloadState = 0;//当前的下载状态
		/**
		 * No parser or save method here touches this list; it is filled elsewhere or stays null.
		 */
		public ArrayList<WaterMarkIconInfo> materialList;//素材列表
		@Override
		public boolean equals(Object o) {
			if(this == o) return true;
			if(o == null) return false;
			if(getClass() != o.getClass()) return false;
			WaterMarkCategoryInfo w = (WaterMarkCategoryInfo) o;
			// The same pack (id) at the same version, e.g. one download task.
			if(version != w.version || !String.valueOf(id).equals(w.id)) return false;
			return true;
		}
		@Override
		public int hashCode() {
			// Hashes on id alone, so two equal objects always hash alike. The same pack at another
			// version lands in the same bucket but still compares unequal.
			return String.valueOf(id).hashCode();
		}
	}
	
}
