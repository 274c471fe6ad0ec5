/*
 * Robolectric tests of the account flows, each reached from the main screen's "me" button, run
 * against the stub ApiServer from AppTest. The static helpers chain screens through AppTest's
 * click, type, next and waitFor: main opens the main screen, loginScreen walks to login, login
 * finishes a sign-in, and me opens the own home page. avatarFromCamera needs the camera and media
 * provider stubs that camera installs. Assertions check the screens and toasts, and also the
 * server's State and the local database, so each flow is seen end to end.
 */
package com.dorvalor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.entity.UserData;
import com.dorvalor.camera.util.FileOperationHelper;
import com.dorvalor.camera.util.PrefsUtil;
import com.dorvalor.camera.util.WaterMarkHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;
import stubserver.State;

/** Account jobs, each from the main screen's "me" button. */
public class AccountTest extends AppTest {

	/**
	 * Empty extras give a plain start of the main screen.
	 */
	static MainActivity main() {
		return open(MainActivity.class, new Intent().putExtras(new Bundle()));
	}

	static String toast() {
		// Reads the app's own toast layout, so it needs a toast to have been shown already.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
	}

	/** The device's camera app and MediaStore (which turns the camera's file: output into a content: Uri). */
	static void camera(Activity screen) {
		PackageManager pm = screen.getPackageManager();
		// The camera feature flag lets the app treat the device as having a camera.
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera.app";
		camera.activityInfo.name = "Camera";
		// Registering an activity for ACTION_IMAGE_CAPTURE makes the capture intent resolve. The
		// package and class names only need to be non-empty.
		shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// Registers Media under the MediaStore authority, so the app's calls to that provider
		// reach the stub.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	/**
	 * The only stub method that returns data is call. Every query, insert, update and delete
	 * returns null or 0.
	 */
	public static class Media extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// The same content Uri comes back for every method and argument.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override
		public boolean onCreate() {
			// Returning true marks the provider as loaded.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** What the camera app does: writes a photo to the file. */
	static void takePicture(File file) throws Exception {
		// Creates the folder first, since it may not exist yet in a fresh test run.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Me (logged out) → account → the login screen. */
	static MyLoginActivity loginScreen(MainActivity main) {
		// When logged out, "me" opens the account screen, and its avatar opens the login screen.
		click(main, R.id.img_main_me);
		MyAccountActivity account = next(main, MyAccountActivity.class);
		click(account, R.id.img_user_icon);
		return next(account, MyLoginActivity.class);
	}

	/** Me → account → login with phone and password; returns the main screen. */
	static MainActivity login(String phone, String password) {
		MainActivity main = main();
		MyLoginActivity login = loginScreen(main);
		type(login, R.id.et_photo_number, phone);
		type(login, R.id.et_passwd, password);
		click(login, R.id.btn_login_cos);
		// The server replies on another thread, so this runs the main looper until the login
		// screen closes on success.
		waitFor(login::isFinishing);
		return main;
	}

	@Test
	public void registerThenAccountInfoWithAvatar() throws Exception {
		MainActivity main = main();
		MyLoginActivity login = loginScreen(main);
		click(login, R.id.tv_register_now);
		MyRegisterActivity register = next(login, MyRegisterActivity.class);
		type(register, R.id.et_photo_number, "13900000009");
		type(register, R.id.et_passwd, "secret1");
		type(register, R.id.et_passwd_again, "secret1");
		click(register, R.id.btn_get_verification_code);
		// The stub server records the SMS code it sends, so the test can wait for it and then type
		// it.
		waitFor(() -> ApiServer.lastSmsCode("13900000009") != null);
		type(register, R.id.et_verification_code, ApiServer.lastSmsCode("13900000009"));
		click(register, R.id.btn_register);
		waitFor(register::isFinishing);
		MyCreateAccountInfoActivity info = next(register, MyCreateAccountInfoActivity.class);
		avatarFromCamera(info, R.id.cut_button_save);
		Bitmap avatar = BitmapFactory.decodeFile(WaterMarkHelper.getWaterMarkFilePath() + "userIcon.jpg");
		// The square avatar takes the photo's shorter side: min(400, 300) = 300.
		assertEquals("a square avatar out of the 400x300 photo", 300, avatar.getWidth());
		assertEquals(300, avatar.getHeight());
		type(info, R.id.et_nick_name, "新人");
		click(info, R.id.radio_male);
		click(info, R.id.btn_complete);
		waitFor(info::isFinishing);
		State.User user = ApiServer.state().findUserByPhone("13900000009");
		assertEquals("新人", user.nickName);
		// The male radio button is saved as sex 1.
		assertEquals(1, user.sex);
		// The message is the stored picture path, so a failure shows what was saved.
		assertTrue(user.userPic, user.userPic.contains("/upload/"));
	}

	/** The avatar popup's camera row, the camera app, then the crop screen's button cropButton. */
	static void avatarFromCamera(Activity info, int cropButton) throws Exception {
		// The stubs must be in place before the popup's camera row starts the capture.
		camera(info);
		click(info, R.id.img_user_icon);
		android.view.View popup = shadowOf(info.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.btn_take_photo).performClick();
		// The capture intent is kept so receiveResult answers that request.
		Intent capture = shadowOf(info).getNextStartedActivity();
		takePicture(new File(WaterMarkHelper.getWaterMarkFilePath() + "userIcon.jpg"));
		// No data intent is sent; the picture is already in the file.
		shadowOf(info).receiveResult(capture, Activity.RESULT_OK, null);
		Intent cropIntent = shadowOf(info).getNextStartedActivity();
		// Opens the crop screen from the intent the info screen started.
		MyModifyPersonallCutHeaderActivity crop = open(MyModifyPersonallCutHeaderActivity.class, cropIntent);
		click(crop, cropButton);
		// Passes back the crop screen's own result code, so both save and cancel reach the info
		// screen as they really end.
		shadowOf(info).receiveResult(cropIntent, shadowOf(crop).getResultCode(), null);
	}

	@Test
	public void accountInfoRules() throws Exception {
		MyCreateAccountInfoActivity info = open(MyCreateAccountInfoActivity.class, new Intent().putExtra("customerId", 3));
		click(info, R.id.btn_complete);
		// An empty nickname is rejected before any request, so the toast is there straight away.
		assertEquals("昵称不能为空", toast());
		avatarFromCamera(info, R.id.cut_button_cancel);
		type(info, R.id.et_nick_name, "小编");
		click(info, R.id.btn_complete);
		waitFor(info::isFinishing);
		// The picture has no upload path, so the cancelled crop sent nothing.
		assertFalse("a cancelled crop uploads no avatar", ApiServer.state().user(3).userPic.contains("/upload/"));
	}

	@Test
	public void loginThenMeOpensHomePage() {
		MainActivity main = main();
		click(main, R.id.img_main_me);
		MyAccountActivity account = next(main, MyAccountActivity.class);
		click(account, R.id.img_user_icon);
		MyLoginActivity login = next(account, MyLoginActivity.class);
		type(login, R.id.et_photo_number, "13800000001");
		type(login, R.id.et_passwd, "123456");
		click(login, R.id.btn_login_cos);
		waitFor(login::isFinishing);
		// The account screen closes when the login completes.
		assertTrue("the account screen waits for event 21", account.isFinishing());
		HomePageActivity home = me(main);
		assertEquals("小樱", text(home, R.id.tv_homepage_username_big));
		assertEquals("设置", text(home, R.id.btn_homepage_setting));
	}

	@Test
	public void loginMessages() {
		MainActivity main = main();
		MyLoginActivity login = loginScreen(main);
		click(login, R.id.btn_login_cos);
		// The checks run in order: phone first, then password, then the server's wrong-password
		// reply.
		assertEquals("手机号不能为空", toast());
		type(login, R.id.et_photo_number, "13800000001");
		click(login, R.id.btn_login_cos);
		assertEquals("密码不能为空", toast());
		type(login, R.id.et_passwd, "654321");
		click(login, R.id.btn_login_cos);
		waitFor(() -> "密码错误".equals(toast()));
		// With the server stopped, requests through the proxy fail, and the error toast must not
		// close the screen.
		server.stop();
		click(login, R.id.btn_login_cos);
		waitFor(() -> "网络不给力".equals(toast()));
		assertFalse(login.isFinishing());
	}

	@Test
	public void resetPassword() {
		MainActivity main = main();
		MyLoginActivity login = loginScreen(main);
		click(login, R.id.tv_forget_passwd);
		MyResetPasswdActivity reset = next(login, MyResetPasswdActivity.class);
		type(reset, R.id.et_photo_number, "13800000002");
		type(reset, R.id.et_passwd, "newpass");
		type(reset, R.id.et_passwd_again, "newpass");
		click(reset, R.id.btn_complete);
		// The missing code is rejected before any request is sent.
		assertEquals("验证码不能为空", toast());
		click(reset, R.id.btn_get_verification_code);
		waitFor(() -> ApiServer.lastSmsCode("13800000002") != null);
		type(reset, R.id.et_verification_code, ApiServer.lastSmsCode("13800000002"));
		click(reset, R.id.btn_complete);
		waitFor(reset::isFinishing);
		assertEquals("修改成功", toast());
		// The login screen is still open under the closed reset screen, so the new password is
		// tried there.
		type(login, R.id.et_photo_number, "13800000002");
		type(login, R.id.et_passwd, "newpass");
		click(login, R.id.btn_login_cos);
		waitFor(login::isFinishing);
	}

	@Test
	public void editProfile() {
		MainActivity main = login("13800000002", "123456");
		HomePageActivity home = me(main);
		click(home, R.id.btn_homepage_setting);
		MyAccountActivity account = next(home, MyAccountActivity.class);
		click(account, R.id.img_user_icon);
		MyModifyPersonalInfo edit = next(account, MyModifyPersonalInfo.class);
		assertEquals("阿狸", ((EditText) edit.findViewById(R.id.et_modify_personal_nick_name)).getText().toString());
		type(edit, R.id.et_modify_personal_nick_name, "狐狸");
		type(edit, R.id.et_modify_personal_signature, "爱吃");
		click(edit, R.id.layout_modify_personal_gender);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		click(edit, R.id.layout_modify_personal_address);
		AlertDialog address = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) address.findViewById(R.id.id_whellview_province)).setText("浙江");
		((EditText) address.findViewById(R.id.id_whellview_city)).setText("杭州");
		// Confirming joins province and city with a space.
		address.findViewById(R.id.btn_wheelview_choose).performClick();
		assertEquals("浙江 杭州", text(edit, R.id.txt_modify_personal_address));
		click(edit, R.id.btn_modify_personal_save);
		waitFor(edit::isFinishing);
		State.User user = ApiServer.state().user(2);
		// One string compares five server fields at once.
		assertEquals("狐狸|爱吃|0|浙江|杭州", user.nickName + "|" + user.signature + "|" + user.sex + "|" + user.province + "|" + user.area);
		// The local userinfo table must hold the new nickname too.
		Cursor row = DbService.query(edit, "userinfo", null, null, null, null);
		row.moveToFirst();
		assertEquals("狐狸", UserData.parseUserDataCursor(row).userName);
		row.close();
	}

	@Test
	public void logout() {
		MainActivity main = login("13800000001", "123456");
		HomePageActivity home = me(main);
		click(home, R.id.btn_homepage_setting);
		MyAccountActivity account = next(home, MyAccountActivity.class);
		// Logging out resets the account screen's name and closes the own home page.
		click(account, R.id.btn_exit);
		assertEquals("您尚未登陆", text(account, R.id.tv_user_name));
		assertTrue("the own home page closes on event 24", home.isFinishing());
		click(main, R.id.img_main_me);
		// Once logged out, "me" opens the account screen again, not a home page.
		next(main, MyAccountActivity.class);
	}

	@Test
	public void settingsRows() {
		MainActivity main = main();
		click(main, R.id.img_main_me);
		MyAccountActivity account = next(main, MyAccountActivity.class);
		// The switch's background must match the stored download setting, both before and after
		// the toggle.
		assertEquals("the switch shows what the downloads read", switchOn(account), PrefsUtil.isDownloadWhenMobile());
		click(account, R.id.btn_mmcc_set);
		assertEquals(switchOn(account), PrefsUtil.isDownloadWhenMobile());
		click(account, R.id.layout_deletecache);
		// After clearing, the shown cache size equals what the helper measures for the cache
		// folder.
		assertEquals(FileOperationHelper.getCacheFileLength(FileOperationHelper.getExternalCacheFile()),
				text(account, R.id.text_myaccount_cachecount));
		click(account, R.id.layout_share);
		PopupWindow share = shadowOf(account.getApplication()).getLatestPopupWindow();
		assertTrue(share.isShowing());
		share.getContentView().findViewById(R.id.btn_qq_share).performClick();
		assertEquals("分享成功", toast());
		// Sharing shows a toast and dismisses the popup.
		assertFalse(share.isShowing());
		click(account, R.id.layout_evaluate);
		// Rating opens the store page for this app's package.
		assertEquals("market://details?id=com.dorvalor.camera", shadowOf(account).getNextStartedActivity().getDataString());
		click(account, R.id.layout_album);
		// The album is started with fromWaterMarkOrMe set to 1.
		assertEquals(1, shadowOf(account).getNextStartedActivity().getIntExtra("fromWaterMarkOrMe", 0));
		click(account, R.id.layout_feedback);
		UmengFeedbackActivity feedback = next(account, UmengFeedbackActivity.class);
		click(feedback, R.id.feedback_btn);
		// Empty feedback is rejected; text is accepted and closes the screen.
		assertEquals("反馈内容不能为空", toast());
		type(feedback, R.id.umeng_fb_reply_content, "很好用");
		click(feedback, R.id.feedback_btn);
		assertEquals("感谢您的反馈", toast());
		assertTrue(feedback.isFinishing());
		click(account, R.id.layout_about);
		AboutActivity about = next(account, AboutActivity.class);
		java.util.ArrayList<android.view.View> intro = new java.util.ArrayList<>();
		// The intro row is found by its text, since no id is used for it.
		about.getWindow().getDecorView().findViewsWithText(intro, "功能介绍", android.view.View.FIND_VIEWS_WITH_TEXT);
		intro.get(0).performClick();
		assertTrue(shadowOf(about).getNextStartedActivity().getBooleanExtra("fromAbout", false));
	}

	@Test
	public void homePages() {
		MainActivity main = login("13800000001", "123456");
		HomePageActivity home = me(main);
		// The photo count and its label are separated by a newline.
		assertEquals("2\n照片", text(home, R.id.tv_homepage_photonum));
		click(home, R.id.tv_homepage_fansnum);
		MyFansActivity fans = next(home, MyFansActivity.class);
		// Fans load asynchronously, so this waits for at least two rows; row 1 is used.
		waitFor(() -> fans.fansList.getRefreshableView().getAdapter().getCount() > 1);
		ListView rows = fans.fansList.getRefreshableView();
		// Builds row 1's view from the adapter and clicks its nickname to open that user's page.
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.tv_my_fans_nick_name).performClick();
		HomePageActivity other = next(fans, HomePageActivity.class);
		waitFor(() -> "阿狸".equals(text(other, R.id.tv_homepage_username_big)));
		assertEquals("关注", text(other, R.id.btn_homepage_setting));
		click(other, R.id.btn_homepage_setting);
		// Following switches the button text and adds user 2 to user 1's following list; following
		// again removes it.
		waitFor(() -> "取消关注".equals(text(other, R.id.btn_homepage_setting)));
		assertTrue(ApiServer.state().user(1).following.contains(2));
		click(other, R.id.btn_homepage_setting);
		waitFor(() -> "关注".equals(text(other, R.id.btn_homepage_setting)));
		assertFalse(ApiServer.state().user(1).following.contains(2));
	}

