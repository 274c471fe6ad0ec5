/*
 * Holds one category row and moves it between server JSON, a database Cursor and ContentValues
 * written to the categroy_info table through DbService. parseJsonList takes each value as a string
 * from JsonAnalysisHelp and turns numbers into ints and longs with IntegerIsNull and LongIsNull.
 * parsecategroyEntity reads typed JSON and requires five keys. save and update fill a
 * caller-supplied ContentValues with the same eight columns.
 */
package com.dorvalor.camera.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.umeng.common.message.Log;
import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.util.JsonAnalysisHelp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryData extends BaseItem {

	public int id; 
	public String name;//名称
	public int type;//分类类型
	public String pic;//banner图
	public int count;//数量（如果是贴子标签则是贴子数量，如果是图片则是图片数量
	public long updateTime;//更新时间
	public int isUpdate;//是否更新（0：不是，1：是
	public int isInuse;//是否可用
    
    /**
     * Static scratch slot that parseJsonList reuses for the current array element. It is shared
     * across all calls.
     */
    private static JSONObject temp;
    
    /**
     * Returns 0 for null, empty text or the literal "null". Anything else goes to
     * Integer.parseInt, so "12" gives 12 and "12.5" throws NumberFormatException. The
     * "null".equals test can come first because it cannot throw on a null argument.
     */
    private static int IntegerIsNull(String str){
 	   return (!"null".equals( str)&&str!=null&&!"".equals(str))?Integer.parseInt( str):0;
    }
    /**
     * Follows the same rules as IntegerIsNull. The int 0 in the ternary is widened to long and
     * then boxed to Long.
     */
    private static Long LongIsNull(String str){
 	   return (!"null".equals( str)&&str!=null&&!"".equals(str))?Long.parseLong( str):0;
    }
    
    
    
    /**
     * Reads only the row the cursor is on now, so the caller must move it first. Returns null for
     * a null or empty cursor. All eight column names must be in the query, because getColumnIndex
     * returns -1 for a missing one.
     */
    public static CategoryData parseCursor(Cursor cursor){
    	CategoryData data = null;
    	if(cursor!=null&&cursor.getCount()>0){
    		data = new CategoryData();
            data.id=cursor.getInt(cursor.getColumnIndex("id"));
            data.name=cursor.getString(cursor.getColumnIndex("name"));
            data.type=cursor.getInt(cursor.getColumnIndex("type"));
            data.pic=cursor.getString(cursor.getColumnIndex("pic"));
            data.count=cursor.getInt(cursor.getColumnIndex("count"));
            data.updateTime=cursor.getLong(cursor.getColumnIndex("updateTime"));
            data.isUpdate=cursor.getInt(cursor.getColumnIndex("isUpdate"));
            data.isInuse=cursor.getInt(cursor.getColumnIndex("isInuse"));
    	}
         return data;
    }
    
    public static ArrayList<CategoryData> parseJsonList(JSONArray jsonArray)throws JSONException{
    	CategoryData categoryData=null;
    	ArrayList<CategoryData> categoryDatas = new ArrayList<CategoryData>();
    	for(int i=0;i<jsonArray.length();i++){
    		categoryData = new CategoryData();
     	   // The cast throws ClassCastException when an element is not a JSON object. Example:
     	   // "count":"null" ends up as 0 through IntegerIsNull.
     	   temp=(JSONObject) jsonArray.get(i);
     	   categoryData.id=IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp,"id"));
     	   categoryData.name=JsonAnalysisHelp.getJsonValue(temp,"name");
     	   categoryData.type=IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp,"type"));
     	   categoryData.count=IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp,"count"));
     	   categoryData.pic=JsonAnalysisHelp.getJsonValue(temp,"pic");
     	   categoryData.updateTime=LongIsNull(JsonAnalysisHelp.getJsonValue(temp,"updateTime"));
     	   categoryData.isUpdate=IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp,"isUpdate"));
     	   categoryData.isInuse=IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp,"isInuse"));
     	   categoryDatas.add(categoryData);
        }
    	return categoryDatas;
    }
    
    public static CategoryData parsecategroyEntity(JSONObject jsonObject) throws JSONException{
    	if(jsonObject==null){
			throw new JSONException("null data");
		}
       CategoryData categoryData= new CategoryData();
       // The get getters make id, name, type, pic and count mandatory and throw JSONException when
       // one is absent. The last three fields default to 0.
       categoryData.id=jsonObject.getInt("id");
       categoryData.name=jsonObject.getString("name");
       categoryData.type=jsonObject.getInt("type");
       categoryData.pic=jsonObject.getString("pic");
       categoryData.count=jsonObject.getInt("count");
       categoryData.updateTime=jsonObject.optLong("updateTime");
       categoryData.isUpdate=jsonObject.optInt("isUpdate");
       categoryData.isInuse=jsonObject.optInt("isInuse");
       return categoryData; 
    }
    
    public static void save(Context context,CategoryData categoryData,ContentValues values){
    	// Clearing first keeps keys from an earlier use of the caller's ContentValues out of this
    	// insert.
    	values.clear();
    	Log.e("tag", categoryData.name+"======="+categoryData.pic);
    	values.put("id", categoryData.id);
    	values.put("name", categoryData.name);
    	values.put("type", categoryData.type);
    	values.put("pic", categoryData.pic);
    	values.put("count", categoryData.count);
    	values.put("updateTime", categoryData.updateTime);
    	values.put("isUpdate", categoryData.isUpdate);
    	values.put("isInuse", categoryData.isInuse);
    	DbService.save(context, "categroy_info", values);
    }
    
    /**
     * Unlike save, this does not clear values, so any other keys already in it go along with the
     * eight set here. The where clause is built from the id, e.g. "id = 7", and the method returns
     * whatever DbService.update returns.
     */
    public static int update(Context context,CategoryData categoryData,ContentValues values) {
    	values.put("id", categoryData.id);
    	values.put("name", categoryData.name);
    	values.put("type", categoryData.type);
    	values.put("pic", categoryData.pic);
    	values.put("count", categoryData.count);
    	values.put("updateTime", categoryData.updateTime);
    	values.put("isUpdate", categoryData.isUpdate);
    	values.put("isInuse", categoryData.isInuse);
        return DbService.update(context, "categroy_info", values, "id" + " = " + categoryData.id, null);
    }
    
}
