// Stand-in for the Umeng feedback SDK (not served): keeps the user's contact and the default
// conversation in memory for the running app; nothing is sent anywhere.
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

public class FeedbackAgent {

	private static Conversation defaultConversation;
	private static UserInfo userInfo;

	public FeedbackAgent(Context context) {
	}

	public Conversation getDefaultConversation() {
		synchronized (FeedbackAgent.class) {
			if (defaultConversation == null) {
				defaultConversation = new Conversation();
			}
			return defaultConversation;
		}
	}

	/** The stored contact, or a new empty one. */
	public UserInfo getUserInfo() {
		return userInfo == null ? new UserInfo() : userInfo;
	}

	public void setUserInfo(UserInfo info) {
		userInfo = info;
	}

	/** Stands for uploading the contact: only logs it. */
	public void updateUserInfo() {
		Log.d("FeedbackAgent", "user info: " + (userInfo == null ? null : userInfo.getContact()));
	}
}
