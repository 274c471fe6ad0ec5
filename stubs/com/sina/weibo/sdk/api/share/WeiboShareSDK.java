// Stand-in for the Sina Weibo SDK (not served): makes the share API. There is no Weibo client here: the
// API takes every share (sendRequest returns true) and logs what it got under the tag "WeiboStandIn".
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class WeiboShareSDK {

	public static IWeiboShareAPI createWeiboAPI(Context context, final String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public boolean registerApp() {
				return true;
			}

			@Override
			public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
				String text = request.multiMessage.textObject == null ? null : request.multiMessage.textObject.text;
				int imageBytes = request.multiMessage.imageObject == null
						|| request.multiMessage.imageObject.imageData == null ? 0
								: request.multiMessage.imageObject.imageData.length;
				Log.i("WeiboStandIn", "share " + request.transaction + ": text=" + text + ", image bytes=" + imageBytes);
				return true;
			}
		};
	}
}
