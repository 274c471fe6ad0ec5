/*
 * Drives QQ, Weibo and WeChat sign-in for one Activity and reports results as BasePostEvent codes
 * on the app's EventBus. QQ runs doQQLogin, then qqLoginListener stores the token and openid, then
 * getQQUserInfo fetches the profile and posts 16 with nickName, iconPath, accessToken, openID and
 * sex. QQ errors and cancels post 22. doSinaLogin takes an existing Weibo token, fetches the
 * profile and posts 18 with the same bundle keys. doWeChatLogin only sends an authorization
 * request.
 */
package com.dorvalor.camera.thirdshare;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.dorvalor.camera.eventbus.BasePostEvent;
import com.dorvalor.camera.eventbus.EventBus;

import org.json.JSONObject;

public class LoginTools {



	/**
	 * Static, so the first constructor call creates the Tencent instance, and every LoginTools and
	 * its listeners share it afterwards.
	 */
	public static Tencent tencent;
    public UsersAPI usersApi;
	public IWXAPI wxApi = null;
	private UserInfo qqUserInfo;
	private Activity activity;

	public LoginTools(Activity activity) {
		this.activity = activity;

		if (tencent == null) {
			tencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity);
		}

		// Each instance creates and registers its own WeChat API object, which doWeChatLogin
		// relies on.
		wxApi = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID");
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
	}

	/**
	 * With a valid stored session, the login screen is skipped and the profile is fetched
	 * directly.
	 */
	public void doQQLogin(){
		if (!tencent.isSessionValid()) {
			tencent.login(activity, "all", qqLoginListener);
		}else {
			getQQUserInfo();
		}
	}

	public IUiListener qqLoginListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			Log.d("SDKQQAgentPref",
					"AuthorSwitch_SDK:" + SystemClock.elapsedRealtime());
			try {
				String token = values.getString("access_token");
				String expires = values.getString("expires_in");
				String openId = values.getString("openid");
				// The session is updated only when token, expiry and openid are all non-empty. A
				// JSON error is swallowed and the profile fetch still runs; that fetch does
				// nothing while the session stays invalid.
				if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
						&& !TextUtils.isEmpty(openId)) {
					tencent.setAccessToken(token, expires);
					tencent.setOpenId(openId);
				}
			} catch (Exception e) {
			}
			getQQUserInfo();
		}

		@Override
		public void onError(UiError e) {
			EventBus.getEventBus().post(
					new BasePostEvent(22));

		}

		@Override
		public void onCancel() {
			EventBus.getEventBus().post(
					new BasePostEvent(22));
		}

	};

	/**
	 * Adapts IUiListener by casting each completion response to JSONObject and passing it to
	 * doComplete; the other callbacks do nothing unless overridden.
	 */
	class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			doComplete((JSONObject) response);
		}

		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {

		}

		@Override
		public void onCancel() {

		}

	}

	public void getQQUserInfo() {
		// With no valid session, nothing is requested and no event is posted.
		if (tencent != null && tencent.isSessionValid()) {
			IUiListener listener = new IUiListener() {

				@Override
				public void onError(UiError e) {
					EventBus.getEventBus().post(
							new BasePostEvent(22));
				}

				@Override
				public void onComplete(final Object response) {
					Log.e("Tag","obj===="+((JSONObject) response).toString());

					try {
						JSONObject obj = (JSONObject) response;
						String nickName = (String) obj.opt("nickname");
						String iconPath = (String) obj.opt("figureurl_qq_2");

						Bundle bundle = new Bundle();
						// sex is 1 only when gender equals this literal, otherwise 0. Any
						// exception while reading the response is swallowed, and then no event 16
						// is posted.
						if (obj.getString("gender").equals("男")) {
							bundle.putInt("sex", 1);
						} else {
							bundle.putInt("sex", 0);
						}
						bundle.putString("nickName", nickName);
						bundle.putString("iconPath", iconPath);
						bundle.putString("accessToken", LoginTools.tencent.getAccessToken());
						bundle.putString("openID", LoginTools.tencent.getOpenId());
						EventBus.getEventBus().post(new BasePostEvent(16,bundle));
					} catch (Exception e) {

					}
				}

				@Override
				public void onCancel() {
					EventBus.getEventBus().post(new BasePostEvent(22));
				}
			};
			qqUserInfo = new UserInfo(activity, tencent.getQQToken());
			qqUserInfo.getUserInfo(listener);
		}
	}

    public void doSinaLogin(final Oauth2AccessToken token)
    {
        usersApi=new UsersAPI(activity,"YOUR_WEIBO_APP_KEY",token);
        // The Weibo uid must be a numeric string; otherwise Long.parseLong throws before any
        // request is made.
        long user_id= Long.parseLong(token.getUid());
        usersApi.show(user_id, new RequestListener() {
            @Override
            public void onComplete(String s) {
                Log.e("tag", s);
                String name=null;
                try {
                    JSONObject response = new JSONObject(s);
                    name=response.getString("screen_name");

                    String iconPath =  response.getString("profile_image_url");

                    Bundle bundle = new Bundle();

                    bundle.putString("nickName", name);
                    bundle.putString("iconPath", iconPath);
                    bundle.putString("accessToken", token.getToken());
                    bundle.putString("openID", response.getString("idstr"));
                    // Same sex rule as the QQ path: "m" gives 1, and anything else gives 0.
                    if(response.getString("gender").equals("m")){
                        bundle.putInt("sex", 1);
                    }else {
                        bundle.putInt("sex", 0);
                    }
                    EventBus.getEventBus().post(new BasePostEvent(18, bundle));
                } catch (Exception e) {

                }
            }

            // Weibo failures post nothing, so callers get neither event 18 nor 22 on this path.
            @Override
            public void onWeiboException(WeiboException e) {

            }
        });
    }

	/**
	 * Returns false without sending when WeChat is not installed; true only means the request was
	 * handed to sendReq.
	 */
	public Boolean doWeChatLogin() {
		Boolean flag = true;
		if (!wxApi.isWXAppInstalled()) {
			flag = false;
		} else {
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "wechat_sdk_demo_test";

			wxApi.sendReq(req);
		}

		return flag;
	}
}
