// Stand-in for the Tencent WeChat SDK (not served): the request that shares a message to a chat or to the
// timeline (moments).
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendMessageToWX {

	private SendMessageToWX() {
	}

	public static class Req extends BaseReq {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;

		@Override
		public String toString() {
			return "SendMessageToWX.Req " + transaction + " scene=" + (scene == WXSceneTimeline ? "timeline" : "session")
					+ " " + message;
		}
	}
}
