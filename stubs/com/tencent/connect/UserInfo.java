// Stand-in for the Tencent QQ open SDK (not served): the user-info call. There is no network here:
// getUserInfo() answers at once with a user built from the session's openid (nickname, figureurl_qq_2,
// gender), or onError when the session is not valid. Only the members the app calls.
package com.tencent.connect;

import android.content.Context;
import android.util.Log;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(IUiListener listener) {
		if (token == null || !token.isSessionValid()) {
			listener.onError(new UiError(100030, "session is not valid"));
			return;
		}
		String openId = token.getOpenId();
		JSONObject user = new JSONObject();
		try {
			user.put("ret", 0);
			user.put("nickname", "QQ用户" + openId.substring(openId.length() - 6));
			user.put("figureurl_qq_2", "http://avatar.standin.example/qq/" + openId + "_100.jpg");
			user.put("gender", Character.digit(openId.charAt(openId.length() - 1), 16) % 2 == 0 ? "女" : "男");
		} catch (JSONException e) {
			listener.onError(new UiError(-1, e.getMessage()));
			return;
		}
		Log.i("QQStandIn", "get_user_info: " + user);
		listener.onComplete(user);
	}
}
