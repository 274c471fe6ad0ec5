/*
 * Tests the sticker-pack library end to end in Robolectric: the pack list, downloads and their
 * progress, updates, deletes, retries and resumes, the detail page reached from several places,
 * the downloaded list, DIY stickers, the zip helpers and the title bar. Each test walks from the
 * first-run screen through MainActivity into the library. Button taps start DownloadService, and
 * runStartedService runs it in the test. The outcome is read back through the label and visibility
 * of the pack's cell, the provider's downloadState (5 downloaded, 4 failed), the files under the
 * pack's folder and the requests the stub server logged. cameraPacks gives the set of packs the
 * camera would load.
 */
package com.dorvalor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvalor.camera.db.WaterMarkCategoryInfoProvider;
import com.dorvalor.camera.download.DownloadImageService;
import com.dorvalor.camera.download.DownloadService;
import com.dorvalor.camera.download.ZipUtil;
import com.dorvalor.camera.entity.ActivityData;
import com.dorvalor.camera.entity.MessageData;
import com.dorvalor.camera.entity.UserData;
import com.dorvalor.camera.entity.WaterMarkConfigInfo;
import com.dorvalor.camera.util.FileOperationHelper;
import com.dorvalor.camera.util.WaterMarkHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.jpush.android.api.JPushInterface;

/** The material library: sticker packs, their download, update and delete, the detail page, DIY stickers. */
public class LibraryTest extends AppTest {

	/**
	 * Runs before every test. It mounts external storage so pack files can be written, reports an
	 * active Wi-Fi connection, and registers the pack provider under its authority so
	 * content-resolver queries in the tests reach it.
	 */
	@Before
	public void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		network(ConnectivityManager.TYPE_WIFI);
		Robolectric.setupContentProvider(WaterMarkCategoryInfoProvider.class, "com.dorvalor.camera.watermarkcategoryinfo");
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void network(int type) {
		// Replaces the connectivity shadow's active network with a connected network of the given
		// type, so the app's network check sees Wi-Fi or mobile data as the test needs.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The first run (the intro seeds the bundled packs 1 and 2) up to the main screen. */
	private static MainActivity main() {
		// Waiting for the intro's init task to finish before tapping jump ensures the seeded rows
		// exist before any test queries the provider.
		CircleSwitchActivity intro = open(CircleSwitchActivity.class, new Intent());
		waitFor(() -> intro.initDataTask.getStatus() == AsyncTask.Status.FINISHED);
		click(intro, R.id.btn_circlesswitch_jump);
		return next(intro, MainActivity.class);
	}

	private static SourceLibarayActivity library(MainActivity main) {
		click(main, R.id.img_main_source);
		return next(main, SourceLibarayActivity.class);
	}

	private static SourceLibarayWaterMarkerActivity packs(SourceLibarayActivity library) {
		click(library, R.id.line_watermark);
		SourceLibarayWaterMarkerActivity packs = next(library, SourceLibarayWaterMarkerActivity.class);
		// The list fills in only once the server's reply arrives, so returning before a known pack
		// shows up would leave the tests with an empty list.
		waitFor(() -> cell(packs, "节日") != null);
		return packs;
	}

	private static SourceLibarayWaterMarkerActivity packs() {
		return packs(library(main()));
	}

	/**
	 * Pack name's half of its row in the screen's two-column list (packs or downloaded packs):
	 * {picture, download/update/delete button, progress bar, downloaded badge}, or null when not listed.
	 */
	private static View[] cell(Activity screen, String name) {
		// The downloaded-packs screen uses a different list id, so the screen type picks which
		// list to search.
		ListView list = (ListView) screen.findViewById(screen instanceof SourceLibarayDownloadedActivity
				? R.id.list_sbwatermark_downloaded : R.id.list_sb_watermark);
		// Each inner array lists the ids of one half of a row: container, name text, picture,
		// download button, the downloaded screen's delete button, progress bar and badge. Only
		// indexes 2, 3 or 4, 5 and 6 end up in the result.
		int[][] ids = { { R.id.line_sb_watermark_1, R.id.txt_sb_watermarkname_1, R.id.img_sb_watermark_1, R.id.btn_sb_watermark_1,
				R.id.btn_sbwatermark_downloaddelete_1, R.id.pb_download_1, R.id.img_sbwatermark_downloaded_1 },
				{ R.id.line_sb_watermark_2, R.id.txt_sb_watermarkname_2, R.id.img_sb_watermark_2, R.id.btn_sb_watermark_2,
						R.id.btn_sbwatermark_downloaddelete_2, R.id.pb_download_2, R.id.img_sbwatermark_downloaded_2 } };
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The adapter is asked for a fresh row with no view to reuse, so each call reflects
			// the adapter's current data. This is why the tests call cell again instead of keeping
			// an old array when they wait for a label or a visibility to change.
			View row = list.getAdapter().getView(i, null, list);
			for (int[] half : ids) {
				// A hidden half is skipped, because a row with an odd pack count can leave its
				// second half invisible while that half still holds stale text.
				if (row.findViewById(half[0]).getVisibility() == View.VISIBLE && name.equals(text(row.findViewById(half[1])))) {
					// The pack list's row has the plain button id; the downloaded list's row has
					// only the delete button id, so the second id is the fallback.
					View button = row.findViewById(half[3]) != null ? row.findViewById(half[3]) : row.findViewById(half[4]);
					return new View[] { row.findViewById(half[2]), button, row.findViewById(half[5]), row.findViewById(half[6]) };
				}
			}
		}
		return null;
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static String text(Activity screen, int id) {
		return text(screen.findViewById(id));
	}

	/** Runs the download the app asked for, as the system runs the started service. */
	private static void runStartedService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull("no service started", intent);
		assertEquals("com.dorvalor.camera.add.task", intent.getAction());
		// Builds the service with the app's intent and calls onStartCommand directly with flags 0
		// and start id 1, so the download the tap asked for runs under the test's control.
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
	}

