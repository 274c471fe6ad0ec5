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

/**
 * Collage frame template: the frame (mask) image, its sample picture, the four corners of the
 * photo area (imagePointElements, a JSON array of {point_x, point_y}) and, for collegeType 1, the
 * text areas (textPointElements, a JSON array of such arrays). Stored in
 * "collagesampleitemmetadata"; the cursor parser keeps the point lists as raw strings.
 */
public class CollageSampleItem implements Serializable {
	public String id;
	public String mask_image;
	public String sample_image;
	public String imagePointElements;
	public String textPointElements;
	public ArrayList<CollageImagePoint> imageElements;
	public int collegeType;
	public int isDefault;

	public static class CollageImagePoint implements Serializable {
		public float point_x;
		public float point_y;
	}

	/**
	 * Parses a JSON array of {point_x, point_y} objects.
	 */
	public static ArrayList<CollageImagePoint> parseCollageImagePointList(JSONArray array) throws JSONException {
		ArrayList<CollageImagePoint> points = new ArrayList<CollageImagePoint>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			CollageImagePoint point = new CollageImagePoint();
			point.point_x = (float) object.getDouble("point_x");
			point.point_y = (float) object.getDouble("point_y");
			points.add(point);
		}
		return points;
	}

	/**
	 * Reads every row from the cursor's current one on; null for a null cursor.
	 */
	public static List<CollageSampleItem> parseCollageSampleItemList(Cursor cursor) {
		List<CollageSampleItem> items = null;
		if (cursor != null) {
			items = new ArrayList<CollageSampleItem>();
			while (!cursor.isAfterLast()) {
				CollageSampleItem item = new CollageSampleItem();
				item.id = cursor.getString(cursor.getColumnIndex("id"));
				item.sample_image = cursor.getString(cursor.getColumnIndex("sampleimage"));
				item.mask_image = cursor.getString(cursor.getColumnIndex("maskimage"));
				item.imagePointElements = cursor.getString(cursor.getColumnIndex("imagepointelements"));
				item.isDefault = cursor.getInt(cursor.getColumnIndex("isdefault"));
				item.collegeType = cursor.getInt(cursor.getColumnIndex("collegetype"));
				item.textPointElements = cursor.getString(cursor.getColumnIndex("textPointElements"));
				items.add(item);
				cursor.moveToNext();
			}
		}
		return items;
	}

	/**
	 * Writes the item into the caller's ContentValues and saves it to
	 * "collagesampleitemmetadata".
	 */
	public static void saveCollageSampleItemData(Context cx, CollageSampleItem data, ContentValues cv) {
		cv.put("id", data.id);
		cv.put("sampleimage", data.sample_image);
		cv.put("maskimage", data.mask_image);
		cv.put("imagepointelements", data.imagePointElements);
		cv.put("isdefault", data.isDefault);
		cv.put("collegetype", data.collegeType);
		cv.put("textPointElements", data.textPointElements);
		DbService.save(cx, "collagesampleitemmetadata", cv);
	}
}
