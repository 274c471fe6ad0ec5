/*
 * Robolectric tests that drive the photo editor through its effect tools by tapping, dragging and
 * typing on real views, then checking bitmaps, files, toasts and started intents. Most tests open
 * a fresh editor on the four-colour 410x310 photo from EditorTest.editor(), open one tool panel,
 * act on it, and confirm with edit_button_save, which commits the step so its result shows up in
 * originalBitmap. btn_save instead writes editedFilePath and leads on to the share screen. Tests
 * that need bundled packs call firstRun() before the editor so the intro's data task has filled
 * the tables. Tag tests start picker screens for a result and hand each result back through
 * returnTo.
 */
package com.dorvalor.camera;

import static com.dorvalor.camera.EditorTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.entity.SolarDay;
import com.dorvalor.camera.entity.TagEntity;
import com.dorvalor.camera.util.FileOperationHelper;
import com.dorvalor.camera.util.SharedPreferencesHelper;
import com.dorvalor.camera.util.WaterMarkHelper;
import com.dorvalor.camera.view.editor.MyTagView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Filters, background paint, DIY stickers, collage frames, the movie frame and tags, in the editor
 * opened on a picked photo (see EditorTest for the screen and the photo).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = EditorTest.Scanner.class)
public class EditorEffectsTest extends AppTest {

	@Test
	public void filterAndItsStrength() throws Exception {
		PhotoEditorTestActivity e = editor();
		tap(e, R.id.btn_photoedit_filter);
		ViewGroup filters = (ViewGroup) e.findViewById(R.id.filter_contanier);
		// The filter strip fills asynchronously, so the test waits for all nine entries before the
		// loop indexes children 0 to 8.
		waitFor(() -> filters.getChildCount() == 9);
		View sepia = null;
		// The sepia entry is found by its tag, not its position. If none matched, sepia would stay
		// null and the next assertion would throw.
		for (int i = 0; i < 9; i++)
			if ("sepia".equals(filters.getChildAt(i).getTag()))
				sepia = filters.getChildAt(i);
		assertEquals("怀旧", ((TextView) sepia.findViewById(R.id.filter_name)).getText());
		SeekBar strength = (SeekBar) e.findViewById(R.id.seekbar_photoedit_filter);
		// The strength bar stays hidden until a filter is chosen.
		assertEquals(View.GONE, strength.getVisibility());

		// Selecting a filter starts rendering, and editedBitmap is only set once that finishes,
		// which is what the wait polls for.
		sepia.performClick();
		waitFor(() -> e.editedBitmap != null);
		assertTrue(sepia.isSelected());
		assertEquals(View.VISIBLE, strength.getVisibility());
		// A newly selected filter starts at strength 20.
		assertEquals(20, strength.getProgress());
		// no GL here: the renderer hands the photo back as it is
		assertTrue(e.editedBitmap.sameAs(e.originalBitmap));

		// setProgress alone does not reprocess; calling onStopTrackingTouch does what the user's
		// release would. Clearing editedBitmap first means the later assertNotNull proves a fresh
		// result was assigned.
		strength.setProgress(70);
		e.editedBitmap = null;
		e.onStopTrackingTouch(strength);
		// While the filter is reapplied, the download tip doubles as a progress overlay with its
		// processing text, and it is hidden again when the work ends.
		assertEquals(View.VISIBLE, e.findViewById(R.id.res_dl_tip).getVisibility());
		assertEquals("正在处理图片...", e.progressText.getText());
		waitFor(() -> e.findViewById(R.id.res_dl_tip).getVisibility() == View.GONE);
		assertNotNull(e.editedBitmap);
		Bitmap filtered = e.editedBitmap;
		tap(e, R.id.edit_button_save);
		// Saving adopts the filtered bitmap itself as the new original (same reference, not a
		// copy).
		assertSame(filtered, e.originalBitmap);
	}

