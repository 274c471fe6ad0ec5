/*
 * Callback for GET requests started by BaseActivity.sendRequest. It keeps the activity and message
 * type it was built with, logs each outcome under "tag", and passes it to that activity's
 * handMessage.
 */
package com.dorvalor.camera;

import android.util.Log;

import com.dorvalor.camera.http.CacheRequest;

import org.json.JSONObject;

class BaseActivity$1 extends CacheRequest.ICacheRequestCallBack {
	final BaseActivity activity;
	final int messageType;

	BaseActivity$1(BaseActivity baseactivity, int i) {
		super();
		activity = baseactivity;
		messageType = i;
	}

	@Override
	public void onFail(int statusCode, int errorString, String errorMsg) {
		super.onFail(statusCode, errorString, errorMsg);
		Log.e("tag", (new StringBuilder())
				.append("\u5931\u8D25=====")
				.append(errorMsg).toString());
		// A failure reaches handMessage as a null object, so handMessage implementations must
		// check for null before reading it.
		activity.handMessage(messageType, null);
	}

	@Override
	public void onSuccess(int statusCode, JSONObject rawData) {
		super.onSuccess(statusCode, rawData);
		Log.e("tag", (new StringBuilder())
				.append("\u6210\u529F=====")
				.append(rawData).toString());
		activity.handMessage(messageType, rawData);
	}
}
