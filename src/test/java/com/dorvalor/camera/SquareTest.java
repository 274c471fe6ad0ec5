/*
 * Exercises the square screen's four tabs, its search and the tag pages under Robolectric against
 * the stub server. It also holds the login, view-finding, toast and gesture helpers that
 * SquareDetailTest imports statically. Tests reach the square through the main screen's button and
 * open a tab by clicking its title, so the pager creates that tab's fragment. They then wait until
 * exactly the expected number of shown views with an id exist. Server State is seeded before a
 * screen opens and checked after each action.
 */
package com.dorvalor.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalor.camera.entity.SquareData;
import com.dorvalor.camera.entity.TagEntity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.State;

/** The square's feeds, followed tags, search and tag pages, reached from the main screen. */
@Config(qualifiers = "w360dp-h4000dp")
public class SquareTest extends AppTest {

	/** Logs in through the real login screen (seeded password 123456). */
	static void logIn(String phone) {
		// Opens a real login screen from an empty intent, so the login goes through the app's own
		// form.
		MyLoginActivity login = open(MyLoginActivity.class, new Intent());
		logIn(login, phone);
	}

	static void logIn(MyLoginActivity login, String phone) {
		type(login, R.id.et_photo_number, phone);
		type(login, R.id.et_passwd, "123456");
		click(login, R.id.btn_login_cos);
		// The login screen finishes only after a successful reply, so screens opened later see the
		// signed-in state.
		waitFor(login::isFinishing);
	}

	/** Main screen → square button. */
	static ActivityController<SquareNewActivity> squareScreen() {
		MainActivity main = open(MainActivity.class, new Intent());
		// The button only records the start; Robolectric does not launch it. The square activity
		// is therefore built from the recorded intent and taken through its lifecycle by setup.
		click(main, R.id.img_main_square);
		return Robolectric.buildActivity(SquareNewActivity.class, started(main, SquareNewActivity.class)).setup();
	}

	static SquareNewActivity square() {
		// Drops the controller. Tests that must pause and resume the screen keep squareScreen's
		// controller instead.
		return squareScreen().get();
	}

	/** The view of the square's tab (0 latest, 1 recommended, 2 friends, 3 tags), opening the tab by its title. */
	static View tab(SquareNewActivity square, int position) {
		// The tab strip's first child holds one view per title, so position indexes the titles in
		// order.
		ViewGroup titles = (ViewGroup) ((ViewGroup) square.findViewById(R.id.tabs)).getChildAt(0);
		titles.getChildAt(position).performClick();
		// The pager creates fragments only when their tab is selected, so the wait covers both the
		// fragment and its view.
		waitFor(() -> fragment(square, position) != null && fragment(square, position).getView() != null);
		return fragment(square, position).getView();
	}

