/*
 * Represents one post parsed from server JSON: an image, counts, author details, the users in
 * upList and a list of tag coordinates. parseWaterMarkCategoryInfo reads one object with org.json
 * getters and requires pic, content, nickName, userPic, up and follow.
 * parseWaterMarkCategoryInfoList reads each element as text through JsonAnalysisHelp.getJsonValue
 * and converts numbers with IntegerIsNull and LongIsNull. Nested arrays go to parseUpListInfo and
 * parseCoordinatesList, which share the static temp field with the list parser.
 */
package com.dorvalor.camera.entity;

import android.util.Log;

import com.dorvalor.camera.util.JsonAnalysisHelp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SquareData extends BaseItem {
	public int id; // 微趋势编号
	public int customerId; // 客户编号
	public String pic; // 图像
	public int picHight; // 图像高度
	public int picWidth; // 图像宽度
	public String content; // 内容
	public int upCount; // 上升数
	public int shareCount; // 分享数
	public int commentCount; // 评论数
	public int reCount; // 转发数
	public long createTime; // 创建时间
	public String nickName; // 客户昵称
	public String userPic; // 客户头像
	public Boolean up; // 是否上升
	public boolean follow; // 是否跟随
	public ArrayList<UserData> uplist; // 上升列表
	public ArrayList<Coordinates> coordinatesList; // 坐标列表
	public String backgroundColor; // 背景颜色
	/**
	 * Static and reused by every parse loop in this class, including the nested ones, so each
	 * write replaces the element another loop was reading.
	 */
	private static JSONObject temp; 
	
	/**
	 * "null", null and "" become 0. Other text goes to Integer.parseInt, which throws
	 * NumberFormatException on text like "12px".
	 */
	private static int IntegerIsNull(String str){
		if(("null".equals(str))||(str==null)||("".equals(str))){
			return 0;
		}else{
			return Integer.parseInt(str);
		}
	}
	
	/**
	 * Same rule for doubles: "2.5" gives 2.5, and empty or "null" gives 0.0.
	 */
	private static Double DoubleIsNull(String str){
		if(("null".equals(str))||(str==null)||("".equals(str))){
			return 0.d;
		}else{
			return Double.parseDouble(str);
		}
	}
	
	private static Long LongIsNull(String str){
		if(("null".equals(str))||(str==null)||("".equals(str))){
			return 0l;
		}else{
			return Long.parseLong(str);
		}
	}

	/**
	 * posX and posY hold the "x" and "y" values as text, with no number conversion.
	 */
	public static class Coordinates {
		public int coordinateId; // 微趋势坐标编号
		public int trendId; // 微趋势编号
		public int tagId; // 标签id
		public String tagName; // 标签名称
		public String posX; // x坐标
		public String posY; // y坐标
	}

	/**
	 * Maps each element's customerId to UserData.id, nickName to userName and userPic to userPic.
	 * An empty array gives an empty list.
	 */
	private static ArrayList<UserData> parseUpListInfo(
			JSONArray jsonArray) throws JSONException {
		ArrayList<UserData> list = new ArrayList<UserData>();
		for (int i = 0; i < jsonArray.length(); i++) {
			temp = jsonArray.getJSONObject(i);
			UserData wmcUpUser = new UserData();
			wmcUpUser.id = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "customerId"));
			wmcUpUser.userName = JsonAnalysisHelp.getJsonValue(temp, "nickName");
			wmcUpUser.userPic = JsonAnalysisHelp.getJsonValue(temp, "userPic");
			list.add(wmcUpUser);
		}
		return list;
	}

	/**
	 * pic, content, nickName, userPic, up and follow use get methods, so a missing key throws
	 * JSONException. The numeric fields use opt methods and become 0 when missing. backgroundColor
	 * is not read here.
	 */
	public static SquareData parseWaterMarkCategoryInfo(
			JSONObject jsonObject) throws JSONException {
		SquareData squareData = null;
		if (jsonObject == null) {
			throw new JSONException("null data");
		}
		squareData = new SquareData();
		squareData.id = jsonObject.optInt("id");
		squareData.customerId = jsonObject.optInt("customerId");
		squareData.pic = jsonObject.getString("pic");
		squareData.picHight = jsonObject.optInt("picHight");
		squareData.picWidth = jsonObject.optInt("picWidth");
		squareData.content = jsonObject.getString("content");
		squareData.upCount = jsonObject.optInt("upCount");
		squareData.shareCount = jsonObject.optInt("shareCount");
		squareData.commentCount = jsonObject.optInt("commentCount");
		squareData.reCount = jsonObject.optInt("reCount");
		squareData.createTime = jsonObject.optLong("createTime");
		squareData.nickName = jsonObject.getString("nickName");
		squareData.userPic = jsonObject.getString("userPic");
		squareData.up = jsonObject.getBoolean("up");
		squareData.follow = jsonObject.getBoolean("follow");
		// isNull is true for a missing key or a JSON null, so in that case uplist stays null
		// rather than becoming an empty list.
		if (!jsonObject.isNull("upList")) {
			squareData.uplist = parseUpListInfo(jsonObject
					.getJSONArray("upList"));
		}
		if (!jsonObject.isNull("coordinatesList")) {
			squareData.coordinatesList = parseCoordinatesList(jsonObject
					.getJSONArray("coordinatesList"));
		}
		return squareData;
	}

	/**
	 * Unlike the single-object parser, this one reads backgroundColor and does not read
	 * coordinatesList, so coordinatesList stays null on every item.
	 */
	public static ArrayList<SquareData> parseWaterMarkCategoryInfoList(
			JSONArray jsonArray) throws JSONException {
		ArrayList<SquareData> list = new ArrayList<SquareData>();
			for (int i = 0; i < jsonArray.length(); i++) {
				temp = jsonArray.getJSONObject(i);
				SquareData squareData = new SquareData();
				squareData.id = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "id"));
				squareData.customerId = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "customerId"));
				squareData.pic =JsonAnalysisHelp.getJsonValue(temp, "pic");
				squareData.picHight = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "picHight"));
				squareData.picWidth = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "picWidth"));
				squareData.content = JsonAnalysisHelp.getJsonValue(temp, "content");
				squareData.upCount = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "upCount"));
				squareData.shareCount = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "shareCount"));
				squareData.commentCount =IntegerIsNull( JsonAnalysisHelp.getJsonValue(temp, "commentCount"));
				squareData.reCount = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "reCount"));
				squareData.createTime = LongIsNull(JsonAnalysisHelp.getJsonValue(temp, "createTime"));
				squareData.nickName = JsonAnalysisHelp.getJsonValue(temp, "nickName");
				squareData.userPic = JsonAnalysisHelp.getJsonValue(temp, "userPic");
				// up and follow still use getBoolean, so an element missing either one throws
				// JSONException and ends the whole parse.
				squareData.up = temp.getBoolean("up");
				squareData.follow = temp.getBoolean("follow");
				Log.e("tag", squareData.nickName+"========="+squareData.follow);
				squareData.backgroundColor=JsonAnalysisHelp.getJsonValue(temp, "backgroundColor");
				// temp is read for upList before parseUpListInfo runs, because that call
				// overwrites temp. Nothing after it reads temp in this iteration.
				if (!temp.isNull("upList")) {
					squareData.uplist = parseUpListInfo(temp
							.getJSONArray("upList"));
				}
				list.add(squareData);
			}
		return list;
	}

	/**
	 * The element key "id" becomes coordinateId, and an empty array gives an empty list. Like the
	 * other loops, it overwrites the shared temp.
	 */
	public static ArrayList<Coordinates> parseCoordinatesList(
			JSONArray jsonArray) throws JSONException {
		ArrayList<Coordinates> list = new ArrayList<Coordinates>();
		for (int i = 0; i < jsonArray.length(); i++) {
			temp = jsonArray.getJSONObject(i);
			Coordinates coordinates = new Coordinates();
			coordinates.coordinateId = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "id"));
			coordinates.trendId = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "trendId"));
			coordinates.tagId = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "tagId"));
			coordinates.tagName =JsonAnalysisHelp.getJsonValue(temp, "tagName");
			coordinates.posX = JsonAnalysisHelp.getJsonValue(temp, "x");
			coordinates.posY = JsonAnalysisHelp.getJsonValue(temp, "y");
			list.add(coordinates);
		}
		return list;
	}
}
