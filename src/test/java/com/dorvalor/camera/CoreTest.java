/*
 * Exercises the core layer the screens rely on, against AppTest's stub server. Probe, a real
 * ActivityActivity, records each (id, json) reply in arrival order instead of handling it. Opening
 * it sends a request of its own, whose reply (id 12) always comes first, so tests that send more
 * wait for the list to grow past it. Other tests call DbService on its tables directly and drive
 * the EventBus with a plain subscriber.
 */
package com.dorvalor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.eventbus.BasePostEvent;
import com.dorvalor.camera.eventbus.EventBus;
import com.dorvalor.camera.http.RequestParams;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The core layer as the screens use it: requests through BaseActivity, the database, the event bus. */
public class CoreTest extends AppTest {

	/** A real screen whose replies are recorded instead of handled. */
	public static class Probe extends ActivityActivity {
		/**
		 * Filled on the main thread; waitFor idles the main looper, so replies posted from worker
		 * threads arrive here.
		 */
		final List<Object[]> replies = new ArrayList<Object[]>();

		@Override
		public void handMessage(int id, JSONObject json) {
			// The id is boxed as an Integer; json is null when the request failed.
			replies.add(new Object[] { id, json });
		}
	}

	@Test
	public void getReplyReachesHandMessage() throws Exception {
		// Leaves exactly one activity on the server, so the slider reply's data has one item.
		server.getState().clearActivities();
		server.getState().addActivity(0, "夏日活动", 0);
		Probe probe = open(Probe.class, new Intent());
		waitFor(() -> !probe.replies.isEmpty());
		// Id 12 is the reply to Probe's own startup request, not to anything the test sent.
		assertEquals(12, probe.replies.get(0)[0]);
		JSONObject slider = (JSONObject) probe.replies.get(0)[1];
		assertEquals(101, slider.getInt("code"));
		assertEquals(1, slider.getJSONArray("data").length());
		assertEquals("夏日活动", slider.getJSONArray("data").getJSONObject(0).getString("title"));
	}

	@Test
	public void postSendsItsParamsWithMarket() throws Exception {
		Probe probe = open(Probe.class, new Intent());
		// Waiting for the startup reply first puts the post's reply at index 1.
		waitFor(() -> !probe.replies.isEmpty());
		RequestParams params = new RequestParams();
		params.put("data", "{\"101\":\"3\"}");
		// The data maps material 101 to a count of 3, which the server must record.
		assertTrue(probe.sendPostRequeat("http://capi.example/mhcapi/api/", 15, params, "/material/use"));
		waitFor(() -> probe.replies.size() == 2);
		assertEquals(1, ((JSONObject) probe.replies.get(1)[1]).getInt("success"));
		assertEquals(Integer.valueOf(3), server.getState().materialUse().get("101"));
	}

	@Test
	public void failedRequestDeliversNull() {
		// With the server stopped, the proxy port refuses the connection, and the reply still
		// arrives, with null json.
		server.stop();
		Probe probe = open(Probe.class, new Intent());
		waitFor(() -> !probe.replies.isEmpty());
		assertNull(probe.replies.get(0)[1]);
	}

	@Test
	public void nothingIsSentWithoutANetwork() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network both send methods return false.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Probe probe = open(Probe.class, new Intent());
		assertFalse(probe.sendRequest(0, 12, "slider"));
		assertFalse(probe.sendPostRequeat("http://capi.example/mhcapi/api/", 15, new RequestParams(), "/material/use"));
	}

	@Test
	public void databaseHasEveryTableAndKeepsRows() {
		Context context = RuntimeEnvironment.getApplication();
		String[] tables = { "categroy_info", "watermark_configinfo", "userinfo", "materialuse", "commentupmetadata",
				"collagesampleitemmetadata", "textsampleitemmetadata", "personalmessagemetadata",
				"personalmessagerelationshipmetadata" };
		// Querying and closing each table checks that it exists; a missing table would make the
		// query throw.
		for (String table : tables)
			DbService.query(context, table, null, null, null, null).close();
		ContentValues values = new ContentValues();
		values.put("materialID", "101");
		values.put("useCount", 1);
		DbService.save(context, "materialuse", values);
		values.put("useCount", 4);
		// update returns the number of rows changed: the one row saved above.
		assertEquals(1, DbService.update(context, "materialuse", values, "materialID=?", new String[] { "101" }));
		Cursor cursor = DbService.query(context, "materialuse", null, "materialID=?", new String[] { "101" }, null);
		assertTrue(cursor.moveToFirst());
		assertEquals(4, cursor.getInt(cursor.getColumnIndex("useCount")));
		cursor.close();
		// A null where clause deletes every row.
		DbService.delete(context, "materialuse", null, null);
		cursor = DbService.query(context, "materialuse", null, null, null, null);
		assertEquals(0, cursor.getCount());
		cursor.close();
	}

	public static class Subscriber {
		final List<BasePostEvent> events = new ArrayList<BasePostEvent>();

		/**
		 * Collects, in arrival order, the events the bus delivers to onEvent.
		 */
		public void onEvent(BasePostEvent event) {
			events.add(event);
		}
	}

	@Test
	public void eventsReachRegisteredSubscribersOnly() {
		Subscriber subscriber = new Subscriber();
		EventBus.getEventBus().register(subscriber);
		Bundle bundle = new Bundle();
		bundle.putString("k", "v");
		EventBus.getEventBus().post(new BasePostEvent(21, bundle));
		// This check, made right after post, relies on the bus delivering on the calling thread
		// before post returns.
		assertEquals(1, subscriber.events.size());
		assertEquals(21, subscriber.events.get(0).type);
		assertEquals("v", subscriber.events.get(0).bundle.getString("k"));
		EventBus.getEventBus().unregister(subscriber);
		// Posted after unregister, this event must not reach the subscriber, so the count stays at
		// 1.
		EventBus.getEventBus().post(new BasePostEvent(24));
		assertEquals(1, subscriber.events.size());
	}
}
