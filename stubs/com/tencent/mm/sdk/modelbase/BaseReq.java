// Stand-in for the Tencent WeChat SDK (not served): what every request handed to IWXAPI.sendReq has.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public String transaction;
}