	@Test
	public void backgroundPaintedAndWiped() throws Exception {
		PhotoEditorTestActivity e = editor();
		tap(e, R.id.btn_photoedit_watermark);
		tap(e, R.id.btn_photoedit_bgtuya);
		// Entering background paint from the sticker panel hides the sticker content strip until
		// the step is saved.
		assertEquals(View.GONE, e.findViewById(R.id.mark_content).getVisibility());
		View picture = e.cropImageView.a;
		// photo pixel (220, 100) is green; the mosaic cell from x 200 takes the red of its corner
		int x = PX + 220, y = PY + 100;
		// Worked numbers: x = 335 + 220 = 555 and y = 613 + 100 = 713 in the rendered view. The
		// stroke from (500, 700) to (600, 730) passes near (555, 716), so the brush covers this
		// point.
		assertTrue(near(render(picture).getPixel(x, y), GREEN));
		drag(e, picture, 500, 700, 600, 730);
		assertTrue(near(render(picture).getPixel(x, y), RED));
		tap(e, R.id.btn_photoedit_bgtuya_wipe);
		// The same stroke with the wipe tool restores the photo's green there.
		drag(e, picture, 500, 700, 600, 730);
		assertTrue(near(render(picture).getPixel(x, y), GREEN));
		tap(e, R.id.btn_photoedit_bgtuya_front);
		// front steps back one action, undoing the wipe, so the red paint returns.
		assertTrue(near(render(picture).getPixel(x, y), RED));
		// The first next redoes the wipe. The second has nothing left to redo and only shows the
		// toast, and the final front undoes the wipe again, leaving red.
		tap(e, R.id.btn_photoedit_bgtuya_next);
		tap(e, R.id.btn_photoedit_bgtuya_next);
		assertEquals("没有更多可恢复的步骤了", toast());
		tap(e, R.id.btn_photoedit_bgtuya_front);

		tap(e, R.id.edit_button_save);
		// back in the sticker step with the paint baked in
		assertEquals(View.VISIBLE, e.findViewById(R.id.mark_content).getVisibility());
		assertTrue(near(e.originalBitmap.getPixel(220, 100), RED));
		tap(e, R.id.edit_button_save);
		assertTrue(near(e.originalBitmap.getPixel(220, 100), RED));
		// Pixel (300, 100) was outside the stroke, so it keeps the photo's green after both saves.
		assertTrue(near(e.originalBitmap.getPixel(300, 100), GREEN));
	}

