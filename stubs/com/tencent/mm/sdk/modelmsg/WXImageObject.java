// Stand-in for the Tencent WeChat SDK (not served): an image, given by its local path, as a message's media.
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {

	public String imagePath;

	public void setImagePath(String path) {
		imagePath = path;
	}

	@Override
	public String toString() {
		return "WXImageObject " + imagePath;
	}
}
