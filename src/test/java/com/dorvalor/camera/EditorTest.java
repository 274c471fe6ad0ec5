package com.dorvalor.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalor.camera.util.WaterMarkHelper;
import com.dorvalor.camera.view.editor.MyTextWaterMarkView;
import com.dorvalor.camera.view.editor.WaterMarkView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The photo editor's crop, rotate, stickers, text sticker and save, on a photo picked in the photo
 * list (opened with the intent CategoryPhotoListActivity builds). The screen is 1080x1920 (xxhdpi), so the paste
 * area is 1080x1536 and the 410x310 test photo shows at its own size at (335, 613).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = EditorTest.Scanner.class)
public class EditorTest extends AppTest {
	static final int RED = 0xffe02020, GREEN = 0xff20c040, BLUE = 0xff2040c0, YELLOW = 0xfff0e020;
	/** Where the photo's top-left corner shows in the paste area. */
	static final int PX = 335, PY = 613;

	/** The media scanner reports each file scanned, as the device's does. */
	@Implements(MediaScannerConnection.class)
	public static class Scanner {
		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] types,
				MediaScannerConnection.OnScanCompletedListener listener) {
			for (String path : paths)
				listener.onScanCompleted(path, Uri.fromFile(new File(path)));
		}
	}

	/** First run: the intro unpacks the bundled sticker, collage and text packs and fills their tables. */
	static void firstRun() {
		CircleSwitchActivity intro = open(CircleSwitchActivity.class, new Intent());
		waitFor(() -> intro.initDataTask.getStatus() == AsyncTask.Status.FINISHED);
	}

	/** A 410x310 JPEG in DCIM: red, green / blue, yellow quarters. */
	static String photo() throws Exception {
		Bitmap b = Bitmap.createBitmap(410, 310, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 310; y++)
			for (int x = 0; x < 410; x++)
				b.setPixel(x, y, y < 155 ? (x < 205 ? RED : GREEN) : (x < 205 ? BLUE : YELLOW));
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		dir.mkdirs();
		File file = new File(dir, "photo.jpg");
		save(b, file, Bitmap.CompressFormat.JPEG);
		return file.getPath();
	}

	static void save(Bitmap b, File file, Bitmap.CompressFormat format) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		b.compress(format, 100, out);
		out.close();
	}

	/** The editor as the photo list opens it for a picked photo. */
	static PhotoEditorTestActivity editor() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoEditorTestActivity.class);
		intent.putExtra("photo_data", photo());
		PhotoEditorTestActivity editor = open(PhotoEditorTestActivity.class, intent);
		idle();
		return editor;
	}

	/** Lets layout passes and the panels' slide animations finish. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** The sticker panel, then a tap on each given icon of the first pack's first page. */
	static void packStickers(PhotoEditorTestActivity e, int... icons) {
		tap(e, R.id.btn_photoedit_watermark);
		ViewGroup categories = (ViewGroup) e.findViewById(R.id.mark_cate_contanier);
		waitFor(() -> categories.getChildCount() == 2);
		ViewGroup pager = (ViewGroup) e.findViewById(R.id.viewpage_watermarkcontent);
		for (int icon : icons)
			pager.getChildAt(0).findViewById(icon).performClick();
		idle();
	}

	static void tap(Activity a, int id) {
		click(a, id);
		idle();
	}

	/** A touch at (x, y) of the view, sent through the window as the screen would. */
	static void touch(Activity a, View v, int action, float x, float y) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		MotionEvent ev = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0);
		a.getWindow().getDecorView().dispatchTouchEvent(ev);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void drag(Activity a, View v, float x0, float y0, float x1, float y1) {
		touch(a, v, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 5; i++)
			touch(a, v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
		touch(a, v, MotionEvent.ACTION_UP, x1, y1);
		idle();
	}

	static void tapOn(Activity a, View v, float x, float y) {
		touch(a, v, MotionEvent.ACTION_DOWN, x, y);
		touch(a, v, MotionEvent.ACTION_UP, x, y);
	}

	static boolean near(int pixel, int color) {
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs(((pixel >> shift) & 255) - ((color >> shift) & 255)) > 30)
				return false;
		return true;
	}

	static float ratio(Bitmap b) {
		return b.getWidth() / (float) b.getHeight();
	}

	/** The text of the latest toast (the app's toasts have their own view). */
	static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
	}

	static Bitmap render(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void cropWithEachRatioRotateAndFlip() throws Exception {
		PhotoEditorTestActivity e = editor();
		tap(e, R.id.btn_photoedit_edit);
		tap(e, R.id.cut_confirm_btn);
		// free: the whole photo, fitted to the paste area
		assertEquals(1080, e.editedBitmap.getWidth());
		assertEquals(410 / 310f, ratio(e.editedBitmap), 0.01);
		int[] buttons = { R.id.cut_1_1_btn, R.id.cut_3_4_btn, R.id.cut_4_3_btn, R.id.cut_9_16_btn, R.id.cut_16_9_btn };
		float[] ratios = { 1, 3 / 4f, 4 / 3f, 9 / 16f, 16 / 9f };
		for (int i = 0; i < buttons.length; i++) {
			tap(e, buttons[i]);
			tap(e, R.id.cut_confirm_btn);
			assertEquals(ratios[i], ratio(e.editedBitmap), 0.02);
		}
		tap(e, R.id.edit_button_save);
		assertEquals(16 / 9f, ratio(e.originalBitmap), 0.02);
		assertEquals(1080, e.originalBitmap.getWidth());

		tap(e, R.id.btn_photoedit_edit);
		tap(e, R.id.btn_photoedit_roate);
		Bitmap before = e.originalBitmap;
		int topLeft = before.getPixel(5, 5), topRight = before.getPixel(before.getWidth() - 5, 5);
		tap(e, R.id.btn_roate_left);
		assertEquals(before.getHeight() / (float) before.getWidth(), ratio(e.editedBitmap), 0.02);
		assertTrue(near(e.editedBitmap.getPixel(5, 5), topRight));
		tap(e, R.id.btn_roate_right);
		tap(e, R.id.btn_turn_leftandright);
		assertTrue(near(e.editedBitmap.getPixel(5, 5), topRight));
		tap(e, R.id.btn_turn_upanddown);
		Bitmap done = e.editedBitmap;
		assertTrue(near(done.getPixel(5, done.getHeight() - 5), topRight));
		tap(e, R.id.edit_button_save);
		assertSame(done, e.originalBitmap);
		assertFalse(near(done.getPixel(5, 5), topLeft));
	}

	@Test
	public void stickerFromPackMovedScaledFlippedFadedWipedAndCommitted() throws Exception {
		firstRun();
		// the pack's first sticker, 100x60: black left half, white right half
		Bitmap sticker = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
		sticker.eraseColor(0xffffffff);
		for (int y = 0; y < 60; y++)
			for (int x = 0; x < 50; x++)
				sticker.setPixel(x, y, 0xff000000);
		save(sticker, new File(WaterMarkHelper.getWaterMarkCategoryFilePath("1"), "1.png"), Bitmap.CompressFormat.PNG);
		PhotoEditorTestActivity e = editor();
		packStickers(e, R.id.water_marker_item_icon_1);
		assertEquals(1, e.waterMarkViews.size());
		WaterMarkView w = e.waterMarkViews.get(0);
		assertSame(e.pasterArea, w.getParent());
		assertEquals(View.VISIBLE, e.findViewById(R.id.line_editwatermark).getVisibility());

		ViewGroup area = e.pasterArea;
		drag(e, area, 540, 768, 640, 818);
		assertEquals(640, w.getCenterPoint().x, 1);
		assertEquals(818, w.getCenterPoint().y, 1);
		float scale = w.getImageScale();
		// the control icon on the bottom-right corner, dragged out by a third
		drag(e, area, 640 + 50 * scale, 818 + 30 * scale, 640 + 200 / 3f * scale, 818 + 40 * scale);
		assertEquals(scale * 4 / 3, w.getImageScale(), 0.05);
		scale = w.getImageScale();

		tap(e, R.id.btn_editwatermark_flip);
		tap(e, R.id.btn_editwatermark_alpha);
		SeekBar bar = (SeekBar) e.findViewById(R.id.seekbar_editwatermark);
		bar.setProgress(50);
		e.onStopTrackingTouch(bar);
		tap(e, R.id.btn_editwatermark_wipe);
		// a stroke over the (now white) left half, clear of the corner icons
		drag(e, area, 620, 840, 620, 860);

		tap(e, R.id.edit_button_save);
		assertEquals(0, e.waterMarkViews.size());
		Bitmap picture = e.originalBitmap;
		assertEquals(410, picture.getWidth());
		// flipped (black now on the right) and half transparent over the photo's yellow
		assertTrue(near(picture.getPixel(680 - PX, 818 - PY), 0xff787010));
		assertTrue(near(picture.getPixel(620 - PX, 820 - PY), 0xfff8f090));
		// wiped: the photo shows through
		assertTrue(near(picture.getPixel(620 - PX, 850 - PY), YELLOW));
	}

	@Test
	public void packStickerTappedAndDraggedByItsBody() throws Exception {
		firstRun();
		PhotoEditorTestActivity e = editor();
		packStickers(e, R.id.water_marker_item_icon_1);
		WaterMarkView w = e.waterMarkViews.get(0);
		// the bundled 96 px icon shows 144 px wide, centred in the area
		tapOn(e, e.pasterArea, 540, 768);
		assertSame(e.pasterArea, w.getParent());
		assertTrue(w.isEditable());
		drag(e, e.pasterArea, 540, 768, 640, 818);
		assertEquals(640, w.getCenterPoint().x, 1);
		assertEquals(818, w.getCenterPoint().y, 1);
	}

	@Test
	public void textStickerWithEditedText() throws Exception {
		firstRun();
		PhotoEditorTestActivity e = editor();
		tap(e, R.id.btn_photoedit_text);
		ViewGroup samples = (ViewGroup) e.findViewById(R.id.line_text_contanier);
		assertEquals(2, samples.getChildCount());
		samples.getChildAt(0).performClick();
		idle();
		MyTextWaterMarkView text = (MyTextWaterMarkView) e.waterMarkViews.get(0);
		assertEquals("今天也要开心哦", text.waterText.text);
		Bitmap layer = render(e.pasterArea);

		tapOn(e, e.pasterArea, 540, 768);
		Dialog edit = dialog();
		assertTrue(edit.isShowing());
		// the sample's own text opens the field empty
		assertEquals("", e.textWatermarkEdit.getText().toString());
		e.textWatermarkEdit.setText("周末去爬山");
		edit.findViewById(R.id.btn_confirm_textwatermarkview).performClick();
		idle();
		assertFalse(edit.isShowing());
		assertEquals("周末去爬山", text.waterText.text);
		assertFalse(render(e.pasterArea).sameAs(layer));

		tapOn(e, e.pasterArea, 540, 768);
		assertEquals("周末去爬山", e.textWatermarkEdit.getText().toString());
	}

	@Test
	public void savedToFileAndShared() throws Exception {
		PhotoEditorTestActivity e = editor();
		tap(e, R.id.btn_photoedit_edit);
		tap(e, R.id.btn_photoedit_roate);
		tap(e, R.id.btn_roate_right);
		tap(e, R.id.edit_button_save);
		tap(e, R.id.btn_save);
		assertNotNull(e.editedFilePath);
		Bitmap saved = BitmapFactory.decodeFile(e.editedFilePath);
		assertEquals(e.originalBitmap.getWidth(), saved.getWidth());
		assertEquals(e.originalBitmap.getHeight(), saved.getHeight());
		// rotated right: the photo's blue lower-left corner is now top-left
		assertTrue(near(saved.getPixel(5, 5), BLUE));

		dialog().findViewById(R.id.btn_addtagpop_jump).performClick();
		assertTrue(e.isFinishing());
		PhotoShareNewActivity share = next(e, PhotoShareNewActivity.class);
		assertEquals(e.editedFilePath, share.getIntent().getStringExtra("savefile"));
	}

	@Test
	public void unEditedPhotoIsSharedAsPicked() throws Exception {
		PhotoEditorTestActivity e = editor();
		tap(e, R.id.btn_save);
		assertTrue(dialog().isShowing());
		assertNull(e.editedFilePath);
		dialog().findViewById(R.id.btn_addtagpop_jump).performClick();
		Intent share = shadowOf(e).getNextStartedActivity();
		assertEquals(e.getIntent().getStringExtra("photo_data"), share.getStringExtra("savefile"));
	}

	@Test
	public void stickerRemovedAndStepCancelled() throws Exception {
		firstRun();
		PhotoEditorTestActivity e = editor();
		packStickers(e, R.id.water_marker_item_icon_1, R.id.water_marker_item_icon_2);
		WaterMarkView second = e.waterMarkViews.get(1);
		// the remove icon on the top-left corner of the sticker being edited
		tapOn(e, second, second.getControlDrawableWidth() / 2f, second.getControlDrawableHeight() / 2f);
		assertEquals(1, e.waterMarkViews.size());
		assertNull(second.getParent());
		tap(e, R.id.edit_button_cancel);
		assertEquals(0, e.waterMarkViews.size());
		assertEquals(3, e.pasterArea.getChildCount()); // the picture, collage and caption views only
	}

	@Test
	public void backAsksBeforeQuitting() throws Exception {
		PhotoEditorTestActivity e = editor();
		e.onBackPressed();
		dialog().findViewById(R.id.btn_quitedit_cancle).performClick();
		assertFalse(e.isFinishing());
		e.onBackPressed();
		dialog().findViewById(R.id.btn_quitedit_confirm).performClick();
		assertTrue(e.isFinishing());
	}
}
