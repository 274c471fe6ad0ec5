/*
 * Tests the message screens against the stub server: the four boxes reached from the own home page
 * (system, follow, comment, like), their paging, reload and read marks, the home page's unread
 * badge, and the private chat list and chat. Tests log in through the real login screen, open the
 * screens as the app does, and check rows, texts and colors. They also check server state (unread
 * counts, stored notes) and the local chat tables. Helpers handle the pull-to-refresh header
 * offset in positions, simulate drags, and inject JPush custom messages as the chat server's
 * pushes.
 */
package com.dorvalor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.entity.ActivityData;
import com.dorvalor.camera.entity.PersonalMessageEntity;
import com.dorvalor.camera.entity.WaterMarkConfigInfo;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.State;

/** The four message boxes (from the own home page), the chat list and the private chat. */
public class MessagesTest extends AppTest {

	/** Logs in through the real login screen (seeded password). */
	static void logIn(String phone) {
		MyLoginActivity login = open(MyLoginActivity.class, new Intent());
		type(login, R.id.et_photo_number, phone);
		type(login, R.id.et_passwd, "123456");
		click(login, R.id.btn_login_cos);
		// Login runs a server round trip; the screen finishes only after a successful reply, so
		// waiting for that means the session is in place for the next screen.
		waitFor(login::isFinishing);
	}

	/** The own home page, with the extras MainActivity's "me" button gives it. */
	static HomePageActivity ownHomePage() {
		Bundle bundle = new Bundle();
		// PAGESOURCE 0 marks the user's own page; other pages use 1 with userId and customerId.
		bundle.putSerializable("PAGESOURCE", 0);
		return open(HomePageActivity.class, new Intent().putExtras(bundle));
	}

	/** Home page message button, then the box picked in its list (0 system, 1 follow, 2 comment, 3 like). */
	static <T extends Activity> T messageBox(int item, Class<T> box) {
		return messageBox(ownHomePage(), item, box);
	}

	static <T extends Activity> T messageBox(HomePageActivity home, int item, Class<T> box) {
		click(home, R.id.btn_homepage_message);
		// The message button shows a list dialog, and clickItem on the latest dialog picks the box
		// by position.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return next(home, box);
	}

	static ListView list(Activity screen, int id) {
		View view = screen.findViewById(id);
		// The screens use either a plain ListView or a pull-to-refresh wrapper, so this returns
		// the inner list in both cases.
		return view instanceof ListView ? (ListView) view : ((PullToRefreshListView) view).getRefreshableView();
	}

	/** Item rows, without the pull-to-refresh header. */
	static int rows(ListView list) {
		// Before the first reply a list can have no adapter, which counts as 0 rows instead of
		// throwing.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount();
	}

