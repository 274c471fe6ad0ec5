// Stand-in for the Tencent WeChat SDK (not served): makes the WeChat API. There is no WeChat client here:
// the API reports WeChat as installed, takes every request (sendReq returns true) and logs it under the tag
// "WXStandIn". No reply comes back, as the app has no WeChat reply screen.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, final String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				Log.i("WXStandIn", "sendReq (" + appId + "): " + req);
				return true;
			}
		};
	}
}