	@Test
	public void diyStickersCutFeatheredAndKept() throws Exception {
		firstRun();
		PhotoEditorTestActivity e = editor();
		tap(e, R.id.btn_photoedit_diy);
		tap(e, R.id.btn_photoedit_diyfree_getimage);
		// With no selection, both cut and feather refuse with a toast and add no sticker.
		assertEquals("请先选区,然后使用抠图功能", toast());
		tap(e, R.id.btn_photoedit_diyfree_yuhua);
		assertEquals("没有可以羽化的贴纸,赶紧DIY一张吧", toast());

		// a stroke begun beside the photo draws only once it is on it: nothing
		View picture = e.cropImageView.a;
		// Starts at x = 335 - 200 = 135, left of the photo, and ends 100 px inside it.
		drag(e, picture, PX - 200, PY + 100, PX + 100, PY + 100);
		tap(e, R.id.btn_photoedit_diyfree_getimage);
		assertEquals("请先选区,然后使用抠图功能", toast());
		// brushed over a diagonal of the photo's lower-right (yellow) quarter
		drag(e, picture, PX + 240, PY + 180, PX + 360, PY + 290);
		// The stroke from (575, 793) to (695, 903) maps to photo (240, 180) to (360, 290), all
		// inside the yellow quarter (x ≥ 205, y ≥ 155).
		tap(e, R.id.btn_photoedit_diyfree_getimage);
		assertEquals(1, e.waterMarkViews.size());
		File folder = new File(WaterMarkHelper.getWaterMarkFilePath(), "sticker_diy");
		// Cuts are saved as numbered PNGs in the DIY sticker folder, the first as diy_0.png.
		File first = new File(folder, "diy_0.png");
		Bitmap cut = BitmapFactory.decodeFile(first.getPath());
		assertTrue(near(cut.getPixel(cut.getWidth() / 2, cut.getHeight() / 2), YELLOW));
		byte[] before = Files.readAllBytes(first.toPath());
		tap(e, R.id.btn_photoedit_diyfree_yuhua);
		assertEquals(1, e.waterMarkViews.size());
		// Feathering rewrites diy_0.png in place: the sticker count stays 1 but the file's bytes
		// change.
		assertFalse(Arrays.equals(before, Files.readAllBytes(first.toPath())));

		// a circle cut by the crop window over the whole picture
		tap(e, R.id.btn_photoedit_diyimg);
		// The yx shape gives the circle checked below, cut through the crop window covering the
		// whole picture.
		tap(e, R.id.btn_photoedit_diygraphic_yx);
		tap(e, R.id.btn_photoedit_diygraphic_getimage);
		assertEquals(2, e.waterMarkViews.size());
		Bitmap circle = BitmapFactory.decodeFile(new File(folder, "diy_1.png").getPath());
		assertEquals(circle.getWidth(), circle.getHeight());
		// Shifting right by 24 without sign extension leaves the alpha byte. The corner at (2, 2)
		// lies outside the circle and is fully transparent, while the centre is opaque.
		assertEquals(0, circle.getPixel(2, 2) >>> 24);
		assertEquals(255, circle.getPixel(circle.getWidth() / 2, circle.getHeight() / 2) >>> 24);
		tap(e, R.id.edit_button_save);
		// Saving commits the stickers into the picture and empties the list of editable stickers.
		assertEquals(0, e.waterMarkViews.size());

		Cursor row = DbService.query(e, "watermark_configinfo", null, "id=?", new String[] { "diy" }, null);
		// Two cuts still make exactly one DIY pack row with id "diy".
		assertEquals(1, row.getCount());
		row.close();
		// the next editor lists them first among the stickers
		PhotoEditorTestActivity next = editor();
		tap(next, R.id.btn_photoedit_watermark);
		ViewGroup categories = (ViewGroup) next.findViewById(R.id.mark_cate_contanier);
		// With the bundled pack and its sibling, the DIY pack makes three categories, and it comes
		// first.
		waitFor(() -> categories.getChildCount() == 3);
		assertEquals("DIY", ((TextView) categories.getChildAt(0)).getText());
		View page = ((ViewGroup) next.findViewById(R.id.viewpage_watermarkcontent)).getChildAt(0);
		assertNotNull(page.findViewById(R.id.water_marker_item_icon_2).getTag());
		// The first DIY page carries a tag on its second icon but none on its third.
		assertNull(page.findViewById(R.id.water_marker_item_icon_3).getTag());
		page.findViewById(R.id.water_marker_item_icon_2).performClick();
		idle();
		// Tapping a listed DIY sticker adds one editable sticker to the new editor.
		assertEquals(1, next.waterMarkViews.size());
	}