	private static Fragment fragment(SquareNewActivity square, int position) {
		// FragmentPagerAdapter tags each fragment android:switcher:<pager id>:<position>, so the
		// fragment can be found without the adapter.
		return square.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	static List<View> all(View root, int id) {
		List<View> found = new ArrayList<>();
		// Hidden views, and views under a hidden parent, are left out, so counts match what is on
		// screen. The recursion still descends into them but finds nothing shown.
		if (root.getId() == id && root.isShown()) found.add(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), id));
		return found;
	}

	static List<String> texts(View root, int id) {
		List<String> texts = new ArrayList<>();
		// Every match must be a TextView; a view of another type with this id would throw
		// ClassCastException.
		for (View view : all(root, id)) texts.add(((TextView) view).getText().toString());
		return texts;
	}

	/** Waits until the list under root shows count views with the id. */
	static List<View> shown(View root, int id, int count) {
		// The condition is exact equality, so more views than count never satisfy it.
		waitFor(() -> all(root, id).size() == count);
		// Searches the tree again after the wait so that the views returned are the current ones.
		return all(root, id);
	}

	static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		// Null when no toast was shown. Otherwise the text is read from the app's custom toast
		// layout by the id toast_text.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
	}

	static Intent started(Activity from, Class<?> expected) {
		// Consumes the next started intent, so repeated calls walk through the started screens in
		// order.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** A pull-down gesture on a list: far enough to refresh. */
	static void pullDown(View list) {
		long t = SystemClock.uptimeMillis();
		// Four events 50 ms apart at x 50: down at y 100, moves to 150 and 700, up at 700. That is
		// a 600-pixel drag, sent straight to the list's onTouchEvent.
		float[] ys = { 100, 150, 700, 700 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) list.onTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], 50, ys[i], 0));
	}

	@Test
	public void latestFeedRefreshesAndLoadsMore() {
		// Eight more posts make twelve in all. The first page shows ten, and the footer loads the
		// last two.
		for (int i = 0; i < 8; i++) server.state().addPost(2, "第" + i + "张");
		SquareNewActivity square = square();
		View latest = tab(square, 0);
		shown(latest, R.id.img_square_pic, 10);
		assertEquals("查看更多", texts(latest, R.id.xlistview_footer_hint_textview).get(0));
		all(latest, R.id.xlistview_footer_content).get(0).performClick();
		shown(latest, R.id.img_square_pic, 12);
		// With all twelve loaded, the footer switches to the no-more-data text.
		assertEquals("没有更多数据了", texts(latest, R.id.xlistview_footer_hint_textview).get(0));

		// A new post by user 3. The pull refreshes the first page, dropping back to ten rows, with
		// the new post on top.
		server.state().addPost(3, "刚发的");
		pullDown(latest.findViewById(R.id.list_suqare_waterfall));
		shown(latest, R.id.img_square_pic, 10);
		assertEquals("官方小编", texts(latest, R.id.tv_nick_name).get(0));
	}

	@Test
	public void recommendedFeedPutsTheMostLikedAndCommentedFirst() {
		View hot = tab(square(), 1);
		shown(hot, R.id.img_square_pic, 4);
		// seeds: welcome (7 comments), sunset (2 likes, 3 comments), lunch (1 like), cat
		assertEquals(List.of("官方小编", "小樱", "阿狸", "小樱"), texts(hot, R.id.tv_nick_name));
		// Like counts in the same order, which shows that the order is not by likes alone.
		assertEquals(List.of("0", "2", "1", "0"), texts(hot, R.id.text_square_upnum));
	}

	@Test
	public void friendsAndTagsTabsAskToLogInThenShowTheirLists() {
		// Keeps the controller so the screen can be paused and resumed after logging in.
		ActivityController<SquareNewActivity> screen = squareScreen();
		SquareNewActivity square = screen.get();
		View friends = tab(square, 2);
		assertEquals("亲，先登录才能查看好友动态哦。", ((TextView) friends.findViewById(R.id.net_error_tip)).getText().toString());
		View tags = tab(square, 3);
		assertEquals("亲，先登录才能查看关注标签哦。", ((TextView) tags.findViewById(R.id.net_error_tip)).getText().toString());
		// Retry on a logged-out tab starts the login screen, and its intent is opened to log in as
		// user 1.
		tags.findViewById(R.id.retry_btn).performClick();
		logIn(open(MyLoginActivity.class, started(square, MyLoginActivity.class)), "13800000001");
		// The pause and resume cycle is what the following waits rely on to show the signed-in
		// lists.
		screen.pause().resume();

		// 小樱 follows 官方小编: his post and her own two
		shown(friends, R.id.tv_nick_name, 3);
		assertEquals(List.of("小樱", "官方小编", "小樱"), texts(friends, R.id.tv_nick_name));
		assertEquals(View.GONE, friends.findViewById(R.id.retry_container).getVisibility());
		shown(tags, R.id.tv_nick_name, 2);
		// The tags tab lists the tags that user 1 follows.
		assertEquals(List.of("#美食#", "#旅行#"), texts(tags, R.id.tv_nick_name));
		assertEquals(View.GONE, tags.findViewById(R.id.retry_container).getVisibility());
	}

	@Test
	public void followedTagOpensItsFeedAndFollowToggles() {
		logIn("13800000001");
		SquareNewActivity square = square();
		View tags = tab(square, 3);
		// Tapping the first followed tag's picture opens that tag's page.
		shown(tags, R.id.img_square_pic, 2).get(0).performClick();
		SquareTagActivity tagPage = next(square, SquareTagActivity.class);
		assertEquals("#美食#", ((TextView) tagPage.findViewById(R.id.text_squaretag_tagname)).getText().toString());
		View page = tagPage.findViewById(android.R.id.content);
		shown(page, R.id.tv_nick_name, 1);
		assertEquals(List.of("阿狸"), texts(page, R.id.tv_nick_name));

		State.User sakura = server.state().user(1);
		// The tag id is read from the intent extra, to check the server's followed tags for it.
		int food = ((TagEntity) tagPage.getIntent().getSerializableExtra("tagEntity")).id;
		View follow = tagPage.findViewById(R.id.btn_squaretag_follow);
		click(tagPage, R.id.btn_squaretag_follow);
		// The first tap unfollows. The state is read from the resource the button's background was
		// created from, because the button has no text to check.
		waitFor(() -> shadowOf(follow.getBackground()).getCreatedFromResId() == R.drawable.img_squaretag_notfollow);
		assertFalse(sakura.followedTags.contains(food));
		click(tagPage, R.id.btn_squaretag_follow);
		waitFor(() -> shadowOf(follow.getBackground()).getCreatedFromResId() == R.drawable.img_squaretag_follow);
		assertTrue(sakura.followedTags.contains(food));
	}

	static View search(SquareNewActivity square, String key) {
		// Types the key, then fires the keyboard's search action, which is what starts the search.
		type(square, R.id.edit_squarenew_search, key);
		((EditText) square.findViewById(R.id.edit_squarenew_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		View results = square.findViewById(R.id.list_searchresult);
		// Ready when the result list is visible and at least one group header is shown.
		waitFor(() -> results.getVisibility() == View.VISIBLE && !all(results, R.id.text_addtag_recommendtag).isEmpty());
		return results;
	}

	@Test
	public void searchShowsUsersTagsAndPostsWithMore() {
		// 22 users whose nicknames match the key, plus three posts by user 2. Together with the
		// seeded matches this is more than one reply holds.
		for (int i = 0; i < 22; i++) server.state().addUser("1390000" + (1000 + i), "123456", "小粉" + i);
		for (int i = 0; i < 3; i++) server.state().addPost(2, "小猫" + i);
		SquareNewActivity square = square();
		View results = search(square, "小");
		assertEquals(List.of("用户搜索结果", "标签搜索结果", "广场搜索结果"), texts(results, R.id.text_addtag_recommendtag));
		// two users and two posts shown, each group ending in "show more"
		assertEquals(List.of("小樱", "官方小编", "阿狸", "阿狸"), texts(results, R.id.tv_searchresult_username));
		assertEquals(List.of("显示更多", "显示更多"), texts(results, R.id.tv_searchresult_hasmore));

		all(results, R.id.tv_searchresult_hasmore).get(0).performClick(); // the 20 users of the first reply
		// User and post rows share this id: 20 users plus the 2 posts still shown.
		shown(results, R.id.real_squaresearch_userresult, 22);
		all(results, R.id.tv_searchresult_hasmore).get(0).performClick(); // page 2 from the server
		// All 24 matching users plus the 2 posts.
		shown(results, R.id.real_squaresearch_userresult, 26);
		assertEquals(List.of("点击收起", "显示更多"), texts(results, R.id.tv_searchresult_hasmore));
		all(results, R.id.tv_searchresult_hasmore).get(1).performClick();
		// The post group expanded: 24 users plus all 3 posts, which occupy rows 24 to 26.
		shown(results, R.id.real_squaresearch_userresult, 27);
		assertEquals(List.of("小猫2", "小猫1", "小猫0"), texts(results, R.id.tv_searchresult_usersign).subList(24, 27));
		all(results, R.id.tv_searchresult_hasmore).get(0).performClick(); // collapses the users
		shown(results, R.id.real_squaresearch_userresult, 3);
	}

	@Test
	public void searchRowsOpenTheirScreensAndBackClearsThem() {
		SquareNewActivity square = square();
		((EditText) square.findViewById(R.id.edit_squarenew_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("请输入关键字", toast());

		View results = search(square, "旅");
		// The tag row is the name view's parent, which is what performItemClick needs.
		View tagRow = (View) all(results, R.id.tv_mytag_name).get(0).getParent();
		assertEquals("#旅行#", texts(results, R.id.tv_mytag_name).get(0));
		android.widget.ExpandableListView list = (android.widget.ExpandableListView) results;
		// The tap goes through the ExpandableListView's item click at the row's flat position, as
		// a real tap would.
		list.performItemClick(tagRow, list.getPositionForView(tagRow), 0);
		assertEquals("旅行", ((TagEntity) started(square, SquareTagActivity.class).getSerializableExtra("tagEntity")).name);
		// The first result row here is a post. It opens the detail screen with the whole post and
		// pagesource 1.
		all(results, R.id.real_squaresearch_userresult).get(0).performClick();
		Intent post = started(square, SquareDetailActivity.class);
		assertEquals("海边的日落", ((SquareData) post.getSerializableExtra("SquareData")).content);
		assertEquals(1, post.getIntExtra("pagesource", 0));

		results = search(square, "阿狸");
		all(results, R.id.real_squaresearch_userresult).get(0).performClick();
		// A user row opens that user's home page.
		assertEquals(2, started(square, HomePageActivity.class).getExtras().getInt("userId"));
		// Back leaves the search: the results hide, the feed list returns and the search field is
		// cleared.
		square.onBackPressed();
		assertEquals(View.GONE, results.getVisibility());
		assertEquals(View.VISIBLE, square.findViewById(R.id.line_squarelist).getVisibility());
		assertEquals("", ((EditText) square.findViewById(R.id.edit_squarenew_search)).getText().toString());
	}

	@Test
	public void likeFromAFeedAsksToLogInThenCountsOnce() {
		SquareNewActivity square = square();
		View latest = tab(square, 0);
		// Liking while logged out only toasts and starts the login screen.
		shown(latest, R.id.text_square_upnum, 4).get(0).performClick();
		assertEquals("您还没有登录cos酱哦", toast());
		logIn(open(MyLoginActivity.class, started(square, MyLoginActivity.class)), "13800000002");

		TextView count = (TextView) all(latest, R.id.text_square_upnum).get(0); // 小樱's cat, no likes yet
		count.performClick();
		waitFor(() -> count.getText().toString().equals("1"));
		assertTrue(server.state().post(4).likers.contains(2));
		count.performClick();
		assertEquals("", toast()); // the "already liked" picture, no second request
		assertEquals("1", count.getText().toString());
	}

	@Test
	public void aPostItsAuthorAndItsTagOpen() {
		logIn("13800000002");
		SquareNewActivity square = square();
		View latest = tab(square, 0);
		// Tapping an author's name opens the home page with that author's id and the viewer's id.
		// PAGESOURCE is 1 for another user's post and 0 for one's own.
		shown(latest, R.id.tv_nick_name, 4).get(0).performClick();
		Intent author = started(square, HomePageActivity.class);
		assertEquals(1, author.getExtras().getInt("userId"));
		assertEquals(2, author.getExtras().getInt("customerId"));
		assertEquals(1, author.getExtras().getInt("PAGESOURCE"));
		all(latest, R.id.tv_nick_name).get(2).performClick(); // 阿狸's own post
		assertEquals(0, started(square, HomePageActivity.class).getExtras().getInt("PAGESOURCE"));

		all(latest, R.id.img_square_pic).get(0).performClick();
		SquareDetailActivity detail = next(square, SquareDetailActivity.class);
		assertEquals("我家的猫", ((TextView) detail.findViewById(R.id.text_squaredetail_content)).getText().toString());
		View content = detail.findViewById(android.R.id.content);
		// The single tag chip under the post opens that tag's page.
		shown(content, R.id.real_addtag_root, 1).get(0).performClick();
		assertEquals("萌宠", ((TagEntity) started(detail, SquareTagActivity.class).getSerializableExtra("tagEntity")).name);
	}
}