	@Test
	public void qqAndWeiboSignIn() {
		MainActivity main = main();
		click(main, R.id.img_main_me);
		MyAccountActivity account = next(main, MyAccountActivity.class);
		click(account, R.id.img_user_icon);
		MyLoginActivity login = next(account, MyLoginActivity.class);
		// A first QQ sign-in creates user 4, and a first Weibo sign-in creates user 5.
		click(login, R.id.btn_login_qq);
		waitFor(login::isFinishing);
		State.User qq = ApiServer.state().user(4);
		assertEquals("qq", qq.openType);
		assertEquals(qq.nickName, text(me(main), R.id.tv_homepage_username_big));
		// Opens the login screen directly, without the main screen.
		login = open(MyLoginActivity.class, new Intent());
		click(login, R.id.btn_login_weibo);
		waitFor(login::isFinishing);
		assertEquals("weibo", ApiServer.state().user(5).openType);
		login = open(MyLoginActivity.class, new Intent());
		click(login, R.id.btn_login_qq);
		waitFor(login::isFinishing);
		// A repeat QQ sign-in must not create a sixth user.
		assertEquals("the same QQ account signs in again", null, ApiServer.state().user(6));
	}

	static boolean switchOn(Activity account) {
		// The switch state is told by the drawable resource its background was built from.
		return shadowOf(account.findViewById(R.id.btn_mmcc_set).getBackground()).getCreatedFromResId()
				== R.drawable.img_setting_button_on;
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The main screen's "me" when logged in: the own home page, once loaded. */
	static HomePageActivity me(MainActivity main) {
		click(main, R.id.img_main_me);
		HomePageActivity home = next(main, HomePageActivity.class);
		// The profile loads asynchronously; a non-empty name means it has arrived.
		waitFor(() -> text(home, R.id.tv_homepage_username_big).length() > 0);
		return home;
	}
}
