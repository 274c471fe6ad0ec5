// Stand-in for the Tencent QQ open SDK (not served): sharing to Qzone. There is no QQ client here: the
// share is taken (onComplete) unless a listed local image cannot be read (onError), and logged under the
// tag "QQStandIn". Only the members the app calls.
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

public class QzoneShare {

	public QzoneShare(Context context, QQToken token) {
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		ArrayList<String> images = params.getStringArrayList("imageUrl");
		if (images != null) {
			for (String image : images) {
				if (!image.startsWith("http") && !new File(image).canRead()) {
					Log.i("QQStandIn", "shareToQzone: cannot read " + image);
					listener.onError(new UiError(-6, "cannot read image " + image));
					return;
				}
			}
		}
		Log.i("QQStandIn", "shareToQzone: " + params);
		JSONObject response = new JSONObject();
		try {
			response.put("ret", 0);
		} catch (JSONException e) {
		}
		listener.onComplete(response);
	}
}
