/*
 * Builds message records from server JSON in two ways. parseMessageDataInfo reads one object with
 * org.json's opt getters, so missing keys fall back to 0 or an empty string.
 * parseMessageDataInfoList reads each array element's fields as text through
 * JsonAnalysisHelp.getJsonValue. It converts numbers with IntegerIsNull and LongIsNull, holding
 * the element in hand in the static temp field.
 */
package com.dorvalor.camera.entity;

import android.util.Log;

import com.dorvalor.camera.util.JsonAnalysisHelp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageData extends BaseItem {
	public int id; // 消息编号
	public int customerId; // 客户编号
	public int messageType; // 消息类型
	public int operatorId; // 操作发起人编号
	public String operatorPic; // 操作人图像
	public String operatorName; // 操作人名称
	public String operatorSignature; // 操作人签名
	public int targetId; // 目标编号，针对操作而言
	public String trendPic; // 动态图像
	public String trendContent; // 动态内容
	public String content; // 内容
	public long createTime; // 创建时间
	public String url; // 跳转链接地址
	public String urlTitle; // 链接文字
	public String cosType; // 类型标识
	public int status;  //消息状态
	/**
	 * Static, so every call of parseMessageDataInfoList writes this one field, and it keeps the
	 * last element read.
	 */
	private static JSONObject temp; 
	
	/**
	 * Treats "null", null and "" as 0. Other text goes to Integer.parseInt, so "42" gives 42 and
	 * "4.2" throws NumberFormatException.
	 */
	private static int IntegerIsNull(String str){
		if(("null".equals(str))||(str==null)||("".equals(str))){
			return 0;
		}else{
			return Integer.parseInt(str);
		}
	}
	
	/**
	 * Same rule as IntegerIsNull but for long values such as createTime. The boxed result is
	 * unboxed where it is assigned.
	 */
	private static Long LongIsNull(String str){
		if(("null".equals(str))||(str==null)||("".equals(str))){
			return 0l;
		}else{
			return Long.parseLong(str);
		}
	}
	
	/**
	 * A null object throws JSONException instead of returning null.
	 */
	public static MessageData parseMessageDataInfo(JSONObject jsonObject)
			throws JSONException {
		MessageData messageData = null;
		if (jsonObject == null) {
			throw new JSONException("null data");
		}
		messageData = new MessageData();
		// optInt also converts numeric strings, so "5" becomes 5, while non-numeric text becomes
		// 0.
		messageData.id = jsonObject.optInt("id");
		messageData.customerId = jsonObject.optInt("customerId");
		messageData.messageType = jsonObject.optInt("messageType");
		messageData.operatorId =jsonObject.optInt("operatorId");
		Log.e("MessageData", messageData.operatorId+"=====MessageData====");
		messageData.operatorPic = jsonObject.optString("operatorPic");
		messageData.operatorName = jsonObject.optString("operatorName");
		messageData.operatorSignature = jsonObject.optString("operatorSignature");
		messageData.targetId = jsonObject.optInt("targetId");
		messageData.trendPic = jsonObject.optString("trendPic");
		messageData.trendContent = jsonObject.optString("trendContent");
		messageData.content = jsonObject.optString("content");
		messageData.createTime = jsonObject.optLong("createTime");
		messageData.cosType = jsonObject.optString("cosType");
		messageData.url = jsonObject.optString("url");
		messageData.urlTitle = jsonObject.optString("urlTitle");
		messageData.status = jsonObject.optInt("status");
		return messageData;
	}

	/**
	 * An empty array gives an empty list. An element that is not a JSON object makes getJSONObject
	 * throw JSONException, and no list is returned.
	 */
	public static ArrayList<MessageData> parseMessageDataInfoList(JSONArray jsonArray)
			throws JSONException {
		ArrayList<MessageData> list=new ArrayList<MessageData>();
			for (int i = 0; i < jsonArray.length(); i++) {
				temp = jsonArray.getJSONObject(i);
				MessageData messageData = new MessageData();
				messageData.id = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "id"));
				messageData.customerId = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "customerId"));
				messageData.messageType = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "messageType"));
				messageData.operatorId = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "operatorId"));
				messageData.operatorPic =JsonAnalysisHelp.getJsonValue(temp, "operatorPic");
				messageData.operatorName = JsonAnalysisHelp.getJsonValue(temp, "operatorName");
				messageData.operatorSignature =JsonAnalysisHelp.getJsonValue(temp, "operatorSignature");
				messageData.targetId = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "targetId"));
				messageData.trendPic = JsonAnalysisHelp.getJsonValue(temp, "trendPic");
				messageData.trendContent = JsonAnalysisHelp.getJsonValue(temp, "trendContent");
				messageData.content = JsonAnalysisHelp.getJsonValue(temp, "content");
				// Parsed as long, so values beyond the int range, such as 1500000000000, fit.
				messageData.createTime = LongIsNull(JsonAnalysisHelp.getJsonValue(temp, "createTime"));
				messageData.cosType = JsonAnalysisHelp.getJsonValue(temp, "cosType");
				messageData.url = JsonAnalysisHelp.getJsonValue(temp, "url");
				messageData.urlTitle =JsonAnalysisHelp.getJsonValue(temp, "urlTitle");
				messageData.status = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp, "status"));
				list.add(messageData);
			}
		return list;
	}
}
