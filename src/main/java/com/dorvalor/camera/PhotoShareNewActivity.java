/*
 * Shows a chosen photo and either posts it to the app's square feed with the typed text and tags,
 * or shares it through WeChat, QQ, Qzone or Weibo. doBefore reads the page source and login flag
 * from preferences and loads the user row from the local database; doInitData then reads the
 * "savefile" and "tagData" extras, shows the image and builds the static ShareTools. The send
 * button uploads through sendPostRequeat with what code 6, whose reply comes back to handMessage.
 * Weibo sharing first runs SSO: the result reaches AuthListener through onActivityResult. An event
 * of type 21 can supply the user after a login started from here.
 */
package com.dorvalor.camera;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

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
import com.dorvalor.camera.http.RequestParams;
import com.dorvalor.camera.thirdshare.AccessTokenKeeper;
import com.dorvalor.camera.thirdshare.ShareTools;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.DebugUtil;
import com.dorvalor.camera.util.DisplayImageOptionsHelper;
import com.dorvalor.camera.util.SharedPreferencesHelper;
import com.dorvalor.camera.util.ToasterHelper;
import com.dorvalor.camera.util.WaterMarkHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoShareNewActivity extends BaseActivity implements
		View.OnClickListener {
	private Button sendButton, pyqButton, wechatButton,
			qqButton, qzoneButton, sinaButton;
	private EditText contentEdit;
     ProgressDialog progressDialog;
	private String savedFilePath, tagData;

	/**
	 * Static so AuthListener and other code can reach it; created in doInitData only when extras
	 * exist, and set back to null in onDestroy.
	 */
	public static ShareTools shareTools;

	private ImageView backImage, targetImage;

	String logTag = DebugUtil.makeTag(PhotoShareNewActivity.class);

	/**
	 * Read from preferences with default -1; the value 1 makes a successful post open
	 * MySquareActivity, anything else opens SquareNewActivity.
	 */
	private int pageSource;

	DisplayImageOptions displayOptions = null;
	UserData userData;
    private Boolean loggedIn;
    /** 微博授权信息 */
	AuthInfo authInfo;

	/**
	 * Stays null until the Weibo button is pressed, which is why onActivityResult checks it before
	 * forwarding.
	 */
	SsoHandler ssoHandler;
	private Oauth2AccessToken accessToken;

	/***
	 * 登录到微博客户端 监听器
	 * 
	 */
	class AuthListener implements WeiboAuthListener {
		/**
		 * A valid token is saved through AccessTokenKeeper and the Weibo share starts at once; an
		 * invalid one only logs the "code" value from the bundle.
		 */
		@Override
		public void onComplete(Bundle values) {
			Log.e(logTag, "code=========onComplete");
			// 从 Bundle 中解析 Token
			accessToken = Oauth2AccessToken.parseAccessToken(values);
			String code = "";
			if (accessToken.isSessionValid()) {
				// 保存 Token
				AccessTokenKeeper.writeAccessToken(PhotoShareNewActivity.this,
						accessToken);

				shareTools.doShareToWeibo();
			} else {
				code = values.getString("code", "");
				Log.e(logTag, "code===" + code);
			}
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onWeiboException(WeiboException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a non-cancelable progress dialog, builds the multipart params and posts them with what
	 * code 6; the dialog is dismissed and the send button re-enabled in handMessage.
	 */
	private void doUploadFileToSpuare() {
		progressDialog = new ProgressDialog(PhotoShareNewActivity.this);
		progressDialog.setMessage("正在努力上传...");
		progressDialog.show();
		progressDialog.setCancelable(false);
		RequestParams params = new RequestParams();
		// A path containing "http" is a remote image, so the local watermark file "shareImg.png"
		// is uploaded instead; ShareTools is given the same file in doInitData.
		File file = new File(savedFilePath.contains("http") ? WaterMarkHelper
				.getWaterMarkFilePath() + "shareImg.png" : savedFilePath);
               try {
				params.put("customerId", userData.id);
				Log.e(logTag, userData.id+"===========");
				params.put("file", file);
				params.put("content", contentEdit.getText().toString());
				Log.e(logTag,tagData+"====tagdata=======");
				params.put("tags",tagData);
                } catch (Exception e1) {
			 e1.printStackTrace();
			 progressDialog.dismiss();
			 sendButton.setClickable(true);
			 ToasterHelper.showShort(this, "发布失败,请重试",
					android.R.drawable.ic_dialog_info);
			 return;
			}
		sendPostRequeat("http://capi.shareapp.example/mhcapi/api/", 6, params,"/trends/send");
	}


	@Override
	public void doBefore() {
		super.doBefore();
		pageSource = SharedPreferencesHelper.readIntValue(this,
				"PREFERENC_SHARE_PAGE_SOURCE", -1);
        loggedIn=SharedPreferencesHelper.readBooleanValue(this, "PREFERENC_USER_IS_LOGIN",false);
		// userData stays null when not logged in or when the userinfo table has no row, and the
		// send button then routes to login.
		if (loggedIn){
               Cursor cursor = DbService.query(getApplicationContext(), "userinfo", null, null, null, null);
               if(cursor!=null && cursor.moveToFirst()){
            	   userData = UserData.parseUserDataCursor(cursor);
               }
               cursor.close();
		}
	}

	@Override
	public int doGetContentViewId() {
		return R.layout.activity_photosharenew;
	}

	@Override
	public void doInitData() {
		displayOptions = DisplayImageOptionsHelper
				.getDefaultNoImageImageOptions();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			savedFilePath = extras.getString("savefile");
            tagData=extras.getString("tagData");
            Log.e(logTag, savedFilePath);
			ImageLoader.getInstance().displayImage(
					savedFilePath.contains("http") ? savedFilePath
							: "file:///" + savedFilePath, targetImage,
					displayOptions);
			shareTools = new ShareTools(
					activity,
					savedFilePath.contains("http") ? WaterMarkHelper
							.getWaterMarkFilePath() + "shareImg.png"
							: savedFilePath);
		}

		setStatusBarColor(R.color.titlebar_bg);
	}

	@Override
	public void doInitSubViews(View parentView) {
		backImage = (ImageView) findViewById(R.id.btn_back);
		sendButton = (Button) findViewById(R.id.btn_photoshare_send);
		contentEdit = (EditText) findViewById(R.id.edit_photoshare_content);
		targetImage = (ImageView) findViewById(R.id.img_photoshare_target);
		pyqButton = (Button) findViewById(R.id.btn_photoshare_pyq);
		wechatButton = (Button) findViewById(R.id.btn_photoshare_wechat);
		qqButton = (Button) findViewById(R.id.btn_photoshare_qq);
		qzoneButton = (Button) findViewById(R.id.btn_photoshare_qzone);
		sinaButton = (Button) findViewById(R.id.btn_photoshare_sina);

		addOnClickListener(backImage, sendButton, targetImage, pyqButton,
				wechatButton, qqButton, qzoneButton, sinaButton);

		// Needed for onEvent to receive BasePostEvent; unregistered in onDestroy.
		EventBus.getEventBus().register(this);
	}

	@Override
	public void handMessage(int what, org.json.JSONObject jbo) {
		// Dismissed first because every reply, including a failed one with a null body, ends the
		// upload started in doUploadFileToSpuare.
		progressDialog.dismiss();
		if (jbo == null) {
			sendButton.setClickable(true);
			return;
		}
		switch (what) {
		case 6:
			Log.e(logTag, jbo.toString());
			try {
				int code = jbo.getInt("code");
				// Only code 101 counts as a successful post; any other code leaves the user here
				// to retry.
				if (code == 101) {
					ToasterHelper.showShort(this, "发布成功",
							android.R.drawable.ic_dialog_info);
					sendButton.setClickable(true);
					// Example: pageSource 1 opens MySquareActivity; -1 or 0 opens
					// SquareNewActivity and posts event 31, then this screen closes.
					if (1 == pageSource) {
						ActivityHelper.startActivity(this, MySquareActivity.class);
					}else{
						ActivityHelper.startActivity(this, SquareNewActivity.class);
						EventBus.getEventBus().post(new BasePostEvent(31));
					}
					finish();
				} else {
					sendButton.setClickable(true);
					ToasterHelper.showShort(this, "发布失败,请重试",
							android.R.drawable.ic_dialog_info);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				sendButton.setClickable(true);
			}
			break;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the SSO result back to the Weibo SDK so it can call AuthListener.
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		ActivityHelper.hideInputKeyboard(activity, contentEdit);
		finish();
	}

	@Override
	public void onClick(View view) {
		Bundle mBundl;
		switch (view.getId()) {
		case R.id.btn_back:
			ActivityHelper.hideInputKeyboard(activity, contentEdit);
			finish();
			break;
		case R.id.btn_photoshare_send:
			// With no user loaded, opens login with page source 2 instead of uploading.
			if (userData==null) {
				ToasterHelper.showShort(this, "您还没有登录cos酱哦",
						android.R.drawable.ic_dialog_info);
				mBundl = new Bundle();
				mBundl.putInt(MyLoginActivity.pageSourceKey, 2);
				ActivityHelper.startActivity(activity, MyLoginActivity.class,
						mBundl);
			}else{
				// Disabled to stop a second upload while one is in flight.
				sendButton.setClickable(false);
				doUploadFileToSpuare();
			}
			break;
		case R.id.img_photoshare_target:
			mBundl = new Bundle();
			mBundl.putString("savefile", savedFilePath);
			mBundl.putInt("pageSource", 0);
			ActivityHelper.startActivity(activity,
					DisplayBigImageActivity.class, mBundl);
			break;
		case R.id.btn_photoshare_pyq:
			// The pyq button passes true and the wechat button passes false.
			shareTools.sendBitmapToWeixin(true);
			break;
		case R.id.btn_photoshare_wechat:
			shareTools.sendBitmapToWeixin(false);
			break;
		case R.id.btn_photoshare_qq:
			shareTools.doShareToQQ();
			break;
		case R.id.btn_photoshare_qzone:
			shareTools.doShareToQzone();
			break;
		case R.id.btn_photoshare_sina:
			// Each press builds a fresh auth config and SSO handler; the share itself runs in
			// AuthListener.onComplete once a valid token arrives.
			authInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY",
					"http://sns.whalecloud.com/sina2/callback",
					"email,direct_messages_read,direct_messages_write,"
					+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
					+ "follow_app_official_microblog," + "invitation_write");
			ssoHandler = new SsoHandler(this, authInfo);
			ssoHandler.authorize(new AuthListener());
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Reset to -1 so a later visit does not reuse this visit's page source.
		SharedPreferencesHelper.saveIntValue(this,
				"PREFERENC_SHARE_PAGE_SOURCE", -1);
		EventBus.getEventBus().unregister(this);
		shareTools = null;
	}

	/**
	 * Event type 21 carries the logged-in user as a serializable "userData" entry, which lets
	 * sending proceed without reopening this screen.
	 */
	public void onEvent(BasePostEvent event) {
		switch (event.type) {
		case 21:
			userData = (UserData) event.bundle.getSerializable("userData");
			Log.e(logTag, userData.id+"============");
			break;
		}
	}
}
