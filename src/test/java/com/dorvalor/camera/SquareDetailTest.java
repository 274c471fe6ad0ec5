/*
 * Drives the post detail screen under Robolectric against the stub server. Each test seeds server
 * State, may log in through SquareTest's helpers, and then opens the detail screen in one of two
 * ways: by tapping a picture in the latest feed, or with a hand-built intent. The helpers here
 * read views under the activity's content root and fetch the latest popup, and they work alongside
 * SquareTest's all, texts, shown, tab and toast. Assertions check both what the screen shows and
 * what State recorded, such as likers, comment up counts, reports and follows.
 */
package com.dorvalor.camera;

import static com.dorvalor.camera.SquareTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.util.WaterMarkHelper;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

import stubserver.State;

/**
 * A post's detail screen, its likers and its big picture, opened from a square feed or a
 * message. Seeded posts, newest first in the latest feed: 0 小樱's cat, 1 官方小编's welcome (a comment
 * with 6 replies), 2 阿狸's lunch, 3 小樱's sunset (liked by 阿狸 and 官方小编, 3 comments).
 */
@Config(qualifiers = "w360dp-h4000dp")
public class SquareDetailTest extends AppTest {

	/**
	 * Opens a fresh square screen, then the post at index in the latest tab. Index counts feed
	 * pictures from the top, so 0 is the newest post.
	 */
	static SquareDetailActivity fromFeed(int index) {
		return fromFeed(square(), index);
	}

	/**
	 * Reuses a given square screen, so a test can later inspect that same screen's feeds after the
	 * detail screen has acted, as deleteOnesOwnPost does.
	 */
	static SquareDetailActivity fromFeed(SquareNewActivity square, int index) {
		View latest = tab(square, 0);
		// all counts only shown views, so index 3 needs four visible pictures before get(index)
		// can succeed.
		waitFor(() -> all(latest, R.id.img_square_pic).size() > index);
		all(latest, R.id.img_square_pic).get(index).performClick();
		// Takes the detail screen that the tap started. The screen fills itself after the server
		// replies, hence the wait that follows.
		SquareDetailActivity detail = next(square, SquareDetailActivity.class);
		// the comments and the server's copy of the post (it adds the tags on the photo) have come
		waitFor(() -> !all(content(detail), R.id.xlistview_footer_hint_textview).isEmpty()
				&& !all(content(detail), R.id.text_mytagview_tag).isEmpty());
		return detail;
	}

	/**
	 * Root of the activity's own layout, used as the search root for all and texts so that list
	 * rows, footers and tag chips are found by id.
	 */
	static View content(android.app.Activity screen) {
		return screen.findViewById(android.R.id.content);
	}

