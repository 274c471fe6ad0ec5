/*
 * Robolectric tests that log in as a seeded user of the stub API server and check the screens for
 * one's own posts, fans, follows and followed tags. Each test walks the real activities with
 * AppTest's click/next/waitFor and reads the results from the bound list rows, the toasts and
 * ApiServer.state(). Each list is a PullToRefreshBase whose ListView adapter puts the refresh
 * header at position 0, so row() and rows() shift every index and count by one. pullUp() drags a
 * list upward from its last row to load the next page.
 */
package com.dorvalor.camera;

import static com.dorvalor.camera.AccountTest.login;
import static com.dorvalor.camera.AccountTest.me;
import static com.dorvalor.camera.AccountTest.takePicture;
import static com.dorvalor.camera.AccountTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dorvalor.camera.entity.SquareData;
import com.dorvalor.camera.entity.TagEntity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.File;

import org.junit.Test;

import stubserver.ApiServer;

/** One's own posts, fans, follows and tags, reached from the main screen. */
public class MyPostsTest extends AppTest {

	/** Logged in as phone: me → home page → 设置 → the account screen. */
	static MyAccountActivity account(String phone) {
		HomePageActivity home = me(login(phone, "123456"));
		click(home, R.id.btn_homepage_setting);
		// next() returns the account screen that the home page's setting button started, so
		// callers begin every flow there.
		return next(home, MyAccountActivity.class);
	}

	/** The list's row (after the pull-to-refresh header) at index, bound. */
	static View row(PullToRefreshBase<ListView> list, int index) {
		ListView rows = list.getRefreshableView();
		// The +1 skips the header, so index 0 binds adapter position 1. Passing null as the
		// convertView means no row view is recycled, so each call binds its own view.
		return rows.getAdapter().getView(index + 1, null, rows);
	}

	/**
	 * The count minus the header gives the post rows: an adapter count of 2 gives 1 row, and an
	 * empty list gives 0.
	 */
	static int rows(PullToRefreshBase<ListView> list) {
		return list.getRefreshableView().getAdapter().getCount() - 1;
	}

	@Test
	public void ownPosts() {
		MyAccountActivity account = account("13800000001");
		click(account, R.id.layout_square);
		MySquareActivity square = next(account, MySquareActivity.class);
		// Waiting here lets the first page bind before any row is read. Note that the counter
		// reads 2 photos while the list holds a single row.
		waitFor(() -> rows(square.listView) == 1);
		assertEquals("2\n照片", text(square, R.id.text_mysquare_photonum));
		row(square.listView, 0).findViewById(R.id.photo_list_item1_view).performClick();
		// getNextStartedActivity returns the recorded intent without starting the detail screen,
		// so the assertion reads the SquareData the row sent.
		Intent detail = shadowOf(square).getNextStartedActivity();
		assertEquals("我家的猫", ((SquareData) detail.getSerializableExtra("SquareData")).content);
	}

	@Test
	public void ownPostsAfterPublishing() throws Exception {
		MyAccountActivity account = account("13800000001");
		click(account, R.id.layout_square);
		MySquareActivity square = next(account, MySquareActivity.class);
		click(square, R.id.btn_my_square_publish);
		// The publish button only starts the category photo list. The test skips the picker and
		// the editor and opens the share screen itself with the extras they would pass, using an
		// empty tag list.
		assertEquals(CategoryPhotoListActivity.class.getName(),
				shadowOf(square).getNextStartedActivity().getComponent().getClassName());
		// the editor hands the edited photo to the share screen
		File photo = new File(square.getCacheDir(), "edited.png");
		takePicture(photo);
		PhotoShareNewActivity share = open(PhotoShareNewActivity.class, new Intent()
				.putExtra("savefile", photo.getPath()).putExtra("tagData", "[]"));
		type(share, R.id.edit_photoshare_content, "新照片");
		click(share, R.id.btn_photoshare_send);
		waitFor(share::isFinishing);
		MySquareActivity mine = next(share, MySquareActivity.class);
		// The counter and the list are waited on together because either one can update before the
		// other. The counter goes from 2 to 3 once the new post is counted.
		waitFor(() -> "3\n照片".equals(text(mine, R.id.text_mysquare_photonum)) && rows(mine.listView) == 1);
		row(mine.listView, 0).findViewById(R.id.photo_list_item1_view).performClick();
		Intent detail = shadowOf(mine).getNextStartedActivity();
		// The post just sent is the one in row 0, so the newest post comes first.
		assertEquals("新照片", ((SquareData) detail.getSerializableExtra("SquareData")).content);
	}

	@Test
	public void fansFollowBackAndOpenUser() {
		HomePageActivity home = me(login("13800000001", "123456"));
		click(home, R.id.tv_homepage_fansnum);
		MyFansActivity fans = next(home, MyFansActivity.class);
		waitFor(() -> rows(fans.fansList) == 1);
		View ali = row(fans.fansList, 0);
		assertEquals("阿狸", text(ali, R.id.tv_my_fans_nick_name));
		// The same bound view, ali, is read again after each tap, so the button's label has to
		// change in place: first "已关注", then back to "+ 关注".
		ali.findViewById(R.id.btn_my_fans_follw).performClick();
		waitFor(() -> "已关注".equals(text(ali, R.id.btn_my_fans_follw)));
		// The server state shows user 1 now follows user 2 (阿狸). The second tap removes that
		// follow again.
		assertTrue(ApiServer.state().user(1).following.contains(2));
		ali.findViewById(R.id.btn_my_fans_follw).performClick();
		waitFor(() -> "+ 关注".equals(text(ali, R.id.btn_my_fans_follw)));
		assertFalse(ApiServer.state().user(1).following.contains(2));
		ali.findViewById(R.id.img_my_fans_user_icon).performClick();
		HomePageActivity page = next(fans, HomePageActivity.class);
		waitFor(() -> "阿狸".equals(text(page, R.id.tv_homepage_username_big)));
	}

