/*
 * Two kinds of login end in the same reply handling. Phone login sends request 20 directly from
 * doLogin. QQ and Weibo go through LoginTools, come back as EventBus events 16 or 18, and onEvent
 * turns them into request 23 through doThirdLogin. Weibo also needs the SSO result: onClick
 * creates ssoHandler, onActivityResult forwards the result to it, and AuthListener saves the token
 * before asking for the user. The EventBus registration in doInitSubViews is paired with the
 * unregister in onDestroy. One progress dialog is shared by both requests and dismissed in
 * handMessage.
 */
package com.dorvalor.camera;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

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
import com.dorvalor.camera.thirdshare.LoginTools;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.DebugUtil;
import com.dorvalor.camera.util.MD5Util;
import com.dorvalor.camera.util.SharedPreferencesHelper;
import com.dorvalor.camera.util.ToasterHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log in with phone number and password, or through QQ / Weibo / WeChat. On success the user is
 * saved as the single userinfo row, the login flag and the push alias are set, event 21 carries
 * the user (Bundle "userData") to the screens waiting for it, and the screen closes.
 * Requests: 20 phone login, 23 third-party login (both host 0, reply code 101 + data = user).
 */
public class MyLoginActivity extends BaseActivity implements View.OnClickListener, TagAliasCallback {

    /** Extra key for the screen that opened the login: 1 square screens, 2 photo share, 3 like list. */
    public static final String pageSourceKey = "pageSource";

    private String logTag = DebugUtil.makeTag(MyLoginActivity.class);
    private ImageView backButton;
    private EditText phoneNumberEdit;
    private EditText passwordEdit;
    private Button loginButton;
    private TextView forgetPasswdView;
    private TextView registerNowView;
    private Button wechatLoginButton;
    private Button qqLoginButton;
    private Button weiboLoginButton;
    private ProgressDialog progressDialog;
    private LoginTools loginTools;
    /**
     * Set only in loginSuccess, where it becomes the push alias.
     */
    private int userId;

    /** 微博 Web 授权类 */
    AuthInfo authInfo;
    SsoHandler ssoHandler;

