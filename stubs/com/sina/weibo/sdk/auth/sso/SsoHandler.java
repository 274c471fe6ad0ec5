// Stand-in for the Sina Weibo SDK (not served): sign-in. There is no Weibo client and no network here, so
// authorize() answers at once with a token made up locally: a numeric uid derived from the app key and the
// package (the same user each time), a token, and an expiry of 30 days. Only the members the app calls.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {

	private final Activity activity;
	private final AuthInfo authInfo;

	public SsoHandler(Activity activity, AuthInfo authInfo) {
		this.activity = activity;
		this.authInfo = authInfo;
	}

	public void authorize(WeiboAuthListener listener) {
		String seed = authInfo.getAppKey() + "@" + activity.getPackageName();
		long uid = 1000000000L + (seed.hashCode() & 0x7fffffffL) % 1000000000L;
		Bundle values = new Bundle();
		values.putString("uid", String.valueOf(uid));
		values.putString("access_token",
				"standin-" + Long.toHexString(uid) + "-" + Long.toHexString(System.currentTimeMillis()));
		values.putString("expires_in", String.valueOf(30L * 24 * 60 * 60));
		Log.i("WeiboStandIn", "authorize: uid " + uid);
		listener.onComplete(values);
	}

	/** authorize() has already answered, so no sign-in is pending here. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
