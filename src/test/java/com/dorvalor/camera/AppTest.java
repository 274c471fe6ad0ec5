package com.dorvalor.camera;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dorvalor.camera.db.DatabaseHelper;
import com.dorvalor.camera.db.DatabaseUtils;
import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.eventbus.EventBus;
import com.dorvalor.camera.util.PrefsUtil;
import com.dorvalor.camera.util.WaterMarkHelper;

import java.lang.reflect.Field;
import java.util.List;

import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

/**
 * Runs screens under Robolectric with the real manifest, resources and MainApplication, against a fresh
 * replacement server that the JVM's http proxy setting points every app host at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ApiServer server;

	/**
	 * Each test is a new process: the app keeps these singletons for a process's life, and Robolectric keeps
	 * static fields from test to test.
	 */
	@Before
	public void freshProcess() throws Exception {
		reset(DatabaseHelper.class, "instance", null);
		reset(DbService.class, "helper", null);
		reset(DatabaseUtils.class, "instance", null);
		reset(PrefsUtil.class, "prefs", null);
		reset(WaterMarkHelper.class, "configLoaded", false);
		reset(WaterMarkHelper.class, "configInfo", null);
		Field subscriptions = EventBus.class.getDeclaredField("subscriptions");
		subscriptions.setAccessible(true);
		((List<?>) subscriptions.get(EventBus.getEventBus())).clear();
		PrefsUtil.init(RuntimeEnvironment.getApplication());
	}

	private static void reset(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@Before
	public void startServer() throws Exception {
		server = ApiServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds: replies arrive from other threads. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Opens the screen that the given one started last. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		if (!expected.getName().equals(intent.getComponent().getClassName()))
			fail("started " + intent.getComponent().getClassName() + ", not " + expected.getName());
		return open(expected, intent);
	}

	public static void type(Activity activity, int editId, String text) {
		((EditText) activity.findViewById(editId)).setText(text);
	}

	public static void click(Activity activity, int viewId) {
		View view = activity.findViewById(viewId);
		assertNotNull("no view " + viewId, view);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
