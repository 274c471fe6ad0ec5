/*
 * Sends the camera's picture, or a download-page card when no picture path is given, to Sina
 * Weibo, QQ, Qzone or WeChat. The constructor registers a client for each SDK and fills the slogan
 * list, so every share method depends on it having run with a live Activity. Each public method
 * checks imagePath to choose between an image message and a text or webpage message, then hands a
 * request to the SDK, which opens the target app. QQ and Qzone results come back through listeners
 * that show a toast and, on completion or error, record an analytics event.
 */
package com.dorvalor.camera.thirdshare;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.dorvalor.camera.R;
import com.dorvalor.camera.util.BitmapHelper;
import com.dorvalor.camera.util.ToasterHelper;
import com.dorvalor.camera.util.UmengAnalysisHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class ShareTools {

	/**
	 * Context for every SDK call, toast and resource lookup, held for the object's whole lifetime.
	 */
	Activity activity;

	public IWeiboShareAPI weiboApi = null;

	public IWXAPI wxApi = null;

	/**
	 * Local file path of the picture to share; null selects the text or webpage branch in each
	 * share method.
	 */
	private String imagePath = null;

	public Tencent tencent;

	/**
	 * Static, so all instances share it; each constructor call rewrites it with the same name.
	 */
	private static String appName;

	private QzoneShare qzoneShare;

	/**
	 * Six slogans filled in the constructor; each share draws one at random, independently on
	 * every call.
	 */
	private ArrayList<String> shareTexts;

	public ShareTools(Activity activity, String imagePath) {
		this.activity = activity;
		if (imagePath != null) {
			this.imagePath = imagePath;
		}
		weiboApi = WeiboShareSDK.createWeiboAPI(this.activity, "YOUR_WEIBO_APP_KEY");
		weiboApi.registerApp();

		wxApi = WXAPIFactory.createWXAPI(this.activity, "YOUR_WEIXIN_APP_ID");
		wxApi.registerApp("YOUR_WEIXIN_APP_ID");

		if (tencent == null) {
			tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this.activity);
		}
		// Uses the QQ token of the Tencent instance created just above, so this line must follow
		// that creation.
		qzoneShare = new QzoneShare(this.activity, tencent.getQQToken());

		shareTexts = new ArrayList<String>();
		shareTexts.add("敢cos就敢show，年轻9 4辣么任性！");
		shareTexts.add("随手一拍轻松cos");
		shareTexts.add("秀出自我cos出个性");
		shareTexts.add("cos装扮随你定制");
		shareTexts.add("手机变成cos神器，从cos酱开始");
		shareTexts.add("随手一拍，轻松体验cos魔力");
		appName = "cos酱";
	}

	/**
	 * Makes a request id from the optional prefix followed by the current millisecond count, so
	 * "img" gives "img" plus digits and null gives the digits alone; two calls in the same
	 * millisecond with the same prefix produce the same id.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * Loads the file at imagePath through BitmapHelper, after removing that path from its memory
	 * cache, and wraps the bitmap as a Weibo image; it is only reached when imagePath is non-null.
	 */
	private ImageObject getImageObj() {
		ImageObject imageObject = new ImageObject();
		BitmapHelper.getInstance().removeBitmapFromMemoryCache(imagePath);
		Bitmap bitmap = BitmapHelper.getInstance().loadBitmap(imagePath);
		imageObject.setImageObject(bitmap);
		return imageObject;
	}

	/**
	 * Picks a random slogan and appends a fixed hashtag, mention and download link to form the
	 * Weibo text.
	 */
	private TextObject getTextObj() {
		TextObject textObject = new TextObject();
		int index = new Random().nextInt(shareTexts.size());
		textObject.text = shareTexts.get(index) + "#爆裂现实吧#  @ExampleCamera http://api.camera-app.example/api/download";
		return textObject;
	}

	/**
	 * Builds a Weibo multi-message holding text, an image or both and sends it; the Weibo app
	 * shows the share screen, and no result is handled here.
	 */
	private void sendMultiMessage(final boolean hasText, final boolean hasImage) {

		// 1. 初始化微博的分享消息
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		if (hasText) {
			weiboMessage.textObject = getTextObj();
		}
		if (hasImage) {
			weiboMessage.imageObject = getImageObj();
		}
		// 2. 初始化从第三方到微博的消息请求
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// 用transaction唯一标识一个请求
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;
		// 3. 发送请求消息到微博，唤起微博分享界面
		weiboApi.sendRequest(activity, request);
	}

	/**
	 * Encodes bmp as JPEG at quality 100 and, while the output exceeds 20 KB by whole kilobytes,
	 * re-encodes 10 points lower. Because the test is length / 1024 <= 20, 21503 bytes (20 after
	 * division) is accepted while 21504 (21) triggers another pass at 90, then 80 and so on. With
	 * needRecycle true the bitmap is recycled after encoding, so the caller must not use it
	 * afterwards.
	 */
	public byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		int size = 100;

		bmp.compress(Bitmap.CompressFormat.JPEG, size, output);
		byte[] result = output.toByteArray();
		do {
			if (result.length / 1024 <= 20) {
				break;
			} else {
				// Clearing the buffer makes each attempt start empty instead of appending to the
				// previous encoding.
				output.reset();
				size -= 10;
				bmp.compress(Bitmap.CompressFormat.JPEG, size, output);
				result = output.toByteArray();
			}
		} while (true);
		if (needRecycle) {
			bmp.recycle();
		}

		try {
			output.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		Log.e("tag", result.length + "=====" + (result.length / 1024 > 20));
		return result;
	}

	/**
	 * With a picture, sends the local path with req_type 5; without one, sends a site link, title
	 * and random slogan with req_type 6. Both variants carry appName and cflag 2.
	 */
	public void doShareToQQ() {
		final Bundle params = new Bundle();
		if (imagePath != null) {
			params.putString("imageLocalUrl", imagePath);
			params.putInt("req_type", 5);
		} else {
			params.putString("site", "http://www.camera-app.example/download/index.html?t=1434700023590");
			params.putInt("req_type", 6);
			int index = new Random().nextInt(shareTexts.size());
			params.putString("title", "cos酱 最好玩的二次元相机");
			params.putString("summary", shareTexts.get(index));
		}
		params.putString("appName", appName);
		params.putInt("cflag", 2);
		// Cancellation only shows a toast, while completion and error also record an analytics
		// event.
		tencent.shareToQQ(this.activity, params, new IUiListener() {

			@Override
			public void onCancel() {
				ToasterHelper.showShort(ShareTools.this.activity, "取消分享", android.R.drawable.ic_dialog_info);
			}

			@Override
			public void onComplete(Object arg0) {
				ToasterHelper.showShort(ShareTools.this.activity, "分享成功", android.R.drawable.ic_dialog_info);
                UmengAnalysisHelper.onEvent(ShareTools.this.activity.getBaseContext(), "yqdcc_share_qq");
			}

			@Override
			public void onError(UiError arg0) {
                UmengAnalysisHelper.onEvent(ShareTools.this.activity.getBaseContext(), "yqdcc_shareFailure_qq");
				ToasterHelper.showShort(ShareTools.this.activity, "分享错误", android.R.drawable.ic_dialog_info);
			}
		});
	}

	/**
	 * Always sends a blank title, a random slogan and the download link; the image list holds
	 * imagePath when it is non-null and non-empty and is otherwise sent empty.
	 */
	public void doShareToQzone() {
		final Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", " ");
		int index = new Random().nextInt(shareTexts.size());
		params.putString("summary", shareTexts.get(index));
		params.putString("targetUrl", "http://www.camera-app.example/download/index.html?t=1434700023590");
		ArrayList<String> imageUrls = new ArrayList<String>();
		if (imagePath != null && !imagePath.equals("")) {
			imageUrls.add(imagePath);
		}
		params.putStringArrayList("imageUrl", imageUrls);
		qzoneShare.shareToQzone(this.activity, params, new IUiListener() {

			@Override
			public void onCancel() {
				ToasterHelper.showShort(ShareTools.this.activity, "取消分享", android.R.drawable.ic_dialog_info);
			}

			@Override
			public void onComplete(Object arg0) {
                UmengAnalysisHelper.onEvent(ShareTools.this.activity.getBaseContext(), "yqdcc_share_qzone");
				ToasterHelper.showShort(ShareTools.this.activity, "分享成功", android.R.drawable.ic_dialog_info);

			}

			@Override
			public void onError(UiError arg0) {
				ToasterHelper.showShort(ShareTools.this.activity, "分享失败", android.R.drawable.ic_dialog_info);
                UmengAnalysisHelper.onEvent(ShareTools.this.activity.getBaseContext(), "yqdcc_shareFailure_qzone");
			}
		});
	}

	/**
	 * Weibo always gets text; the image is added only when a path was given.
	 */
	public void doShareToWeibo() {
		Log.e("tag", "doShareToWeibo======");
		if (this.imagePath != null) {
			sendMultiMessage(true, true);
		} else {
			sendMultiMessage(true, false);
		}
	}

	/**
	 * isFriend true posts to the WeChat timeline, false to a chat session. With a picture, the
	 * full image travels by file path with a 120x120 JPEG thumbnail attached; without one, a
	 * webpage card is sent with a title, a random slogan and the launcher icon as its thumbnail.
	 */
	public void sendBitmapToWeixin(final boolean isFriend) {
		if (imagePath != null) {
			File file = new File(imagePath);
			WXImageObject imgObj = new WXImageObject();
			imgObj.setImagePath(imagePath);

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;

			BitmapHelper.getInstance().removeBitmapFromMemoryCache(imagePath);
			Bitmap originBmp = BitmapHelper.getInstance().loadBitmap(imagePath);

			// Scaled to 120x120 whatever the aspect ratio, so non-square photos are stretched;
			// bmpToByteArray then recycles this scaled bitmap.
			Bitmap thumbBmp = Bitmap.createScaledBitmap(originBmp, 120, 120, true);
			msg.thumbData = bmpToByteArray(thumbBmp, true); // 设置缩略图

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The "img" prefix sets this id apart from the webpage branch, which uses the bare
			// millisecond count.
			req.transaction = buildTransaction("img");
			req.message = msg;
			req.scene = isFriend ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

			wxApi.sendReq(req);
		} else {
			WXWebpageObject web = new WXWebpageObject();
			web.webpageUrl = "http://api.camera-app.example/api/download";
			WXMediaMessage msg = new WXMediaMessage(web);
			int index = new Random().nextInt(shareTexts.size());
			msg.title = "cos酱 最好玩的二次元相机";
			msg.description = shareTexts.get(index);
			Bitmap bmp = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.ic_launcher);
			msg.setThumbImage(bmp);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = isFriend ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
			wxApi.sendReq(req);
		}
	}
}
