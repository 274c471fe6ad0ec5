// Stand-in for the JPush push SDK (not served): only the members the app calls, plus the means to deliver a
// push. There is no push service here. A push reaches the app the way JPush delivers one: as a broadcast with
// one of the ACTION_* actions below, the app's package as category and the EXTRA_* extras, which the app's
// manifest-registered receiver (receiver.JPushReceiver) takes. init() registers at once and broadcasts the
// registration id; setAlias/setAliasAndTags succeed at once (code 0). The deliver* methods send a custom
// message or a notification as if it had come from the server (for the tests and the start command).
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Set;

public class JPushInterface {

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.RICHPUSH_CALLBACK";
	public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";

	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	/** The text of a custom message. */
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	/** The JSON payload the server attaches to a message or notification. */
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
	public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_TITLE";
	/** The text of a notification. */
	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
	public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

	private static final String TAG = "JPushStandIn";
	private static int lastNotificationId;

	public static void init(Context context) {
		Intent intent = pushIntent(context, ACTION_REGISTRATION_ID);
		intent.putExtra(EXTRA_REGISTRATION_ID,
				String.format("%08x%08x", context.getPackageName().hashCode(), "jpush-standin".hashCode()));
		Log.i(TAG, "init");
		context.sendBroadcast(intent);
	}

	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		Log.i(TAG, "alias set to " + alias);
		callback.gotResult(0, alias, null);
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
		Log.i(TAG, "alias set to " + alias + ", tags " + tags);
		callback.gotResult(0, alias, tags);
	}

	/** Delivers a custom (in-app) message: the text and its JSON payload. */
	public static void deliverCustomMessage(Context context, String message, String extrasJson) {
		Intent intent = pushIntent(context, ACTION_MESSAGE_RECEIVED);
		intent.putExtra(EXTRA_MESSAGE, message);
		intent.putExtra(EXTRA_EXTRA, extrasJson);
		context.sendBroadcast(intent);
	}

	/** Delivers a notification as shown in the status bar; returns its notification id. */
	public static int deliverNotificationReceived(Context context, String title, String alert, String extrasJson) {
		Intent intent = pushIntent(context, ACTION_NOTIFICATION_RECEIVED);
		int id = ++lastNotificationId;
		intent.putExtra(EXTRA_NOTIFICATION_ID, id);
		intent.putExtra(EXTRA_NOTIFICATION_TITLE, title);
		intent.putExtra(EXTRA_ALERT, alert);
		intent.putExtra(EXTRA_EXTRA, extrasJson);
		context.sendBroadcast(intent);
		return id;
	}

	/** Delivers the tap on a notification, with the notification's JSON payload. */
	public static void deliverNotificationOpened(Context context, String extrasJson) {
		Intent intent = pushIntent(context, ACTION_NOTIFICATION_OPENED);
		intent.putExtra(EXTRA_EXTRA, extrasJson);
		context.sendBroadcast(intent);
	}

	private static Intent pushIntent(Context context, String action) {
		Intent intent = new Intent(action);
		intent.addCategory(context.getPackageName());
		intent.setPackage(context.getPackageName());
		return intent;
	}
}
