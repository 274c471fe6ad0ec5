/*
 * Static pass-throughs to Umeng's MobclickAgent for page timing, screen session tracking and
 * custom events, each forwarding its arguments unchanged.
 */
package com.dorvalor.camera.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * Page and event statistics through Umeng analytics.
 */
public class UmengAnalysisHelper {

	public static void onPageStart(String pageName) {
		MobclickAgent.onPageStart(pageName);
	}

	public static void onPageEnd(String pageName) {
		MobclickAgent.onPageEnd(pageName);
	}

	public static void onResume(Context context) {
		MobclickAgent.onResume(context);
	}

	public static void onPause(Context context) {
		MobclickAgent.onPause(context);
	}

	public static void onEvent(Context context, String eventId) {
		MobclickAgent.onEvent(context, eventId);
	}

	/**
	 * The attributes map is sent as key-value strings attached to this one event.
	 */
	public static void onEvent(Context context, String eventId, HashMap<String, String> attributes) {
		MobclickAgent.onEvent(context, eventId, attributes);
	}
}
