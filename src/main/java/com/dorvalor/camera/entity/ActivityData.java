/*
 * Maps server JSON describing an activity onto a serializable ActivityData, either one object at a
 * time or a whole array into an ArrayList.
 */
package com.dorvalor.camera.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动实体类
 */
public class ActivityData extends BaseItem{
	
	public int id;

	public String pic;
	
	public String title;//标题
			
	public String description;//说明

	public int type;//活动类型
	
	public int targetId;//活动关联id

	public String url;
	
	public String topicUrl;//活动链接 show分享，buy领取折扣，join参加活动
	
	public int status;//活动状态

	public long createTime;//创建时间
	
	public int isInuse;//是否可用
	
	public long updatetime;//跟新时间
	
	private static JSONObject temp;
	
	/**
	 * Every field uses an opt getter, so a missing key yields 0 for numbers and "" for text
	 * instead of an error. Only a null object throws.
	 */
	public static ActivityData parseActivityData(JSONObject jsonObject) throws JSONException{
		if(jsonObject==null){
			throw new JSONException("null data");
		}
		ActivityData activityData= new ActivityData();
		activityData.id = jsonObject.optInt("id");
		activityData.pic = jsonObject.optString("pic");
		activityData.title = jsonObject.optString("title");
		activityData.description = jsonObject.optString("description");
		activityData.type = jsonObject.optInt("type");
		activityData.targetId = jsonObject.optInt("targetId");
		activityData.url = jsonObject.optString("url");
		activityData.topicUrl = jsonObject.optString("topicUrl");
		activityData.status = jsonObject.optInt("status");
		activityData.createTime = jsonObject.optLong("createTime");
		activityData.isInuse = jsonObject.optInt("isInuse");
		activityData.updatetime = jsonObject.optLong("updatetime");
		return  activityData; 
	}
	
	public static ArrayList<ActivityData> parseActivityList(JSONArray jsonArray) throws JSONException{
		ActivityData activityData=null;
		ArrayList<ActivityData> activityDatas = new ArrayList<ActivityData>();
		for(int i=0;i<jsonArray.length();i++){
			// getJSONObject throws JSONException when an element is not an object, which ends the
			// whole parse. temp is a static shared by all calls and holds only the element being
			// parsed.
			temp=jsonArray.getJSONObject(i);
			activityData=parseActivityData(temp);
			activityDatas.add(activityData);
		}
		return activityDatas;
		
	}
}
