// Stand-in for the Tencent WeChat SDK (not served): a shared message (title, description, thumbnail bytes
// and a media object); only the members the app calls.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXMediaMessage {

	/** What a message carries: an image (WXImageObject) or a web page (WXWebpageObject). */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	/** Keeps the bitmap as JPEG bytes in thumbData. */
	public final void setThumbImage(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		thumbData = out.toByteArray();
	}

	@Override
	public String toString() {
		return "WXMediaMessage title=" + title + " description=" + description + " thumb bytes="
				+ (thumbData == null ? 0 : thumbData.length) + " " + mediaObject;
	}
}
