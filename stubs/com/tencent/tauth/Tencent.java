// Stand-in for the Tencent QQ open SDK (not served). There is no QQ client and no network here, so each
// call answers its listener at once: login() with an openid made up locally from the app id and the package
// (the same user each time), an access token and expires_in; shareToQQ() takes the share (onComplete) unless
// it is a local image that cannot be read (onError). Calls are logged under the tag "QQStandIn". Only the
// members the app calls.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class Tencent {

	private final QQToken token;

	private Tencent(String appId) {
		token = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public QQToken getQQToken() {
		return token;
	}

	public boolean isSessionValid() {
		return token.isSessionValid();
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		String seed = token.getAppId() + "@" + activity.getPackageName();
		String openId = String.format("%08X%08X%08X%08X", seed.hashCode(),
				new StringBuilder(seed).reverse().toString().hashCode(), (seed + "#1").hashCode(), (seed + "#2").hashCode());
		JSONObject values = new JSONObject();
		try {
			values.put("ret", 0);
			values.put("openid", openId);
			values.put("access_token", "standin" + Long.toHexString(System.currentTimeMillis()) + openId.substring(0, 8));
			values.put("expires_in", 90L * 24 * 60 * 60);
		} catch (JSONException e) {
			listener.onError(new UiError(-1, e.getMessage()));
			return;
		}
		Log.i("QQStandIn", "login " + scope + ": openid " + openId);
		listener.onComplete(values);
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		token.setAccessToken(accessToken, expiresIn);
	}

	public void setOpenId(String openId) {
		token.setOpenId(openId);
	}

	public String getAccessToken() {
		return token.getAccessToken();
	}

	public String getOpenId() {
		return token.getOpenId();
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		String image = params.getString("imageLocalUrl");
		if (image != null && !new File(image).canRead()) {
			Log.i("QQStandIn", "shareToQQ: cannot read " + image);
			listener.onError(new UiError(-6, "cannot read image " + image));
			return;
		}
		Log.i("QQStandIn", "shareToQQ: " + params);
		JSONObject response = new JSONObject();
		try {
			response.put("ret", 0);
		} catch (JSONException e) {
		}
		listener.onComplete(response);
	}
}
