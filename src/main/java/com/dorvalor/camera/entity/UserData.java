/*
 * Represents a user profile and moves it between server JSON, the userinfo table and
 * ContentValues. There are two JSON paths: parseUserData reads a single object with JSONObject
 * getters, while parseUserDataInfoList reads each array element as strings through
 * JsonAnalysisHelp.getJsonValue and converts the numbers with IntegerIsNull. parseUserDataCursor
 * reads one row back, and saveUserData and updateUserData write the same twenty-one columns. The
 * follow flag is parsed from JSON but is never written to or read from the table here, and no
 * method shown sets address.
 */
package com.dorvalor.camera.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.util.JsonAnalysisHelp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserData extends BaseItem {
	/**用户id*/
	public int id;
	/**登录名*/
	public String userName;
	/**头像*/
	public String userPic;
	/**手机号（选填）*/
	public String phoneNumber;
	/**密码*/
	public String password;
	/**0男 ，女1*/
	public int sex;
	/**个性签名*/
	public String PersonalitySignature;
	/**关注人数*/
	public int followCount;
	/**粉丝人数*/
	public int fansCount;
	/**动态个数*/
	public int trendCount;
	/**openID*/
	public String openID;
	/**是否已经关注*/
	public boolean follow;
	/**国家 （该地区Id）*/
	public String country;
	/**省 （该地区Id）*/
	public String province;
	/**市 （该地区Id）*/
	public String area;
	/** 通过第三方登录地址*/
	public String address;
	/**  推送开关（点赞动态）1接收 0不接收*/
	public int upPushSwitch;
	/**  推送开关（评论动态）1接收 0不接收*/
	public int commentPushSwitch;
	/**  推送开关（关注我的）1接收 0不接收*/
	public int followPushSwitch;
	/** 已属标签数**/
	public int tagNum;
	/** 未读粉丝数**/
	public int unreadFollowCount;
	/** 未读点赞数**/
	public int unreadTrendUpCount;
	/** 未读评论**/
	public int unreadCommentCount;
	
	/**
	 * Scratch object shared by every call of parseUserDataInfoList; it is reassigned for each
	 * array element and keeps the last one after the loop.
	 */
	private static JSONObject temp;
	
	//将字符串转化成整型，防止异常的，这里增加"null"判断
	private static int IntegerIsNull(String value) {
		int intValue;
		if(!"null".equals(value)&&value!=null&&!"".equals(value)) {
			intValue = Integer.parseInt(value);
		}else {
			intValue = 0;
		}
		return intValue;
	}
	
	
	/**
	 * A null object is rejected with JSONException. userPic, nickName and openId are required and
	 * throw if absent, while every other key falls back to an empty string, 0 or false.
	 */
	public static UserData parseUserData(JSONObject temp) throws JSONException{
		if(temp == null){
			throw new JSONException("null data");
		}
		UserData user = new UserData();
		
		user.id = temp.optInt("id");
		user.userPic = temp.getString("userPic");
		// The server's nickName key fills userName, signature fills PersonalitySignature, and
		// tagCount fills tagNum.
		user.userName = temp.getString("nickName");
		user.openID=temp.getString("openId");
		user.phoneNumber = temp.optString("phoneNumber");
		user.password = temp.optString("password");
		user.PersonalitySignature = temp.optString("signature");
		user.sex = temp.optInt("sex");
		user.followCount = temp.optInt("followCount");
		user.fansCount = temp.optInt("fansCount");
		user.trendCount = temp.optInt("trendCount");
		user.follow = temp.optBoolean("follow");
		user.country = temp.optString("country");
		user.province= temp.optString("province");
		user.area = temp.optString("area");
		user.upPushSwitch = temp.optInt("upPushSwitch");
		user.commentPushSwitch = temp.optInt("commentPushSwitch");
		user.followPushSwitch = temp.optInt("followPushSwitch");
		user.unreadTrendUpCount=temp.optInt("unreadTrendUpCount");
		user.unreadFollowCount=temp.optInt("unreadFollowCount");
		user.unreadCommentCount=temp.optInt("unreadCommentCount");
		user.tagNum=temp.optInt("tagCount");
		return user;
	}
	
	/**
	 * Reads only the row the cursor is currently on, so the caller must move it there first, and
	 * returns null when the cursor is null or has no rows. follow is not restored, so it keeps its
	 * default of false.
	 */
	public static UserData parseUserDataCursor(Cursor cursor) {
		UserData user=null;
		if (cursor != null&&cursor.getCount()>0) {
			user= new UserData();
			user.id = cursor.getInt(cursor.getColumnIndex("id"));
			user.userPic = cursor.getString(cursor.getColumnIndex("userPic"));
			user.userName = cursor.getString(cursor.getColumnIndex("userName"));
			user.openID = cursor.getString(cursor.getColumnIndex("openID"));
			user.phoneNumber = cursor.getString(cursor.getColumnIndex("phoneNumber"));
			user.password = cursor.getString(cursor.getColumnIndex("password"));
			user.sex =  cursor.getInt(cursor.getColumnIndex("sex"));
			user.PersonalitySignature = cursor.getString(cursor.getColumnIndex("PersonalitySignature"));
			user.followCount = cursor.getInt(cursor.getColumnIndex("followCount"));
			user.fansCount = cursor.getInt(cursor.getColumnIndex("fansCount"));
			user.trendCount = cursor.getInt(cursor.getColumnIndex("trendCount"));
			user.country = cursor.getString(cursor.getColumnIndex("country"));
			user.province = cursor.getString(cursor.getColumnIndex("province"));
			user.area = cursor.getString(cursor.getColumnIndex("area"));
			user.upPushSwitch = cursor.getInt(cursor.getColumnIndex("upPushSwitch"));
			user.commentPushSwitch = cursor.getInt(cursor.getColumnIndex("commentPushSwitch"));
			user.followPushSwitch = cursor.getInt(cursor.getColumnIndex("followPushSwitch"));
			user.unreadTrendUpCount=cursor.getInt(cursor.getColumnIndex("unreadTrendUpCount"));
			user.unreadFollowCount=cursor.getInt(cursor.getColumnIndex("unreadFollowCount"));
			user.unreadCommentCount=cursor.getInt(cursor.getColumnIndex("unreadCommentCount"));
			user.tagNum=cursor.getInt(cursor.getColumnIndex("tagCount"));
		}
		return user;
	}
	
	
	/**
	 * The array must not be null. Each element is read as strings so that the numeric fields can
	 * pass through IntegerIsNull; follow alone uses getBoolean and throws JSONException if the key
	 * is missing or not a boolean.
	 */
	public static ArrayList<UserData> parseUserDataInfoList(JSONArray array) throws JSONException{
		ArrayList<UserData> mUserDataList = new ArrayList<UserData>();
		for (int i = 0; i < array.length(); i++) {
			temp = array.getJSONObject(i);
			UserData userData = new UserData();
			userData.id = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "id"));
			userData.userPic = JsonAnalysisHelp.getJsonValue(temp, "userPic");
			userData.userName = JsonAnalysisHelp.getJsonValue(temp, "nickName");
			// This path reads the key openID, while parseUserData reads openId.
			userData.openID=JsonAnalysisHelp.getJsonValue(temp, "openID");
			userData.phoneNumber = JsonAnalysisHelp.getJsonValue(temp, "phoneNumber");
			userData.password = JsonAnalysisHelp.getJsonValue(temp, "password");
			userData.PersonalitySignature = JsonAnalysisHelp.getJsonValue(temp, "signature");
			userData.sex = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "sex"));
			userData.followCount = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "followCount"));
			userData.fansCount = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "fansCount"));
			userData.trendCount = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "trendCount"));
			userData.follow = temp.getBoolean("follow");
			userData.country = JsonAnalysisHelp.getJsonValue(temp, "country");
			userData.province = JsonAnalysisHelp.getJsonValue(temp, "province");
			userData.area = JsonAnalysisHelp.getJsonValue(temp, "area");
			userData.upPushSwitch = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "upPushSwitch"));
			userData.commentPushSwitch = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "commentPushSwitch"));
			userData.followPushSwitch = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "followPushSwitch"));
			userData.unreadTrendUpCount=IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "unreadTrendUpCount"));
			userData.unreadFollowCount=IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "unreadFollowCount"));
			userData.unreadCommentCount=IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "unreadCommentCount"));
			userData.tagNum=IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "tagCount"));
			mUserDataList.add(userData);

		}
		return mUserDataList;
	}

	
	/**
	 * Writes into the caller's ContentValues, which keeps these entries after the call, then hands
	 * them to DbService.save for the userinfo table. The column names match those read by
	 * parseUserDataCursor, so a saved row reads back into the same fields.
	 */
	public static void saveUserData(Context cx,UserData data,ContentValues cv) {
		cv.put("id", data.id);
		cv.put("userName", data.userName);
		cv.put("userPic", data.userPic);
		cv.put("openID", data.openID);
		cv.put("phoneNumber", data.phoneNumber);
		cv.put("password", data.password);
		cv.put("sex", data.sex);
		cv.put("PersonalitySignature", data.PersonalitySignature);
		cv.put("followCount", data.followCount);
		cv.put("fansCount", data.fansCount);
		cv.put("trendCount", data.trendCount);
		cv.put("country", data.country);
		cv.put("province", data.province);
		cv.put("area", data.area);
		cv.put("upPushSwitch", data.upPushSwitch);
		cv.put("commentPushSwitch", data.commentPushSwitch);
		cv.put("followPushSwitch", data.followPushSwitch);
		cv.put("unreadTrendUpCount", data.unreadTrendUpCount);
		cv.put("unreadFollowCount", data.unreadFollowCount);
		cv.put("unreadCommentCount", data.unreadCommentCount);
		// tagNum is stored under the column tagCount, which is the column the cursor reader uses.
		cv.put("tagCount",data.tagNum);
		DbService.save(cx, "userinfo", cv);
	}
	
	/**
	 * Uses the same column set as saveUserData and returns DbService.update's result unchanged.
	 */
	public static int  updateUserData(Context cx,UserData data,ContentValues cv)
	{
		cv.put("id", data.id);
		cv.put("userName", data.userName);
		cv.put("userPic", data.userPic);
		cv.put("openID", data.openID);
		cv.put("phoneNumber", data.phoneNumber);
		cv.put("password", data.password);
		cv.put("sex", data.sex);
		cv.put("PersonalitySignature", data.PersonalitySignature);
		cv.put("followCount", data.followCount);
		cv.put("fansCount", data.fansCount);
		cv.put("trendCount", data.trendCount);
		cv.put("country", data.country);
		cv.put("province", data.province);
		cv.put("area", data.area);
		cv.put("upPushSwitch", data.upPushSwitch);
		cv.put("commentPushSwitch", data.commentPushSwitch);
		cv.put("followPushSwitch", data.followPushSwitch);
		cv.put("unreadTrendUpCount", data.unreadTrendUpCount);
		cv.put("unreadFollowCount", data.unreadFollowCount);
		cv.put("unreadCommentCount", data.unreadCommentCount);
		cv.put("tagCount",data.tagNum);
	    // The where clause embeds the integer id directly, e.g. id 42 gives "id = 42", so no
	    // selection arguments are passed.
	    int line= DbService.update(cx, "userinfo", cv, "id = "+data.id,null);
	    return line;
	}
	
	
	
}
