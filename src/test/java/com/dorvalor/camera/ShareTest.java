package com.dorvalor.camera;

import static com.dorvalor.camera.SquareTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.dorvalor.camera.util.CommonUtils;
import com.dorvalor.camera.util.WaterMarkHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;

/** Publishing an edited photo to the square, and sharing it to WeChat, QQ, Qzone and Weibo. */
@Config(qualifiers = "w360dp-h4000dp")
public class ShareTest extends AppTest {

	static final String TAGS = "[{\"夏日祭\":{\"x\":\"120.0\",\"y\":\"80.0\"}}]";

	/** What the editor's save writes: a JPEG in the camera folder. */
	static File editedPhoto() throws Exception {
		File file = CommonUtils.getOutputMediaFile();
		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 80, 40));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		return file;
	}

	/** The share screen as the editor's save opens it (extras savefile and tagData). */
	static PhotoShareNewActivity share(File photo) {
		return open(PhotoShareNewActivity.class, new Intent().putExtra("savefile", photo.getPath()).putExtra("tagData", TAGS));
	}

	/** Through the real login screen, opened with the intent the app built. */
	static void logIn(Intent loginIntent, String phone) {
		MyLoginActivity login = open(MyLoginActivity.class, loginIntent);
		type(login, R.id.et_photo_number, phone);
		type(login, R.id.et_passwd, "123456");
		click(login, R.id.btn_login_cos);
		waitFor(login::isFinishing);
	}

	static List<String> log(String tag) {
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) lines.add(item.msg);
		return lines;
	}

	/**
	 * The job: the square's latest feed is open; the edited photo is published from the share screen (logged out:
	 * through the login screen first); the share screen opens the square and event 31 refreshes the open feed.
	 */
	@Test
	public void publishAfterLoggingInShowsInTheLatestFeed() throws Exception {
		View latest = tab(square(), 0);
		shown(latest, R.id.img_square_pic, 4);
		PhotoShareNewActivity share = share(editedPhoto());
		click(share, R.id.btn_photoshare_send);
		assertEquals("您还没有登录cos酱哦", toast());
		Intent login = shadowOf(share).getNextStartedActivity();
		assertEquals(MyLoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(2, login.getIntExtra(MyLoginActivity.pageSourceKey, 0));
		logIn(login, "13800000002");

		type(share, R.id.edit_photoshare_content, "夏日祭的烟花");
		click(share, R.id.btn_photoshare_send);
		waitFor(share::isFinishing);
		assertEquals("发布成功", toast());
		next(share, SquareNewActivity.class);
		shown(latest, R.id.img_square_pic, 5);
		assertEquals("阿狸", texts(latest, R.id.tv_nick_name).get(0));
		State.Post post = server.state().post(5);
		assertEquals("夏日祭的烟花", post.content);
		assertEquals(320, post.width);
		assertEquals("120.0", post.spots.get(0).x);
		assertEquals("夏日祭", server.state().tag(post.spots.get(0).tagId).name);
	}

	@Test
	public void shareToWeChatChatAndMoments() throws Exception {
		File photo = editedPhoto();
		PhotoShareNewActivity share = share(photo);
		waitFor(() -> ((ImageView) share.findViewById(R.id.img_photoshare_target)).getDrawable() != null);
		click(share, R.id.btn_photoshare_pyq);
		click(share, R.id.btn_photoshare_wechat);
		List<String> sent = log("WXStandIn");
		assertEquals(2, sent.size());
		assertTrue(sent.get(0), sent.get(0).contains("scene=timeline") && sent.get(0).contains("WXImageObject " + photo.getPath()));
		assertTrue(sent.get(1), sent.get(1).contains("scene=session") && sent.get(1).contains("thumb bytes="));
		assertFalse(sent.get(1).contains("thumb bytes=0 "));
	}

	@Test
	public void shareToQQAndQzone() throws Exception {
		PhotoShareNewActivity share = share(editedPhoto());
		click(share, R.id.btn_photoshare_qq);
		assertEquals("分享成功", toast());
		ShadowToast.reset();
		click(share, R.id.btn_photoshare_qzone);
		assertEquals("分享成功", toast());
	}

	@Test
	public void shareToWeiboSignsInKeepsTheTokenAndSendsThePhoto() throws Exception {
		PhotoShareNewActivity share = share(editedPhoto());
		click(share, R.id.btn_photoshare_sina);
		SharedPreferences token = share.getSharedPreferences("weibo_access_token", Context.MODE_PRIVATE);
		assertTrue(token.getString("access_token", "").startsWith("standin-"));
		String sent = log("WeiboStandIn").get(1);
		assertTrue(sent, sent.contains("#爆裂现实吧#") && !sent.endsWith("image bytes=0"));
	}

	/** From a post's detail the share screen gets the picture's address; the shares use its downloaded copy. */
	@Test
	public void aPostSharedFromItsDetailGoesOutAsItsDownloadedCopy() {
		SquareDetailActivity detail = SquareDetailTest.fromFeed(0);
		click(detail, R.id.btn_squaredetail_share);
		PhotoShareNewActivity share = next(detail, PhotoShareNewActivity.class);
		File copy = new File(WaterMarkHelper.getWaterMarkFilePath(), "shareImg.png");
		waitFor(() -> copy.length() > 0);
		click(share, R.id.btn_photoshare_qq);
		assertEquals("分享成功", toast());
		assertTrue(log("QQStandIn").get(0).contains(copy.getPath()));
	}

	/** The photo is gone: QQ and Qzone report the error, the upload fails with a message; no reply: send again. */
	@Test
	public void aMissingPhotoOrNoReplyFailsWithoutLeaving() throws Exception {
		logIn(new Intent(), "13800000001");
		File photo = editedPhoto();
		PhotoShareNewActivity share = share(photo);
		photo.delete();
		click(share, R.id.btn_photoshare_qq);
		assertEquals("分享错误", toast());
		click(share, R.id.btn_photoshare_qzone);
		assertEquals("分享失败", toast());
		click(share, R.id.btn_photoshare_send);
		waitFor(() -> "发布失败,请重试".equals(toast()));
		assertFalse(share.isFinishing());
		assertTrue(share.findViewById(R.id.btn_photoshare_send).isClickable());
		assertNull(server.state().post(5));

		assertTrue(photo.createNewFile());
		System.setProperty("http.proxyPort", "1");
		ShadowToast.reset();
		click(share, R.id.btn_photoshare_send);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(share.findViewById(R.id.btn_photoshare_send).isClickable());
		assertFalse(share.isFinishing());
		assertNull(toast());
	}
}
