/*
 * Holds one text sample record and converts it between JSON, a database cursor and ContentValues
 * for the textsampleitemmetadata table. For storage, the points travel as a raw string in
 * textPointElements, while parseTextPointList turns a JSON array of point_x/point_y objects into
 * TextPoint values. The cursor parser does not fill textElements. The static temp field is shared
 * scratch space for all calls.
 */
package com.dorvalor.camera.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dorvalor.camera.db.DbService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextSampleItem implements Serializable {
	public String id;
	public String textDefault;
	public String mask_image;
	public ArrayList<TextPoint> textElements;
	public String textPointElements;
	private static JSONObject temp;
	public int isDefault;
	public static class TextPoint implements Serializable
	{
		public float point_x;
		public float point_y;
	}
	
	
	
	/**
	 * 记录字符素材的json解析的辅助类
	 * @param array
	 * @return
	 * @throws JSONException
	 */
	public static ArrayList<TextPoint> parseTextPointList(JSONArray array) throws JSONException {
		ArrayList<TextPoint> mTextPointList = new ArrayList<TextSampleItem.TextPoint>();
		for (int i = 0; i < array.length(); i++) {
			TextPoint textPoint = new TextPoint();
			// Each element must be a JSONObject or the cast fails, and point_x and point_y must be
			// numeric or getDouble throws; the doubles are narrowed to float.
			temp = (JSONObject) array.get(i);
			textPoint.point_x = (float) temp.getDouble("point_x");
			textPoint.point_y = (float) temp.getDouble("point_y");
			mTextPointList.add(textPoint);
		}
		return mTextPointList;
	}
	
	/**
	 * @Title: parseTextSampleItemList
	 * @Description: 解析记录字符素材List
	 * @param cursor
	 * @return List<TextSampleItem>
	 */
	public static List<TextSampleItem> parseTextSampleItemList(Cursor cursor) {
		// Returns null for a null cursor, but an empty list when the cursor is already past its
		// last row. Reading starts at the cursor's current position, so the caller must first move
		// it onto the first row.
		List<TextSampleItem> textSampleItems = null;
        if (cursor != null) {
			textSampleItems = new ArrayList<TextSampleItem>();
			TextSampleItem textSampleItem;
            while (!cursor.isAfterLast()) {
            	textSampleItem = new TextSampleItem();
            	textSampleItem.id = cursor.getString(cursor.getColumnIndex("id"));
            	textSampleItem.textDefault = cursor.getString(cursor.getColumnIndex("textDefault"));
            	textSampleItem.mask_image = cursor.getString(cursor.getColumnIndex("maskimage"));
            	textSampleItem.textPointElements =  cursor.getString(cursor.getColumnIndex("textPointElements"));
            	textSampleItem.isDefault =  cursor.getInt(cursor.getColumnIndex("isdefault"));
            	textSampleItems.add(textSampleItem);
                cursor.moveToNext();
            }
        }
		return textSampleItems;
	}
	
	/**
	 * Fills the caller's ContentValues in place, so the entries remain in cv after the call; some
	 * column names differ from field names, e.g. mask_image goes to maskimage and isDefault to
	 * isdefault.
	 */
	public static void  saveTextSampleItemData(Context cx,TextSampleItem data,ContentValues cv)
	{
		cv.put("id", data.id);
		cv.put("textDefault", data.textDefault);
		cv.put("maskimage", data.mask_image);
		cv.put("textPointElements", data.textPointElements);
		cv.put("isdefault", data.isDefault);
		DbService.save(cx, "textsampleitemmetadata", cv);
	}
	
	public static int  updateTextSampleItemData(Context cx,TextSampleItem data,ContentValues cv)
	{
		cv.put("id", data.id);
		cv.put("textDefault", data.textDefault);
		cv.put("maskimage", data.mask_image);
		cv.put("textPointElements", data.textPointElements);
		cv.put("isdefault", data.isDefault);
	    // The row is matched by id as a bound argument, and the count from DbService.update is
	    // passed back unchanged.
	    int line= DbService.update(cx, "textsampleitemmetadata", cv, "id = ?", new String[] { data.id });
	    return line;
	}
	
	
}