	@Test
	public void aDiyStickerCutAfterADeleteKeepsTheOthers() throws Exception {
		firstRun();
		// what the DIY screen leaves after deleting sticker 0 of two
		File folder = new File(WaterMarkHelper.getWaterMarkFilePath(), "sticker_diy");
		folder.mkdirs();
		// A folder seeded with one file (a single byte) and a config listing only id 1, as if
		// sticker 0 had been deleted.
		Files.write(new File(folder, "diy_1.png").toPath(), new byte[] { 1 });
		Files.write(new File(folder, "config.json").toPath(), ("{\"id\":\"diy\",\"name\":\"DIY\",\"materialList\":"
				+ "[{\"id\":1,\"pic\":\"diy_1.png\",\"picSmall\":\"diy_1.png\",\"targetId\":\"diy\"}]}").getBytes());
		PhotoEditorTestActivity e = editor();
		tap(e, R.id.btn_photoedit_diy);
		drag(e, e.cropImageView.a, PX + 240, PY + 180, PX + 360, PY + 290);
		tap(e, R.id.btn_photoedit_diyfree_getimage);
		// A name based on the list size (1) would have been diy_1.png and overwritten this file.
		// The untouched byte shows the cut took the next number instead.
		assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(new File(folder, "diy_1.png").toPath()));
		assertTrue(new File(folder, "diy_2.png").exists());
		JSONArray list = new JSONObject(FileOperationHelper.readJsonFile("watermark/sticker_diy", "config.json"))
				.getJSONArray("materialList");
		assertEquals(2, list.length());
		// The new entry is appended after the existing one, with id 2 matching diy_2.png.
		assertEquals(2, list.getJSONObject(1).getInt("id"));
	}

	@Test
	public void photoInCollageFrameWithText() throws Exception {
		firstRun();
		PhotoEditorTestActivity e = editor();
		tap(e, R.id.btn_photoedit_frame);
		ViewGroup frames = (ViewGroup) e.findViewById(R.id.line_frame_contanier);
		// The frame strip holds two entries, and the second is the collage frame used here.
		assertEquals(2, frames.getChildCount());
		frames.getChildAt(1).performClick();
		idle();
		View collage = e.collageView;
		assertEquals(View.VISIBLE, collage.getVisibility());
		// The collage view replaces the crop view while a frame is being edited.
		assertEquals(View.GONE, e.cropImageView.getVisibility());
		// frames are laid out at half the density: 320x480 becomes 480x720, the text area is y 600 to 690
		assertEquals(480, collage.getWidth());
		Bitmap empty = render(collage);
		// (240, 645) lies in the frame's text area (y 600 to 690), so the tap opens the text
		// dialog.
		tapOn(e, collage, 240, 645);
		e.textWatermarkEdit.setText("毕业快乐");
		dialog().findViewById(R.id.btn_confirm_textwatermarkview).performClick();
		idle();
		Bitmap written = render(collage);
		assertFalse(written.sameAs(empty));
		// Pixel (240, 300), in the photo opening, is unchanged, so the text only altered the
		// frame's text area.
		assertEquals(empty.getPixel(240, 300), written.getPixel(240, 300));

		tap(e, R.id.edit_button_save);
		assertEquals(View.VISIBLE, e.cropImageView.getVisibility());
		// The committed picture is pixel-for-pixel the collage as rendered, and the crop view is
		// shown again.
		assertTrue(e.originalBitmap.sameAs(written));
		// the photo fills the frame's opening: its red corner at the top-left
		assertTrue(near(e.originalBitmap.getPixel(60, 60), RED));
	}

	@Test
	public void secondCollageFrameAndACancelledOne() throws Exception {
		firstRun();
		PhotoEditorTestActivity e = editor();
		ViewGroup frames = (ViewGroup) e.findViewById(R.id.line_frame_contanier);
		// Two passes are saved and the third is cancelled, so only two frames should reach the
		// file written by btn_save.
		for (int step : new int[] { R.id.edit_button_save, R.id.edit_button_save, R.id.edit_button_cancel }) {
			tap(e, R.id.btn_photoedit_frame);
			frames.getChildAt(1).performClick();
			idle();
			tap(e, step);
		}
		tap(e, R.id.btn_save);
		// framed twice: the photo's red corner inside both openings
		assertTrue(near(BitmapFactory.decodeFile(e.editedFilePath).getPixel(120, 120), RED));
	}

	@Test
	public void movieFrameWithCaptions() throws Exception {
		PhotoEditorTestActivity e = editor();
		tap(e, R.id.btn_photoedit_movie);
		tap(e, R.id.edit_button_save);
		Bitmap framed = e.editedBitmap;
		assertEquals(1080, framed.getWidth());
		// 608 matches 1080 × 9 / 16 = 607.5 rounded. The extra 80 rows are the black bars, and
		// rows 20 and 670 fall in the top and bottom ones.
		assertEquals(608 + 80, framed.getHeight());
		assertEquals(0xff000000, framed.getPixel(540, 20));
		assertEquals(0xff000000, framed.getPixel(540, 670));
		View bar = e.findViewById(R.id.layout_caption);
		// The caption bar appears only while the movie frame is being edited.
		assertEquals(View.VISIBLE, bar.getVisibility());

		click(e, R.id.layout_caption);
		MovieCaptionsActivity captions = next(e, MovieCaptionsActivity.class);
		ListView lines = (ListView) captions.findViewById(R.id.list_caption_default);
		assertEquals(6, lines.getAdapter().getCount());
		// Picks the second default line. It fills the Chinese field, and its English line "This is
		// where the story begins" is 30 characters against a limit of 60.
		lines.performItemClick(null, 1, 1);
		assertEquals("故事从这里开始", ((TextView) captions.findViewById(R.id.et_caption_zh)).getText().toString());
		assertEquals("30/60", ((TextView) captions.findViewById(R.id.tv_caption_en_count)).getText().toString());
		type(captions, R.id.et_caption_zh, "故事从今天开始");
		click(captions, R.id.btn_save);
		assertTrue(captions.isFinishing());
		// Only the Chinese line was retyped, so the English caption keeps the default's text.
		assertEquals("故事从今天开始", ((TextView) e.findViewById(R.id.tv_caption_zh)).getText());
		assertEquals("This is where the story begins", ((TextView) e.findViewById(R.id.tv_caption_en)).getText());

		tap(e, R.id.edit_button_save);
		assertEquals(View.GONE, bar.getVisibility());
		Bitmap done = e.originalBitmap;
		assertEquals(framed.getHeight(), done.getHeight());
		assertFalse(done.sameAs(framed));
		// Saving draws the captions into the picture and hides the bar. The height is unchanged,
		// and pixel (540, 100) is untouched by the captions.
		assertEquals(framed.getPixel(540, 100), done.getPixel(540, 100));
	}

	/** The picker's result handed back to the editor, as the system does when it finishes. */
	static void returnTo(PhotoEditorTestActivity e, Intent started, Activity picker) {
		// The picker must have finished before its result is delivered. receiveResult matches the
		// started intent and passes the picker's code and data to the editor, and idle lets the
		// editor lay out the new tag.
		assertTrue(picker.isFinishing());
		shadowOf(e).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
	}

	@Test
	public void productTopicAndLocationTagsOnThePhoto() throws Exception {
		server.state().addTag("Apple手表", false, true);
		server.state().addTag("Bose耳机", false, true);
		server.state().addTag("周末去哪儿", true, false);
		PhotoEditorTestActivity e = editor();
		tap(e, R.id.btn_photoedit_tag);

		dialog().findViewById(R.id.text_addtagpop_product).performClick();
		Intent started = shadowOf(e).getNextStartedActivityForResult().intent;
		PhotoEditorAddTagRecommendProductActivity product = open(PhotoEditorAddTagRecommendProductActivity.class, started);
		ExpandableListView groups = product.expListView;
		// All 26 groups must be loaded before children are counted. The seeded product Bose耳机 is
		// the only child of group 1.
		waitFor(() -> product.expListAdapter.getGroupCount() == 26);
		assertEquals(1, product.expListAdapter.getChildrenCount(1));
		// performItemClick takes a flat list position, so the packed (group 1, child 0) position
		// is converted first.
		int bose = groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
		groups.performItemClick(null, bose, 0);
		returnTo(e, started, product);

		tap(e, R.id.btn_photoedit_tag);
		dialog().findViewById(R.id.text_addtagpop_topices).performClick();
		started = shadowOf(e).getNextStartedActivityForResult().intent;
		PhotoEditorAddTagRecommendTagActivity topic = open(PhotoEditorAddTagRecommendTagActivity.class, started);
		ListView list = (ListView) topic.findViewById(R.id.list_addtag_recommendtag);
		waitFor(() -> list.getAdapter().getCount() > 0);
		int last = list.getAdapter().getCount() - 1;
		// The seeded topic comes last in the recommendation list.
		assertEquals("周末去哪儿", ((TagEntity) list.getAdapter().getItem(last)).name);
		list.performItemClick(null, last, 0);
		returnTo(e, started, topic);

		tap(e, R.id.btn_photoedit_tag);
		dialog().findViewById(R.id.text_addtagpop_location).performClick();
		started = shadowOf(e).getNextStartedActivityForResult().intent;
		PhotoEditorAddTagLocationActivity location = open(PhotoEditorAddTagLocationActivity.class, started);
		type(location, R.id.edit_addtag_recommendinput, "西湖 ");
		ListView places = (ListView) location.findViewById(R.id.list_addtag_location);
		// The typed text's trailing space is dropped in the suggestion offered.
		assertEquals("西湖", places.getAdapter().getItem(0));
		places.performItemClick(null, 0, 0);
		returnTo(e, started, location);

		MyTagView tags = e.tagView;
		// Tags sit on the paste area, not on the picture, and keep the order they were added in,
		// with types 0 product, 1 topic and 2 location.
		assertSame(e.pasterArea, tags.getParent());
		String[] names = { "Bose耳机", "周末去哪儿", "西湖" };
		int[] types = { 0, 1, 2 };
		for (int i = 0; i < 3; i++) {
			MyTagView.ViewHolder tag = tags.tagViews.get(i);
			assertEquals(names[i], tag.textView.getText().toString());
			assertEquals(types[i], tag.index);
			assertEquals(View.VISIBLE, tag.rootView.getVisibility());
		}
		// the tags go with the photo to the share screen, at the photo's centre
		tap(e, R.id.btn_save);
		dialog().findViewById(R.id.btn_addtagpop_jump).performClick();
		String tagData = shadowOf(e).getNextStartedActivity().getStringExtra("tagData");
		// (205.0, 155.0) is the centre of the 410x310 photo, where each new tag is placed.
		assertTrue(tagData.contains("{\"西湖\":{\"x\":\"205.0\",\"y\":\"155.0\"}}"));
		assertTrue(tagData.contains("Bose耳机") && tagData.contains("周末去哪儿"));
	}

	@Test
	public void tagsStayOutOfTheSavedPicture() throws Exception {
		PhotoEditorTestActivity e = editor();
		tap(e, R.id.btn_photoedit_watermark);
		// A sticker step is opened and saved empty before the tag is added, so a commit has
		// already happened when the tag arrives.
		tap(e, R.id.edit_button_save);
		tap(e, R.id.btn_photoedit_tag);
		dialog().findViewById(R.id.text_addtagpop_location).performClick();
		Intent started = shadowOf(e).getNextStartedActivityForResult().intent;
		PhotoEditorAddTagLocationActivity location = open(PhotoEditorAddTagLocationActivity.class, started);
		type(location, R.id.edit_addtag_recommendinput, "西湖");
		click(location, R.id.btn_confirmtag);
		returnTo(e, started, location);
		tap(e, R.id.btn_save);
		// the tag starts at the photo's centre, over its yellow quarter
		Bitmap saved = BitmapFactory.decodeFile(e.editedFilePath);
		// The sampled grid starts 10 px right of and below the tag's anchor (205, 155) and finds
		// only yellow, so the tag is not drawn into the saved file.
		for (int y = 165; y < 300; y += 5)
			for (int x = 215; x < 400; x += 5)
				assertTrue(near(saved.getPixel(x, y), YELLOW));
	}

	@Test
	public void tagEditOpensItsPickerWithItsText() throws Exception {
		PhotoEditorTestActivity e = editor();
		int[] kinds = { R.id.text_addtagpop_product, R.id.text_addtagpop_topices, R.id.text_addtagpop_location };
		for (int i = 0; i < 3; i++) {
			tap(e, R.id.btn_photoedit_tag);
			dialog().findViewById(kinds[i]).performClick();
			Intent started = shadowOf(e).getNextStartedActivityForResult().intent;
			// Each picker's class is read from the started intent's component, so one loop covers
			// all three tag kinds.
			Activity picker = open(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);
			type(picker, R.id.edit_addtag_recommendinput, "标签" + i);
			click(picker, R.id.btn_confirmtag);
			returnTo(e, started, picker);
			// Child i is the tag just added, since tags are added in order. Its popup's edit item
			// reopens the same picker.
			e.tagView.getChildAt(i).performClick();
			e.tagPopupWindow.getContentView().findViewById(R.id.tv_tagpop_edit).performClick();
			started = shadowOf(e).getNextStartedActivityForResult().intent;
			picker = open(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);
			assertEquals("标签" + i, ((TextView) picker.findViewById(R.id.edit_addtag_recommendinput)).getText().toString());
		}
	}

	@Test
	public void topicOfTheTagPageAddedOnSave() throws Exception {
		// A preset topic from the tag page is stored under PREFERENC_DAFAULTTAG.
		SharedPreferencesHelper.saveStringValue(RuntimeEnvironment.getApplication(), "PREFERENC_DAFAULTTAG", "春游");
		PhotoEditorTestActivity e = editor();
		tap(e, R.id.btn_save);
		MyTagView.ViewHolder tag = e.tagView.tagViews.get(0);
		assertEquals("春游", tag.textView.getText().toString());
		assertEquals(1, tag.index);
		// The first save adds the preset as a topic tag (index 1) and clears the preference, so it
		// is used only once.
		assertEquals("", SharedPreferencesHelper.readStringValue(e, "PREFERENC_DAFAULTTAG"));
		// the tags changed after the prompt, so saving again goes on to the share screen
		tap(e, R.id.btn_save);
		Intent share = shadowOf(e).getNextStartedActivity();
		assertTrue(share.getStringExtra("tagData").contains("春游"));
		// The second save does not add the preset again: one tag remains.
		assertEquals(1, e.tagView.tagViews.size());
	}

	@Test
	public void tagPickersWithoutServerAndLeftWithBack() throws Exception {
		server.stop();
		PhotoEditorAddTagRecommendTagActivity topic = open(PhotoEditorAddTagRecommendTagActivity.class, new Intent());
		// With the server stopped, each picker shows its network toast.
		waitFor(() -> "网络不给力".equals(toast()));
		type(topic, R.id.edit_addtag_recommendinput, "自己写的");
		topic.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(topic).getResultCode());
		// Back press still returns the typed text as the tag, with RESULT_OK.
		assertEquals("自己写的", shadowOf(topic).getResultIntent().getStringExtra("tagName"));
		// Reset so the next wait sees the product picker's own toast, not the one left from the
		// topic picker.
		ShadowToast.reset();
		PhotoEditorAddTagRecommendProductActivity product = open(PhotoEditorAddTagRecommendProductActivity.class, new Intent());
		waitFor(() -> "网络不给力".equals(toast()));
		// With no response, the product list stays empty.
		assertEquals(0, product.expListAdapter.getGroupCount());
	}

	@Test
	public void festivalOfTheDay() {
		Calendar day = Calendar.getInstance();
		day.set(2024, Calendar.OCTOBER, 1);
		assertEquals("国庆节", new SolarDay(day).solarFestival());
		day.set(2024, Calendar.OCTOBER, 2);
		// Only dates with a solar festival return a name; other days give an empty string.
		assertEquals("", new SolarDay(day).solarFestival());
	}
}
