// Stand-in for the Tencent WeChat SDK (not served): a web page link as a message's media.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

	public String webpageUrl;

	@Override
	public String toString() {
		return "WXWebpageObject " + webpageUrl;
	}
}
