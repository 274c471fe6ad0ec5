/*
 * Handles JPush broadcasts by branching on the intent action. Custom messages are parsed into a
 * MessageData, mapped to an in-app "type" and rebroadcast under the
 * com.dorvalor.camera.MY_MESSAGE_RECEIVED_ACTION action. For private messages (messageType 5) the
 * receiver first stores the message through PersonalMessageProvider, then inserts or updates the
 * matching conversation row in PersonalMessageRelationshipProvider, marking the message read when
 * HappyChatActivity is in front. Opened notifications read cos_type from the extras JSON and start
 * the matching screen. Registration, notification-received, rich-push and connection-change
 * actions are only logged.
 */
package com.dorvalor.camera.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.dorvalor.camera.MyMessageCommentActivity;
import com.dorvalor.camera.MyMessageFollowActivity;
import com.dorvalor.camera.MyMessageHappyChatActivity;
import com.dorvalor.camera.MyMessageLikeActivity;
import com.dorvalor.camera.MyMessageSystemNotificationActivity;
import com.dorvalor.camera.SourceLibarayWaterMarkDetailActivity;
import com.dorvalor.camera.WebActivity;
import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.db.PersonalMessageProvider;
import com.dorvalor.camera.db.PersonalMessageRelationshipProvider;
import com.dorvalor.camera.entity.ActivityData;
import com.dorvalor.camera.entity.MessageData;
import com.dorvalor.camera.entity.PersonalMessageEntity;
import com.dorvalor.camera.entity.PersonalMessageRelationshipEntity;
import com.dorvalor.camera.entity.UserData;
import com.dorvalor.camera.entity.WaterMarkConfigInfo;
import com.dorvalor.camera.util.ActivityHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 接收JPUSH推送的消息
 */
public class JPushReceiver extends BroadcastReceiver {

    /**
     * Read only by the follow and comment branches of the notification-opened path, which forward
     * it as the userID extra; the only assignment in this class is this initializer, so they pass
     * 0.
     */
    private int userId = 0;

    /**
     * Both are only read in a log line of the message branch, and this class never assigns them.
     */
    private String lastSpeaker;
    private String lastMessage;

