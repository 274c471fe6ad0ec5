// Stand-in for the Tencent WeChat SDK (not served): the WeChat API; only the members the app calls.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	/** Hands a request to WeChat; true when it was taken. */
	boolean sendReq(BaseReq req);
}