    /**
     * 验证登录信息
     */
    public boolean checkInputValidate() {

        // Only the first empty field, phone before password, gets a toast and focus. No format
        // check is made.
        boolean pass = false;

        if (TextUtils.isEmpty(phoneNumberEdit.getText())) {
            ToasterHelper.showShort(this, "手机号不能为空", android.R.drawable.ic_dialog_info);
            phoneNumberEdit.requestFocus();
        }
        else if (TextUtils.isEmpty(passwordEdit.getText())) {
            ToasterHelper.showShort(this, "密码不能为空", android.R.drawable.ic_dialog_info);
            passwordEdit.requestFocus();
        }
        else {
            pass = true;
        }

        return pass;
    }

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_my_login;
    }

    @Override
    public void doInitData() {
        loginTools = new LoginTools(this);
        setStatusBarColor(R.color.titlebar_bg);
    }

    @Override
    public void doInitSubViews(View view) {

        backButton = (ImageView) findViewById(R.id.back_btn);
        phoneNumberEdit = (EditText) findViewById(R.id.et_photo_number);
        passwordEdit = (EditText) findViewById(R.id.et_passwd);
        loginButton = (Button) findViewById(R.id.btn_login_cos);
        forgetPasswdView = (TextView) findViewById(R.id.tv_forget_passwd);
        registerNowView = (TextView) findViewById(R.id.tv_register_now);
        wechatLoginButton = (Button) findViewById(R.id.btn_login_wechat);
        qqLoginButton = (Button) findViewById(R.id.btn_login_qq);
        weiboLoginButton = (Button) findViewById(R.id.btn_login_weibo);

        // One dialog serves both login requests, so handMessage can dismiss it for either reply.
        progressDialog = new ProgressDialog(MyLoginActivity.this);

        addOnClickListener(backButton, loginButton, forgetPasswdView, registerNowView,
                wechatLoginButton, qqLoginButton, weiboLoginButton);
        // Needed for onEvent to receive events 16, 18 and 22. It is undone in onDestroy.
        EventBus.getEventBus().register(this);
    }

    /**
     * 手机号登录
     */
    public void doLogin() {

        // The phone number is URL-encoded, and the password is replaced by MD5Util's digest of the
        // typed text before it goes into the query.
        String url = String.format("/customer/login?phoneNumber=%1$s&password=%2$s",
                encode(phoneNumberEdit.getText().toString()),
                MD5Util.getMD5String(passwordEdit.getText().toString()));

        Log.e(logTag, "doLogin");
        // A false result means the request was not sent, so only the toast appears and the dialog
        // is not shown.
        if (!sendRequest(0, 20, url)) {

            ToasterHelper.showShort(this, "网络连接失败，请打开网络设备",
                    android.R.drawable.ic_dialog_info);
        }
        else {
            progressDialog.setMessage("请稍候...");
            progressDialog.show();
        }
    }

    /**
     * 第三方登录: the bundle of event 16 (QQ) or 18 (Weibo) with nickName, iconPath, accessToken,
     * openID and sex; type is "qq" or "weibo".
     */
    public void doThirdLogin(Bundle bundle, String type) {

        // type is put in unencoded and only ever gets "qq" or "weibo". Bundle.getInt gives 0 when
        // "sex" is missing, and missing strings become "" through encode.
        String url = String.format("/customer/thirdLogin?type=%1$s&openId=%2$s&accessToken=%3$s&nickName=%4$s&userPic=%5$s&sex=%6$s",
                type,
                encode(bundle.getString("openID")),
                encode(bundle.getString("accessToken")),
                encode(bundle.getString("nickName")),
                encode(bundle.getString("iconPath")),
                bundle.getInt("sex"));

        Log.e(logTag, "doThirdLogin:" + type);
        if (!sendRequest(0, 23, url)) {
            // Dismissed here as well, for the case where a dialog is still up from an earlier
            // step.
            progressDialog.dismiss();
            ToasterHelper.showShort(this, "网络连接失败，请打开网络设备",
                    android.R.drawable.ic_dialog_info);
        }
        else {
            progressDialog.setMessage("请稍候...");
            progressDialog.show();
        }
    }

    /**
     * null becomes "" so a missing bundle entry still yields an empty parameter; otherwise a value
     * such as "a b" becomes "a+b".
     */
    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available on Java, so this fallback is not expected to run. If it
            // did, the raw value would be sent.
            return value;
        }
    }

    /**
     * Saves the user as the only userinfo row, marks the login, sets the push alias, tells the
     * waiting screens (event 21) and closes.
     */
    private void loginSuccess(UserData userData) {

        userId = userData.id;
        // The application context is passed so the database work does not depend on this activity,
        // which finishes right after.
        saveUser(getApplicationContext(), userData);

        SharedPreferencesHelper.saveBooleanValue(this, "PREFERENC_USER_IS_LOGIN", true);
        // The alias is the user id as text, for example 42 becomes "42". The result only reaches
        // gotResult.
        JPushInterface.setAlias(this, "" + userId, this);

        Bundle bundle = new Bundle();
        bundle.putSerializable("userData", userData);
        // Posted before finish so the screens waiting for event 21 get the user while this login
        // completes.
        EventBus.getEventBus().post(new BasePostEvent(21, bundle));

        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /** Saves the user as the only userinfo row (the row is updated when it is this user's). */
    static void saveUser(Context context, UserData userData) {

        // One empty ContentValues is handed to whichever UserData helper runs.
        ContentValues args = new ContentValues();
        // Looks up a row with this user's id. A hit means the same user logged in again and the
        // row is updated in place.
        Cursor cursor = DbService.query(context,
                "userinfo", null, "id=?", new String[]{String.valueOf(userData.id)}, null);

        // A null cursor is treated like no row, so the table is cleared and the user inserted.
        if (cursor != null && cursor.moveToFirst()) {

            UserData.updateUserData(context, userData, args);
        }
        else {

            // 重置数据表
            DbService.delete(context, "userinfo", null, null);

            UserData.saveUserData(context, userData, args);
        }

        // The cursor is closed only after the write, on both branches.
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public void gotResult(int responseCode, String alias, Set<String> tags) {
        // The alias outcome is only logged; a failure has no other effect here.
        Log.e("JPush", responseCode + ":" + alias + ":" + tags);
    }

    @Override
    public void handMessage(int requestType, JSONObject jsonObject) {

        switch (requestType) {

            case 20:
            case 23:

                // Dismissed before any check, so the dialog closes for null, error and success
                // replies alike.
                progressDialog.dismiss();

                // A null object means no usable reply arrived.
                if (jsonObject == null) {
                    ToasterHelper.showShort(this, "网络不给力", android.R.drawable.ic_dialog_info);
                    break;
                }

                Log.e(logTag, jsonObject.toString());

                try {
                    // Any code other than 101 shows the server's message and keeps the screen open
                    // for another try. A missing "message" or "data" throws JSONException, which
                    // is only printed.
                    if (jsonObject.getInt("code") != 101) {
                        ToasterHelper.showShort(this, jsonObject.getString("message"),
                                android.R.drawable.ic_dialog_info);
                    }
                    else {
                        loginSuccess(UserData.parseUserData(jsonObject.getJSONObject("data")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded once a Weibo login has started; SsoHandler itself decides
        // whether the request code is its own.
        if (ssoHandler != null) {
            // SSO 授权回调
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.back_btn:

                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                break;

            case R.id.btn_login_cos:

                // The keyboard is hidden before validation, so a toast or the progress dialog is
                // not covered by it.
                ActivityHelper.hideInputKeyboard(MyLoginActivity.this, phoneNumberEdit);

                if (checkInputValidate()) {
                    doLogin();
                }
                break;

            case R.id.tv_register_now:

                ActivityHelper.startActivity(this, MyRegisterActivity.class);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                break;

            case R.id.tv_forget_passwd:

                ActivityHelper.startActivity(this, MyResetPasswdActivity.class);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                break;

            case R.id.btn_login_qq:

                loginTools.doQQLogin();
                break;

            case R.id.btn_login_weibo:

                // The third argument is the list of Weibo permission scopes asked for. authorize
                // then either uses the Weibo app (answer through onActivityResult) or web auth,
                // and in both cases reports to AuthListener.
                authInfo = new AuthInfo(MyLoginActivity.this, "YOUR_WEIBO_APP_KEY",
                        "http://sns.whalecloud.com/sina2/callback",
                        "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
                ssoHandler = new SsoHandler(MyLoginActivity.this, authInfo);
                ssoHandler.authorize(new AuthListener());
                break;

            case R.id.btn_login_wechat:

                // A false result is taken to mean WeChat is not installed.
                if (!loginTools.doWeChatLogin()) {
                    ToasterHelper.showShort(this, "您还没有安装微信", android.R.drawable.ic_dialog_info);
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getEventBus().unregister(this);
    }

    /**
     * Called by EventBus for each posted BasePostEvent while registered. Types 16 and 18 carry the
     * bundle that doThirdLogin reads; other types are ignored except 22.
     */
    public void onEvent(BasePostEvent basePostEvent) {
        switch (basePostEvent.type) {
            // QQ 登录成功
            case 16:
                doThirdLogin(basePostEvent.bundle, "qq");
                break;
            // 微博登录成功
            case 18:
                doThirdLogin(basePostEvent.bundle, "weibo");
                break;
            // 第三方登录失败或取消
            case 22:
                // Dismissing is harmless when no request was sent yet, since the dialog is only
                // shown after a send.
                progressDialog.dismiss();
                ToasterHelper.showShort(this, "登录失败", android.R.drawable.ic_dialog_info);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Touches no child view consumes reach the activity, so tapping empty space hides the
        // keyboard.
        ActivityHelper.hideInputKeyboard(MyLoginActivity.this, phoneNumberEdit);

        return super.onTouchEvent(event);
    }

    /**
     * 微博认证授权回调类: a valid token is saved and used to read the Weibo user (event 18).
     */
    class AuthListener implements WeiboAuthListener {

        @Override
        public void onCancel() {
            ToasterHelper.showShort(MyLoginActivity.this, "取消登录", android.R.drawable.ic_dialog_info);
        }

        @Override
        public void onComplete(Bundle values) {
            // The token is built from the bundle SSO returns. isSessionValid rejects an empty or
            // expired one, which only shows a toast.
            Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
            if (accessToken.isSessionValid()) {
                // The token is saved before the user is read, so later Weibo calls can reuse it.
                AccessTokenKeeper.writeAccessToken(MyLoginActivity.this, accessToken);
                loginTools.doSinaLogin(accessToken);
            } else {
                ToasterHelper.showShort(MyLoginActivity.this, "登录失败", android.R.drawable.ic_dialog_info);
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            ToasterHelper.showShort(MyLoginActivity.this, "登录失败", android.R.drawable.ic_dialog_info);
        }
    }
}
