// Stand-in for the Sina Weibo SDK (not served): the app's key, redirect address and scope for a sign-in;
// only the members the app calls, and the key for the other stand-in classes.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

	private final String appKey;
	private final String redirectUrl;
	private final String scope;

	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
		this.appKey = appKey;
		this.redirectUrl = redirectUrl;
		this.scope = scope;
	}

	public String getAppKey() {
		return appKey;
	}
}