	@Test
	public void followsUnfollowAndOpenUser() {
		HomePageActivity home = me(login("13800000001", "123456"));
		click(home, R.id.tv_homepage_attentionnum);
		MyFollowActivity follows = next(home, MyFollowActivity.class);
		waitFor(() -> rows(follows.followListView) == 1);
		View editor = row(follows.followListView, 0);
		assertEquals("官方小编", text(editor, R.id.tv_my_follow_nick_name));
		editor.findViewById(R.id.btn_my_fans_follw).performClick();
		waitFor(() -> "+ 关注".equals(text(editor, R.id.btn_my_fans_follw)));
		// An empty follow set after one unfollow shows that the editor was user 1's only follow.
		assertTrue(ApiServer.state().user(1).following.isEmpty());
		editor.findViewById(R.id.tv_my_follow_nick_name).performClick();
		HomePageActivity page = next(follows, HomePageActivity.class);
		waitFor(() -> "官方小编".equals(text(page, R.id.tv_homepage_username_big)));
		// On another user's home page, the same button that opens settings on one's own page reads
		// 关注 instead.
		assertEquals("关注", text(page, R.id.btn_homepage_setting));
	}

	@Test
	public void followedTagsOpenTheTagFeed() {
		MyAccountActivity account = account("13800000001");
		click(account, R.id.layout_mytag);
		MyTagActivity tags = next(account, MyTagActivity.class);
		waitFor(() -> rows(tags.tagListView) == 2);
		assertEquals("#美食#", text(row(tags.tagListView, 0), R.id.tv_mytag_name));
		ListView list = tags.tagListView.getRefreshableView();
		// Row index 1 is list position 2, because the header takes position 0. Both the position
		// and the id are passed as 2.
		list.performItemClick(row(tags.tagListView, 1), 2, 2);
		SquareTagActivity feed = next(tags, SquareTagActivity.class);
		assertEquals("旅行", ((TagEntity) feed.getIntent().getSerializableExtra("tagEntity")).name);
	}

	@Test
	public void pagingAndEmptyLists() {
		int user = ApiServer.state().addUser("13900000001", "123456", "新人");
		for (int i = 1; i <= 13; i++) {
			ApiServer.state().addPost(user, "第" + i + "张");
		}
		MyAccountActivity account = account("13900000001");
		click(account, R.id.layout_square);
		MySquareActivity square = next(account, MySquareActivity.class);
		// With 13 posts for the new user, the first load shows 4 rows and one pull-up adds a
		// fifth. A second pull-up finds nothing and only shows a toast.
		waitFor(() -> rows(square.listView) == 4);
		pullUp(square.listView);
		waitFor(() -> rows(square.listView) == 5);
		pullUp(square.listView);
		assertEquals("没有更多数据了", toast());
		click(square, R.id.text_mysquare_fansnum);
		MyFansActivity fans = next(square, MyFansActivity.class);
		// With no fans, the screen shows its empty text in the net_error_tip view rather than list
		// rows.
		waitFor(() -> "粉丝列表空空如也".equals(text(fans, R.id.net_error_tip)));
		click(square, R.id.text_mysquare_attionnum);
		MyFollowActivity follows = next(square, MyFollowActivity.class);
		waitFor(() -> "关注列表空空如也".equals(text(follows, R.id.net_error_tip)));
		click(account, R.id.layout_mytag);
		MyTagActivity tags = next(account, MyTagActivity.class);
		waitFor(() -> "标签列表空空如也".equals(text(tags, R.id.net_error_tip)));
	}

	@Test
	public void noReplyKeepsTheScreens() {
		MyAccountActivity account = account("13800000001");
		// The server stops after login succeeds, so only the requests made by the later screens go
		// unanswered.
		server.stop();
		click(account, R.id.layout_square);
		MySquareActivity square = next(account, MySquareActivity.class);
		waitFor(() -> "网络不给力".equals(toast()));
		click(square, R.id.text_mysquare_fansnum);
		MyFansActivity fans = next(square, MyFansActivity.class);
		click(account, R.id.layout_mytag);
		MyTagActivity tags = next(account, MyTagActivity.class);
		// The main looper runs 2 seconds forward on the virtual clock. The fans and tag screens
		// must still show their loading bars, with no error state and no closing.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, fans.loadingBar.getVisibility());
		assertEquals(View.VISIBLE, tags.loadingBar.getVisibility());
	}

	/** A drag up on the list, ending at its last row. */
	static void pullUp(PullToRefreshBase<ListView> list) {
		ListView rows = list.getRefreshableView();
		// Selecting the last row puts the list at its end, and the idle that follows lays it out
		// before the drag starts.
		rows.setSelection(rows.getCount() - 1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		long t = android.os.SystemClock.uptimeMillis();
		// The events share one down time and are 10 ms apart, with y going from 600 through 300 to
		// 0. That is a 600 px upward drag at x = 100 with no meta state.
		list.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 600, 0));
		list.onTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 100, 300, 0));
		list.onTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 100, 0, 0));
		// This idle runs whatever load the drag posted, so the caller's waitFor sees the new rows.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static String text(android.app.Activity screen, int id) {
		return AccountTest.text(screen, id);
	}

	static String text(View row, int id) {
		// The cast fails if the id names a view that is not a TextView, and a missing id throws on
		// getText().
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}
}
