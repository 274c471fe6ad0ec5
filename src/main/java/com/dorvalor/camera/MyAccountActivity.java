/*
 * Runs the user-center screen. On each resume it reads the login flag from shared preferences and
 * the first row of the local userinfo table, then switches the header between logged-in and
 * logged-out views. Clicks open other screens, flip the auto-download preference, clear the image
 * disc cache or open a bottom share popup whose buttons call ShareTools. Logout clears the flag
 * and sends an empty JPush alias through the handler, and some failure codes re-queue the alias
 * after a delay. Weibo sharing first needs SsoHandler authorization, forwarded from
 * onActivityResult, before AuthListener shares.
 */
package com.dorvalor.camera;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.entity.UserData;
import com.dorvalor.camera.eventbus.BasePostEvent;
import com.dorvalor.camera.eventbus.EventBus;
import com.dorvalor.camera.thirdshare.AccessTokenKeeper;
import com.dorvalor.camera.thirdshare.ShareTools;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.DebugUtil;
import com.dorvalor.camera.util.DisplayImageOptionsHelper;
import com.dorvalor.camera.util.FileOperationHelper;
import com.dorvalor.camera.util.SharedPreferencesHelper;
import com.dorvalor.camera.util.ToasterHelper;
import com.dorvalor.camera.util.UmengAnalysisHelper;

import java.util.Set;

/**
 * 用户中心
 */