	/** The pack's downloadState, -1 when it has no row. */
	private static int state(String id) {
		try (Cursor c = app().getContentResolver().query(WaterMarkCategoryInfoProvider.contentUri, null, "id=?",
				new String[] { id }, null)) {
			// Reads the row for the pack id and returns -1 when there is none, so a pack the list
			// never stored can be told apart from one in any download state.
			return c.moveToFirst() ? c.getInt(c.getColumnIndex("downloadState")) : -1;
		}
	}

	/** The pack ids the camera and the editor load (their loader's query). */
	private static HashSet<String> cameraPacks() {
		HashSet<String> ids = new HashSet<>();
		try (Cursor c = app().getContentResolver().query(WaterMarkCategoryInfoProvider.contentUri, null,
				"isDefault=? or downloadState=? ", new String[] { "1", "5" }, "downloadTime desc")) {
			while (c.moveToNext()) {
				ids.add(c.getString(c.getColumnIndex("id")));
			}
		}
		return ids;
	}

	private static HashSet<String> set(String... ids) {
		return new HashSet<>(Arrays.asList(ids));
	}

	private static File packFile(String id, String name) {
		return new File(WaterMarkHelper.getWaterMarkCategoryFilePath(id) + name);
	}

	private static void download(SourceLibarayWaterMarkerActivity packs, String name, String id) {
		cell(packs, name)[1].performClick();
		runStartedService();
		// Tap, run the service, then wait for state 5. Callers then wait separately for the cell's
		// label, because the list refreshes on its own schedule.
		waitFor(() -> state(id) == 5);
	}

	private List<String> zipsServed() {
		List<String> zips = new ArrayList<>();
		// Keeps only the zip requests from the server's log, each recorded as status code plus
		// path. This lets the tests tell a full download (200) from a ranged resume (206).
		for (String file : server.getState().served()) {
			if (file.endsWith(".zip"))
				zips.add(file);
		}
		return zips;
	}

