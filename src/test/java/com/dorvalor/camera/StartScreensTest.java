/*
 * Runs the launch chain and the screens around it under Robolectric against the stub server.
 * Covered are the splash, the first-run intro that unpacks the bundled packs, and the main screen
 * with its background, red dot and buttons. So are the forced update and the activity list with
 * the tag and web pages it opens. Helpers read preferences and table row counts through the app's
 * own helpers, advance the main looper by whole seconds for the timed jumps, and make requests
 * fail by setting the proxy port to 1. startToMain chains splash, intro and jump into a ready main
 * screen for the later tests.
 */
package com.dorvalor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.entity.ActivityData;
import com.dorvalor.camera.entity.TagEntity;
import com.dorvalor.camera.entity.WaterMarkConfigInfo;
import com.dorvalor.camera.util.SharedPreferencesHelper;
import com.dorvalor.camera.util.WaterMarkHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import stubserver.State;

/**
 * The start: splash, first-run intro, main screen, activity list, topic page, web page and forced
 * update, each run from the launcher's chain against the replacement server.
 */
public class StartScreensTest extends AppTest {

	/**
	 * The application context that all preference and database reads go through.
	 */
	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static String pref(String key) {
		return SharedPreferencesHelper.readStringValue(app(), key);
	}

	/**
	 * Counts every row in the table and closes the cursor before returning.
	 */
	static int rows(String table) {
		Cursor cursor = DbService.query(app(), table, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/** Points every host at a closed port: each request fails. */
	static void offline() {
		// Changes a JVM-wide system property. A test that needs the server again sets the port
		// back, as recommendWithoutActivities does with the server's port.
		System.setProperty("http.proxyPort", "1");
	}

	static void idle(long seconds) {
		// Moves the paused main looper's clock forward, running the posts that fall due in that
		// window. The splash's two-second jump is driven this way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static Activity splash() {
		return open(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** Launcher to main screen, first run: splash, 2 s, intro until its packs are in, jump. */
	static MainActivity startToMain() {
		Activity splash = splash();
		idle(2);
		CircleSwitchActivity intro = next(splash, CircleSwitchActivity.class);
		// Jump is pressed only after the data task has finished, so the packs are in and jump goes
		// straight to main instead of waiting.
		waitFor(() -> intro.initDataTask.getStatus() == AsyncTask.Status.FINISHED);
		click(intro, R.id.btn_circlesswitch_jump);
		return next(intro, MainActivity.class);
	}

	static Intent started(Activity from, Class<?> expected) {
		// Consumes the next started intent, as SquareTest's version of this method does.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Unlike SquareTest's all, this matches by class and also returns hidden views, so callers
	 * check visibility themselves.
	 */
	static List<View> find(View root, Class<?> type) {
		List<View> found = new ArrayList<>();
		if (type.isInstance(root)) found.add(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(find(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	static boolean showsText(View root, String text) {
		for (View view : find(root, TextView.class))
			if (view.isShown() && text.contentEquals(((TextView) view).getText())) return true;
		return false;
	}

	/** Whether the list's refresh indicator says it is loading. */
	static boolean spinning(PullToRefreshListView list) {
		// Position 0 is the header row the pull-to-refresh list adds, as the count of 4 for three
		// activities shows elsewhere.
		View indicator = list.getRefreshableView().getAdapter().getView(0, null, null); // the list's header row
		for (View view : find(indicator, TextView.class))
			if (view.getVisibility() == View.VISIBLE && "正在加载...".contentEquals(((TextView) view).getText())) return true;
		return false;
	}

	/** Drags the list down far enough to start a refresh. */
	static void pullDown(PullToRefreshListView list) {
		long t = SystemClock.uptimeMillis();
		// Every event shares one timestamp: down at y 10, moves every 50 px from 60 to 1000, up at
		// 1000. That is a 990-pixel drag, sent through dispatchTouchEvent so the pull-to-refresh
		// wrapper sees it.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 1000; y += 50)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1000, 0));
	}

	// ---------------------------------------------------------------- splash

	@Test
	public void splashShowsTheAdUploadsStickerUseAndMovesOnAfterTwoSeconds() {
		SharedPreferencesHelper.saveIntValue(app(), "PREFERENC_VERSION_CODE", 1); // this version's start ran before
		// Two usage rows waiting to be sent, with counts 3 and 1. The table empties once the
		// server has them.
		for (String[] row : new String[][] { { "m7", "3" }, { "m9", "1" } }) {
			ContentValues values = new ContentValues();
			values.put("materialID", row[0]);
			values.put("useCount", row[1]);
			DbService.save(app(), "materialuse", values);
		}
		Activity splash = splash();
		// Waits for both the upload and the ad, which is cached in preferences with its title.
		waitFor(() -> rows("materialuse") == 0 && pref("PREFERENC_HOMEAD_HISTORYAD").contains("夏日贴纸上新"));
		assertEquals(3, (int) server.getState().materialUse().get("m7"));
		assertEquals(1, (int) server.getState().materialUse().get("m9"));
		ImageView ad = (ImageView) splash.findViewById(R.id.img_splash_ad);
		// The loaded ad replaces the default drawable, which is told apart by the resource it was
		// created from.
		waitFor(() -> shadowOf(ad.getDrawable()).getCreatedFromResId() != R.drawable.img_splash_defaault);

		// After one second nothing has started; after the second, the intro starts and the splash
		// finishes.
		idle(1);
		assertNull(shadowOf(splash).getNextStartedActivity());
		idle(1);
		started(splash, CircleSwitchActivity.class);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void tappingTheAdLogsTheClickOpensItsPageAndBackLeadsIntoTheStart() {
		// Ad 1 is what the server serves, so its title and URL are the expected ones.
		State.Ad served = server.getState().ad(1);
		Activity first = splash();
		// The first start only fetches and caches the ad; the tap happens on a second splash.
		waitFor(() -> !pref("PREFERENC_HOMEAD_HISTORYAD").isEmpty());
		idle(2);
		started(first, CircleSwitchActivity.class);
		Activity splash = splash(); // a later start shows the cached ad at once
		click(splash, R.id.img_splash_ad);
		// The server counts the click before the page opens.
		waitFor(() -> server.getState().ad(1).clicks == 1);
		Intent intent = started(splash, WebActivity.class);
		assertTrue(splash.isFinishing());
		idle(2);
		assertNull("the timed jump was cancelled", shadowOf(splash).getNextStartedActivity());

		WebActivity web = open(WebActivity.class, intent);
		assertEquals(served.title, ((TextView) web.findViewById(R.id.text_activityname)).getText().toString());
		assertEquals(served.url, shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
		web.onBackPressed();
		// the first run has not unpacked its packs yet: back goes through the intro, not past it
		started(web, CircleSwitchActivity.class);
	}

	@Test
	public void splashWithoutServerKeepsDefaultImageAndUsageRowsAndStillMovesOn() {
		SharedPreferencesHelper.saveIntValue(app(), "PREFERENC_VERSION_CODE", 1);
		ContentValues values = new ContentValues();
		values.put("materialID", "m7");
		values.put("useCount", 2);
		DbService.save(app(), "materialuse", values);
		offline();
		Activity splash = splash();
		ImageView ad = (ImageView) splash.findViewById(R.id.img_splash_ad);
		click(splash, R.id.img_splash_ad); // no ad known: the tap does nothing
		assertNull(shadowOf(splash).getNextStartedActivity());
		idle(2);
		started(splash, CircleSwitchActivity.class);
		// Offline, the default picture stays.
		assertEquals(R.drawable.img_splash_defaault, shadowOf(ad.getDrawable()).getCreatedFromResId());
		assertEquals(1, rows("materialuse")); // sent again on a later start

		// left with back before the two seconds are up: nothing opens afterwards
		ActivityController<SplashScreenActivity> left = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		left.get().onBackPressed();
		left.pause().stop().destroy();
		idle(2);
		assertNull(shadowOf(left.get()).getNextStartedActivity());
	}

	// ---------------------------------------------------------------- intro

	@Test
	public void firstRunUnpacksTheBundledPacksAndLaterStartsGoStraightToMain() {
		// Set to true to show that the first run clears the login flag, as asserted after
		// unpacking.
		SharedPreferencesHelper.saveBooleanValue(app(), "PREFERENC_USER_IS_LOGIN", true);
		Activity splash = splash();
		idle(2);
		CircleSwitchActivity intro = next(splash, CircleSwitchActivity.class);
		// On a first run the intro stays open instead of passing straight to main.
		assertFalse(intro.isFinishing());
		waitFor(() -> intro.initDataTask.getStatus() == AsyncTask.Status.FINISHED);
		// Each table holds the two entries from the bundled packs.
		assertEquals(2, rows("watermark_configinfo"));
		assertEquals(2, rows("collagesampleitemmetadata"));
		assertEquals(2, rows("textsampleitemmetadata"));
		assertTrue(new File(WaterMarkHelper.getWaterMarkCategoryFilePath("1"), "config.json").exists());
		// No watermark.zip is left in the app's external files directory after unpacking.
		assertFalse(new File(app().getExternalFilesDir(null), "watermark.zip").exists());
		assertTrue(pref("PREFERENC_COLLAGE_JSON").contains("content"));
		assertFalse(SharedPreferencesHelper.readBooleanValue(app(), "PREFERENC_USER_IS_LOGIN", true));

		// five pictures; "go" on the last one only
		ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
		assertEquals(5, pager.getAdapter().getCount());
		pager.setCurrentItem(4);
		shadowOf(Looper.getMainLooper()).idle();
		List<View> go = new ArrayList<>();
		// Only visible buttons are kept, and exactly one remains on the last picture.
		for (View button : find(pager, Button.class))
			if (button.getVisibility() == View.VISIBLE) go.add(button);
		assertEquals(1, go.size());
		go.get(0).performClick();
		started(intro, MainActivity.class);

		// This version's start has already run, so the intro finishes at once and starts main.
		CircleSwitchActivity again = open(CircleSwitchActivity.class, new Intent(app(), CircleSwitchActivity.class));
		started(again, MainActivity.class);
		assertTrue(again.isFinishing());
		// With the stored version code reset to 0, the intro stays open again.
		SharedPreferencesHelper.saveIntValue(app(), "PREFERENC_VERSION_CODE", 0); // a new version was installed
		CircleSwitchActivity upgraded = open(CircleSwitchActivity.class, new Intent(app(), CircleSwitchActivity.class));
		assertFalse(upgraded.isFinishing());
	}

	@Test
	public void jumpingBeforeThePacksAreInWaitsForThem() {
		List<Runnable> held = new ArrayList<>();
		// Queued AsyncTask work is held instead of run, so the data task is still pending when
		// jump is pressed.
		ShadowPausedAsyncTask.overrideExecutor((Executor) held::add);
		try {
			CircleSwitchActivity intro = open(CircleSwitchActivity.class, new Intent(app(), CircleSwitchActivity.class));
			click(intro, R.id.btn_circlesswitch_jump);
			assertNull(shadowOf(intro).getNextStartedActivity());
			// While it waits, jump shows the progress dialog instead of starting main.
			assertTrue(intro.progressDialog.isShowing());
			// Runs the held work, then idles the main looper so that the task's completion is
			// delivered there.
			held.forEach(Runnable::run);
			shadowOf(Looper.getMainLooper()).idle();
			started(intro, MainActivity.class);
			assertFalse(intro.progressDialog.isShowing());
			assertEquals(2, rows("watermark_configinfo"));
		} finally {
			// Restores the normal executor so that later tests do not hold tasks.
			ShadowPausedAsyncTask.reset();
		}
	}

	@Test
	public void introFromAboutKeepsTheUserSignedInAndHidesGo() {
		startToMain();
		// The first run cleared the flag, so it is set again; the intro opened from About must
		// keep it.
		SharedPreferencesHelper.saveBooleanValue(app(), "PREFERENC_USER_IS_LOGIN", true);
		Activity about = open(AboutActivity.class, new Intent(app(), AboutActivity.class));
		// The About entry is found by its label because it has no id to click.
		for (View view : find(about.getWindow().getDecorView(), TextView.class))
			if ("功能介绍".contentEquals(((TextView) view).getText())) view.performClick();
		CircleSwitchActivity intro = next(about, CircleSwitchActivity.class);
		assertFalse(intro.isFinishing());
		ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
		pager.setCurrentItem(4);
		shadowOf(Looper.getMainLooper()).idle();
		// Every go button stays hidden, even on the last picture.
		for (View go : find(pager, Button.class))
			assertEquals(View.GONE, go.getVisibility());
		assertTrue(SharedPreferencesHelper.readBooleanValue(app(), "PREFERENC_USER_IS_LOGIN", false));
	}

	// ---------------------------------------------------------------- main screen

	@Test
	public void mainScreenSavesTheServersBackgroundAndShowsItNextTime() {
		// The server offers a new background, and the client stores the name of its large variant.
		String background = server.getState().newBackground();
		startToMain();
		// For example, a name ending background.png is expected back as background_large.png.
		String large = background.replace(".png", "_large.png");
		waitFor(() -> large.equals(pref("backgroundImg")));
		assertTrue(new File(WaterMarkHelper.getWaterMarkFilePath(), "background.png").exists());
		ImageView shown = (ImageView) open(MainActivity.class, new Intent(app(), MainActivity.class))
				.findViewById(R.id.img_main_background);
		// The new main screen shows the saved file as a bitmap drawable, with no resource id (-1).
		assertEquals(-1, shadowOf(shown.getDrawable()).getCreatedFromResId());
		assertTrue(shown.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void forcedUpdateDownloadsThePackageAndStartsItsInstall() {
		server.getState().setForcedUpdate(true);
		MainActivity main = startToMain();
		// Main starts the update screen only after its check returns, hence the wait.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		FourceUpDateActivity update = open(FourceUpDateActivity.class, started(main, FourceUpDateActivity.class));
		update.onBackPressed();
		assertFalse("back is disabled", update.isFinishing());
		// a failed download can be tried again
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		click(update, R.id.btn_confirmdown);
		View button = update.findViewById(R.id.btn_confirmdown);
		// The button becomes clickable again once the failed download ends, showing the retry
		// text.
		waitFor(button::isClickable);
		assertEquals("重新下载", ((TextView) button).getText().toString());
		System.setProperty("http.proxyPort", port);
		// The retry uses the real port and succeeds.
		click(update, R.id.btn_confirmdown);
		waitFor(() -> shadowOf(update).peekNextStartedActivity() != null);
		Intent install = shadowOf(update).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at a non-empty downloaded file.
		assertTrue(new File(install.getData().getPath()).length() > 0);
		assertEquals("下载完成", ((TextView) update.findViewById(R.id.btn_confirmdown)).getText().toString());
	}

	@Test
	public void redDotShowsForANewActivityUntilItIsOpened() {
		MainActivity main = startToMain();
		View dot = main.findViewById(R.id.img_main_redpoint);
		// The dot appears once main knows of an activity that has not been opened yet.
		waitFor(() -> dot.getVisibility() == View.VISIBLE);
		click(main, R.id.img_main_recommend);
		started(main, ActivityActivity.class);
		// Opening the list hides the dot at once.
		assertEquals(View.GONE, dot.getVisibility());

		MainActivity later = open(MainActivity.class, new Intent(app(), MainActivity.class));
		// Waits for the activity data so that the dot has been decided before it is checked.
		waitFor(() -> later.activityData != null);
		assertEquals(View.GONE, later.findViewById(R.id.img_main_redpoint).getVisibility());
		// A newly added activity brings the dot back on the next main screen.
		server.getState().addActivity(0, "新活动", 0);
		MainActivity newer = open(MainActivity.class, new Intent(app(), MainActivity.class));
		waitFor(() -> newer.findViewById(R.id.img_main_redpoint).getVisibility() == View.VISIBLE);
	}

	@Test
	public void mainButtonsOpenTheirScreens() {
		MainActivity main = startToMain();
		click(main, R.id.img_main_takephoto);
		// Take photo opens the category list with fromWaterMarkOrMe set to 1.
		assertEquals(1, started(main, CategoryPhotoListActivity.class).getIntExtra("fromWaterMarkOrMe", 0));
		click(main, R.id.img_main_square);
		started(main, SquareNewActivity.class);
		click(main, R.id.img_main_source);
		started(main, SourceLibarayActivity.class);
		click(main, R.id.img_main_me);
		started(main, MyAccountActivity.class);
		// With the login flag set, the me button opens the home page with PAGESOURCE 0 instead of
		// the account screen.
		SharedPreferencesHelper.saveBooleanValue(app(), "PREFERENC_USER_IS_LOGIN", true);
		click(main, R.id.img_main_me);
		assertEquals(0, started(main, HomePageActivity.class).getExtras().get("PAGESOURCE"));
	}

	@Test
	public void recommendWithoutActivitiesToastsOrOpensTheEmptyList() {
		// Offline, main knows no activities, so recommend only toasts.
		offline();
		MainActivity main = startToMain();
		click(main, R.id.img_main_recommend);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(ShadowToast.showedCustomToast("不好意思哦.cos酱正在努力策划活动.", R.id.toast_text));

		// Points requests back at the stub server.
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// The server returns an empty list. Once that reply is saved, recommend opens the list
		// screen even though it is empty.
		server.getState().clearActivities();
		MainActivity empty = open(MainActivity.class, new Intent(app(), MainActivity.class));
		waitFor(() -> !pref("main_activity_history").isEmpty());
		click(empty, R.id.img_main_recommend);
		started(empty, ActivityActivity.class);
	}

	// ---------------------------------------------------------------- activities

	@Test
	public void activityListOpensEachTypeAndRefreshes() {
		MainActivity main = startToMain();
		// The saved activity history is waited for before recommend is tapped.
		waitFor(() -> !pref("main_activity_history").isEmpty());
		click(main, R.id.img_main_recommend);
		ActivityActivity list = next(main, ActivityActivity.class);
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.list_homepage_activity)).getRefreshableView();
		waitFor(() -> rows.getAdapter().getCount() == 4); // header row + 3
		// Measured and laid out by hand: without a layout pass the ListView has no row children
		// for showsText to search.
		rows.measure(0, 0);
		rows.layout(0, 0, 1080, 4000);
		assertTrue(showsText(rows, "拍照大赛"));
		// The tag activity's row shows its name formatted by this string resource.
		assertTrue(showsText(rows, list.getString(R.string.text_display_tagname, "夏日祭")));

		// Row positions start at 1 because row 0 is the header.
		shadowOf(rows).performItemClick(1); // newest: type 0, a web page
		ActivityData page = (ActivityData) started(list, WebActivity.class).getSerializableExtra("activityData");
		assertEquals("拍照大赛", page.title);
		shadowOf(rows).performItemClick(2); // type 2, a tag activity
		assertEquals("夏日祭", ((ActivityData) started(list, ActivityTagActivity.class)
				.getSerializableExtra("activityData")).title);
		shadowOf(rows).performItemClick(3); // type 1, a sticker pack
		Intent pack = started(list, SourceLibarayWaterMarkDetailActivity.class);
		assertTrue(pack.getBooleanExtra("isFromRecommend", false));
		// The sticker pack row passes isFromRecommend and the pack's category id.
		assertEquals("101", ((WaterMarkConfigInfo.WaterMarkCategoryInfo) pack.getSerializableExtra("waterMarkCategoryInfo")).id);

		server.getState().addActivity(0, "新活动", 0);
		// The pull reloads the list, and the added activity makes five rows including the header.
		pullDown((PullToRefreshListView) list.findViewById(R.id.list_homepage_activity));
		waitFor(() -> rows.getAdapter().getCount() == 5);
	}

	@Test
	public void aFailedRefreshStopsTheSpinner() {
		ActivityActivity list = open(ActivityActivity.class, new Intent(app(), ActivityActivity.class));
		PullToRefreshListView view = (PullToRefreshListView) list.findViewById(R.id.list_homepage_activity);
		waitFor(() -> view.getRefreshableView().getAdapter().getCount() == 4);
		// Goes offline only after the first load, so that only the refresh fails.
		offline();
		pullDown(view);
		// The loading label is shown as soon as the pull ends, and the failure must clear it.
		assertTrue(spinning(view));
		waitFor(() -> !spinning(view));
	}

	@Test
	public void tagActivityShowsItsPictureOrPageAndJoinOpensTheTag() {
		State state = server.getState();
		state.clearActivities();
		// A type 2 activity tied to tag 5 and the only row, so the adapter holds the header plus
		// one.
		state.addActivity(2, "夏日祭", 5);
		ActivityActivity list = open(ActivityActivity.class, new Intent(app(), ActivityActivity.class));
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.list_homepage_activity)).getRefreshableView();
		waitFor(() -> rows.getAdapter().getCount() == 2);
		shadowOf(rows).performItemClick(1);
		ActivityTagActivity topic = open(ActivityTagActivity.class, started(list, ActivityTagActivity.class));
		assertEquals("夏日祭", ((TextView) topic.findViewById(R.id.text_tagactivity_name)).getText().toString());
		// With no page of its own, the topic shows its picture and hides the web view.
		assertEquals(View.VISIBLE, topic.findViewById(R.id.scrollview_imgae).getVisibility());
		assertEquals(View.GONE, topic.findViewById(R.id.web_view).getVisibility());
		click(topic, R.id.btn_jointag);
		// Join passes the topic's tag id and name to the tag page.
		TagEntity tag = (TagEntity) started(topic, SquareTagActivity.class).getSerializableExtra("tagEntity");
		assertEquals(5, tag.id);
		assertEquals("夏日祭", tag.name);

		// with a page of its own it shows that; with neither, it hands over to the tag and closes
		state.clearActivities();
		state.addTagActivity("话题页", 5, true);
		state.addTagActivity("空话题", 5, false);
		pullDown((PullToRefreshListView) list.findViewById(R.id.list_homepage_activity));
		waitFor(() -> rows.getAdapter().getCount() == 3);
		// Rows run newest first, so the topic with a page, added first, sits at position 2.
		shadowOf(rows).performItemClick(2);
		ActivityTagActivity withPage = open(ActivityTagActivity.class, started(list, ActivityTagActivity.class));
		assertTrue(shadowOf((WebView) withPage.findViewById(R.id.web_view)).getLastLoadedUrl().endsWith(".html"));
		assertEquals(View.GONE, withPage.findViewById(R.id.scrollview_imgae).getVisibility());
		shadowOf(rows).performItemClick(1);
		ActivityTagActivity empty = open(ActivityTagActivity.class, started(list, ActivityTagActivity.class));
		assertEquals("空话题", ((TagEntity) started(empty, SquareTagActivity.class).getSerializableExtra("tagEntity")).name);
		// The topic with neither picture nor page opens its tag page and finishes.
		assertTrue(empty.isFinishing());
	}

	@Test
	public void webPageShowsTheActivitySavesItsDownloadsAndBackJustCloses() {
		ActivityActivity list = open(ActivityActivity.class, new Intent(app(), ActivityActivity.class));
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.list_homepage_activity)).getRefreshableView();
		waitFor(() -> rows.getAdapter().getCount() == 4);
		shadowOf(rows).performItemClick(1);
		WebActivity web = open(WebActivity.class, started(list, WebActivity.class));
		assertEquals("拍照大赛", ((TextView) web.findViewById(R.id.text_activityname)).getText().toString());
		WebView page = (WebView) web.findViewById(R.id.web_view);
		// The web page loads the activity's own page.
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/pages/activity-3.html"));

		// a download link on the page: saved on the card and handed to a viewer
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String link = "http://127.0.0.1:" + server.port() + "/app/camera-update.apk";
		// Simulates the page starting a download through the WebView's download listener.
		shadowOf(page).getDownloadListener().onDownloadStart(link, "", "", "", 0);
		waitFor(() -> shadowOf(web).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/vnd.android.package-archive", viewer.getType());
		// The file is saved under the link's file name at the root of external storage.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "camera-update.apk").length() > 0);
		// The back button only closes the page; no other screen starts.
		click(web, R.id.back_btn);
		assertTrue(web.isFinishing());
		assertNull(shadowOf(web).getNextStartedActivity());
	}
}