	static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the most recently shown popup, so it must be read right after the tap or long press
	 * that opens the menu; an earlier popup is no longer reachable this way.
	 */
	static PopupWindow popup(SquareDetailActivity detail) {
		return shadowOf(detail.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void openedFromAFeedItShowsThePostAsTheViewerSeesIt() {
		// Logs in as user 2, who is one of the seeded likers of the post opened next.
		logIn("13800000002");
		// Index 3 is the oldest seeded post, the sunset, which has server id 1.
		SquareDetailActivity detail = fromFeed(3);
		assertEquals("海边的日落", text(detail, R.id.text_squaredetail_content));
		assertEquals("小樱", text(detail, R.id.tv_user_name));
		// The like button's text is the like count, here the two seeded likers.
		assertEquals("2", text(detail, R.id.btn_squaredetail_like));
		assertEquals(List.of("赞", "好美！"), texts(content(detail), R.id.tv_comment_content));
		assertEquals(List.of("回复阿狸:谢谢～"), texts(content(detail), R.id.tv_child_comment_content));
		// 阿狸 liked it already: the "already liked" picture, no new like
		click(detail, R.id.btn_squaredetail_like);
		assertEquals("", toast());
		assertEquals("2", text(detail, R.id.btn_squaredetail_like));
	}

	@Test
	public void openedFromAMessageItLoadsThePost() {
		logIn("13800000001");
		// as MyMessageCommentActivity opens the post of a comment message
		Intent intent = new Intent().putExtra("pagesource", 0).putExtra("customerId", 1).putExtra("trendID", 1)
				.putExtra("trendUserID", 1);
		// Only ids are passed, with no SquareData extra, so the screen must fetch the post itself.
		// Search rows instead pass the whole SquareData with pagesource 1.
		SquareDetailActivity detail = open(SquareDetailActivity.class, intent);
		waitFor(() -> !all(content(detail), R.id.tv_comment_content).isEmpty());
		// The content view is checked for null before its text, because the post's own views may
		// not exist until the post has loaded.
		waitFor(() -> detail.findViewById(R.id.text_squaredetail_content) != null
				&& "海边的日落".equals(text(detail, R.id.text_squaredetail_content)));
		// The viewer is user 1 and trendUserID is 1, so the follow button is hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.btn_follow).getVisibility()); // her own post
		assertEquals(List.of("旅行"), texts(content(detail), R.id.text_mytagview_tag));
	}

	@Test
	public void commentsComePagedAndMoreRepliesLoad() {
		// Adds ten comments by user 2 to post 3, the welcome post at feed index 1. With its seeded
		// comment, the post now has eleven top-level comments, one more than a page.
		for (int i = 0; i < 10; i++) server.state().addComment(3, 2, 0, "评论" + i);
		SquareDetailActivity detail = fromFeed(1);
		View list = content(detail);
		// The first page holds ten comments. The new ones fill it, and the seeded comment moves to
		// page two, as the check at position 10 shows.
		assertEquals(10, all(list, R.id.comment_item_rl).size());
		all(list, R.id.xlistview_footer_content).get(0).performClick();
		shown(list, R.id.comment_item_rl, 11);
		assertEquals("期待活动", texts(list, R.id.tv_comment_content).get(10));
		// One more-replies link, under the seeded comment, whose six replies are collapsed behind
		// it.
		assertEquals(List.of("查看全部6条回复"), texts(list, R.id.tv_child_comment_hasmore));
		all(list, R.id.tv_child_comment_hasmore).get(0).performClick();
		// Expanding shows all six replies, and the link then disappears.
		shown(list, R.id.child_comment_item_rl, 6);
		assertEquals("回复小樱:回复第6条", texts(list, R.id.tv_child_comment_content).get(5));
		assertTrue(all(list, R.id.tv_child_comment_hasmore).isEmpty());
	}

	@Test
	public void commentAndReplyAndAnEmptyCommentIsRefused() {
		logIn("13800000002");
		SquareDetailActivity detail = fromFeed(3);
		// Whitespace alone counts as empty: the refusal toast appears and nothing is sent.
		type(detail, R.id.et_square_comment, "  ");
		click(detail, R.id.btn_square_commmit_comment);
		assertEquals("亲,好歹也打几个字再吐槽吧。", toast());

		type(detail, R.id.et_square_comment, "真好看");
		click(detail, R.id.btn_square_commmit_comment);
		waitFor(() -> texts(content(detail), R.id.tv_comment_content).contains("真好看"));
		assertEquals("评论成功", toast());
		// The comment counter goes from the seeded 3 to 4.
		assertEquals("4", text(detail, R.id.btn_squaredetail_comment));

		// The new comment is inserted at the top, which pushes the seeded comment being replied to
		// down to row 2.
		all(content(detail), R.id.comment_item_rl).get(2).performClick(); // 阿狸's "好美！"
		// Tapping a comment turns the input into a reply, and its hint names the comment's author.
		assertEquals("回复 阿狸", ((EditText) detail.findViewById(R.id.et_square_comment)).getHint().toString());
		type(detail, R.id.et_square_comment, "同意");
		click(detail, R.id.btn_square_commmit_comment);
		waitFor(() -> texts(content(detail), R.id.tv_child_comment_content).contains("回复阿狸:同意"));
		// The reply is stored as a comment of its own, whose replyToId points at the comment that
		// was tapped.
		assertEquals("同意", server.state().commentById(12).text);
		assertEquals(1, server.state().commentById(12).replyToId); // 好美！
	}

	@Test
	public void aLoggedOutViewerIsSentToLogIn() {
		SquareDetailActivity detail = fromFeed(3);
		// Each button needs a login: the click toasts and starts the login screen. started
		// consumes that intent, so each pass of the loop checks its own click.
		int[] buttons = { R.id.btn_squaredetail_like, R.id.btn_follow };
		for (int button : buttons) {
			click(detail, button);
			assertEquals("您还没有登录cos酱哦", toast());
			started(detail, MyLoginActivity.class);
		}
		type(detail, R.id.et_square_comment, "你好");
		click(detail, R.id.btn_square_commmit_comment);
		started(detail, MyLoginActivity.class);
		// Tapping a commenter's avatar while logged out only toasts.
		all(content(detail), R.id.img_comment_user_icon).get(0).performClick();
		assertEquals("登陆之后才能查看用户信息哦。", toast());
	}

	@Test
	public void likeThePostAndACommentAtMostOnceInFiveMinutes() {
		// A comment by user 1 on post 4, the cat at feed index 0, which has no likes yet. The
		// returned id is used to read the comment's up count later.
		int comment = server.state().addComment(4, 1, 0, "我的猫");
		logIn("13800000002");
		SquareDetailActivity detail = fromFeed(0);
		click(detail, R.id.btn_squaredetail_like);
		// The post's like count goes from 0 to 1.
		waitFor(() -> text(detail, R.id.btn_squaredetail_like).equals("1"));
		assertTrue(server.state().post(4).likers.contains(2));

		// The counter of the only comment, which doubles as its like button.
		TextView likes = (TextView) all(content(detail), R.id.tv_comment_like).get(0);
		likes.performClick();
		waitFor(() -> likes.getText().toString().equals("1"));
		// A second like within five minutes is refused on the client: the toast shows and the
		// server count stays 1.
		likes.performClick();
		assertEquals("亲,每5分钟才能对评论点一次赞", toast());
		assertEquals(1, server.state().commentById(comment).upCount);
		// Back-dates the stored like time by six minutes, past the five-minute window, so the next
		// tap is let through.
		ContentValues sixMinutesAgo = new ContentValues();
		sixMinutesAgo.put("upTime", System.currentTimeMillis() - 6 * 60 * 1000);
		// commentupmetadata holds the like time for each comment id, so only this comment's row
		// changes.
		DbService.update(detail, "commentupmetadata", sixMinutesAgo, "commentID=?", new String[] { "" + comment });
		likes.performClick();
		waitFor(() -> likes.getText().toString().equals("2"));
		assertEquals(2, server.state().commentById(comment).upCount);
		// Still a single row: the second like updated the comment's row instead of adding another.
		Cursor rows = DbService.query(detail, "commentupmetadata", null, null, null, null);
		assertEquals(1, rows.getCount());
		rows.close();
	}

	@Test
	public void followAndUnfollowTheAuthor() {
		logIn("13800000002"); // 阿狸 follows 小樱
		SquareDetailActivity detail = fromFeed(3);
		State.User ali = server.state().user(2);
		// The first tap unfollows, because the seeded follow already exists. The toast is waited
		// for because it arrives with the server's reply.
		click(detail, R.id.btn_follow);
		waitFor(() -> "已取消关注".equals(toast()));
		assertFalse(ali.following.contains(1));
		click(detail, R.id.btn_follow);
		waitFor(() -> "关注成功".equals(toast()));
		assertTrue(ali.following.contains(1));
	}

	@Test
	public void reportThePostOrAComment() {
		logIn("13800000002");
		SquareDetailActivity detail = fromFeed(3);
		click(detail, R.id.btn_option);
		View menu = popup(detail).getContentView();
		assertEquals(View.GONE, menu.findViewById(R.id.text_squaredetail_moredelete).getVisibility()); // not hers
		// Report opens a list of reasons. The ad reason sends a report of kind trend against post
		// 1, made by user 2.
		menu.findViewById(R.id.text_squaredetail_morereport).performClick();
		menu.findViewById(R.id.text_squaredetail_morereport_ad).performClick();
		waitFor(() -> server.state().reports().size() == 1);
		State.Report report = server.state().reports().get(0);
		// Kind, target id, reason and reporter are joined into one string so that a single
		// assertion checks all four.
		assertEquals("trend 1 广告推销 by 2", report.kind + " " + report.targetId + " " + report.description + " by " + report.reportCustomerId);

		// A long press on the first comment opens a different popup, which then becomes the latest
		// one.
		all(content(detail), R.id.comment_item_rl).get(0).performLongClick();
		popup(detail).getContentView().findViewById(R.id.tv_popup_report).performClick();
		waitFor(() -> server.state().reports().size() == 2);
		// A comment report carries the comment's text as its content.
		assertEquals("comment 赞", server.state().reports().get(1).kind + " " + server.state().reports().get(1).content);
		waitFor(() -> "举报成功，我们会尽快处理".equals(toast()));
	}

	@Test
	public void deleteOnesOwnPost() {
		// Logs in as user 1, the author of the cat post at index 0 (post 4).
		logIn("13800000001");
		SquareNewActivity square = square();
		SquareDetailActivity detail = fromFeed(square, 0);
		click(detail, R.id.btn_option);
		popup(detail).getContentView().findViewById(R.id.text_squaredetail_moredelete).performClick();
		// Deleting closes the detail screen, and the post is marked deleted on the server.
		waitFor(detail::isFinishing);
		assertEquals("已删除该动态", toast());
		assertTrue(server.state().post(4).deleted);
		// The latest feed of the same square screen drops the deleted post, going from four
		// authors to three.
		assertEquals(List.of("官方小编", "阿狸", "小樱"), texts(tab(square, 0), R.id.tv_nick_name));
		// the recommended list did not open it: its rows stay as they were
		assertEquals(List.of("官方小编", "小樱", "阿狸", "小樱"), texts(tab(square, 1), R.id.tv_nick_name));
	}

	@Test
	public void theLikersListFollowsAndUnfollows() {
		// Eight new users like post 1. addUser returns the new id, which addLike takes, so
		// together with the two seeded likers there are ten.
		for (int i = 0; i < 8; i++) server.state().addLike(1, server.state().addUser("1390000100" + i, "123456", "粉丝" + i));
		logIn("13800000002");
		SquareDetailActivity detail = fromFeed(3);
		// The more link is waited for because it appears only once the likers have loaded.
		waitFor(() -> detail.findViewById(R.id.tv_square_like_more).isShown());
		click(detail, R.id.tv_square_like_more);
		SquareLikeDetailActivity likers = next(detail, SquareLikeDetailActivity.class);
		View list = content(likers);
		List<View> follows = shown(list, R.id.btn_square_detail_like_follw, 9); // not on 阿狸's own row
		// Row 0 is the last liker added, so the list runs newest first. That row's user is the one
		// with id 11 in the follow checks below.
		assertEquals("粉丝7", texts(list, R.id.tv_square_detail_like_nick_name).get(0));
		assertEquals("阿狸", texts(list, R.id.tv_square_detail_like_nick_name).get(9));
		State.User ali = server.state().user(2);
		TextView follow = (TextView) follows.get(0);
		follow.performClick();
		// The button text switches between the followed and follow labels once the server replies.
		waitFor(() -> follow.getText().toString().equals("已关注"));
		assertTrue(ali.following.contains(11));
		follow.performClick();
		waitFor(() -> follow.getText().toString().equals("+ 关注"));
		assertFalse(ali.following.contains(11));
	}

	@Test
	public void theBigPictureDownloadsAndShares() {
		SquareDetailActivity detail = fromFeed(3);
		click(detail, R.id.img_pic);
		DisplayBigImageActivity big = next(detail, DisplayBigImageActivity.class);
		// The big picture screen gets the post's picture in the savefile extra.
		assertEquals(server.state().post(1).pic, big.getIntent().getStringExtra("savefile"));
		click(big, R.id.btn_display_big_image_download);
		waitFor(() -> "图片已保存到相册".equals(toast()));
		// Exactly one file sits in DCIM/Camera, the downloaded picture.
		assertEquals(1, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").list().length);
		click(big, R.id.btn_display_big_image_share);
		next(big, PhotoShareNewActivity.class);
		// Sharing writes shareImg.png into the watermark folder after the share screen opens, so
		// its size is waited for.
		waitFor(() -> new File(WaterMarkHelper.getWaterMarkFilePath(), "shareImg.png").length() > 0);
	}

	@Test
	public void downloadThePictureAndGoOnToShareIt() {
		SquareDetailActivity detail = fromFeed(3);
		click(detail, R.id.btn_option);
		// The same download, this time from the options menu instead of the big picture.
		popup(detail).getContentView().findViewById(R.id.text_squaredetail_moredownload).performClick();
		waitFor(() -> "图片已保存到相册".equals(toast()));
		assertEquals(1, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").list().length);
		click(detail, R.id.btn_squaredetail_share);
		PhotoShareNewActivity share = next(detail, PhotoShareNewActivity.class);
		// Sharing from the detail screen also passes the post's picture as savefile.
		assertEquals(server.state().post(1).pic, share.getIntent().getStringExtra("savefile"));
		waitFor(() -> new File(WaterMarkHelper.getWaterMarkFilePath(), "shareImg.png").length() > 0);
	}
}
