// Stand-in for the Sina Weibo SDK (not served): the app's settings for a sign-in (key, redirect address
// and scope; only the key is kept, for the other stand-in classes); only the members the app calls.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

	private final String appKey;

	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
		this.appKey = appKey;
	}

	public String getAppKey() {
		return appKey;
	}
}
