// Stand-in for the Sina Weibo SDK (not served): a Weibo share made of text and/or a picture.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public TextObject textObject;
	public ImageObject imageObject;
}