    /**
     * Builds one log line per extra. The notification id is read with getInt and the connection
     * flag with getBoolean, because Bundle.getString returns null for values of other types. The
     * bundle must be non-null; onReceive passes intent.getExtras() straight in.
     */
    private static String printBundle(Bundle a_bundle) {
        StringBuilder sb = new StringBuilder();
        for (String key : a_bundle.keySet()) {
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                sb.append("\nkey:" + key + ", value:" + a_bundle.getInt(key));
            } else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
                sb.append("\nkey:" + key + ", value:" + a_bundle.getBoolean(key));
            } else {
                sb.append("\nkey:" + key + ", value:" + a_bundle.getString(key));
            }
        }
        return sb.toString();
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Every later branch reads from this same bundle, so each handled action relies on the
        // push intent carrying extras.
        Bundle a_bundle = intent.getExtras();
        Log.d("JPush", "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(a_bundle));
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {

            String regId = a_bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Log.d("JPush", "[MyReceiver] 接收Registration Id : " + regId);

        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            try {
                // EXTRA_EXTRA must hold a JSON object string. If it is missing or malformed, the
                // JSONObject constructor throws, the catch below logs it, and no in-app broadcast
                // is sent.
                String extras = a_bundle.getString(JPushInterface.EXTRA_EXTRA);
                JSONObject json = new JSONObject(extras);
                MessageData messageDatainfo = MessageData.parseMessageDataInfo(json);
                Log.e("JPush","---------------messageData.messageType = " + json);
                Log.e("JPush","---------------messageDatainfo = " + lastSpeaker +"===="+ lastMessage);
                Log.e("JPush","---------------messageData.messageType = " +messageDatainfo.messageType);
                Log.e("JPush","---------------messageData.messageType = " +messageDatainfo.operatorId);

                //创建意图对象
                Intent intentBroadCast = new Intent("com.dorvalor.camera.MY_MESSAGE_RECEIVED_ACTION");
                // Maps the push messageType to the "type" extra read by listeners: 1 gives 0, 2
                // gives 2, and 3 or 4 give 1. Type 5 and any other value leave "type" unset.
                if (messageDatainfo.messageType == 1) {
                    intentBroadCast.putExtra("type", 0);
                } else if (messageDatainfo.messageType == 2) {
                    intentBroadCast.putExtra("type", 2);
                } else if (messageDatainfo.messageType == 3 || messageDatainfo.messageType == 4) {
                    intentBroadCast.putExtra("type", 1);
                } else if (messageDatainfo.messageType == 5) {

                    //获取当前用户对象
                    Cursor cursor = DbService.query(context.getApplicationContext(), "userinfo", null, null, null,
                            null);
                    // Only the first userinfo row is taken as the local user.
                    UserData userData = null;
                    if (cursor != null && cursor.moveToFirst()) {
                        userData = UserData.parseUserDataCursor(cursor);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    // Without a local user there is no audience side to record, so the broadcast
                    // still goes out but nothing is written to the database.
                    if (userData == null) {
                        context.sendBroadcast(intentBroadCast);
                        return;
                    }
                    //把当前服务返回的messageDatainfo对象转换成PersonalMessageEntity
                    PersonalMessageEntity personalMessageEntity = new PersonalMessageEntity();

                    // Sender fields come from the push payload and receiver fields from the local
                    // user row, so a stored message always has the local user as its audience.
                    personalMessageEntity.speakerId = messageDatainfo.operatorId;
                    Log.e("tag","++++++--------------"+personalMessageEntity.speakerId);

                    personalMessageEntity.speakerHeadIcon = messageDatainfo.operatorPic;
                    personalMessageEntity.speakerNickName = messageDatainfo.operatorName;

                    personalMessageEntity.audienceId = userData.id;
                    personalMessageEntity.audienceHeadIcon = userData.userPic;
                    personalMessageEntity.audienceNickName = userData.userName;

                    personalMessageEntity.createTime = messageDatainfo.createTime;
                    personalMessageEntity.content = messageDatainfo.content;
                    personalMessageEntity.messageID = messageDatainfo.id;

                    //判读正在哪个活动里
                    if (ActivityHelper.getRunningActivityName(context).equals("com.dorvalor.camera.HappyChatActivity")) {
                        //如果在聊天或者刚进入聊天，就保存该记录为已读状态
                        Log.e("tag",ActivityHelper.getRunningActivityName(context)+"========");
                        // readState 1 means read. It depends only on whether HappyChatActivity is
                        // the running activity when the push arrives, not on which conversation
                        // that screen shows.
                        personalMessageEntity.readState = 1;
                    }else {
                        //如果不在聊天页面，就保存该记录为未读状态
                        Log.e("tag",ActivityHelper.getRunningActivityName(context)+"++++++");
                        personalMessageEntity.readState = 0;
                    }
                    //写入本地数据库，并返回内容提供者的Uri
                    ContentValues cv = new ContentValues();
                    cv.clear();
                    cv.put("messageID", personalMessageEntity.messageID);
                    cv.put("speakerId", personalMessageEntity.speakerId);
                    cv.put("speakerHeadIcon", personalMessageEntity.speakerHeadIcon);
                    cv.put("speakerNickName", personalMessageEntity.speakerNickName);

                    cv.put("audienceId", personalMessageEntity.audienceId);
                    cv.put("audienceHeadIcon", personalMessageEntity.audienceHeadIcon);
                    cv.put("audienceNickName", personalMessageEntity.audienceNickName);

                    cv.put("content", personalMessageEntity.content);

                    cv.put("readState", personalMessageEntity.readState);
                    cv.put("createTime", personalMessageEntity.createTime);
                    // Stores the message with the fields copied above; messageID is the payload's
                    // id.
                    Uri uri = context.getContentResolver().insert(PersonalMessageProvider.contentUri, cv);
                    Log.e("tag",uri.toString()+"++++++");

                    //根据audienceId和speakerId查询私信列表
                    Cursor cursor1 = DbService.query(context.getApplicationContext(), "personalmessagerelationshipmetadata", null,
                            "audienceId=? and speakerId=?", new String[]{personalMessageEntity.speakerId + "", personalMessageEntity.audienceId + ""}, null);
                    // Conversation rows are stored from the local user's side: the insert below
                    // puts the local user in speakerId and the sender in audienceId. So the lookup
                    // binds the sender's id to audienceId and the local user's id to speakerId.
                    // For example, a message from sender 42 to local user 7 matches the row with
                    // audienceId 42 and speakerId 7.
                    if (cursor1 != null && cursor1.moveToFirst()) {

                        //更新私信关系记录表的“最新一条聊天内容”和聊天时间

                        PersonalMessageRelationshipEntity personalMessageRelationshipEntity = PersonalMessageRelationshipEntity.parsePersonalMessageRelationshipEntityCursor(cursor1);

                        // The unread count grows by one only when the chat screen is not in front;
                        // for example, 3 becomes 4. With HappyChatActivity running it stays at 3,
                        // but the last content and time are still replaced.
                        if(!ActivityHelper.getRunningActivityName(context).equals("com.dorvalor.camera.HappyChatActivity")){
                            personalMessageRelationshipEntity.unReadCount=personalMessageRelationshipEntity.unReadCount+1;
                        }

                        // The row always takes the content and time of the message just pushed,
                        // with no comparison against the stored lastedChatTime.
                        personalMessageRelationshipEntity.lastedChatContent = personalMessageEntity.content;
                        personalMessageRelationshipEntity.lastedChatTime = personalMessageEntity.createTime;
                        ContentValues cv_1 = new ContentValues();
                        cv_1.clear();
                        cv_1.put("unReadCount", personalMessageRelationshipEntity.unReadCount);
                        cv_1.put("lastedChatContent", personalMessageRelationshipEntity.lastedChatContent);
                        cv_1.put("lastedChatTime", personalMessageRelationshipEntity.lastedChatTime);

                        // The update matches on audienceId and speakerId, the same pair as the
                        // lookup above, so only the local user's row with this sender gets the new
                        // content, time and count.
                        context.getContentResolver().update(PersonalMessageRelationshipProvider.contentUri, cv_1,
                                "audienceId=? and speakerId=?", new String[]{personalMessageEntity.speakerId + "", personalMessageEntity.audienceId + ""});

                    } else {
                        //如果没有该用户的私信列表，就插入一条
                        Log.e("JPush","PersonalMessageRelationshipMetaData====insert");
                        // A new conversation row uses the message's id as its own id and swaps the
                        // roles, putting the local user in speaker and the sender in audience,
                        // which matches the lookup above.
                        ContentValues values = new ContentValues();
                        values.clear();
                        values.put("id", personalMessageEntity.messageID);
                        values.put("speakerId", personalMessageEntity.audienceId);
                        values.put("speakerHeadIcon", personalMessageEntity.audienceHeadIcon);
                        values.put("speakerNickName", personalMessageEntity.audienceNickName);

                        values.put("audienceId", personalMessageEntity.speakerId);
                        values.put("audienceHeadIcon", personalMessageEntity.speakerHeadIcon);
                        values.put("audienceNickName", personalMessageEntity.speakerNickName);
                        values.put("lastedChatContent", personalMessageEntity.content);
                        // A new conversation starts at 1 unread, or at 0 when the chat screen is
                        // in front.
                        if(!ActivityHelper.getRunningActivityName(context).equals("com.dorvalor.camera.HappyChatActivity")){
                            //如果从JPush接收到消息，并且当前没有用户正在和该用户聊天
                            values.put("unReadCount", 1);
                        }else {
                            //如果从JPush接收到消息，并且当前正好在和该用户聊天
                            values.put("unReadCount", 0);
                        }
                        values.put("lastedChatTime", personalMessageEntity.createTime);

                        Uri uri_1 = context.getContentResolver().insert(PersonalMessageRelationshipProvider.contentUri, values);
                        Log.e("tag",uri_1.toString()+"++++++");

                    }
                    // Closed after both branches because the cursor is read only on the update
                    // path but is open in either case.
                    if (cursor1 != null) {
                        cursor1.close();
                    }
                }


                // Sent for every parsed message type. For type 5 it follows the provider insert
                // and update calls, so listeners receive it after those writes have returned.
                context.sendBroadcast(intentBroadCast);

            }catch (JSONException e){
                // Only JSON failures are caught here; on this path the broadcast above is skipped.
                Log.e("tag","+++这下是真的报错了+++");
                e.printStackTrace();
            }

        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {

            Log.d("JPush", "[MyReceiver] 接收到推送下来的通知");

            // Logged only; this branch neither starts a screen nor sends a broadcast.
            int notifactionId = a_bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            Log.d("JPush", "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
            Log.d("JPush", "[MyReceiver] 接收Registration title : " + a_bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE));
            Log.d("JPush", "[MyReceiver] 接收Registration msg : " + a_bundle.getString(JPushInterface.EXTRA_ALERT));

        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an Activity,
            // and startActivity from a non-Activity context requires a new task.
            Intent intent1 = new Intent();
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Bundle bundle = new Bundle();
            String extras= a_bundle.getString(JPushInterface.EXTRA_EXTRA);
            Log.e("JPush","---------"+extras);
            try {
                JSONObject jobjet = new JSONObject(extras);
                // getString throws if cos_type is absent, which lands in the catch with no screen
                // opened. A value outside "0" to "6" matches no branch and also opens nothing.
                String cos_type = jobjet.getString("cos_type");
                if(cos_type.equals("0")){
                    bundle.putInt("pagesource", 0);
                    intent1.putExtras(bundle);
                    intent1.setClass(context, MyMessageSystemNotificationActivity.class);
                    context.startActivity(intent1);
                }else if(cos_type.equals("1")){

                    // For cos_type "1", only target_id is set on the category object handed to the
                    // detail screen; its other fields keep their defaults.
                    WaterMarkConfigInfo.WaterMarkCategoryInfo data = new WaterMarkConfigInfo.WaterMarkCategoryInfo();
                    data.id =jobjet.getString("target_id");
                    intent1.putExtra("waterMarkCategoryInfo",data);
                    intent1.setClass(context,SourceLibarayWaterMarkDetailActivity.class);
                    context.startActivity(intent1);
                }else if(cos_type.equals("2")){
                    // For "2", both url and url_title are required; if either is missing,
                    // getString throws before the web screen starts.
                    ActivityData data = new ActivityData();
                    data.url = jobjet.getString("url");
                    data.title=jobjet.getString("url_title");
                    bundle.putSerializable("activityData", data);
                    intent1.putExtras(bundle);
                    intent1.setClass(context,WebActivity.class);
                    context.startActivity(intent1);
                }else if(cos_type.equals("3")){
                    // Types "3" and "4" also pass userID from the field, while "0", "5" and "6"
                    // pass only pagesource 0.
                    bundle.putInt("pagesource", 0);
                    bundle.putInt("userID", userId);
                    intent1.putExtras(bundle);
                    intent1.setClass(context, MyMessageFollowActivity.class);
                    context.startActivity(intent1);
                }else if(cos_type.equals("4")){
                    bundle.putInt("pagesource", 0);
                    bundle.putInt("userID", userId);
                    intent1.putExtras(bundle);
                    intent1.setClass(context, MyMessageCommentActivity.class);
                    context.startActivity(intent1);
                }else if(cos_type.equals("5")){
                    bundle.putInt("pagesource", 0);
                    intent1.putExtras(bundle);
                    intent1.setClass(context, MyMessageLikeActivity.class);
                    context.startActivity(intent1);
                }else if(cos_type.equals("6")){
                    bundle.putInt("pagesource", 0);
                    intent1.putExtras(bundle);
                    intent1.setClass(context, MyMessageHappyChatActivity.class);
                    context.startActivity(intent1);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
            Log.d("JPush", "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + a_bundle.getString(JPushInterface.EXTRA_EXTRA));

        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
            // Read from the intent directly, and false when the extra is absent.
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
            Log.w("JPush", "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
        } else {
            Log.d("JPush", "[MyReceiver] Unhandled intent - " + intent.getAction());
        }


    }
}