	/** The view showing item n (0 = first message), wherever the list has scrolled to. */
	static View row(ListView list, int n) {
		// getChildAt counts only views on screen. For example, with one header and the first
		// visible position 0, item 0 is child 1; if the item has scrolled off, the result is null.
		return list.getChildAt(n + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	/** A tap on item n, with the view that shows it. */
	static void clickItem(ListView list, int n) {
		int position = n + list.getHeaderViewsCount();
		// Position and id include the header offset, matching what a real tap passes to the
		// item-click listener.
		list.performItemClick(row(list, n), position, list.getAdapter().getItemId(position));
		// Idling the main looper runs whatever the tap posted, such as a started activity or a
		// read request.
		idle(0);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static String toast() {
		// Returns null when no toast has been shown yet, so waitFor on a toast text can poll
		// safely.
		return ShadowToast.getLatestToast() == null ? null
				: text(ShadowToast.getLatestToast().getView(), R.id.toast_text);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A finger drag on the pull-to-refresh list: up at its end, or down at its start. */
	static void pull(PullToRefreshListView view, boolean up) {
		idle(1000); // the screens end the last refresh a second after its reply
		ListView list = view.getRefreshableView();
		if (up) {
			// Selecting the last item scrolls the list to its end, where an upward drag triggers
			// loading the next page.
			list.setSelection(list.getCount() - 1);
		} else {
			// Scrolls up one list height at a time until the first child is at the very top,
			// header included, which is where a downward drag starts a refresh.
			while (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0) {
				list.scrollListBy(-list.getHeight()); // setSelection(0) would skip the header
			}
		}
		idle(100);
		// The drag runs 600 pixels from the middle of the view, upward for the next page and
		// downward for a refresh.
		float x = view.getWidth() / 2f, from = view.getHeight() / 2f, to = up ? from - 600 : from + 600;
		drag(view, x, from, x, to);
	}

	static void drag(View view, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		// Down, two moves 20 ms apart and up form the gesture. The final idle of 300 ms lets
		// scrolling and callbacks settle before the test reads the list.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
		idle(300);
	}

	/** The custom push the chat server sends for a note (messageType 5). */
	static void chatPush(int id, int from, String name, String text) {
		JPushInterface.deliverCustomMessage(RuntimeEnvironment.getApplication(), text,
				"{\"id\":" + id + ",\"messageType\":5,\"operatorId\":" + from + ",\"operatorPic\":\"\",\"operatorName\":\""
						+ name + "\",\"content\":\"" + text + "\",\"createTime\":" + (1700000000000L + id) + "}");
		idle(0);
	}

	static Cursor table(String name) {
		return DbService.query(RuntimeEnvironment.getApplication(), name, null, null, null, null);
	}

	private int unreadOf(int userId, int box) {
		int count = 0;
		// Counts the server's messages for the user that are in the given box and still unread
		// (status 0).
		for (State.Message message : server.state().messagesFor(userId)) {
			count += message.box == box && message.status == 0 ? 1 : 0;
		}
		return count;
	}

	// ---------------------------------------------------------------- message boxes

	@Test
	public void commentBoxOpensThePostAndMarksTheMessageRead() {
		logIn("13800000001");
		MyMessageCommentActivity box = messageBox(2, MyMessageCommentActivity.class);
		ListView list = list(box, R.id.list_my_message_comment);
		// The stub server seeds five comment messages for user 1, shown newest first.
		waitFor(() -> rows(list) == 5);
		View first = row(list, 0);
		assertEquals("回复了你", text(first, R.id.tv_my_message_comment)); // newest: a reply to 小樱's comment
		assertEquals("回复第5条", text(first, R.id.tv_my_message_comment_content));
		assertEquals(View.VISIBLE, box.findViewById(R.id.btn_mymessage_allread).getVisibility());

		clickItem(list, 0);
		Intent detail = shadowOf(box).peekNextStartedActivity();
		// The post id sent to the detail screen is the message's target id, looked up on the
		// server by the message's content.
		int welcome = server.state().messagesFor(1).stream().filter(m -> m.content.equals("回复第5条")).findFirst().get().targetId;
		assertEquals(welcome, detail.getIntExtra("trendID", 0));
		assertEquals(3, detail.getIntExtra("trendUserID", 0));
		next(box, SquareDetailActivity.class);
		// Once the message is read, the row's text turns to the read color. The server then counts
		// 4 of the 5 unread, and the all-read button stays because others remain.
		waitFor(() -> ((TextView) first.findViewById(R.id.tv_my_message_comment)).getCurrentTextColor()
				== box.getResources().getColor(R.color.photoedit_menutext_color));
		assertEquals(4, unreadOf(1, State.BOX_COMMENT));
		assertEquals(View.VISIBLE, box.findViewById(R.id.btn_mymessage_allread).getVisibility());
	}

	@Test
	public void likeBoxMarksAllRead() {
		logIn("13800000001");
		MyMessageLikeActivity box = messageBox(3, MyMessageLikeActivity.class);
		ListView list = list(box, R.id.list_my_message_like);
		waitFor(() -> rows(list) == 2);
		click(box, R.id.btn_mymessage_allread);
		waitFor(() -> box.findViewById(R.id.btn_mymessage_allread).getVisibility() == View.GONE);
		assertEquals(0, unreadOf(1, State.BOX_LIKE));
		// Marking all read in the like box leaves all five comment messages unread.
		assertEquals(5, unreadOf(1, State.BOX_COMMENT)); // only the like box
		idle(100);
		assertEquals(box.getResources().getColor(R.color.photoedit_menutext_color),
				((TextView) row(list, 1).findViewById(R.id.tv_my_message_like)).getCurrentTextColor());
		assertEquals("赞了你的照片", text(row(list, 1), R.id.tv_my_message_like)); // the read mark shows
	}

	@Test
	public void followBoxMarksOneReadAndOpensTheFollower() {
		logIn("13800000001");
		MyMessageFollowActivity box = messageBox(1, MyMessageFollowActivity.class);
		ListView list = list(box, R.id.list_my_message_follow);
		waitFor(() -> rows(list) == 1);
		View row = row(list, 0);
		assertEquals("阿狸", text(row, R.id.tv_my_message_follow_nick_name));
		assertEquals("吃货一枚", text(row, R.id.tv_my_message_follow_signature));
		assertEquals("关注了你", text(row, R.id.tv_my_message_follow)); // the read mark shows

		// A follow message has nothing to open, so the tap only marks it read.
		clickItem(list, 0); // a follow row only marks it read
		assertNull(shadowOf(box).peekNextStartedActivity());
		// the last unread one read: "all read" goes away
		waitFor(() -> box.findViewById(R.id.btn_mymessage_allread).getVisibility() == View.GONE);
		assertEquals(0, unreadOf(1, State.BOX_FOLLOW));

		// The avatar, not the row, opens the follower's home page as someone else's page
		// (PAGESOURCE 1) for user 2.
		row.findViewById(R.id.img_my_message_follow_user_icon).performClick();
		Intent home = shadowOf(box).peekNextStartedActivity();
		assertEquals(1, home.getIntExtra("PAGESOURCE", 0));
		assertEquals(2, home.getIntExtra("userId", 0));
		HomePageActivity page = next(box, HomePageActivity.class);
		waitFor(() -> "阿狸".equals(text(page.getWindow().getDecorView(), R.id.tv_homepage_username_big)));
	}

	@Test
	public void systemBoxOpensThePackAndThePage() {
		// A plain-text system message added before login becomes the newest of three rows.
		server.state().addSystemMessage(1, "欢迎使用", "0", 0, "", "");
		logIn("13800000001");
		MyMessageSystemNotificationActivity box = messageBox(0, MyMessageSystemNotificationActivity.class);
		ListView list = list(box, R.id.list_my_message_notification);
		waitFor(() -> rows(list) == 3);
		assertEquals("欢迎使用", text(row(list, 0), R.id.tv_my_message_notification_content));
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.tv_my_message_notification_detail).getVisibility());
		// With no detail link shown, tapping the row opens nothing.
		clickItem(list, 0); // plain text: nothing to open
		assertNull(shadowOf(box).peekNextStartedActivity());

		clickItem(list, 1); // cosType 2: the page
		ActivityData page = (ActivityData) shadowOf(box).peekNextStartedActivity().getSerializableExtra("activityData");
		assertEquals("夏日祭", page.title);
		assertTrue(page.url.endsWith("/pages/notice-1.html"));
		next(box, WebActivity.class);

		clickItem(list, 2); // cosType 1: the sticker pack
		WaterMarkConfigInfo.WaterMarkCategoryInfo pack = (WaterMarkConfigInfo.WaterMarkCategoryInfo) shadowOf(box)
				.peekNextStartedActivity().getSerializableExtra("waterMarkCategoryInfo");
		assertEquals("101", pack.id);
		next(box, SourceLibarayWaterMarkDetailActivity.class);
	}

	/** 小樱's comment box, opened from her home page, after 25 comments more on a post of hers: two pages. */
	private ActivityController<MyMessageCommentActivity> twoPageCommentBox() {
		// The 25 new comments come from user 2 on user 1's post. With the five seeded ones, that
		// makes 30 comment messages: one page of 20, then 10, then none.
		int post = server.state().addPost(1, "新照片");
		for (int i = 0; i < 25; i++) {
			server.state().addComment(post, 2, 0, "评论" + i);
		}
		logIn("13800000001");
		HomePageActivity home = ownHomePage();
		click(home, R.id.btn_homepage_message);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// The box is built from the started intent with a controller, so a test can pause and
		// resume it.
		return Robolectric.buildActivity(MyMessageCommentActivity.class, shadowOf(home).getNextStartedActivity()).setup();
	}

	@Test
	public void boxPagesTwentyAtATime() {
		PullToRefreshListView view = (PullToRefreshListView) twoPageCommentBox().get().findViewById(R.id.list_my_message_comment);
		ListView list = view.getRefreshableView();
		waitFor(() -> rows(list) == 20);
		// The upward pull loads page two. A third pull finds no data and toasts, while the list
		// stays at 30.
		pull(view, true);
		waitFor(() -> rows(list) == 30);
		pull(view, true);
		assertEquals("没有更多数据了", toast());
		// A downward refresh starts over from page one, back to 20 rows.
		pull(view, false);
		waitFor(() -> rows(list) == 20);
	}

	@Test
	public void boxComingBackReloadsPageOne() {
		ActivityController<MyMessageCommentActivity> box = twoPageCommentBox();
		PullToRefreshListView view = (PullToRefreshListView) box.get().findViewById(R.id.list_my_message_comment);
		ListView list = view.getRefreshableView();
		waitFor(() -> rows(list) == 20);
		pull(view, true);
		waitFor(() -> rows(list) == 30);
		// Pausing and resuming stands for returning from another screen; the box then reloads and
		// shows page one only.
		box.pause().resume(); // back from a post, say
		waitFor(() -> rows(list) != 30);
		assertEquals(20, rows(list));
	}

	@Test
	public void homePageBadgeFollowsPushesAndReadBoxes() {
		logIn("13800000001");
		HomePageActivity home = ownHomePage();
		TextView badge = (TextView) home.findViewById(R.id.badegview_homepage_message_count);
		// the page's own user info request answered first (the badge shows 8 from the saved user
		// before it), so its reply can't come in after the push's and show 8 again
		View progress = home.findViewById(R.id.progressbar_homepage);
		waitFor(() -> progress.getVisibility() == View.GONE && "8".equals(badge.getText().toString()));
		// The new comment plus a type-3 push raises the badge from 8 to 9.
		server.state().addComment(server.state().addPost(1, "新照片"), 2, 0, "好看");
		JPushInterface.deliverCustomMessage(RuntimeEnvironment.getApplication(), "",
				"{\"id\":99,\"messageType\":3,\"operatorId\":2}");
		waitFor(() -> "9".equals(badge.getText().toString()));
		MyMessageLikeActivity likes = messageBox(home, 3, MyMessageLikeActivity.class);
		waitFor(() -> rows(list(likes, R.id.list_my_message_like)) == 2);
		click(likes, R.id.btn_mymessage_allread);
		// Marking the two unread likes read takes the badge from 9 down to 7.
		waitFor(() -> "7".equals(badge.getText().toString()));
	}

	@Test
	public void emptyBoxShowsATip() {
		// User 3 has no like messages, so the box shows the empty tip without a retry button and
		// hides the list.
		logIn("13800000003");
		MyMessageLikeActivity box = messageBox(3, MyMessageLikeActivity.class);
		waitFor(() -> box.findViewById(R.id.retry_container).getVisibility() == View.VISIBLE);
		assertEquals("暂时还没有消息哦", text(box.getWindow().getDecorView(), R.id.net_error_tip));
		assertEquals(View.GONE, box.findViewById(R.id.retry_btn).getVisibility());
		assertEquals(View.GONE, box.findViewById(R.id.list_my_message_like).getVisibility());
	}

	@Test
	public void boxWithoutAReplyKeepsLoading() {
		logIn("13800000001");
		// With the server stopped, no reply ever comes. After two seconds the box still shows its
		// loading view and has no rows.
		server.stop();
		MyMessageCommentActivity box = messageBox(2, MyMessageCommentActivity.class);
		idle(2000);
		assertEquals(View.VISIBLE, box.findViewById(R.id.loading).getVisibility());
		assertEquals(0, rows(list(box, R.id.list_my_message_comment)));
	}

	// ---------------------------------------------------------------- chat list and chat

	@Test
	public void chatListShowsUnreadCountAndOpensTheChat() {
		logIn("13800000001");
		// Two notes from the same sender make one conversation row, with the newer text and an
		// unread count of 2.
		chatPush(7, 2, "阿狸", "在吗");
		chatPush(8, 2, "阿狸", "人呢");
		HomePageActivity home = ownHomePage();
		click(home, R.id.btn_homepage_personalmessage);
		MyMessageHappyChatActivity chats = next(home, MyMessageHappyChatActivity.class);
		ListView list = list(chats, R.id.list_my_message_follow);
		waitFor(() -> rows(list) == 1);
		View row = row(list, 0);
		assertEquals("阿狸", text(row, R.id.tv_my_message_follow_nick_name));
		assertEquals("人呢", text(row, R.id.tv_my_message_follow_signature));
		assertEquals("2", text(row, R.id.img_messagehappychat_unreadcount));

		clickItem(list, 0);
		HappyChatActivity chat = next(chats, HappyChatActivity.class);
		// Opening the chat clears the row's unread badge and sets unReadCount to 0 in the local
		// relationship table.
		waitFor(() -> row.findViewById(R.id.img_messagehappychat_unreadcount).getVisibility() == View.GONE);
		Cursor relation = table("personalmessagerelationshipmetadata");
		relation.moveToFirst();
		assertEquals(0, relation.getInt(relation.getColumnIndex("unReadCount")));
		assertEquals("阿狸", text(chat.getWindow().getDecorView(), R.id.text_happychat_audience));
		ListView history = list(chat, R.id.list_happychat_history);
		// Both received notes make up the history; the tip shows because the other side has
		// already written.
		waitFor(() -> rows(history) == 2);
		TextView tips = (TextView) chat.findViewById(R.id.text_happychat_tips);
		assertEquals("畅聊模式已开启，尽情撕逼吧", tips.getText().toString());
		assertEquals(View.VISIBLE, tips.getVisibility());
	}

	@Test
	public void sentNoteShowsInTheHistoryAndTheChatList() {
		logIn("13800000001");
		chatPush(7, 2, "阿狸", "在吗");
		HomePageActivity home = ownHomePage();
		click(home, R.id.btn_homepage_personalmessage);
		MyMessageHappyChatActivity chats = next(home, MyMessageHappyChatActivity.class);
		ListView list = list(chats, R.id.list_my_message_follow);
		waitFor(() -> rows(list) == 1);
		clickItem(list, 0);
		HappyChatActivity chat = next(chats, HappyChatActivity.class);
		ListView history = list(chat, R.id.list_happychat_history);
		waitFor(() -> rows(history) == 1);

		type(chat, R.id.edit_happychat_content, "我在");
		click(chat, R.id.btn_happychat_send);
		waitFor(() -> rows(history) == 2);
		State.Note note = server.state().notes().get(server.state().notes().size() - 1);
		assertEquals(1, note.fromId);
		assertEquals(2, note.toId);
		assertEquals("我在", note.content);
		// Item 2 is the second note, since position 0 is the pull-to-refresh header. The sender id
		// is 1, the logged-in user.
		PersonalMessageEntity mine = (PersonalMessageEntity) history.getAdapter().getItem(2);
		assertEquals("我在", mine.content);
		assertEquals(1, mine.speakerId);
		assertEquals("", text(chat.getWindow().getDecorView(), R.id.edit_happychat_content));
		// the chat list behind shows the newest note
		waitFor(() -> "我在".equals(text(row(list, 0), R.id.tv_my_message_follow_signature)));
	}

	@Test
	public void firstNoteWaitsForTheReply() {
		logIn("13800000003");
		Bundle bundle = new Bundle(); // the extras a feed's avatar gives someone else's home page
		bundle.putSerializable("userId", 1);
		bundle.putSerializable("customerId", 3);
		bundle.putSerializable("PAGESOURCE", 1);
		HomePageActivity other = open(HomePageActivity.class, new Intent().putExtras(bundle));
		waitFor(() -> other.findViewById(R.id.progressbar_homepage).getVisibility() == View.GONE);
		click(other, R.id.btn_homepage_personalmessage);
		HappyChatActivity chat = next(other, HappyChatActivity.class);
		assertEquals("小樱", text(chat.getWindow().getDecorView(), R.id.text_happychat_audience));
		int notes = server.state().notes().size();

		// Text of only spaces counts as empty and is refused with a toast before any request.
		type(chat, R.id.edit_happychat_content, "  ");
		click(chat, R.id.btn_happychat_send);
		assertEquals("亲,小纸条不能为空哦", toast());
		type(chat, R.id.edit_happychat_content, "你好");
		click(chat, R.id.btn_happychat_send);
		waitFor(() -> rows(list(chat, R.id.list_happychat_history)) == 1);
		assertEquals(notes + 1, server.state().notes().size());
		type(chat, R.id.edit_happychat_content, "在吗");
		click(chat, R.id.btn_happychat_send);
		// Until the other user replies, only one note may be sent. The second is refused with a
		// toast, the server note count does not change and the text stays in the box.
		waitFor(() -> "ta回复以后才能开启畅聊模式哦".equals(toast()));
		assertEquals(notes + 1, server.state().notes().size());
		assertEquals(1, rows(list(chat, R.id.list_happychat_history)));
		assertEquals("在吗", text(chat.getWindow().getDecorView(), R.id.edit_happychat_content));
	}

	@Test
	public void swipeDeletesAConversation() {
		logIn("13800000001");
		chatPush(7, 2, "阿狸", "在吗");
		chatPush(9, 3, "官方小编", "欢迎");
		MyMessageHappyChatActivity chats = open(MyMessageHappyChatActivity.class,
				new Intent().putExtra("pagesource", 0)); // as an opened chat notification starts it
		ListView list = list(chats, R.id.list_my_message_follow);
		waitFor(() -> rows(list) == 2);
		// Conversation 9 is newer than conversation 7, so 阿狸's is the second row.
		View row = row(list, 1); // older: 阿狸
		float y = row.getTop() + row.getHeight() / 2f;
		// A leftward drag of 400 pixels starting at 90% of the width slides the row open, giving
		// the delete button's parent a negative translation.
		drag(list, list.getWidth() * 0.9f, y, list.getWidth() * 0.9f - 400, y);
		assertTrue(((View) row.findViewById(R.id.btn_my_message_happychat_delete).getParent()).getTranslationX() < 0);
		row.findViewById(R.id.btn_my_message_happychat_delete).performClick();
		waitFor(() -> rows(list) == 1);
		assertEquals("官方小编", text(row(list, 0), R.id.tv_my_message_follow_nick_name));
		// Deleting a conversation removes its row from the relationship table and its notes from
		// the message table, leaving one of each.
		assertEquals(1, table("personalmessagerelationshipmetadata").getCount());
		assertEquals(1, table("personalmessagemetadata").getCount());

		row(list, 0).findViewById(R.id.btn_my_message_happychat_delete).performClick();
		// With the last conversation deleted, the list is hidden and the empty tip shows.
		waitFor(() -> list.getVisibility() == View.GONE);
		assertEquals("暂时还没有小纸条哦！赶紧去广场勾搭吧", text(chats.getWindow().getDecorView(), R.id.net_error_tip));
	}

	@Test
	public void chatHistoryPagesTwentyAtATime() {
		logIn("13800000001");
		for (int i = 1; i <= 25; i++) {
			chatPush(i, 2, "阿狸", "第" + i + "条");
		}
		MyMessageHappyChatActivity chats = open(MyMessageHappyChatActivity.class, new Intent().putExtra("pagesource", 0));
		ListView list = list(chats, R.id.list_my_message_follow);
		waitFor(() -> rows(list) == 1);
		clickItem(list, 0);
		HappyChatActivity chat = next(chats, HappyChatActivity.class);
		PullToRefreshListView view = (PullToRefreshListView) chat.findViewById(R.id.list_happychat_history);
		ListView history = view.getRefreshableView();
		// The first page holds the newest 20 of 25 notes, 6 to 25, so item 1, right after the
		// header, is note 6.
		waitFor(() -> rows(history) == 20);
		assertEquals("第6条", ((PersonalMessageEntity) history.getAdapter().getItem(1)).content);
		type(chat, R.id.edit_happychat_content, "我在");
		click(chat, R.id.btn_happychat_send); // the page shown stays the newest twenty, with it last
		// The sent note is added at the end and the oldest shown drops off. The page now holds
		// notes 7 to 25 plus the new one, still 20 rows, with the new note at item 20.
		waitFor(() -> rows(history) == 20 && "我在".equals(((PersonalMessageEntity) history.getAdapter().getItem(20)).content));
		pull(view, false);
		// Pulling down loads the older notes: 25 received plus the sent one give 26 rows, running
		// from note 1 at item 1 to note 7 at item 7.
		waitFor(() -> rows(history) == 26);
		assertEquals("第1条", ((PersonalMessageEntity) history.getAdapter().getItem(1)).content);
		assertEquals("第7条", ((PersonalMessageEntity) history.getAdapter().getItem(7)).content);
		pull(view, false);
		assertEquals("亲,没有更多历史记录了哦", toast());
		assertEquals(26, rows(history));
	}
}
