// Stand-in for the Sina Weibo SDK (not served): the share API; only the members the app calls.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;

public interface IWeiboShareAPI {
	boolean registerApp();

	/** Hands a share to Weibo; true when it was taken. */
	boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request);
}
