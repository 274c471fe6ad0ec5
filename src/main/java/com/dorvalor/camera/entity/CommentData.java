/*
 * Builds CommentData trees from server JSON. A top-level comment, recognised by parentId 0,
 * carries a childMap with a next flag and a list of replies, which are parsed into childList
 * through parseCommentInfoList. parseCommentInfo reads one typed object and requires its text
 * fields. parseCommentInfoList reads each value as a string through JsonAnalysisHelp and converts
 * numbers with IntegerIsNull and LongIsNull. A reply with a non-zero parentId keeps a null
 * childList and a false isHaveMoreChildComment.
 */
package com.dorvalor.camera.entity;

import com.dorvalor.camera.util.JsonAnalysisHelp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论实体类
 */
public class CommentData extends BaseItem{

	public int id;
	
	public int customerId;//评论人id

	public int targetId;//目标id
	
	public int type;//类型

	public String comment;//评论内容
	
	public String nickName;//用户昵称

	public String userPic;//用户头像

	public int upCount;//点赞数
	
	public int replayId;//回复评论的id
	
	public int replayCount;//回复数
	
	public int replayUserId;//回复用户id

	public long createTime;//创建时间
	
	public int isInuse;//是否可用

	public String replayUserPic;//回复用户头像

	public String replayName;//回复用户昵称
	
	public int parentId;//父评论id
	
    public boolean isHaveMoreChildComment;//是否有更多子评论
    
    public ArrayList<CommentData> childList;//子评论列表
    
    
    /**
     * Static scratch slot for the element being parsed. It is shared by every call, including
     * nested ones.
     */
    private static JSONObject temp;
    
    /**
     * Null, empty or "null" text gives 0. Any other non-numeric text throws NumberFormatException.
     */
    private static int IntegerIsNull(String str){
 	   return (!"null".equals( str)&&str!=null&&!"".equals(str))?Integer.parseInt( str):0;
    }
    private static Long LongIsNull(String str){
 	   return (!"null".equals( str)&&str!=null&&!"".equals(str))?Long.parseLong( str):0;
    }
    
    
    
    /**
     * 解析单个评论
     */
	public static CommentData parseCommentInfo(JSONObject jsonObject) throws JSONException{
		if(jsonObject==null){
			throw new JSONException("null data");
		}
		CommentData commentData=new CommentData();
		commentData.id = jsonObject.optInt("id");
		commentData.customerId = jsonObject.optInt("customerId");
		commentData.targetId = jsonObject.optInt("targetId");
		commentData.type = jsonObject.optInt("type");
		// comment, nickName, userPic, replayUserPic and replayName use getString, so each must be
		// present or JSONException ends the parse. The numeric fields default to 0.
		commentData.comment = jsonObject.getString("comment");
		commentData.nickName = jsonObject.getString("nickName");
		commentData.userPic = jsonObject.getString("userPic");
		commentData.upCount = jsonObject.optInt("upCount");
		commentData.replayId = jsonObject.optInt("replayId");
		commentData.replayCount = jsonObject.optInt("replayCount");
		commentData.replayUserId = jsonObject.optInt("replayUserId");
		commentData.createTime = jsonObject.optLong("createTime");
		commentData.isInuse = jsonObject.optInt("isInuse");
		commentData.replayUserPic = jsonObject.getString("replayUserPic");
		commentData.replayName = jsonObject.getString("replayName");
		commentData.parentId = jsonObject.optInt("parentId");
		// A missing parentId also reads as 0 through optInt, so such an object must carry childMap
		// with next and list as well.
		if(commentData.parentId==0){
			commentData.isHaveMoreChildComment = jsonObject.getJSONObject("childMap").getBoolean("next");
			commentData.childList = parseCommentInfoList(jsonObject.getJSONObject("childMap").getJSONArray("list"));
		}
		return commentData;
	}
    
	/**
	 * 解析评论列表
	 */
    public static ArrayList<CommentData> parseCommentInfoList(JSONArray jsonArray) throws JSONException{
    	ArrayList<CommentData> commentDatas= new ArrayList<CommentData>();
    	CommentData commentData=null;
    	for(int i=0;i<jsonArray.length();i++){
    		// getJSONObject throws JSONException when an element is not an object.
    		temp=jsonArray.getJSONObject(i);
    		commentData = new CommentData();
    		commentData.id = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp,"id"));
    		commentData.customerId = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp,"customerId"));
    		commentData.targetId = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp,"targetId"));
    		commentData.type = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp,"type"));
    		commentData.comment = JsonAnalysisHelp.getJsonValue(temp,"comment");
    		commentData.nickName = JsonAnalysisHelp.getJsonValue(temp,"nickName");
    		commentData.userPic = JsonAnalysisHelp.getJsonValue(temp,"userPic");
    		commentData.upCount = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp,"upCount"));
    		commentData.replayId = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp,"replayId"));
    		commentData.replayCount = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp,"replayCount"));
    		commentData.replayUserId = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp,"replayUserId"));
    		commentData.createTime = LongIsNull(JsonAnalysisHelp.getJsonValue(temp,"createTime"));
    		commentData.isInuse = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp,"isInuse"));
    		commentData.replayUserPic = JsonAnalysisHelp.getJsonValue(temp,"replayUserPic");
    		commentData.replayName = JsonAnalysisHelp.getJsonValue(temp,"replayName");
    		commentData.parentId = IntegerIsNull(JsonAnalysisHelp.getJsonValue(temp,"parentId"));
    		// The child array is taken from temp before the recursive call, and that call
    		// reassigns the shared temp for its own elements. Nothing later in this iteration
    		// reads temp, and the next iteration sets it again. Recursion depth follows reply
    		// nesting, so every nested item whose parentId is 0 or "null" needs its own childMap.
    		if(commentData.parentId==0){
    			commentData.isHaveMoreChildComment = temp.getJSONObject("childMap").getBoolean("next");
    			commentData.childList = parseCommentInfoList(temp.getJSONObject("childMap").getJSONArray("list"));
    		}
    		commentDatas.add(commentData);
    	}
    	return commentDatas;
    }
}
