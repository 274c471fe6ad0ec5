// Stand-in for the Sina Weibo SDK (not served): the users open API. There is no network here: show()
// answers at once with a user built from the uid (idstr, screen_name, profile_image_url, gender),
// or a WeiboException when the token is not valid. Only the members the app calls.
package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersAPI {

	private final Oauth2AccessToken accessToken;

	public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public void show(long uid, RequestListener listener) {
		if (accessToken == null || !accessToken.isSessionValid()) {
			listener.onWeiboException(new WeiboException("access token is not valid"));
			return;
		}
		JSONObject user = new JSONObject();
		try {
			user.put("idstr", String.valueOf(uid));
			user.put("screen_name", "微博用户" + uid);
			user.put("profile_image_url", "http://avatar.standin.example/weibo/" + uid + ".jpg");
			user.put("gender", uid % 2 == 0 ? "f" : "m");
		} catch (JSONException e) {
			listener.onWeiboException(new WeiboException(e.getMessage()));
			return;
		}
		Log.i("WeiboStandIn", "users/show: " + user);
		listener.onComplete(user.toString());
	}
}
