/*
 * Tests JPushReceiver by feeding it pushes through JPushInterface's deliver calls and checking
 * three results: the rows it writes to the local message tables, the MESSAGE_RECEIVED broadcasts
 * it sends again, and the activity it starts for an opened notification. Chat pushes come from
 * MessagesTest.chatPush, and the tables are read with MessagesTest.table. One test makes
 * HappyChatActivity the reported top task, so an incoming note counts as read at once.
 */
package com.dorvalor.camera;

import static com.dorvalor.camera.MessagesTest.chatPush;
import static com.dorvalor.camera.MessagesTest.list;
import static com.dorvalor.camera.MessagesTest.logIn;
import static com.dorvalor.camera.MessagesTest.rows;
import static com.dorvalor.camera.MessagesTest.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.dorvalor.camera.entity.PersonalMessageEntity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** JPushReceiver: custom messages (chat notes) and opened notifications. */
public class PushTest extends AppTest {

	/**
	 * rebroadcasts() keeps only the broadcasts with this action, in the order Robolectric recorded
	 * them.
	 */
	private static final String MESSAGE_RECEIVED = "com.dorvalor.camera.MY_MESSAGE_RECEIVED_ACTION";

	private static List<Intent> rebroadcasts(Application app) {
		List<Intent> list = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (MESSAGE_RECEIVED.equals(intent.getAction())) {
				list.add(intent);
			}
		}
		return list;
	}

	@Test
	public void chatPushStoresTheNoteAndCountsItUnread() {
		logIn("13800000001");
		chatPush(7, 2, "阿狸", "在吗");
		chatPush(8, 2, "阿狸", "人呢");
		Cursor notes = table("personalmessagemetadata");
		assertEquals(2, notes.getCount());
		notes.moveToLast();
		assertEquals(8, notes.getInt(notes.getColumnIndex("messageID")));
		assertEquals(2, notes.getInt(notes.getColumnIndex("speakerId")));
		// A note row keeps the sender (user 2) as speaker and the logged-in user 1 as audience,
		// together with user 1's nickname.
		assertEquals(1, notes.getInt(notes.getColumnIndex("audienceId")));
		assertEquals("小樱", notes.getString(notes.getColumnIndex("audienceNickName")));
		assertEquals(0, notes.getInt(notes.getColumnIndex("readState")));
		Cursor relation = table("personalmessagerelationshipmetadata");
		assertEquals(1, relation.getCount());
		relation.moveToFirst();
		// The relationship row is kept from the logged-in user's side: user 1 is the speaker and
		// the other party (2, 阿狸) is the audience. The two pushes fill one row with the latest
		// text and unReadCount 2.
		assertEquals(1, relation.getInt(relation.getColumnIndex("speakerId")));
		assertEquals(2, relation.getInt(relation.getColumnIndex("audienceId")));
		assertEquals("阿狸", relation.getString(relation.getColumnIndex("audienceNickName")));
		assertEquals("人呢", relation.getString(relation.getColumnIndex("lastedChatContent")));
		assertEquals(2, relation.getInt(relation.getColumnIndex("unReadCount")));
		// Each chat push is sent out again once, so two pushes give two rebroadcasts.
		assertEquals(2, rebroadcasts(RuntimeEnvironment.getApplication()).size());
	}

	@Test
	public void chatPushWhileChattingShowsReadInTheChat() {
		logIn("13800000001");
		chatPush(7, 2, "阿狸", "在吗");
		MyMessageHappyChatActivity chats = open(MyMessageHappyChatActivity.class, new Intent().putExtra("pagesource", 0));
		waitFor(() -> rows(list(chats, R.id.list_my_message_follow)) == 1);
		MessagesTest.clickItem(list(chats, R.id.list_my_message_follow), 0);
		HappyChatActivity chat = next(chats, HappyChatActivity.class);
		waitFor(() -> rows(list(chat, R.id.list_happychat_history)) == 1);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(chat, HappyChatActivity.class);
		Application app = RuntimeEnvironment.getApplication();
		// The activity manager now reports HappyChatActivity as the top task. The next push
		// therefore arrives while that chat is open.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

		chatPush(8, 2, "阿狸", "人呢");
		waitFor(() -> rows(list(chat, R.id.list_happychat_history)) == 2);
		assertEquals("人呢", ((PersonalMessageEntity) list(chat, R.id.list_happychat_history).getAdapter().getItem(2)).content);
		Cursor notes = table("personalmessagemetadata");
		notes.moveToLast();
		// With the chat on top, the new note is stored as read (1), and the relationship's unread
		// count drops to 0 even though its latest text still changes.
		assertEquals(1, notes.getInt(notes.getColumnIndex("readState")));
		Cursor relation = table("personalmessagerelationshipmetadata");
		relation.moveToFirst();
		assertEquals(0, relation.getInt(relation.getColumnIndex("unReadCount")));
		assertEquals("人呢", relation.getString(relation.getColumnIndex("lastedChatContent")));
	}

	@Test
	public void boxPushesAreRebroadcastWithTheirBox() {
		Application app = RuntimeEnvironment.getApplication();
		// In the expected boxes, comment and reply (types 3 and 4) share box 1, like goes to box 0
		// and follow to box 2.
		int[] expected = { 0, 2, 1, 1 }; // messageType 1 like, 2 follow, 3 comment, 4 reply
		for (int type = 1; type <= 4; type++) {
			JPushInterface.deliverCustomMessage(app, "", "{\"id\":" + type + ",\"messageType\":" + type + ",\"operatorId\":2}");
		}
		JPushInterface.deliverCustomMessage(app, "", "not json"); // dropped
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = rebroadcasts(app);
		// Four rebroadcasts, one per valid type. The malformed payload adds none.
		assertEquals(4, sent.size());
		for (int i = 0; i < 4; i++) {
			assertEquals(expected[i], sent.get(i).getIntExtra("type", -1));
		}
		// None of these pushes is logged in or stored: they write no chat rows.
		assertEquals(0, table("personalmessagemetadata").getCount());
	}

	@Test
	public void openedNotificationOpensTheScreenForItsType() {
		logIn("13800000001");
		Application app = RuntimeEnvironment.getApplication();
		Class<?>[] screens = { MyMessageSystemNotificationActivity.class, SourceLibarayWaterMarkDetailActivity.class,
				WebActivity.class, MyMessageFollowActivity.class, MyMessageCommentActivity.class,
				MyMessageLikeActivity.class, MyMessageHappyChatActivity.class };
		// Each cos_type from 0 to 6 maps to the screen at the same index in screens.
		for (int type = 0; type < screens.length; type++) {
			while (shadowOf(app).getNextStartedActivity() != null) {
				// only what the push starts
			}
			JPushInterface.deliverNotificationOpened(app, "{\"cos_type\":\"" + type
					+ "\",\"target_id\":\"101\",\"url\":\"http://capi.example/pages/notice-1.html\",\"url_title\":\"夏日祭\"}");
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedActivity();
			assertEquals(screens[type].getName(), intent.getComponent().getClassName());
			// The started intent opens its screen, and that screen must not finish straight away.
			// This shows that target_id, url and url_title give each screen what it needs.
			Activity screen = open(screens[type].asSubclass(Activity.class), intent);
			assertFalse(screen.isFinishing());
		}
		while (shadowOf(app).getNextStartedActivity() != null) {
			// only what the push starts
		}
		JPushInterface.deliverNotificationOpened(app, "{\"cos_type\":\"9\"}");
		JPushInterface.deliverNotificationOpened(app, "{}");
		shadowOf(Looper.getMainLooper()).idle();
		// An unknown cos_type (9) and a payload with no cos_type both start nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