public class MyAccountActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Log tag used by the alias callback to report JPush result codes.
	 */
	String tag = DebugUtil.makeTag(MyAccountActivity.class);
	/**
	 * In-memory copy of the PREFERENC_MMCC_AUTO_DOWNLOAD_SETTING preference; loaded in
	 * doInitSubViews and flipped and saved on each switch click.
	 */
	private boolean autoDownloadEnabled = false; // 自动下载开关

	// 用户信息获取参数
	public static String userName = null;
	public static String userPic = null;
	/**
	 * Filled from the "id" column of the same row.
	 */
	public int userId = 0;

	/**
	 * Parsed from the userinfo row in onResume. It is passed as a Serializable extra to the
	 * profile, square and tag screens, and its sex field picks the gender icon.
	 */
	private UserData userData = null;
	private LinearLayout layoutSquare;
	private LinearLayout layoutMyTag;
	private LinearLayout layoutAlbum;
	private LinearLayout layoutFeedback;
	private LinearLayout layoutEvaluate;
	private LinearLayout layoutShare;
	private LinearLayout layoutAbout;
	private LinearLayout layoutDeleteCache;

	private ImageView backButton;
	private TextView cacheCountView;
	private Button mmccSetButton;
	private ImageView userIconView;
	private TextView userNameView;

	private Button exitButton;
	/**
	 * Boxed flag set from PREFERENC_USER_IS_LOGIN in onResume and set to false by the exit button;
	 * decides where a tap on the avatar leads.
	 */
	private Boolean loggedIn;
	private TextView cancelShareView;
	private LinearLayout accountLayout;
	private PopupWindow sharePopup;
	private View sharePopupView;
	private Button pyqShareButton;
	private Button wechatShareButton;
	private Button qqShareButton;
	private Button qzoneShareButton;
	private Button sinaShareButton;
	DisplayImageOptions displayOptions = null;
	/**
	 * Static instance created in doInitData. It is used by the popup's share buttons and, after
	 * Weibo authorization, by AuthListener.
	 */
	public static ShareTools shareTools;

	/** 微博 Web 授权类，提供登陆等功能 */
	AuthInfo authInfo;
	/** 封装了 "access_token"，"expires_in"，"refresh_token"，并提供了他们的管理功能 */
	private Oauth2AccessToken accessToken;
	/**
	 * Stays null until the Sina button is pressed, so onActivityResult only forwards results once
	 * an authorization has started.
	 */
	SsoHandler ssoHandler;

	/**
	 * 设置活动窗口的透明度。
	 */
	public void backgroundAlpha(float bgAlpha) {
		// Reads the current window attributes, changes only alpha and writes them back. 0.5 dims
		// the screen while the share popup shows, and 1 restores it.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		getWindow().setAttributes(lp);
	}

	void changeSwitchState(Button bt, boolean isOpen) {
		// Only swaps the background image; callers keep the actual state in autoDownloadEnabled.
		bt.setBackgroundResource(isOpen ? R.drawable.img_setting_button_on : R.drawable.img_setting_button_off);
	}

	/**
	 * 更换界面显示到登录状态
	 */
	public void changeViewToLogin(String name, String picUrl) {
		layoutSquare.setVisibility(View.VISIBLE);
		layoutMyTag.setVisibility(View.VISIBLE);
		exitButton.setVisibility(View.VISIBLE);

		userNameView.setText(name);
		ImageLoader.getInstance().displayImage(picUrl, userIconView, displayOptions);
		// Sex 0 shows the female icon and 1 shows the male icon. Any other value leaves the
		// previous compound drawable in place. setBounds is required because setCompoundDrawables
		// draws with the bounds it is given.
		if (userData.sex == 0) {
			Drawable drawable = getResources().getDrawable(R.drawable.img_my_account_female);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			userNameView.setCompoundDrawables(null, null, drawable, null);
		} else if (userData.sex == 1) {
			Drawable drawable = getResources().getDrawable(R.drawable.img_homepage_gender_male);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			userNameView.setCompoundDrawables(null, null, drawable, null);
		}
	}

	/**
	 * 更换界面显示到未登录状态
	 */
	public void changeViewToNotLogin() {
		layoutSquare.setVisibility(View.GONE);
		layoutMyTag.setVisibility(View.GONE);
		// INVISIBLE rather than GONE keeps the exit button's space in the layout, while the square
		// and tag rows collapse.
		exitButton.setVisibility(View.INVISIBLE);
		userIconView.setImageResource(R.drawable.img_myaccount_default_user_cover);
		userNameView.setText("您尚未登陆");
		// Removes the gender icon set by changeViewToLogin.
		userNameView.setCompoundDrawables(null, null, null, null);
	}

	@Override
	public void doBefore() {
		super.doBefore();
	}

	@Override
	public int doGetContentViewId() {
		return R.layout.activity_my_account;
	}

	@Override
	public void doInitData() {
		shareTools = new ShareTools(activity, null);
		displayOptions = DisplayImageOptionsHelper.getDefaultUserIconDisplayImageOptions();
		setStatusBarColor(R.color.titlebar_bg);
	}

	@Override
	public void doInitSubViews(View view) {
		layoutSquare = (LinearLayout) this.findViewById(R.id.layout_square);
		layoutMyTag = (LinearLayout) this.findViewById(R.id.layout_mytag);
		layoutAlbum = (LinearLayout) this.findViewById(R.id.layout_album);
		layoutFeedback = (LinearLayout) this.findViewById(R.id.layout_feedback);
		layoutEvaluate = (LinearLayout) this.findViewById(R.id.layout_evaluate);
		layoutShare = (LinearLayout) this.findViewById(R.id.layout_share);
		layoutAbout = (LinearLayout) this.findViewById(R.id.layout_about);
		layoutDeleteCache = (LinearLayout) this.findViewById(R.id.layout_deletecache);

		cacheCountView = (TextView) this.findViewById(R.id.text_myaccount_cachecount);
		// Shows the size of the external cache directory; the clear-cache click recomputes it the
		// same way.
		cacheCountView.setText(FileOperationHelper.getCacheFileLength(FileOperationHelper
				.getExternalCacheFile()));

		backButton = (ImageView) this.findViewById(R.id.back_btn);
		mmccSetButton = (Button) this.findViewById(R.id.btn_mmcc_set);
		// 自动下载设置回填
		autoDownloadEnabled = SharedPreferencesHelper.readBooleanValue(activity,
				"PREFERENC_MMCC_AUTO_DOWNLOAD_SETTING", false);
		// Falls back to false when the preference was never saved.
		changeSwitchState(mmccSetButton, autoDownloadEnabled);

		userIconView = (ImageView) this.findViewById(R.id.img_user_icon);
		userNameView = (TextView) this.findViewById(R.id.tv_user_name);
		exitButton = (Button) this.findViewById(R.id.btn_exit);

		accountLayout = (LinearLayout) findViewById(R.id.my_account_lr);
		// Inflated without a parent. The share buttons are looked up in this view, not in the
		// activity layout, so they exist before the popup is ever shown.
		sharePopupView = LayoutInflater.from(this).inflate(R.layout.layout_app_share_popup, null);
		pyqShareButton = (Button) sharePopupView.findViewById(R.id.btn_pyq_share);
		wechatShareButton = (Button) sharePopupView.findViewById(R.id.btn_wechat_share);
		qzoneShareButton = (Button) sharePopupView.findViewById(R.id.btn_qzone_share);
		qqShareButton = (Button) sharePopupView.findViewById(R.id.btn_qq_share);
		sinaShareButton = (Button) sharePopupView.findViewById(R.id.btn_sina_share);
		cancelShareView = (TextView) sharePopupView.findViewById(R.id.text_cancel_share);

		// The fourth argument makes the popup focusable. The empty BitmapDrawable gives it a
		// background, so outside touches and the back key can dismiss it.
		sharePopup = new PopupWindow(sharePopupView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		sharePopup.setBackgroundDrawable(new BitmapDrawable());
		sharePopup.setAnimationStyle(R.style.popup_anim);
		// 监听弹窗消失
		sharePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				// 弹窗消失之后，恢复activity透明度
				backgroundAlpha(1f);
			}
		});

		// Routes every listed view, including the popup's buttons, to onClick, which dispatches on
		// the view id.
		addOnClickListener(backButton, userIconView, exitButton, mmccSetButton, layoutSquare,
				layoutMyTag, layoutAlbum, layoutFeedback, layoutEvaluate, layoutShare, layoutAbout,
				pyqShareButton, wechatShareButton, qzoneShareButton, qqShareButton, sinaShareButton,
				cancelShareView, layoutDeleteCache);
		// Registers onEvent with the bus; onDestroy unregisters it.
		EventBus.getEventBus().register(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SSO authorization returns through an activity result; without this call AuthListener
		// would not be invoked for SSO logins.
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			this.finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			break;
		case R.id.img_user_icon:
			if (loggedIn) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("userData", userData);
				ActivityHelper.startActivity(this, MyModifyPersonalInfo.class, bundle);
			} else {
				startActivity(new Intent(this, MyLoginActivity.class));
			}
			break;
		case R.id.layout_square:
			Bundle bundle = new Bundle();
			bundle.putSerializable("userData", userData);
			// Sends PAGESOURCE 0 to the square screen along with the user data.
			bundle.putInt("PAGESOURCE", 0);
			ActivityHelper.startActivity(this, MySquareActivity.class, bundle);
			break;
		case R.id.layout_mytag:
			Bundle tagBundle = new Bundle();
			tagBundle.putSerializable("userData", userData);
			ActivityHelper.startActivity(this, MyTagActivity.class, tagBundle);
			break;
		case R.id.layout_album:
			Intent localIntent = new Intent(this, CategoryPhotoListActivity.class);
			localIntent.putExtra("fromWaterMarkOrMe", 1);
			startActivity(localIntent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			break;
		case R.id.layout_feedback:
			ActivityHelper.startActivity(activity, UmengFeedbackActivity.class);
			break;
		case R.id.layout_evaluate:
			// Opens the app's own store listing through an ACTION_VIEW intent on a market: URI
			// built from the package name.
			String str = "market://details?id=" + getPackageName();
			Intent localIntent1 = new Intent("android.intent.action.VIEW");
			localIntent1.setData(Uri.parse(str));
			startActivity(localIntent1);
			break;
		case R.id.layout_share:
			// Anchored at the bottom centre of the account layout; the screen is dimmed after the
			// popup is shown.
			sharePopup.showAtLocation(accountLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			backgroundAlpha(0.5f);
			break;
		case R.id.layout_about:
			ActivityHelper.startActivity(this, AboutActivity.class);
			break;
		case R.id.layout_deletecache:
			// Clears the image loader's disc cache, then re-reads the cache size so the label
			// shows the new value.
			ImageLoader.getInstance().clearDiscCache();
			cacheCountView.setText(FileOperationHelper.getCacheFileLength(FileOperationHelper
					.getExternalCacheFile()));
			break;
		case R.id.btn_mmcc_set:
			// 友盟统计
			UmengAnalysisHelper.onEvent(context, "yqdcc_setting_downSet");
			// Toggles the flag, redraws the switch and persists it, so the next doInitSubViews
			// restores the same state.
			autoDownloadEnabled = !autoDownloadEnabled;
			changeSwitchState(mmccSetButton, autoDownloadEnabled);
			SharedPreferencesHelper.saveBooleanValue(activity,
					"PREFERENC_MMCC_AUTO_DOWNLOAD_SETTING", autoDownloadEnabled);
			break;
		case R.id.btn_exit:
			// Clears the flag in memory and in preferences so the next onResume stays logged out.
			// It then resets the view, sends an empty alias to JPush through the handler and posts
			// event type 24 on the bus.
			loggedIn = false;
			SharedPreferencesHelper.saveBooleanValue(this,
					"PREFERENC_USER_IS_LOGIN", false);
			changeViewToNotLogin();
			handler.sendMessage(handler.obtainMessage(SET_ALIAS, ""));
			EventBus.getEventBus().post(new BasePostEvent(24));
			break;
		case R.id.btn_pyq_share:
			shareTools.sendBitmapToWeixin(true);
			sharePopup.dismiss();
			backgroundAlpha(1f);
			break;
		case R.id.btn_wechat_share:
			shareTools.sendBitmapToWeixin(false);
			sharePopup.dismiss();
			backgroundAlpha(1f);
			break;
		case R.id.btn_qq_share:
			shareTools.doShareToQQ();
			sharePopup.dismiss();
			backgroundAlpha(1f);
			break;
		case R.id.btn_qzone_share:
			shareTools.doShareToQzone();
			sharePopup.dismiss();
			backgroundAlpha(1f);
			break;
		case R.id.btn_sina_share:
			// Builds a new AuthInfo on each click from the app key, redirect URL and scope list.
			// The share itself happens later in AuthListener.onComplete, once a token is obtained.
			authInfo = new AuthInfo(MyAccountActivity.this, "YOUR_WEIBO_APP_KEY",
					"http://sns.whalecloud.com/sina2/callback",
					"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
			ssoHandler = new SsoHandler(MyAccountActivity.this, authInfo);
			ssoHandler.authorize(new AuthListener());
			sharePopup.dismiss();
			backgroundAlpha(1f);
			break;
		case R.id.text_cancel_share:
			sharePopup.dismiss();
			backgroundAlpha(1f);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops queued alias messages, including delayed retries, so none runs after the screen is
		// destroyed.
		handler.removeMessages(SET_ALIAS);
		EventBus.getEventBus().unregister(this);
	}

	public void onEvent(BasePostEvent basePostEvent) {
		// Only type 21 is handled, and it closes this screen; other event types are ignored.
		switch (basePostEvent.type) {
		case 21:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-read on every resume, so a login finished on another screen shows up when the user
		// returns here. Only the first userinfo row is used; with no row the view is left
		// unchanged.
		loggedIn = SharedPreferencesHelper.readBooleanValue(this,
				"PREFERENC_USER_IS_LOGIN", false);
		if (loggedIn) {
			Cursor cursor = DbService.query(getApplicationContext(), "userinfo",
					null, null, null, null);
			if (null != cursor && cursor.moveToFirst()) {
				userName = cursor.getString(cursor.getColumnIndex("userName"));
				userPic = cursor.getString(cursor.getColumnIndex("userPic"));
				userId = cursor.getInt(cursor.getColumnIndex("id"));
				userData = UserData.parseUserDataCursor(cursor);
				changeViewToLogin(userName, userPic);
			}
			cursor.close();
		}
	}

	/**
	 * Message code for alias updates; the message's obj carries the alias string.
	 */
	final static int SET_ALIAS = 1001;
	// 设置推送别名
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SET_ALIAS:
				// Runs on the handler's thread for both the first request and every delayed retry.
				JPushInterface.setAliasAndTags(getApplicationContext(), (String) msg.obj, null,
						aliasCallback);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Logs every result code. For 6002 and 6011 it re-queues the same alias after 10000 ms (10 s),
	 * so retries repeat for as long as those codes come back; other codes end the attempt.
	 */
	final TagAliasCallback aliasCallback = new TagAliasCallback() {
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			Log.e(tag, "gotResult() code = " + code);
			switch (code) {
			// 对这些返回码延迟重新设置别名
			case 6002:
			case 6011:
				handler.sendMessageDelayed(handler.obtainMessage(SET_ALIAS, alias), 10000);
				break;
			}
		}
	};

	/**
	 * 微博认证授权回调类。
	 * 1. SSO 授权时，需要在 {@link #onActivityResult} 中调用 {@link SsoHandler#authorizeCallBack} 后，
	 * 该回调才会被执行。 2. 非 SSO 授权时，当授权结束后，该回调就会被执行。
	 * 当授权成功后，请保存该 access_token、expires_in、uid 等信息到 SharedPreferences 中。
	 */
	class AuthListener implements WeiboAuthListener {

		@Override
		public void onCancel() {
			// Shows a "cancelled" toast; nothing is saved or shared.
			ToasterHelper.showShort(MyAccountActivity.this, "取消分享", android.R.drawable.ic_dialog_info);
		}

		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			accessToken = Oauth2AccessToken.parseAccessToken(values);
			// With a valid session the token is saved through AccessTokenKeeper before
			// doShareToWeibo is called. Otherwise a failure toast is shown and nothing is saved.
			if (accessToken.isSessionValid()) {
				// 保存 Token 到 SharedPreferences
				AccessTokenKeeper.writeAccessToken(MyAccountActivity.this, accessToken);
				shareTools.doShareToWeibo();
			} else {
				// 当您注册的应用程序签名不正确时，就会收到错误 Code，请确保签名正确
				String code = values.getString("code", "");
				ToasterHelper.showShort(MyAccountActivity.this, "分享失败", android.R.drawable.ic_dialog_info);
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			// Authorization errors show the same failure toast as an invalid token.
			ToasterHelper.showShort(MyAccountActivity.this, "分享失败", android.R.drawable.ic_dialog_info);
		}

	}
}
