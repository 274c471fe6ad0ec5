/*
 * Maps one tag JSON object from the server onto a TagEntity, and a JSON array of them onto a list.
 * String fields and follow are read with strict getters, so a missing or wrongly typed key throws
 * JSONException, while numeric fields use optInt/optLong and fall back to 0.
 */
package com.dorvalor.camera.entity;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagEntity extends BaseItem {
	
	/**Tag id*/
	public int id;
	/**Tag与SysCateRelation一对一,城市级别数据，categoryId标识市级区域;省级别，全国级别以区域/分类id来定 */
	public int categoryId;
	/**Tag名称*/
	public String name;
	/**Tag简介*/
	public String descriptions;
	/**封面图*/
	public String pic;
	/**封面缩略图*/
	public String thumbnailPic;
	/**流行度值*/
	public int popular;
	/**动态的个数*/
	public int trendCount;
	/**点赞个数*/
	public int upCount;
	/**类型-1普通标签 0活动标签 9首页推荐TAG**/
	public int type;
	/**是否推荐**/
	public int recommend;
	/**是否关注*/
	public boolean follow;
	/**是否启用|禁用*/
	public String status;
	/**创建时间*/
	public long createTime;
	/** 封面图宽高*/
	public int picWidth,picHight;
	/** 封面图背景颜色*/
	public String backgroundColor;
	
	
	/**
	 * Rejects a null object up front, so callers get a JSONException rather than a
	 * NullPointerException.
	 */
	public static TagEntity parseTagData(JSONObject temp) throws JSONException{
		if(temp == null){
			throw new JSONException("null data");
		}
		TagEntity tag = new TagEntity();
		tag.id = temp.optInt("id");
		tag.categoryId = temp.optInt("categoryId");
		tag.name = temp.getString("name");
		tag.descriptions = temp.getString("descriptions");
		tag.pic = temp.getString("pic");
		tag.thumbnailPic = temp.getString("thumbnailPic");
		tag.trendCount = temp.optInt("trendCount");
		tag.upCount = temp.optInt("upCount");
		tag.popular = temp.optInt("popular");
		tag.type = temp.optInt("type");
		tag.recommend = temp.optInt("recommend");
		tag.createTime = temp.optLong("createTime");		
		tag.status = temp.getString("status");
		tag.follow = temp.getBoolean("follow");
		tag.picWidth = temp.optInt("picWidth");
		// The field picHight is filled from the JSON key picHeight.
		tag.picHight = temp.optInt("picHeight");
		tag.backgroundColor = temp.getString("backgroundColor");
		
		return tag;
	}
	/**
	 * A null array yields an empty list, never null; if any element fails to parse, the exception
	 * propagates and no partial list is returned.
	 */
	public static ArrayList<TagEntity> parseTagEntityList(JSONArray array) throws JSONException{
		ArrayList<TagEntity> list = new ArrayList<TagEntity>();
		if(array!=null)
		{
			for(int i=0;i< array.length();i++)
			{
				list.add(parseTagData(array.getJSONObject(i)));
			}
			Log.e("tag", list.size()+"===parseTagData===");
		}
		return list;
	}
	
	
}
