/*
 * Drives the photo list and the camera screens end to end. Each test reaches them through
 * photoList (intro, then main screen, then list) and camera (which also raises the preview
 * surface), acts on views, and checks the result by pixel counts, database rows or the stub
 * server's state. The JpegCamera shadow hands the static jpeg bytes to the app on every shutter
 * press and records the flash mode and the pending autofocus callback in static fields. device()
 * resets those fields, the Media provider's rows and the camera infos before each test. A test
 * must set jpeg before shooting and call cameras() whenever a camera should exist.
 */
package com.dorvalor.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvalor.camera.camera.utils.CameraView;
import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.entity.WaterMarkConfigInfo;
import com.dorvalor.camera.util.WaterMarkHelper;
import com.dorvalor.camera.view.editor.WaterMarkView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * The photo list and the camera, each reached from the main screen's take-photo button on
 * the first run (the intro seeds the bundled sticker packs). The camera is Robolectric's, handing
 * over real JPEG bytes; the photos are files the test puts in the media store. Photos are checked
 * by their pixels (native graphics), which needs --add-opens=java.base/java.io=ALL-UNNAMED.
 */
@Config(shadows = CameraTest.JpegCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest extends AppTest {

	/**
	 * ARGB colours; near() compares only the low 24 bits, so alpha never matters in the checks.
	 */
	static final int GREY = 0xff808080, RED = 0xffff0000, BLUE = 0xff0000ff;

	/** The next picture's JPEG; the flash mode and focus callback the camera was last given. */
	static byte[] jpeg;
	/**
	 * Set by takePicture at the moment of the shot and read after shoot(); device() clears it, so
	 * a test that never shoots sees null.
	 */
	static String flashAtShot;
	/**
	 * Held until the test calls onAutoFocus itself, so the app's wait for focus stays open until
	 * then.
	 */
	static Camera.AutoFocusCallback focusing;

	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		@RealObject
		Camera camera;

		/**
		 * Calls only the jpeg callback, synchronously and on the calling thread, skipping shutter
		 * and raw. The flash mode read here is the one in force for this very shot.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpg) {
			flashAtShot = camera.getParameters().getFlashMode();
			jpg.onPictureTaken(jpeg, camera);
		}

		/**
		 * Never calls back; it only keeps the callback for the test to fire.
		 */
		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback callback) {
			focusing = callback;
		}
	}

	/** The device's media store: the images the test put in it, newest first. */
	public static class Media extends ContentProvider {
		/**
		 * Static so every provider instance shares it; device() empties it before each test.
		 */
		static final List<ContentValues> rows = new ArrayList<ContentValues>();

		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the uri, selection, args and sort order: it returns every row, sorted by
		 * date_added descending, and a column a row lacks comes out null. Example: a.jpg at
		 * 1700000000 and b.jpg at 1700090000 come back as b, then a.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			List<ContentValues> sorted = new ArrayList<ContentValues>(rows);
			sorted.sort((a, b) -> Long.compare(b.getAsLong("date_added"), a.getAsLong("date_added")));
			MatrixCursor cursor = new MatrixCursor(projection);
			for (ContentValues row : sorted) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++)
					values[i] = row.get(projection[i]);
				cursor.addRow(values);
			}
			return cursor;
		}

		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// _id is the row's 1-based position after the add, so the first insert gets 1 and the
			// returned uri ends in /1.
			values.put("_id", rows.size());
			return ContentUris.withAppendedId(uri, rows.size());
		}

		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Nothing is ever deleted or updated; both calls report 0 rows changed.
		 */
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void device() {
		Media.rows.clear();
		// Registers the provider under the "media" authority, the authority of MediaStore's
		// content URIs, so the app's image queries and photo()'s inserts land in rows.
		Robolectric.setupContentProvider(Media.class, "media");
		// With no infos left the device reports no cameras, unless the test calls cameras();
		// noCameraShowsToast depends on this.
		ShadowCamera.clearCameraInfo();
		focusing = null;
		flashAtShot = null;
	}

	/** A rear camera mounted at 90 degrees and a front one at 270, as on most phones. */
	static void cameras() {
		// Camera id 0 is the rear one and id 1 the front one.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(1, front);
	}

	/** A w x h picture: its top half in one colour, its bottom half in another. */
	static Bitmap picture(int w, int h, int top, int bottom) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// Fills the whole bitmap with bottom, then overwrites rows 0 to h/2-1 with top. For
		// example, h = 30 gives rows 0 to 14 in top and rows 15 to 29 in bottom; an odd h leaves
		// the extra row in bottom.
		bitmap.eraseColor(bottom);
		for (int y = 0; y < h / 2; y++)
			for (int x = 0; x < w; x++)
				bitmap.setPixel(x, y, top);
		return bitmap;
	}

	static byte[] bytes(Bitmap bitmap, Bitmap.CompressFormat format) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 95 applies to JPEG only; PNG ignores it.
		bitmap.compress(format, 95, out);
		return out.toByteArray();
	}

	/** A photo file in DCIM, put in the media store with its album and date (seconds). */
	static String photo(String name, String bucketId, String bucket, long dateAdded) throws Exception {
		// The same DCIM folder that shots() reads, but these names do not start with IMG_, so
		// seeded photos are never mistaken for shots.
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		dir.mkdirs();
		File file = new File(dir, name);
		Files.write(file.toPath(), bytes(picture(40, 30, GREY, GREY), Bitmap.CompressFormat.JPEG));
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getPath());
		values.put(MediaStore.Images.Media.BUCKET_ID, bucketId);
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
		values.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
		// Goes through the resolver to the Media provider registered in device(), which returns
		// the row with its new _id.
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		return file.getPath();
	}

	/** First run: the intro seeds the bundled packs; the main screen's take-photo button opens the list. */
	static CategoryPhotoListActivity photoList() {
		CircleSwitchActivity intro = open(CircleSwitchActivity.class, new Intent());
		// The intro's task seeds the bundled packs; jumping before it finishes would leave the
		// sticker panel without them.
		waitFor(() -> intro.initDataTask.getStatus() == AsyncTask.Status.FINISHED);
		click(intro, R.id.btn_circlesswitch_jump);
		MainActivity main = next(intro, MainActivity.class);
		click(main, R.id.img_main_takephoto);
		CategoryPhotoListActivity list = next(main, CategoryPhotoListActivity.class);
		// The list must have been opened with fromWaterMarkOrMe = 1; a missing extra reads as 0
		// and fails here.
		assertEquals(1, list.getIntent().getIntExtra("fromWaterMarkOrMe", 0));
		return list;
	}

	static ActivityCamera camera(Activity list) {
		click(list, R.id.btn_take_photo);
		ActivityCamera camera = next(list, ActivityCamera.class);
		// The surface is raised at once, so the preview exists before the test touches the camera.
		surface(camera);
		return camera;
	}

	/** The preview's surface comes up, as the window system reports it. */
	static void surface(ActivityCamera camera) {
		// Idle first, so views the screen adds through posted work are in place. With no
		// SurfaceView (no camera opened) there is nothing to raise.
		shadowOf(Looper.getMainLooper()).idle();
		SurfaceView view = find(camera.findViewById(R.id.container), SurfaceView.class);
		if (view == null)
			return;
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// Every callback gets surfaceCreated before any gets surfaceChanged, with the view's
		// laid-out size.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first, pre-order search that can return the root itself; it returns the first match,
	 * or null when none is found.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Opens the named category in the sticker panel and taps its first icon. */
	static void sticker(ActivityCamera camera, String category) {
		ViewGroup strip = (ViewGroup) camera.findViewById(R.id.mark_cate_contanier);
		// The strip fills up off the main thread, so this waits for it. Every child whose text
		// equals category is clicked; if none match, the selected category stays as it was.
		waitFor(() -> strip.getChildCount() > 0);
		for (int i = 0; i < strip.getChildCount(); i++)
			if (((TextView) strip.getChildAt(i)).getText().toString().equals(category))
				strip.getChildAt(i).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup pager = (ViewGroup) camera.findViewById(R.id.water_mark_scene_view_pager);
		// Taps the first icon on the pager's first page.
		pager.getChildAt(0).findViewById(R.id.water_marker_item_icon_1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static File[] shots() {
		File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
				.listFiles((dir, name) -> name.startsWith("IMG_"));
		return files == null ? new File[0] : files;
	}

	/** Presses the shutter and waits for the photo file and the shutter to come back; the photo. */
	static Bitmap shoot(ActivityCamera camera) {
		// A snapshot taken before the press, so the new file can be told apart from the older
		// ones.
		List<File> before = List.of(shots());
		click(camera, R.id.take_photo_btn);
		// Waits both for a new file and for the shutter to come back enabled, since the button
		// stays disabled while the photo is being saved.
		waitFor(() -> shots().length > before.size() && camera.findViewById(R.id.take_photo_btn).isEnabled());
		for (File file : shots())
			if (!before.contains(file))
				return BitmapFactory.decodeFile(file.getPath());
		// Reached only if no new file shows up in the final listing.
		return null;
	}

	static boolean near(int pixel, int color) {
		// Compares the blue, green and red bytes (shifts 0, 8, 16), each within 40, to absorb JPEG
		// error. Example: 0xff858080 against GREY differs by 5 in red and counts as near.
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs(((pixel >> shift) & 255) - ((color >> shift) & 255)) > 40)
				return false;
		return true;
	}

	/** How many pixels are near the colour. */
	static int count(Bitmap bitmap, int color) {
		int n = 0;
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (near(bitmap.getPixel(x, y), color))
					n++;
		return n;
	}

	static int materialUse(String id) {
		try (Cursor cursor = DbService.query(RuntimeEnvironment.getApplication(), "materialuse", null, "materialID = ?", new String[] { id }, null)) {
			// Reads 0 when there is no row, which is also how a count that was uploaded and
			// cleared reads.
			return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("useCount")) : 0;
		}
	}

	@Test
	public void pickPhotoOpensItInEditor() throws Exception {
		String older = photo("a.jpg", "1", "Camera", 1700000000L);
		photo("b.jpg", "2", "Screenshots", 1700090000L);
		CategoryPhotoListActivity list = photoList();
		assertEquals("全部照片", ((TextView) list.findViewById(R.id.text_albumname)).getText().toString());

		click(list, R.id.btn_gallery);
		ListView albums = (ListView) list.findViewById(R.id.sl_gallery_list);
		// One entry for all photos plus one per bucket: two buckets give 3 entries.
		assertEquals(3, albums.getAdapter().getCount()); // all photos, Screenshots, Camera
		albums.performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Camera", ((TextView) list.findViewById(R.id.text_albumname)).getText().toString());

		// The grid's first row is the day's header; the photo follows it.
		ViewGroup grid = (ViewGroup) list.findViewById(R.id.asset_grid);
		grid.getChildAt(3).findViewById(R.id.grid_item).performClick();
		Intent editor = shadowOf(list).getNextStartedActivity();
		assertEquals(PhotoEditorTestActivity.class.getName(), editor.getComponent().getClassName());
		// older is a.jpg's path, so the editor receives the file of the Camera album's photo.
		assertEquals(older, editor.getStringExtra("photo_data"));
		assertFalse(open(PhotoEditorTestActivity.class, editor).isFinishing());
	}

	/** A downloaded pack (downloadState 5) as the download task leaves it: its folder and its row. */
	static void downloadedPack(String id, String name, int state, long time) throws Exception {
		// config.json lists one material whose id is the pack id with "01" appended ("7" gives
		// "701"), and its picture is a 60x60 all-red PNG. That is why the tests count red pixels
		// and materialUse("701").
		File dir = new File(WaterMarkHelper.getWaterMarkCategoryFilePath(id));
		dir.mkdirs();
		Files.write(new File(dir, "config.json").toPath(),
				("{\"materialList\":[{\"id\":\"" + id + "01\",\"pic\":\"a.png\",\"picSmall\":\"a.png\"}]}").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "a.png").toPath(), bytes(picture(60, 60, RED, RED), Bitmap.CompressFormat.PNG));
		WaterMarkConfigInfo.WaterMarkCategoryInfo pack = new WaterMarkConfigInfo.WaterMarkCategoryInfo();
		pack.id = id;
		pack.name = name;
		pack.downloadState = state;
		pack.downloadTime = time;
		// downloadTime is what orders finished packs, newest first.
		WaterMarkConfigInfo.saveWaterMarkCategoryInfo(RuntimeEnvironment.getApplication(), pack, new ContentValues());
	}

	@Test
	public void takePhotoWithStickerFromDownloadedPack() throws Exception {
		cameras();
		// An all-grey frame, so any red in the saved photo can only come from the sticker.
		jpeg = bytes(picture(640, 480, GREY, GREY), Bitmap.CompressFormat.JPEG);
		CategoryPhotoListActivity list = photoList();
		downloadedPack("7", "下载的", 5, System.currentTimeMillis() + 60000);
		// State 2 is not finished, so this pack must stay out of the strip even though it is the
		// newest.
		downloadedPack("8", "没下完", 2, System.currentTimeMillis() + 90000);
		ActivityCamera camera = camera(list);

		// Finished downloads come first (newest first), then the bundled packs; unfinished ones not at all.
		ViewGroup strip = (ViewGroup) camera.findViewById(R.id.mark_cate_contanier);
		waitFor(() -> strip.getChildCount() > 0);
		assertEquals(3, strip.getChildCount());
		assertEquals("下载的", ((TextView) strip.getChildAt(0)).getText().toString());

		sticker(camera, "下载的");
		assertNotNull(find(camera.findViewById(R.id.container), WaterMarkView.class));
		// One tap on the icon counts one use of material 701.
		assertEquals(1, materialUse("701"));

		Bitmap photo = shoot(camera);
		assertTrue(count(photo, RED) > 100);
		// The sticker covers only part of the frame, so most pixels stay grey.
		assertTrue(count(photo, GREY) > photo.getWidth() * photo.getHeight() / 2);
		Bitmap shown = ((BitmapDrawable) ((ImageView) camera.findViewById(R.id.photo_body_iv)).getDrawable()).getBitmap();
		// The picture shown after the shot has the saved photo's width.
		assertEquals(photo.getWidth(), shown.getWidth());
		assertTrue(count(shown, RED) > 100);

		// The camera was opened from the list: its album button goes back there.
		click(camera, R.id.album_btn);
		assertTrue(camera.isFinishing());
		// The camera finishes without starting anything, so the list under it comes back into
		// view.
		assertNull(shadowOf(camera).getNextStartedActivity());
	}

	@Test
	public void stickerUseIsUploadedAtNextStart() {
		cameras();
		ActivityCamera camera = camera(photoList());
		sticker(camera, "萌萌哒");
		sticker(camera, "萌萌哒");
		// Each of the two taps adds one use to material 101.
		assertEquals(2, materialUse("101"));

		Activity splash = open(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
		// Opening the splash uploads the counts and clears the local row, which then reads 0. The
		// server must then hold the uploaded 2.
		waitFor(() -> materialUse("101") == 0);
		assertEquals(Integer.valueOf(2), stubserver.ApiServer.state().materialUse().get("101"));
		splash.finish();
	}

	@Test
	public void frontCameraPhotoIsMirroredAndSwitchDropsSticker() throws Exception {
		cameras();
		CategoryPhotoListActivity list = photoList();
		downloadedPack("7", "下载的", 5, System.currentTimeMillis() + 60000);
		ActivityCamera camera = camera(list);
		sticker(camera, "下载的");

		click(camera, R.id.switch_camera_btn);
		// The switch brings up a new preview, so its surface is raised again.
		surface(camera);
		// The flash button is hidden while the front camera is in use.
		assertEquals(View.GONE, camera.findViewById(R.id.flash_light_btn).getVisibility());
		// Turned upright (270 degrees) the picture's top half lies on the left; mirrored like the preview, on the right.
		jpeg = bytes(picture(640, 480, RED, BLUE), Bitmap.CompressFormat.JPEG);
		Bitmap photo = shoot(camera);
		// Samples mid-height at a quarter and at three quarters of the width: blue on the left and
		// red on the right show the picture was both turned and mirrored.
		int y = photo.getHeight() / 2;
		assertTrue(near(photo.getPixel(photo.getWidth() / 4, y), BLUE));
		assertTrue(near(photo.getPixel(photo.getWidth() * 3 / 4, y), RED));

		// Back on the rear camera the sticker is gone from the preview, and so from the photo.
		click(camera, R.id.switch_camera_btn);
		surface(camera);
		assertEquals(View.VISIBLE, camera.findViewById(R.id.flash_light_btn).getVisibility());
		assertNull(find(camera.findViewById(R.id.container), WaterMarkView.class));
		jpeg = bytes(picture(640, 480, GREY, GREY), Bitmap.CompressFormat.JPEG);
		// No red at all in the rear shot shows the sticker was dropped.
		assertEquals(0, count(shoot(camera), RED));
	}

	@Test
	public void tapOnPreviewFocusesAndHoldsShutter() {
		cameras();
		ActivityCamera camera = camera(photoList());
		CameraView preview = find(camera.findViewById(R.id.container), CameraView.class);
		int[] at = new int[2];
		preview.getLocationInWindow(at);
		// Window coordinates of a point at the preview's horizontal centre and a third of the way
		// down.
		float x = at[0] + preview.getWidth() / 2f, y = at[1] + preview.getHeight() / 3f;
		long now = SystemClock.uptimeMillis();
		// A down followed by an up 50 ms later makes a tap.
		camera.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		camera.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		assertNotNull(focusing);
		// The tap started autofocus, and the shutter stays disabled until focus reports back.
		assertFalse(camera.findViewById(R.id.take_photo_btn).isEnabled());
		focusing.onAutoFocus(true, null);
		assertTrue(camera.findViewById(R.id.take_photo_btn).isEnabled());
	}

	@Test
	public void flashCyclesOnOffAutoAndIsKeptForNextCamera() {
		cameras();
		jpeg = bytes(picture(64, 48, GREY, GREY), Bitmap.CompressFormat.JPEG);
		CategoryPhotoListActivity list = photoList();
		ActivityCamera camera = camera(list);
		List<String> modes = new ArrayList<String>();
		// Each press is followed by a shot, so flashAtShot holds the mode in force after that
		// press.
		for (int i = 0; i < 3; i++) {
			click(camera, R.id.flash_light_btn);
			shoot(camera);
			modes.add(flashAtShot);
		}
		// The three modes must be a consecutive run of the cycle on, off, auto, starting anywhere.
		// For example, "off auto on" is found in "on off auto on off auto".
		assertTrue(modes.toString(), "on off auto on off auto".contains(String.join(" ", modes)));

		// Left on "on", the next camera screen starts with it.
		while (!"on".equals(flashAtShot)) {
			click(camera, R.id.flash_light_btn);
			shoot(camera);
		}
		// The album button finishes this camera; camera(list) then opens a new one from the same
		// list.
		click(camera, R.id.album_btn);
		ActivityCamera again = camera(list);
		shoot(again);
		assertEquals("on", flashAtShot);
		Bitmap icon = ((BitmapDrawable) again.findViewById(R.id.flash_light_btn).getBackground()).getBitmap();
		// The icon is compared pixel by pixel with the flash-open drawable.
		assertTrue(icon.sameAs(((BitmapDrawable) again.getResources().getDrawable(R.drawable.img_camera_flashopen)).getBitmap()));
	}

	@Test
	public void noCameraShowsToast() {
		// Without cameras() no camera infos exist, so opening the camera fails and the screen
		// shows the toast.
		ActivityCamera camera = camera(photoList());
		assertEquals("Sorry, but you cannot use the camera now!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, camera.findViewById(R.id.switch_camera_btn).getVisibility());
	}
}