	/** Taps the row of a pull-to-refresh list whose item passes the test. */
	private static void tapRow(Activity screen, int listId, Predicate<Object> which) {
		ListView list = ((PullToRefreshListView) screen.findViewById(listId)).getRefreshableView();
		// A count above 1 is taken to mean the reply has arrived and the list holds more than its
		// first item.
		waitFor(() -> list.getAdapter().getCount() > 1);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items that are null, which a header slot can be, are skipped before the predicate
			// casts them.
			if (list.getAdapter().getItem(i) != null && which.test(list.getAdapter().getItem(i))) {
				// performItemClick with a null view goes through the list's item-click listener as
				// a tap on that position would.
				list.performItemClick(null, i, i);
				return;
			}
		}
		fail("no such row");
	}

	private static String toast() {
		// The app shows its own toast layout, so the text is read from the toast's toast_text view
		// and not from the shadow's plain text.
		return text(ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text));
	}

	@Test
	public void browseListsTheServerPacksWhileTheBundledOnesAreInTheCamera() {
		SourceLibarayWaterMarkerActivity packs = packs();
		View[] summer = cell(packs, "夏日");
		// The label a pack shows before it is downloaded; its badge (index 3) stays hidden.
		assertEquals("下 载", text(summer[1]));
		assertEquals(View.GONE, summer[3].getVisibility());
		// Size text is the pack size in KiB with one decimal. For example, 4300 bytes gives 4300 /
		// 1024.0 = 4.199…, which prints as 4.2K after the count of four materials.
		assertEquals(String.format("4个素材 %.1fK", server.getState().pack(101).size / 1024.0),
				text(((ViewGroup) summer[1].getParent()).getChildAt(0))); // count and size
		assertNotNull(cell(packs, "萌宠"));
		// The bundled pack is not offered in the server list, and browsing alone leaves the camera
		// with only packs 1 and 2.
		assertNull(cell(packs, "萌萌哒"));
		assertEquals(set("1", "2"), cameraPacks());
	}

	@Test
	public void browseWithoutTheServerOffersRetry() {
		SourceLibarayActivity library = library(main());
		// Pointing the HTTP proxy port at 1, where nothing listens, makes the pack list request
		// fail. Setting it back to the stub server's port before the retry lets the second request
		// succeed.
		System.setProperty("http.proxyPort", "1");
		click(library, R.id.line_watermark);
		SourceLibarayWaterMarkerActivity packs = next(library, SourceLibarayWaterMarkerActivity.class);
		waitFor(() -> packs.findViewById(R.id.retry_container).getVisibility() == View.VISIBLE);
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		click(packs, R.id.retry_btn);
		waitFor(() -> cell(packs, "夏日") != null);
		assertEquals(View.GONE, packs.findViewById(R.id.retry_container).getVisibility());
	}

	@Test
	public void downloadShowsProgressThenTheCameraAndEditorFindThePack() {
		SourceLibarayWaterMarkerActivity packs = packs();
		// While the test holds the server state's lock, the zip is not served. That keeps the cell
		// in its downloading state long enough to see the progress bar shown and the button
		// hidden.
		synchronized (server.getState()) { // the zip is held back: the download is under way
			cell(packs, "夏日")[1].performClick();
			runStartedService();
			waitFor(() -> cell(packs, "夏日")[2].getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, cell(packs, "夏日")[1].getVisibility());
		}
		// Leaving the block releases the zip, so the download can finish and reach state 5.
		waitFor(() -> state("101") == 5);
		waitFor(() -> cell(packs, "夏日")[3].getVisibility() == View.VISIBLE);
		assertEquals("删 除", text(cell(packs, "夏日")[1]));
		assertTrue(packFile("101", "config.json").exists() && packFile("101", "m4.png").exists());
		assertEquals(set("1", "2", "101"), cameraPacks());
		// The server counts exactly one download of the pack, so the progress polling did not
		// fetch the zip again.
		assertEquals(1, server.getState().pack(101).downloads);
	}

	@Test
	public void updateDownloadsTheNewVersion() {
		SourceLibarayActivity library = library(main());
		SourceLibarayWaterMarkerActivity packs = packs(library);
		download(packs, "夏日", "101");
		// The server now offers a newer version. Reopening the pack list compares it with the
		// stored one, and only the downloaded pack shows the update label while keeping its badge.
		server.getState().updatePack(101);
		SourceLibarayWaterMarkerActivity again = packs(library);
		waitFor(() -> "更 新".equals(text(cell(again, "夏日")[1])));
		assertEquals(View.VISIBLE, cell(again, "夏日")[3].getVisibility());
		assertEquals("下 载", text(cell(again, "萌宠")[1]));
		download(again, "夏日", "101");
		waitFor(() -> "删 除".equals(text(cell(again, "夏日")[1])));
		// Two zip requests, one per version, both full (200), show that the update fetched the new
		// file and did not reuse the old one.
		assertEquals(Arrays.asList("200 /packs/sticker_101_v1.zip", "200 /packs/sticker_101_v2.zip"), zipsServed());
	}

	@Test
	public void deleteTakesThePackOutOfTheCameraAndEditor() {
		SourceLibarayWaterMarkerActivity packs = packs();
		download(packs, "夏日", "101");
		waitFor(() -> "删 除".equals(text(cell(packs, "夏日")[1])));
		cell(packs, "夏日")[1].performClick();
		waitFor(() -> "下 载".equals(text(cell(packs, "夏日")[1])));
		assertEquals(View.GONE, cell(packs, "夏日")[3].getVisibility());
		// An empty name gives the pack's folder itself, so this checks that the whole folder was
		// removed.
		assertFalse(packFile("101", "").exists());
		assertEquals(set("1", "2"), cameraPacks());
	}

	@Test
	public void mobileDataDownloadsFollowTheAccountSwitch() {
		MainActivity main = main();
		SourceLibarayWaterMarkerActivity packs = packs(library(main));
		network(ConnectivityManager.TYPE_MOBILE);
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		// Mobile active and Wi-Fi disabled: the tap is refused with a toast before any service
		// starts.
		wifi.setWifiEnabled(false);
		cell(packs, "夏日")[1].performClick();
		assertEquals("当前网络不在wifi环境,您可以在设置界面允许非WIFI下载.", toast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// Wi-Fi on but not the network in use: the download itself stops (101) while the switch is off.
		wifi.setWifiEnabled(true);
		cell(packs, "夏日")[1].performClick();
		// This time the service does start, but the download itself ends as failed (4) and the
		// cell offers retry.
		runStartedService();
		waitFor(() -> state("101") == 4);
		waitFor(() -> "重 试".equals(text(cell(packs, "夏日")[1])));
		click(main, R.id.img_main_me);
		MyAccountActivity account = next(main, MyAccountActivity.class);
		// The account screen's switch allows downloads off Wi-Fi. After it, the same pack
		// downloads to state 5 over mobile data.
		click(account, R.id.btn_mmcc_set);
		download(packs, "夏日", "101");
	}

	@Test
	public void aDownloadThatCannotReachTheServerFailsWithRetry() {
		SourceLibarayWaterMarkerActivity packs = packs();
		// With the proxy port at 1, the download's connection fails. The row ends failed, a
		// network-error toast is shown and the camera set is unchanged.
		System.setProperty("http.proxyPort", "1");
		cell(packs, "夏日")[1].performClick();
		runStartedService();
		waitFor(() -> state("101") == 4);
		waitFor(() -> "重 试".equals(text(cell(packs, "夏日")[1])));
		assertEquals("下载失败，网络错误!!!", ShadowToast.getTextOfLatestToast());
		assertEquals(set("1", "2"), cameraPacks());
	}

	/** The zip that the server hands out for pack 101 (夏日). */
	private byte[] pack101Zip() throws Exception {
		// Fetching the zip here is itself logged by the server, which is why the resume test
		// expects a 200 before its 206.
		try (InputStream in = new URL(server.getState().pack(101).link).openStream()) {
			return in.readAllBytes();
		}
	}

	/** A download of pack 101 that broke off half-way: half of zip on disk, the row failed (4) at that size. */
	private static void brokenOffHalfWay(SourceLibarayWaterMarkerActivity packs, byte[] zip) throws Exception {
		// The partial file goes where the download service keeps unfinished zips, named by pack
		// id, so the service finds it on retry.
		File part = new File(WaterMarkHelper.getWaterMarkUnzipFilePath() + "101");
		part.getParentFile().mkdirs();
		// For example, a 1001-byte zip leaves 500 bytes on disk with currentSize 500. The stored
		// size and the file length must agree for a resume to start from that point.
		Files.write(part.toPath(), Arrays.copyOf(zip, zip.length / 2));
		ContentValues failed = new ContentValues();
		failed.put("downloadState", 4);
		failed.put("currentSize", zip.length / 2);
		app().getContentResolver().update(WaterMarkCategoryInfoProvider.contentUri, failed, "id=?", new String[] { "101" });
		waitFor(() -> "重 试".equals(text(cell(packs, "夏日")[1])));
	}

	@Test
	public void retryResumesFromTheBytesOnDiskWithRange() throws Exception {
		SourceLibarayWaterMarkerActivity packs = packs();
		byte[] zip = pack101Zip();
		brokenOffHalfWay(packs, zip);
		synchronized (server.getState()) {
			cell(packs, "夏日")[1].performClick();
			runStartedService();
			waitFor(() -> cell(packs, "夏日")[2].getVisibility() == View.VISIBLE);
			// Right after the resume starts, progress equals the bytes already on disk as a
			// percentage. For a 1001-byte zip, 500 * 100 / 1001 = 49, with a tolerance of 1 for
			// rounding.
			assertEquals(zip.length / 2 * 100 / zip.length, ((ProgressBar) cell(packs, "夏日")[2]).getProgress(), 1);
		}
		waitFor(() -> state("101") == 5);
		// The second request is a 206 for the same path, so the retry asked only for the remaining
		// bytes with a Range header and the unzip of the joined file still succeeded.
		assertEquals(Arrays.asList("200 /packs/sticker_101_v1.zip", "206 /packs/sticker_101_v1.zip"), zipsServed());
		assertTrue(packFile("101", "config.json").exists() && packFile("101", "m4.png").exists());
	}

	@Test
	public void detailPageDownloadsThePack() {
		SourceLibarayWaterMarkerActivity packs = packs();
		// Index 0 is the picture; tapping it opens the detail page instead of downloading.
		cell(packs, "节日")[0].performClick();
		SourceLibarayWaterMarkDetailActivity detail = next(packs, SourceLibarayWaterMarkDetailActivity.class);
		waitFor(() -> ((ListView) detail.findViewById(R.id.list_watermarkdetail)).getAdapter().getCount() == 1);
		assertEquals("节日", text(detail, R.id.txt_watermark_name));
		assertEquals("节日祝福贴纸", text(detail, R.id.txt_watermarkdetail_description));
		assertEquals("下 载", text(detail, R.id.btn_download));
		click(detail, R.id.btn_download);
		// The label changes as soon as the button is tapped, before the service runs.
		assertEquals("正在下载", text(detail, R.id.btn_download));
		runStartedService();
		waitFor(() -> state("103") == 5);
		waitFor(() -> "删 除".equals(text(detail, R.id.btn_download)));
	}

	/** An activity opens a pack by id before the list ever stored it: the download still reaches the camera. */
	@Test
	public void detailFromAnActivityDownloadsAPackTheListNeverShowed() {
		MainActivity main = main();
		// The main screen ignores the button until its activities reply has arrived, so the tap is
		// repeated until an activity start is queued.
		waitFor(() -> { // the button opens the activities once the main screen has their reply
			main.findViewById(R.id.img_main_recommend).performClick();
			return shadowOf(main).peekNextStartedActivity() != null;
		});
		ActivityActivity activities = next(main, ActivityActivity.class);
		// Type 1 marks an activity entry that links to a sticker pack.
		tapRow(activities, R.id.list_homepage_activity, item -> ((ActivityData) item).type == 1);
		SourceLibarayWaterMarkDetailActivity detail = next(activities, SourceLibarayWaterMarkDetailActivity.class);
		waitFor(() -> "夏日".equals(text(detail, R.id.txt_watermark_name)));
		click(detail, R.id.btn_download);
		runStartedService();
		waitFor(() -> state("101") == 5);
		assertEquals(set("1", "2", "101"), cameraPacks());
		waitFor(() -> "删 除".equals(text(detail, R.id.btn_download)));
	}

	/** A push and a system message open a pack by id alone: a downloaded pack shows as downloaded. */
	@Test
	public void detailFromAPushOrAMessageKnowsADownloadedPack() {
		download(packs(), "夏日", "101");
		// Simulates opening a push whose payload names cos_type 1 and the pack id. Idling the main
		// looper lets the app handle it and queue the detail activity.
		JPushInterface.deliverNotificationOpened(app(), "{\"cos_type\":\"1\",\"target_id\":\"101\"}");
		shadowOf(Looper.getMainLooper()).idle();
		Intent pushed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SourceLibarayWaterMarkDetailActivity.class.getName(), pushed.getComponent().getClassName());
		SourceLibarayWaterMarkDetailActivity detail = open(SourceLibarayWaterMarkDetailActivity.class, pushed);
		assertEquals("夏日", text(detail, R.id.txt_watermark_name));
		assertEquals("删 除", text(detail, R.id.btn_download));
		// The detail page built from the id alone still finds the pack's single preview item and
		// knows it is downloaded.
		assertEquals(1, ((ListView) detail.findViewById(R.id.list_watermarkdetail)).getAdapter().getCount());

		UserData me = new UserData();
		me.id = 1;
		// Extras for the system message box, with the logged-in user id 1.
		MyMessageSystemNotificationActivity box = open(MyMessageSystemNotificationActivity.class,
				new Intent().putExtra("pagesource", 1).putExtra("userData", me));
		tapRow(box, R.id.list_my_message_notification, item -> "1".equals(((MessageData) item).cosType));
		SourceLibarayWaterMarkDetailActivity fromMessage = next(box, SourceLibarayWaterMarkDetailActivity.class);
		assertEquals("删 除", text(fromMessage, R.id.btn_download));
	}

	@Test
	public void downloadedListShowsDownloadedPacksDeletesAndOpensThem() {
		SourceLibarayWaterMarkerActivity packs = packs();
		download(packs, "夏日", "101");
		download(packs, "萌宠", "102");
		click(packs, R.id.btn_alreadydownload);
		SourceLibarayDownloadedActivity downloaded = next(packs, SourceLibarayDownloadedActivity.class);
		waitFor(() -> cell(downloaded, "萌宠") != null && cell(downloaded, "夏日") != null);
		assertNull(cell(downloaded, "节日"));
		// In the downloaded list, the button is the delete button. Deleting removes the pack's
		// cell, its folder and its camera entry, while the other downloaded pack stays.
		cell(downloaded, "萌宠")[1].performClick();
		waitFor(() -> cell(downloaded, "萌宠") == null);
		assertFalse(packFile("102", "").exists());
		assertEquals(set("1", "2", "101"), cameraPacks());
		cell(downloaded, "夏日")[0].performClick();
		SourceLibarayWaterMarkDetailActivity detail = next(downloaded, SourceLibarayWaterMarkDetailActivity.class);
		assertEquals("删 除", text(detail, R.id.btn_download));
	}

	/** DIY stickers as the editor saves them (PhotoEditorTestActivity.saveDiyWatermark). */
	private static void diyStickers(int count) throws Exception {
		File dir = packFile("diy", "");
		dir.mkdirs();
		JSONArray list = new JSONArray();
		for (int n = 0; n < count; n++) {
			// Each sticker is a one-byte file named diy_n.png with id n. With count 5, the files
			// are diy_0 to diy_4 and the ids are 0 to 4.
			Files.write(new File(dir, "diy_" + n + ".png").toPath(), new byte[] { 1 });
			list.put(new JSONObject().put("picSmall", "diy_" + n + ".png").put("pic", "diy_" + n + ".png").put("id", n)
					.put("targetId", "diy"));
		}
		Files.write(new File(dir, "config.json").toPath(),
				new JSONObject().put("id", "diy").put("name", "DIY").put("materialList", list).toString().getBytes());
		WaterMarkConfigInfo.WaterMarkCategoryInfo diy = new WaterMarkConfigInfo.WaterMarkCategoryInfo();
		diy.id = "diy";
		diy.name = "DIY";
		diy.isDefault = 1;
		// The DIY pack is stored as a default pack, so it needs no download state to be loaded.
		WaterMarkConfigInfo.saveWaterMarkCategoryInfo(app(), diy, new ContentValues());
	}

	/** Presses a view for a long press and lifts the finger, as on the screen. */
	private static void longPress(View view) {
		long down = SystemClock.uptimeMillis();
		// The touch is held at (2, 2) inside the view. Advancing the main looper 100 ms past the
		// long-press timeout lets the long-press callback fire before the finger lifts.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 2, 2, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 2, 2, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void diyStickersSelectSeveralAndDeleteThem() throws Exception {
		SourceLibarayActivity library = library(main());
		diyStickers(5);
		click(library, R.id.line_diy);
		SourceLibarayDIYActivity diy = next(library, SourceLibarayDIYActivity.class);
		ListView grid = (ListView) diy.findViewById(R.id.list_diyphotos);
		// Five stickers fill two grid rows of three slots: three in the first row and two in the
		// second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(2, grid.getChildCount());
		assertEquals(View.GONE, diy.findViewById(R.id.btn_delete_diy).getVisibility());
		// A long press on the first sticker enters select mode, which shows the delete button and
		// selects that sticker.
		longPress(grid.getChildAt(0).findViewById(R.id.photo_list_item1_view));
		assertEquals(View.VISIBLE, diy.findViewById(R.id.btn_delete_diy).getVisibility());
		// In select mode a tap on the third slot of row one adds sticker id 2, so ids 0 and 2 are
		// selected and id 1 is not.
		grid.getChildAt(0).findViewById(R.id.photo_list_item3_view).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(((CheckBox) grid.getChildAt(0).findViewById(R.id.img_select_cb_1)).isChecked());
		assertTrue(((CheckBox) grid.getChildAt(0).findViewById(R.id.img_select_cb_3)).isChecked());
		assertFalse(((CheckBox) grid.getChildAt(0).findViewById(R.id.img_select_cb_2)).isChecked());
		click(diy, R.id.btn_delete_diy);
		// The editor reads the pack back from watermark/sticker_diy, the folder packFile("diy",
		// "") points to.
		JSONArray left = new JSONObject(FileOperationHelper.readJsonFile("watermark/sticker_diy", "config.json"))
				.getJSONArray("materialList");
		// Removing ids 0 and 2 from 0 to 4 leaves 1, 3 and 4 in their original order.
		assertEquals("[1,3,4]", Arrays.toString(new int[] { left.getJSONObject(0).getInt("id"),
				left.getJSONObject(1).getInt("id"), left.getJSONObject(2).getInt("id") }).replace(" ", ""));
		assertEquals(3, left.length());
		assertFalse(packFile("diy", "diy_0.png").exists() || packFile("diy", "diy_2.png").exists());
		assertTrue(packFile("diy", "diy_1.png").exists());
		// Three stickers left fit in one grid row, and leaving select mode hides the delete button
		// again.
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(View.GONE, diy.findViewById(R.id.btn_delete_diy).getVisibility());
	}

	/**
	 * A zip with folder entries (as most zip tools write) unpacks its files instead of stopping at a
	 * folder; read as a stream, files in folders that have no entries of their own unpack too.
	 */
	@Test
	public void packZipsWithOrWithoutFolderEntriesUnpackTheirFiles() throws Exception {
		File zip = new File(app().getCacheDir(), "pack.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// A folder entry with no data comes first, as zip tools write it. Unpacking must
			// create the folder and go on to the file entry that follows.
			out.putNextEntry(new ZipEntry("sticker_7/"));
			out.putNextEntry(new ZipEntry("sticker_7/config.json"));
			out.write("{}".getBytes());
		}
		File watermark = new File(app().getCacheDir(), "watermark");
		ZipUtil.unzip(zip, watermark);
		assertTrue(new File(watermark, "sticker_7/config.json").isFile());

		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// No entries exist for sticker_8 or images. The stream-based unzip must create both
			// parent folders itself.
			out.putNextEntry(new ZipEntry("sticker_8/images/m1.png"));
			out.write(new byte[] { 1, 2, 3 });
		}
		try (InputStream in = new FileInputStream(zip)) {
			ZipUtil.unzip(in, watermark);
		}
		assertEquals(3, new File(watermark, "sticker_8/images/m1.png").length());
	}

	/** A pack whose archive is damaged on disk ends as a failed download with retry, not as a finished one. */
	@Test
	public void aDamagedPackArchiveFailsWithRetry() throws Exception {
		SourceLibarayWaterMarkerActivity packs = packs();
		byte[] zip = pack101Zip();
		// its first entry's data marked with a block type that does not exist
		int data = 30 + (zip[26] & 0xff) + (zip[28] & 0xff);
		// Setting bits 1 and 2 of the first deflate byte makes the block type 3, which deflate
		// reserves, so inflating fails. The half written to disk keeps this byte, since it sits
		// near the front of the file.
		zip[data] |= 0x06;
		brokenOffHalfWay(packs, zip);
		synchronized (server.getState()) {
			cell(packs, "夏日")[1].performClick();
			runStartedService();
			waitFor(() -> cell(packs, "夏日")[2].getVisibility() == View.VISIBLE);
		}
		// Waiting for either end state and then requiring 4 reports a wrong success clearly
		// instead of timing out.
		waitFor(() -> state("101") == 4 || state("101") == 5);
		assertEquals(4, state("101"));
		waitFor(() -> "重 试".equals(text(cell(packs, "夏日")[1])));
		assertEquals(set("1", "2"), cameraPacks());
	}

	/** Zipping a file that is not there, or an image download that cannot reach the server, throws to the caller. */
	@Test
	public void zipAndImageDownloadErrorsReachTheCaller() {
		File missing = new File(app().getCacheDir(), "missing.png");
		// Zipping a missing file must throw an IOException instead of writing an empty zip.
		assertThrows(IOException.class, () -> ZipUtil.zip(missing, new File(app().getCacheDir(), "out.zip")));
		System.setProperty("http.proxyPort", "1");
		DownloadImageService service = Robolectric.setupService(DownloadImageService.class);
		// With the proxy port at 1, the direct image download cannot connect and the IOException
		// reaches the caller.
		assertThrows(IOException.class, () -> service.downloadFile(server.getState().pack(101).link, missing.getPath()));
	}

	/** The screen's title bar shows whole below the status bar's tint, which lies over the window's top. */
	@Test
	public void titleBarBelowTheStatusBarTint() {
		SourceLibarayActivity library = library(main());
		ViewGroup decor = (ViewGroup) library.getWindow().getDecorView();
		// The tint view is taken to be the decor's last child, laid over the top of the window.
		View tint = decor.getChildAt(decor.getChildCount() - 1);
		int[] titleBar = new int[2];
		((View) library.findViewById(R.id.back_btn).getParent()).getLocationOnScreen(titleBar);
		assertTrue(tint.getHeight() > 0);
		// The title bar's top on screen must equal the tint's bottom, so the tint covers none of
		// it.
		assertEquals(tint.getBottom(), titleBar[1]);
	}
}
