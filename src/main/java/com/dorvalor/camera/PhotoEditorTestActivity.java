/*
 * Runs a photo editor for the picture named by the photo_data extra: crop, rotate and flip,
 * filters, image and text stickers, cut-out DIY stickers, a framed 16:9 movie look with captions,
 * collages and tags. mEditAction names the open tool. onClick opens a tool and sets it;
 * saveEditing folds the tool's result into originalBitmap and cancelEditing throws it away, both
 * branching on it. Stickers are views in pasterArea, flattened by drawing that view into a bitmap
 * cut to the picture's fitted rectangle. Loader callbacks, EventBus events and picker results feed
 * categories, downloads and tags in, and save() writes the picture and opens sharing.
 */
package com.dorvalor.camera;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.camera.camera.filtereffect.EffectCollection;
import com.dorvalor.camera.camera.filtereffect.GLEffectRender;
import com.dorvalor.camera.camera.filtereffect.PixelBuffer;
import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.db.WaterMarkCategoryInfoProvider;
import com.dorvalor.camera.entity.CollageSampleItem;
import com.dorvalor.camera.entity.MaterialUseData;
import com.dorvalor.camera.entity.TextSampleItem;
import com.dorvalor.camera.entity.WaterMarkConfigInfo;
import com.dorvalor.camera.eventbus.BasePostEvent;
import com.dorvalor.camera.eventbus.EventBus;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.AndroidBug5497Workaround;
import com.dorvalor.camera.util.BitmapHelper;
import com.dorvalor.camera.util.CollageHelper;
import com.dorvalor.camera.util.CommonUtils;
import com.dorvalor.camera.util.DateUtil;
import com.dorvalor.camera.util.DebugUtil;
import com.dorvalor.camera.util.DisplayHelper;
import com.dorvalor.camera.util.DisplayImageOptionsHelper;
import com.dorvalor.camera.util.FileOperationHelper;
import com.dorvalor.camera.util.SharedPreferencesHelper;
import com.dorvalor.camera.util.StringHelper;
import com.dorvalor.camera.util.TextHelper;
import com.dorvalor.camera.util.ToasterHelper;
import com.dorvalor.camera.util.UmengAnalysisHelper;
import com.dorvalor.camera.util.WaterMarkHelper;
import com.dorvalor.camera.view.collage.CollageView;
import com.dorvalor.camera.view.editor.FilterEffectThumbnailView;
import com.dorvalor.camera.view.editor.MyTagView;
import com.dorvalor.camera.view.editor.MyTextView;
import com.dorvalor.camera.view.editor.MyTextWaterMarkView;
import com.dorvalor.camera.view.editor.NormalWaterMarkView;
import com.dorvalor.camera.view.editor.PasterViewGroup;
import com.dorvalor.camera.view.editor.TextWaterMarkView;
import com.dorvalor.camera.view.editor.WaterMarkView;
import com.dorvalor.camera.view.pageindicator.CirclePageIndicator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoEditorTestActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		View.OnClickListener, SeekBar.OnSeekBarChangeListener, CollageView.TextInputClickListener,
		MyTagView.OnChildViewLongClickListener {
	String logTag = DebugUtil.makeTag(PhotoEditorTestActivity.class);
	/**
	 * maxWidth and maxHeight hold pasterArea's laid-out size, recorded once by the pre-draw
	 * listener in doInitData, and stay 0 until then. Every crop and rotate path scales its result
	 * by min(maxWidth / w, maxHeight / h), so the picture fits the paste area and a small crop is
	 * enlarged.
	 */
	int maxWidth = 0;
	int maxHeight = 0;

	// menu bar
	private LinearLayout editMenu, watermarkMenu, filterMenu, movieMenu, textMenu,
			diyMenu, frameMenu, tagMenu;
	private ImageView backButton;
	private Button saveTopButton, cutMenuButton, rotateMenuButton, bgTuyaMenuButton;

	// cut menu
	private int cutRatioIndex = 0; // free
	/**
	 * Parent of the sticker and tag overlays. createBitmapWithWater and createBitmapWithCaptions
	 * draw this whole view into a bitmap, so every child added here ends up in the flattened
	 * picture.
	 */
	PasterViewGroup pasterArea;
	CropImageView cropImageView;
	CollageView collageView;
	private ImageButton cancelButton, saveButton;
	private Button rotateLeftButton, rotateRightButton, flipHorizontalButton,
			flipVerticalButton;
	private Button cutConfirmButton, cutFreeButton, cut11Button,
			cut34Button, cut43Button, cut916Button, cut169Button;

	private LinearLayout optionBottomBar, rotateLayout, cutLayout, filterScrollView;
	private ViewGroup optionBars, titleBar;
	private HorizontalScrollView optionBarScroll;
	SeekBar filterSeekBar;

	// filter menu
	private LinearLayout filterContainer;
	/**
	 * Filter item views in the order they were added. Each item's click handler walks this list to
	 * mark only the tapped item as selected, and loadFilters clears it together with
	 * filterContainer.
	 */
	final List<View> filterViews = new ArrayList<View>();
	/**
	 * currentFilterId is the filter that saveEditing last committed; event 15 reapplies it to an
	 * incoming cropped image. pendingFilterId is the filter chosen on screen, by a filter tap or
	 * by event 4, and becomes current only at the next saveEditing.
	 */
	private String currentFilterId = GLEffectRender.noEffect;
	String pendingFilterId = GLEffectRender.noEffect;

	// water mark
	private LinearLayout markContent;
	LinearLayout editWatermarkLayout;
	private LinearLayout markListPager, markCategoryContainer, resDownloadTip;
	private TextView newResourceTip;
	TextView progressText;
	private ViewPager waterMarkPager;
	private CirclePageIndicator pageIndicator;
	private int currentPageIndex = -1;

	// caption
	private LinearLayout captionLayout;
	private TextView captionZhText, captionEnText;

	// save
	String editedFilePath;

	// tag view
	MyTagView tagView = null;
	private TextView addTagNotifyText;
	private TextView productTagText, topicTagText, locationTagText;
	private Button tagJumpButton;
	private Dialog tagDialog;
	private View tagPopupView;
	private TextView tagEditText, tagDeleteText;
	PopupWindow tagPopupWindow;

	/**
	 * Request codes for the three tag pickers. onActivityResult maps them to tag types 1, 0 and 2
	 * for topic, product and location, and onChildViewLongClick maps a tag's type back to the same
	 * picker.
	 */
	private final int TOPIC_REQUEST_CODE = 1;
	private final int PRODUCT_REQUEST_CODE = 2;
	private final int LOCATION_REQUEST_CODE = 3;

	/**
	 * Scale handed to getTagListNameAndXY when the unedited photo file is shared; the paths that
	 * share a newly written file pass 1.0 instead.
	 */
	float tagScale = 1.0f;
	/**
	 * tagsChanged becomes true when a picker returns a non-empty name or when the stored default
	 * tag is added as a new tag. tagNotified becomes true once save() has shown the tag step.
	 * save() moves on to sharing only when both are true and a tagView exists.
	 */
	private boolean tagsChanged = false;
	private boolean tagNotified = false;

	// Image
	DisplayImageOptions displayOptions;

	// adapter
	WaterMarkAdapter waterMarkAdapter;

	// current water
	NormalWaterMarkView currentWaterMark;
	MyTextWaterMarkView currentTextWaterMark;
	/**
	 * Sticker views currently in pasterArea, appended by addWaterView and dropped by
	 * removeWaterView. The flatten paths take every entry out of pasterArea and empty this list
	 * afterwards. The history list grows and shrinks alongside it, but saveEditing clears only the
	 * history.
	 */
	List<WaterMarkView> waterMarkViews;
	private List<WaterMarkView> waterMarkViewHistory;
	private TextWaterMarkView textWaterMarkView;

	// touch
	Dialog textWatermarkDialog;
	EditText textWatermarkEdit;
	private Button confirmTextButton;
	GestureDetector gestureDetector;

	// image bitmap
	private String photoPath;
	/**
	 * Set only by event 15. Once it is non-null, createBitmapWithWater replaces originalBitmap
	 * with it before flattening.
	 */
	private Bitmap cropBitmap, thumbnailBitmap;
	/**
	 * originalBitmap is the committed picture that every tool starts from. editedBitmap holds a
	 * tool's uncommitted result (rotation, crop preview, filter, movie frame), and cancelEditing
	 * drops it. lastBitmap is the last picture a filter run showed; it is restored when a filter
	 * run fails.
	 */
	Bitmap originalBitmap, editedBitmap, lastBitmap;

	private Button bgTuyaFrontButton, bgTuyaBrushButton, bgTuyaWipeButton, bgTuyaNextButton;
	private LinearLayout bgTuyaLayout;
	private SeekBar bgTuyaSeekBar;

	private Button diyFreeButton, diyImgButton, diySelectBlockButton, diyFreeWipeButton, diyFreeGetImageButton, diyFeatherButton;
	private Button diyGraphicSjxButton, diyGraphicZfxButton,
			diyGraphicWbxButton, diyGraphicLbxButton,
			diyGraphicYxButton, diyGraphicGetImageButton;
	private LinearLayout diyLayout;
	private SeekBar diySeekBar;
	private LinearLayout diyFreeLayout, diyGraphicLayout;

	private Button editWatermarkCancelButton, editWatermarkWipeButton, editWatermarkAlphaButton, editWatermarkFlipButton;
	private SeekBar editWatermarkSeekBar;

	private LinearLayout frameScrollLayout, frameContainer;
	private LinearLayout textScrollLayout, textContainer;

	// edit action
	EditAction mEditAction = EditAction.NONE;
	/**
	 * Chooses what onStopTrackingTouch does, because the filter, sticker-edit, background and DIY
	 * seek bars all use this activity as their listener.
	 */
	private SeekBarEditAction mSeekbarAction = SeekBarEditAction.NONE;

	/**
	 * True while the sticker list is slid into view. hideMarkContent clears it and showMarkContent
	 * sets it; the fling handler and updateWaterList read it to decide which way to toggle the
	 * panel.
	 */
	private boolean markPanelShown = true;

	// camera cache
	private Camera camera;

	/**
	 * Set by saveEditing whenever any tool is confirmed. After that, save() writes a new JPEG
	 * instead of sharing the original photoPath.
	 */
	private boolean saved = false;

	// sample images
	List<CollageSampleItem> collageSampleItems;
	private List<TextSampleItem> textSampleItems;
	/**
	 * Half the display density reported by DisplayHelper, set in doInitData. Collage masks and
	 * point coordinates are multiplied by it, so a display density of 3.0 scales them by 1.5.
	 */
	float density = 1.0f;

	// water mark loading
	private HashMap<String, WaterMarkConfigInfo.WaterMarkCategoryInfo> loadedCategories = new HashMap<String, WaterMarkConfigInfo.WaterMarkCategoryInfo>();
	private ServiceConnection downloadConnection;
	/**
	 * Gates the progress updates of event 13; event 14 resets it to false.
	 */
	private boolean downloading = false;

	/**
	 * selectedCategoryIndex is the MyTextView.index of the highlighted sticker category.
	 * lastCategoryIndex is the index updateWaterList saw last, which lets it detect a second tap
	 * on the same category.
	 */
	private int lastCategoryIndex = -1;
	private int selectedCategoryIndex = -1;

	/**
	 * Category whose stickers the pager shows. Its materialList must be loaded, from
	 * loadedCategories or from its config.json, before the adapter reads it.
	 */
	private WaterMarkConfigInfo.WaterMarkCategoryInfo currentCategory;
	/**
	 * Category list rebuilt from the loader cursor in onLoadFinished, or from preferences after a
	 * download in event 14.
	 */
	private WaterMarkConfigInfo configInfo;

	/**
	 * Inflates one filter thumbnail, labels it with the effect name, keeps the effect id in the
	 * view's tag and appends the view to filterContainer and to views. A tap selects only that
	 * item and runs the package's EffectImageTask on originalBitmap with strength 0, showing the
	 * result through a Handler. It also reveals the strength seek bar at 20, so releasing the bar
	 * reruns the filter at the chosen strength in onStopTrackingTouch.
	 */
	final void AddFilterView(final List<View> views, String effectId, Bitmap bitmap) {
		View filterView = LayoutInflater.from(this.activity).inflate(R.layout.filter_item, null);
		FilterEffectThumbnailView thumbView = (FilterEffectThumbnailView) filterView.findViewById(R.id.filter_preview);
		thumbView.setImageBitmap(bitmap);

		((TextView) filterView.findViewById(R.id.filter_name)).setText(EffectCollection.getFilterName(effectId));
		filterView.setTag(effectId);
		filterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				for (View item : views) {
					item.setSelected(item == view);
				}
				String effectId = view.getTag() != null ? view.getTag().toString() : null;
				// The id is also stored as pending; it becomes currentFilterId only when
				// saveEditing runs.
				pendingFilterId = view.getTag().toString();
				// The fully qualified name is needed because the inner class EffectImageTask
				// declared below shadows the simple name inside this activity.
				new com.dorvalor.camera.camera.filtereffect.EffectImageTask(originalBitmap, effectId, 0,
						new Handler() {
							@Override
							public void handleMessage(Message msg) {
								// Only what == 1 carries a result bitmap; any other message leaves
								// the previous picture on screen.
								if (msg.what == 1) {
									editedBitmap = (Bitmap) msg.obj;
									lastBitmap = editedBitmap;
									cropImageView.setImageBitmap(lastBitmap);
									showResDownloadToast(false);
								}
							}
						}).execute(new Integer[0]);
				filterSeekBar.setProgress(20);
				filterSeekBar.setVisibility(View.VISIBLE);
				cropImageView.setCropOverlayViewDisplay(false);
			}
		});

		filterContainer.addView(filterView);
		views.add(filterView);
	}

	/**
	 * Tag overlays go into pasterArea like stickers, so any later flatten also draws them into the
	 * picture.
	 */
	private void addMyTagView(MyTagView myTagView) {
		pasterArea.addView(myTagView);
	}

	/**
	 * Wraps a sticker bitmap in a removable NormalWaterMarkView tagged with the icon id and adds
	 * it through addWaterView. It then becomes currentWaterMark, the target of the flip, wipe and
	 * alpha buttons. The event 2 handler calls this after an icon tap.
	 */
	private void addNormalWaterMarkView(WaterMarkConfigInfo.WaterMarkIconInfo iconInfo, Bitmap bitmap) {
		NormalWaterMarkView waterView = new NormalWaterMarkView(activity, bitmap, true);
		Log.e("tag", "addNormalWaterMarkView");
		waterView.setOnRemoveWaterListener(new WaterMarkView.OnRemoveWaterListener() {
			@Override
			public void onRemoveClick(WaterMarkView view) {
				removeWaterView(view);
			}
		});

		waterView.setTag(iconInfo.id);
		addWaterView(waterView);
		currentWaterMark = waterView;
	}

	/**
	 * Adds a text sticker tagged with its sample id. Unlike the image path it leaves
	 * currentWaterMark unchanged, so the sticker edit buttons keep acting on the last image
	 * sticker.
	 */
	final void addTextWaterMarkView(TextSampleItem sampleItem, Bitmap bitmap) {
		MyTextWaterMarkView waterView = new MyTextWaterMarkView(activity, bitmap, true, sampleItem);

		waterView.setOnRemoveWaterListener(new WaterMarkView.OnRemoveWaterListener() {
			@Override
			public void onRemoveClick(WaterMarkView view) {
				removeWaterView(view);
			}
		});

		waterView.setTag(sampleItem.id);
		addWaterView(waterView);
	}

	/**
	 * Closes the tool panels and undoes the open tool according to mEditAction: stickers are
	 * removed from pasterArea, uncommitted bitmaps are dropped and originalBitmap is shown again.
	 * Most branches return to NONE. The ACTION_BGTUYA branch returns to ACTION_Mark and calls
	 * hideTitleAni to undo the showTitleAni at the top, because that mode is a step inside the
	 * sticker tool.
	 */
	private void cancelEditing() {
		showTitleAni();
		this.filterScrollView.setVisibility(View.GONE);
		frameScrollLayout.setVisibility(View.GONE);
		textScrollLayout.setVisibility(View.GONE);
		markContent.setVisibility(View.GONE);
		rotateLayout.setVisibility(View.GONE);
		cutLayout.setVisibility(View.GONE);
		diyLayout.setVisibility(View.GONE);
		showResDownloadToast(false);

		// In sticker mode every placed sticker is discarded, not only the newest, and both lists
		// are emptied so a later flatten finds nothing to draw.
		if (mEditAction == EditAction.ACTION_Mark) {
			if (waterMarkViews.size() > 0) {
				for (int i = 0; i < waterMarkViews.size(); i++) {
					pasterArea.removeView(waterMarkViews.get(i));
				}
			}
			waterMarkViewHistory.clear();
			waterMarkViews.clear();
			bgTuyaMenuButton.setVisibility(View.GONE);
			mEditAction = EditAction.NONE;
		} else if (mEditAction == EditAction.ACTION_BGTUYA) {
			hideTitleAni();
			bgTuyaLayout.setVisibility(View.GONE);
			showWaterMarkContent();
			cropImageView.a.clear();
			cropImageView.a.setIsTouchable(false);
			// Sticker views get state 1 back after the state 6 they were given when this mode was
			// opened in onClick.
			for (WaterMarkView waterView : waterMarkViews) {
				waterView.setImageCurrentEditState(1);
			}

			bgTuyaMenuButton.clearFocus();
			bgTuyaMenuButton.setFocusable(false);
			mEditAction = EditAction.ACTION_Mark;
		} else if (mEditAction == EditAction.ACTION_FILTER) {
			// Dropping editedBitmap discards the filtered preview; filter runs never change
			// originalBitmap.
			editedBitmap = null;
			cropImageView.setImageBitmap(originalBitmap);
			cropImageView.setCropOverlayViewDisplay(false);
			mEditAction = EditAction.NONE;
		} else if (mEditAction == EditAction.ACTION_CUT) {
			editedBitmap = null;
			cropImageView.setImageBitmap(originalBitmap);
			cropImageView.setCropOverlayViewDisplay(false);
			cutMenuButton.setVisibility(View.GONE);
			rotateMenuButton.setVisibility(View.GONE);
			mEditAction = EditAction.NONE;
		} else if (mEditAction == EditAction.ACTION_ROATE) {
			cutMenuButton.setVisibility(View.GONE);
			rotateMenuButton.setVisibility(View.GONE);
			editedBitmap = null;
			cropImageView.setImageBitmap(originalBitmap);
			mEditAction = EditAction.NONE;
		} else if (mEditAction == EditAction.ACTION_MOVIE_CUT) {
			editedBitmap = null;
			cropImageView.setCropOverlayViewDisplay(false);
			cropImageView.setImageBitmap(originalBitmap);
			mEditAction = EditAction.NONE;
		} else if (mEditAction == EditAction.ACTION_MOVIE_CAPTION) {
			editedBitmap = null;
			cropImageView.setImageBitmap(originalBitmap);
			captionLayout.setVisibility(View.GONE);
			mEditAction = EditAction.NONE;
		} else if (mEditAction == EditAction.ACTION_FRAME) {
			cropImageView.setVisibility(View.VISIBLE);
			collageView.setVisibility(View.GONE);
			editedBitmap = null;
			cropImageView.setImageBitmap(originalBitmap);
			mEditAction = EditAction.NONE;
		} else if (mEditAction == EditAction.ACTION_DIY) {
			mEditAction = EditAction.NONE;
			diyFreeButton.setVisibility(View.GONE);
			diyImgButton.setVisibility(View.GONE);
			cropImageView.a.clear();
			cropImageView.a.setIsTouchable(false);
			cropImageView.setCropOverlayViewDisplay(false);

			if (waterMarkViews.size() > 0) {
				for (int i = 0; i < waterMarkViews.size(); i++) {
					pasterArea.removeView(waterMarkViews.get(i));
				}
			}
			waterMarkViewHistory.clear();
			waterMarkViews.clear();
		} else if (mEditAction == EditAction.ACTION_TEXT) {
			if (waterMarkViews.size() > 0) {
				for (int i = 0; i < waterMarkViews.size(); i++) {
					pasterArea.removeView(waterMarkViews.get(i));
				}
			}
			waterMarkViewHistory.clear();
			waterMarkViews.clear();
			mEditAction = EditAction.NONE;
		}
	}

	/**
	 * Draws pasterArea into an ARGB bitmap and cuts out the rectangle that the framed editedBitmap
	 * occupies when it is fitted and centred in that area, which bakes the overlaid captions in.
	 * The caption layout's background is made transparent first, so only its text is drawn.
	 * Example: a 1080x688 frame in a 1080x1400 area is not smaller on both sides and is relatively
	 * wider, so the cut is 1080x688 starting at y = (1400 - 688) / 2 = 356.
	 */
	private Bitmap createBitmapWithCaptions() {
		captionLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
		Bitmap layer = Bitmap.createBitmap(pasterArea.getWidth(), pasterArea.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(layer);
		pasterArea.draw(canvas);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		int layerWidth = pasterArea.getWidth();
		int layerHeight = pasterArea.getHeight();
		int rectWidth;
		int rectHeight;

		// 切哪部分
		if (editedBitmap.getHeight() < layerHeight && editedBitmap.getWidth() < layerWidth) {
			// A bitmap smaller than the area on both sides is shown unscaled, so its own size is
			// the cut size.
			rectWidth = editedBitmap.getWidth();
			rectHeight = editedBitmap.getHeight();
		} else if ((float) editedBitmap.getWidth() / (float) editedBitmap.getHeight() >= (float) layerWidth / (float) layerHeight) {
			rectHeight = (int) (editedBitmap.getHeight() * ((float) layerWidth / (float) editedBitmap.getWidth()));
			rectWidth = layerWidth;
		} else {
			rectWidth = (int) ((float) editedBitmap.getWidth() * (float) layerHeight / (float) editedBitmap.getHeight());
			rectHeight = layerHeight;
		}

		// Halving the leftover width and height centres the cut rectangle in the area.
		Bitmap cutBitmap = Bitmap.createBitmap(layer, (layerWidth - rectWidth) / 2, (layerHeight - rectHeight) / 2, rectWidth, rectHeight);
		return cutBitmap;
	}

	// create bitmap with water
	private Bitmap createBitmapWithWater() {
		// Every sticker is taken out of edit state first, so the layer is drawn with edit state
		// off. The layer is then cut to the fitted picture rectangle as in
		// createBitmapWithCaptions, but sized from originalBitmap.
		if (waterMarkViews.size() > 0) {
			for (WaterMarkView waterView : waterMarkViews) {
				waterView.setEditState(false);
			}
		}

		Bitmap layer = Bitmap.createBitmap(pasterArea.getWidth(),
				pasterArea.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(layer);
		pasterArea.draw(canvas);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		int layerWidth = pasterArea.getWidth();
		int layerHeight = pasterArea.getHeight();
		int rectWidth;
		int rectHeight;

		// A cropped image from event 15 replaces originalBitmap here, so both the cut size and the
		// caller's later assignment refer to it.
		if (cropBitmap != null) {
			originalBitmap = cropBitmap;
		}

		// 切哪部分
		if (originalBitmap.getHeight() < layerHeight && originalBitmap.getWidth() < layerWidth) {
			rectWidth = originalBitmap.getWidth();
			rectHeight = originalBitmap.getHeight();
		} else if ((float) originalBitmap.getWidth() / (float) originalBitmap.getHeight() >= (float) layerWidth / (float) layerHeight) {
			// Example: a 2000x1500 bitmap in a 1080x1440 area has ratio 1.33, which is at least
			// 0.75. The cut is therefore 1080 wide and 1500 * 1080 / 2000 = 810 high, taken from y
			// = (1440 - 810) / 2 = 315.
			rectHeight = (int) (originalBitmap.getHeight() * ((float) layerWidth / (float) originalBitmap.getWidth()));
			rectWidth = layerWidth;
		} else {
			rectWidth = (int) ((float) originalBitmap.getWidth() * (float) layerHeight / (float) originalBitmap.getHeight());
			rectHeight = layerHeight;
		}

		Bitmap cutBitmap = Bitmap.createBitmap(layer,
				(layerWidth - rectWidth) / 2, (layerHeight - rectHeight) / 2,
				rectWidth, rectHeight);
		return cutBitmap;
	}

	/**
	 * Fills one of the twelve icon slots on a sticker page. Slot colIndex (1 to 12) on page
	 * pagerIndex shows material pagerIndex * 12 + colIndex - 1, which exists when imagesCount >=
	 * pagerIndex * 12 + colIndex. On page 1, slot 3 shows index 14 and needs at least 15
	 * materials. The icon's tag holds the material, with parentID set to the category so the event
	 * 2 handler can build the file path; onClick reads it back from that tag.
	 */
	private void displayIconInfo(int pagerIndex, int imagesCount,
								 ImageView iconView, int colIndex) {
		if (imagesCount >= (pagerIndex * 12 + colIndex)) {
			WaterMarkConfigInfo.WaterMarkIconInfo iconInfo = currentCategory.materialList.get(pagerIndex
					* 12 + colIndex - 1);
			iconInfo.parentID = currentCategory.id;
			iconView.setTag(iconInfo);
			iconView.setOnClickListener(this);
			String fileName = WaterMarkHelper
					.getWaterMarkCategoryFilePath(currentCategory.id)
					+ iconInfo.pic;
			ImageLoader.getInstance().displayImage("file:///" + fileName, iconView, displayOptions);
			iconView.setVisibility(View.VISIBLE);
		} else {
			iconView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Parses the collage's imagePointElements JSON into imageElements and turns its first four
	 * points into a CollageView.Area, scaled by density through the view's getScalePloyX and
	 * getScalePloyY. The list must hold at least four points. A parse failure is only printed and
	 * leaves imageElements as it was.
	 */
	private CollageView.Area getImagePointsByCollageImageInfo(CollageSampleItem collageItemInfo) {
		float[] x = new float[4];
		float[] y = new float[4];
		try {
			JSONArray temp = new JSONArray(collageItemInfo.imagePointElements);
			collageItemInfo.imageElements = CollageSampleItem.parseCollageImagePointList(temp);
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (int i = 0; i < 4; i++) {
			x[i] = collageItemInfo.imageElements.get(i).point_x;
			y[i] = collageItemInfo.imageElements.get(i).point_y;
		}
		return collageView.new Area(collageView.getScalePloyX(x, density), collageView.getScalePloyY(y, density));
	}

	/**
	 * Builds a one-entry photo set that pairs originalBitmap with the collage's image area, so
	 * every collage holds the current picture once.
	 */
	private ArrayList<CollageView.CollagePhotoSet> getPhotoSetFromCollageItemInfo(CollageSampleItem collageItemInfo) {
		ArrayList<CollageView.CollagePhotoSet> sets = new ArrayList<CollageView.CollagePhotoSet>();
		if (sets != null) {
			sets.add(collageView.new CollagePhotoSet(originalBitmap, getImagePointsByCollageImageInfo(collageItemInfo)));
		}

		return sets;
	}

	/**
	 * textPointElements is a JSON array of point arrays, and each inner array yields one Area from
	 * its first four points. Any exception ends the loop, but the areas parsed before it are still
	 * returned, so an empty list means no text slots.
	 */
	private ArrayList<CollageView.Area> getTextPointByCollageImageInfo(CollageSampleItem collageItemInfo) {
		ArrayList<CollageView.Area> areas = new ArrayList<CollageView.Area>();

		try {
			JSONArray temp = new JSONArray(collageItemInfo.textPointElements);
			Log.e(logTag, "temp===" + temp.toString());
			for (int js = 0; js < temp.length(); js++) {
				JSONArray subTemp = temp.getJSONArray(js);

				Log.e(logTag, "temp===" + subTemp.toString());
				ArrayList<CollageSampleItem.CollageImagePoint> imageElements = CollageSampleItem.parseCollageImagePointList(subTemp);
				float[] x = new float[4];
				float[] y = new float[4];
				for (int i = 0; i < 4; i++) {
					x[i] = imageElements.get(i).point_x;
					y[i] = imageElements.get(i).point_y;
				}
				areas.add(collageView.new Area(collageView.getScalePloyX(x, density), collageView.getScalePloyY(y, density)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return areas;
	}

	/**
	 * Hides the editing menu scroll and every tool menu except tagMenu, leaving only the tag entry
	 * once save() has moved on to the tag step.
	 */
	private void hideMenuAndShowTagOption() {
		optionBarScroll.setVisibility(View.GONE);
		editMenu.setVisibility(View.GONE);
		watermarkMenu.setVisibility(View.GONE);
		filterMenu.setVisibility(View.GONE);
		movieMenu.setVisibility(View.GONE);
		textMenu.setVisibility(View.GONE);
		diyMenu.setVisibility(View.GONE);
		frameMenu.setVisibility(View.GONE);
		tagMenu.setVisibility(View.VISIBLE);
	}

	private void hideWaterMarkContent() {
		markContent.setVisibility(View.GONE);
	}

	/**
	 * Builds the full-screen tag dialog once, wiring its product, topic and location entries and
	 * its jump button to onClick, and shows it on every call. When a tagView exists, the selected
	 * tag index is cleared to -1 and the notice text is hidden, so a picker result adds a new tag
	 * instead of renaming one. The window is sized to the screen after show(), through the
	 * attributes of the shown window.
	 */
	private void initAddTagNotifyDialog() {
		if (null == this.tagDialog) {
			this.tagDialog = new Dialog(PhotoEditorTestActivity.this, R.style.AddTagFullScreenDialog);

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.layout_addtag_pop, null);

			ViewGroup.LayoutParams fl = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			this.addTagNotifyText = (TextView) layout.findViewById(R.id.text_addtagpop_notify);

			this.productTagText = (TextView) layout.findViewById(R.id.text_addtagpop_product);
			this.productTagText.setOnClickListener(this);

			this.topicTagText = (TextView) layout.findViewById(R.id.text_addtagpop_topices);
			this.topicTagText.setOnClickListener(this);

			this.locationTagText = (TextView) layout.findViewById(R.id.text_addtagpop_location);
			this.locationTagText.setOnClickListener(this);

			this.tagJumpButton = (Button) layout.findViewById(R.id.btn_addtagpop_jump);
			this.tagJumpButton.setOnClickListener(this);
			this.tagDialog.addContentView(layout, fl);
		}

		this.tagDialog.show();

		// 新建窗口全屏
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高

		WindowManager.LayoutParams p = this.tagDialog.getWindow().getAttributes(); // 获取对话框当前的参数值

		p.width = DisplayHelper.getScreenWidth();
		p.height = DisplayHelper.getScreenHeight();

		if (tagView != null) {
			this.tagView.setBeOptionTagIndex(-1);// 新建tag
			this.addTagNotifyText.setVisibility(View.INVISIBLE);
		}

		this.tagDialog.getWindow().setAttributes(p); // 设置生效
	}

	/**
	 * Opens the text-entry dialog for currentTextWaterMark and builds it on first use.
	 * onTextInputClick builds the same dialog in the same way, so whichever runs first creates it.
	 * The field is prefilled only when the sticker's text differs from its sample default. The
	 * confirm listener is replaced on every call so that it writes to the sticker tapped this
	 * time.
	 */
	private void initDiaLog() {
		if (textWatermarkDialog == null) {
			textWatermarkDialog = new Dialog(this, R.style.FullScreenDialog);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.layout_photoedit_textwatermark_pop, null);
			ViewGroup.LayoutParams fl = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			textWatermarkDialog.addContentView(layout, fl);
			textWatermarkDialog.getWindow().setGravity(80);
			textWatermarkEdit = (EditText) layout.findViewById(R.id.edit_textwatermarkview);
			confirmTextButton = (Button) layout.findViewById(R.id.btn_confirm_textwatermarkview);
			// The order matters: on the platform Dialog, setCanceledOnTouchOutside(true) makes the
			// dialog cancelable again, so an outside tap or the back key reaches the cancel
			// listener.
			textWatermarkDialog.setCancelable(false);
			textWatermarkDialog.setCanceledOnTouchOutside(true);
			textWatermarkDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					InputMethodManager m = (InputMethodManager) textWatermarkEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					textWatermarkDialog.dismiss();
				}
			});
			textWatermarkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface arg0) {
					InputMethodManager m = (InputMethodManager) textWatermarkEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			});
		}

		if (!currentTextWaterMark.waterText.text.equals(currentTextWaterMark.textSampleItem.textDefault)) {
			textWatermarkEdit.setText(currentTextWaterMark.waterText.text);
			textWatermarkEdit.setSelection(currentTextWaterMark.waterText.text.length());
		} else {
			textWatermarkEdit.setText("");
		}

		confirmTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentTextWaterMark.setText(textWatermarkEdit.getText().toString());
				textWatermarkDialog.dismiss();
			}
		});

		textWatermarkDialog.show();

		android.view.Display display = getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams p = textWatermarkDialog.getWindow().getAttributes();
		// The width is forced to the display width after show(), once the window attributes exist.
		// ADJUST_RESIZE lets the window resize when the keyboard opens.
		p.width = display.getWidth();
		textWatermarkDialog.getWindow().setAttributes(p);
		textWatermarkDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	/**
	 * Creates the focusable tag popup and measures its content once with unspecified specs, so
	 * showPopWindows can read the measured width and height before the popup has ever been shown.
	 * The transparent background drawable lets outside touches close the popup.
	 */
	private void initTagPopWindow() {
		this.tagPopupView = LayoutInflater.from(this).inflate(R.layout.layout_tag_click_popup, null);
		this.tagPopupWindow = new PopupWindow(this.tagPopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.tagPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
		this.tagPopupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
	}

	/**
	 * Reads every collage sample row and adds a 160x240 pixel centre-cropped preview for each item
	 * to frameContainer. Tapping a preview swaps the crop view for collageView and lays out that
	 * collage. The item's position is found by looking up its tag in collageSampleItems, so that
	 * list must stay the one the previews were built from. The cursor is closed whether or not it
	 * had rows.
	 */
	private void loadCollageSampleItems() {
		Cursor cursor = DbService.query(getApplicationContext(), "collagesampleitemmetadata", null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				this.collageSampleItems = CollageSampleItem.parseCollageSampleItemList(cursor);

				for (CollageSampleItem item : collageSampleItems) {
					ImageView imageView = new ImageView(activity);

					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(160, 240);
					layoutParams.leftMargin = 10;
					layoutParams.rightMargin = 10;
					layoutParams.topMargin = 3;
					layoutParams.bottomMargin = 3;

					imageView.setLayoutParams(layoutParams);

					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

					imageView.setTag(item);
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							frameScrollLayout.setVisibility(View.VISIBLE);
							cropImageView.setVisibility(View.GONE);
							collageView.setVisibility(View.VISIBLE);
							initCollageView(collageSampleItems.indexOf(v.getTag()));

							mEditAction = EditAction.ACTION_FRAME;
						}
					});

					String savePath = CollageHelper.getCollageFilePath() + item.sample_image;
					imageView.setImageBitmap(BitmapHelper.getInstance().getCenterCropBitmap(savePath, 160, 240));

					this.frameContainer.addView(imageView);
				}
			}
			cursor.close();
		}
	}

	/**
	 * Reads every text sample row and adds a 160x240 preview of its mask image to textContainer.
	 * Tapping a preview switches to ACTION_TEXT, hides the crop overlay and adds a text sticker
	 * loaded from the same mask file. Previews load asynchronously through ImageLoader with a file
	 * URI, while the sticker bitmap is loaded directly when tapped.
	 */
	private void loadTextSampleItems() {
		Cursor cursor = DbService.query(getApplicationContext(), "textsampleitemmetadata", null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				textSampleItems = TextSampleItem.parseTextSampleItemList(cursor);

				for (final TextSampleItem sampleItem : textSampleItems) {
					ImageView imageView = new ImageView(activity);

					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(160, 240);

					layoutParams.leftMargin = 10;
					layoutParams.rightMargin = 10;
					layoutParams.topMargin = 3;
					layoutParams.bottomMargin = 3;
					imageView.setLayoutParams(layoutParams);
					imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					imageView.setTag(sampleItem);
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							cropImageView.setCropOverlayViewDisplay(false);
							mEditAction = EditAction.ACTION_TEXT;
							String path = TextHelper.getTextFilePath() + sampleItem.mask_image;
							addTextWaterMarkView(sampleItem, BitmapHelper.getInstance().loadBitmap(path));
						}
					});

					String savePath = TextHelper.getTextFilePath() + sampleItem.mask_image;
					ImageLoader.getInstance().displayImage("file:///" + savePath, imageView, displayOptions);

					this.textContainer.addView(imageView);
				}
			}
			cursor.close();
		}
	}

	/**
	 * Rebuilds the category strip from configInfo, one MyTextView per category carrying its list
	 * position as index and the category as tag. The first category becomes current. Its
	 * materialList is read from watermark/sticker_<id>/config.json unless loadedCategories already
	 * caches it, and then the category is highlighted and the pager refreshed. A config that fails
	 * to parse is not cached, so the next call reads it again.
	 */
	private void loadWaterMarkCategories() {
		if (configInfo == null) {
			Log.e(logTag, "mMarkConfigInfo == null");
			return;
		}

		ArrayList<WaterMarkConfigInfo.WaterMarkCategoryInfo> categories = this.configInfo.content;

		this.markCategoryContainer.removeAllViews();
		for (int i = 0; i < categories.size(); i++) {
			final WaterMarkConfigInfo.WaterMarkCategoryInfo categoryInfo = categories.get(i);

			LayoutInflater inflater = LayoutInflater.from(context);
			View rootView = inflater.inflate(R.layout.watermark_mytextview, null);
			final MyTextView markCategoryText = (MyTextView) rootView.findViewById(R.id.mytextview_watermark);
			markCategoryText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			markCategoryText.index = i;
			markCategoryText.setText(categoryInfo.name);
			markCategoryText.setTag(categoryInfo);
			markCategoryText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onWatermarkClicked(view, categoryInfo, markCategoryText);
				}
			});

			this.markCategoryContainer.addView(markCategoryText);
		}

		if (categories.size() > 0) {
			this.currentCategory = categories.get(0);

			if (!loadedCategories.containsKey(this.currentCategory.id)) {
				String json = FileOperationHelper.readJsonFile("watermark/sticker_"
						+ this.currentCategory.id, "config.json");
				try {
					JSONObject object = new JSONObject(json);
					JSONArray jsonArray = object.getJSONArray("materialList");
					this.currentCategory.materialList = WaterMarkConfigInfo.parseWaterMarkIconInfoList(jsonArray);
					loadedCategories.put(this.currentCategory.id, this.currentCategory);
				} catch (Exception e) {
				}
			}

			selectedCategoryIndex = 0;
			updateMarkSelectColor();
			updateWaterList();
		}
	}

	/**
	 * Makes the tapped category current, loading and caching its materialList as
	 * loadWaterMarkCategories does. It records the category's index and refreshes the pager before
	 * updating the highlight; updateWaterList therefore still sees the previous lastCategoryIndex
	 * and can collapse the panel on a second tap. Finally the config is read from preferences and
	 * written back as Gson JSON under PREFERENC_WATERMARK_JSON, and any failure there is only
	 * printed.
	 */
	final void onWatermarkClicked(View view, WaterMarkConfigInfo.WaterMarkCategoryInfo categoryInfo, MyTextView textView) {

		currentCategory = (WaterMarkConfigInfo.WaterMarkCategoryInfo) view
				.getTag();
		if (!this.loadedCategories.containsKey(this.currentCategory.id)) {
			String json = FileOperationHelper.readJsonFile(
					"watermark/sticker_" + this.currentCategory.id, "config.json");
			try {
				JSONObject object = new JSONObject(json);
				JSONArray jsonArray = object.getJSONArray("materialList");
				this.currentCategory.materialList = WaterMarkConfigInfo
						.parseWaterMarkIconInfoList(jsonArray);
				this.loadedCategories.put(this.currentCategory.id,
						this.currentCategory);
			} catch (Exception e) {
			}
		}

		selectedCategoryIndex = ((MyTextView) view).index;
		updateWaterList();
		updateMarkSelectColor();

		try {
			WaterMarkConfigInfo configInfo = WaterMarkHelper.getWaterMarkConfigInfoFromSahrePreferences(context);
			Gson gson = new Gson();
			String json = gson.toJson(configInfo);
			SharedPreferencesHelper.saveStringValue(context, "PREFERENC_WATERMARK_JSON", json);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void removeMyTagView(MyTagView myTagView) {

	}

	/**
	 * Stores a cut-out bitmap as a DIY sticker and returns its material id. It makes sure a diy
	 * category row exists in the database and a sticker_diy folder exists. It then either creates
	 * config.json with a first entry of id 0 or appends an entry to the existing file, writes the
	 * bitmap as diy_<id>.png and rewrites config.json. Both writes only print their IO errors, and
	 * the returned id becomes the sticker view's tag either way.
	 */
	private int saveDiyWatermark(Bitmap diyBitmap) {
		String picName = null;
		int materialId = 0;

		Cursor watermark_configinfo = DbService.query(getApplicationContext(), "watermark_configinfo", null, "id=?", new String[]{"diy"}, null);

		// A missing or empty query result means the DIY category is not registered yet, so it is
		// saved as a default category stamped with the current time.
		if (watermark_configinfo == null || !watermark_configinfo.moveToFirst()) {
			ContentValues values = new ContentValues();
			WaterMarkConfigInfo.WaterMarkCategoryInfo categoryInfo = new WaterMarkConfigInfo.WaterMarkCategoryInfo();
			categoryInfo.id = "diy";
			categoryInfo.name = "DIY";
			categoryInfo.isDefault = 1;
			categoryInfo.downloadTime = System.currentTimeMillis();

			WaterMarkConfigInfo.saveWaterMarkCategoryInfo(getApplicationContext(), categoryInfo, values);
		}
		if (watermark_configinfo != null) {
			watermark_configinfo.close();
		}

		String fileName = WaterMarkHelper.getWaterMarkFilePath() + "sticker_diy";
		File dic = new File(fileName);
		if (!dic.exists()) {
			dic.mkdir();
		}

		String configFileName = dic.getAbsolutePath() + "/config.json";
		File configFile = new File(configFileName);

		String configJson = null;

		// First DIY sticker: a fresh config with a single entry whose id and file name both use 0.
		if (!configFile.exists()) {
			try {
				configFile.createNewFile();
				JSONObject object = new JSONObject();
				object.put("id", "diy");
				object.put("name", "DIY");
				JSONArray jsonArray = new JSONArray();
				JSONObject iconObject = new JSONObject();
				iconObject.put("picSmall", "diy_" + materialId + ".png");
				iconObject.put("pic", "diy_" + materialId + ".png");
				iconObject.put("id", 0);
				iconObject.put("targetId", "diy");
				picName = "diy_" + materialId + ".png";
				jsonArray.put(iconObject);
				object.put("materialList", jsonArray);
				configJson = object.toString();
			} catch (Exception e) {
				e.printStackTrace();
				configJson = null;
				materialId = 0;
			}
		} else {
			configJson = FileOperationHelper.readJsonFile("watermark/sticker_diy", "config.json");

			try {
				JSONObject object = new JSONObject(configJson);
				JSONArray jsonArray = object.getJSONArray("materialList");
				// Entries are appended, so the last one has the highest id; the new one takes the next
				// id (ids stay unique after the DIY screen deletes some), and the image is saved as
				// diy_<id>.png next to config.json.
				materialId = jsonArray.length() == 0 ? 0 : jsonArray.getJSONObject(jsonArray.length() - 1).getInt("id") + 1;
				JSONObject iconObject = new JSONObject();
				iconObject.put("picSmall", "diy_" + materialId + ".png");
				iconObject.put("pic", "diy_" + materialId + ".png");
				iconObject.put("id", materialId);
				iconObject.put("targetId", "diy");
				jsonArray.put(iconObject);
				object.put("materialList", jsonArray);
				configJson = object.toString();
				picName = "diy_" + materialId + ".png";
			} catch (Exception e) {
				e.printStackTrace();
				materialId = 0;
			}
		}

		// Example: if the last entry has id 4, the new entry gets id 5 and the image is written to
		// sticker_diy/diy_5.png. That is the same file the feather button later overwrites for
		// that sticker.
		File myCaptureFile = new File(dic.getAbsolutePath() + "/" + picName);

		try {
			FileOutputStream fos = new FileOutputStream(myCaptureFile);
			if (diyBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
				fos.flush();
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			FileOutputStream fos = new FileOutputStream(configFile);
			fos.write(configJson.getBytes());
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return materialId;
	}

	/**
	 * Commits the open tool. It hides all tool panels, marks the photo as saved for save() and
	 * commits pendingFilterId. Then, according to mEditAction, it folds the tool's result into
	 * originalBitmap, which becomes the base for the next tool. Most branches end in NONE. The
	 * movie crop moves on to ACTION_MOVIE_CAPTION, ACTION_BGTUYA returns to ACTION_Mark, and the
	 * DIY branch sets NONE before its other steps.
	 */
	private void saveEditing() {
		saved = true;

		this.saveTopButton.setBackgroundResource(R.drawable.img_photoedit_save);

		frameScrollLayout.setVisibility(View.GONE);
		filterScrollView.setVisibility(View.GONE);
		textScrollLayout.setVisibility(View.GONE);
		markContent.setVisibility(View.GONE);
		rotateLayout.setVisibility(View.GONE);
		cutLayout.setVisibility(View.GONE);
		diyLayout.setVisibility(View.GONE);
		showResDownloadToast(false);
		waterMarkViewHistory.clear();
		// The filter id is committed on every confirm, whichever tool is open.
		currentFilterId = pendingFilterId;

		if (mEditAction != EditAction.NONE) {
			if (mEditAction == EditAction.ACTION_CUT) {
				// The crop is taken again from the view, not from the confirm preview, and is then
				// scaled by min(maxWidth / w, maxHeight / h). Example: a 540x540 crop in a
				// 1080x1400 area scales by min(2.0, 2.59) = 2 and becomes 1080x1080.
				originalBitmap = cropImageView.getCroppedImage();
				float rate1 = Math.min((float) maxWidth / (float) originalBitmap.getWidth(), (float) maxHeight / (float) originalBitmap.getHeight());
				Matrix cutMaxMatrix1 = new Matrix();
				cutMaxMatrix1.postScale(rate1, rate1);
				originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(),
						cutMaxMatrix1, true);

				cropImageView.setImageBitmap(originalBitmap);
				cropImageView.setCropOverlayViewDisplay(false);

				showTitleAni();
				cutMenuButton.setVisibility(View.GONE);
				rotateMenuButton.setVisibility(View.GONE);
				mEditAction = EditAction.NONE;
			} else if (mEditAction == EditAction.ACTION_FILTER) {
				showTitleAni();
				// With no filter applied, editedBitmap is null and the picture stays as it was.
				originalBitmap = editedBitmap != null ? editedBitmap
						: originalBitmap;
				cropImageView.setImageBitmap(originalBitmap);
				mEditAction = EditAction.NONE;
			} else if (mEditAction == EditAction.ACTION_Mark) {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage("正在生成图片...");
				progressDialog.show();

				// Flattens the stickers into the picture, then removes their views so only the
				// baked-in copy remains.
				originalBitmap = createBitmapWithWater();
				cropImageView.setImageBitmap(originalBitmap);

				if (waterMarkViews.size() > 0) {
					for (int i = 0; i < waterMarkViews.size(); i++) {
						pasterArea.removeView(waterMarkViews.get(i));
					}
					waterMarkViews.clear();
				}

				progressDialog.dismiss();
				showTitleAni();
				bgTuyaMenuButton.setVisibility(View.GONE);

				mEditAction = EditAction.NONE;
			} else if (mEditAction == EditAction.ACTION_BGTUYA) {
				bgTuyaLayout.setVisibility(View.GONE);
				showWaterMarkContent();
				originalBitmap = cropImageView.a.combineImgWithMask();
				cropImageView.a.apply();
				cropImageView.a.setIsTouchable(false);

				for (WaterMarkView waterView : waterMarkViews) {
					waterView.setImageCurrentEditState(1);
				}

				bgTuyaMenuButton.clearFocus();
				bgTuyaMenuButton.setFocusable(false);
				mEditAction = EditAction.ACTION_Mark;
			} else if (mEditAction == EditAction.ACTION_MOVIE_CUT) {
				// Example of the movie frame: a 16:9 crop scaled to 1080x608 becomes a 1080x688
				// bitmap. The picture is drawn at y = 40, with black 40 pixel bars over rows 0 to
				// 39 and 648 to 687.
				editedBitmap = cropImageView.getCroppedImage();
				float rate1 = Math.min((float) maxWidth / (float) editedBitmap.getWidth(), (float) maxHeight / (float) editedBitmap.getHeight());
				Matrix cutMaxMatrix1 = new Matrix();
				cutMaxMatrix1.postScale(rate1, rate1);
				editedBitmap = Bitmap.createBitmap(editedBitmap, 0, 0, editedBitmap.getWidth(), editedBitmap.getHeight(),
						cutMaxMatrix1, true);

				// black bars above and below the picture
				Paint paint = new Paint();
				paint.setColor(getResources().getColor(R.color.black));
				Bitmap movieFilingBitmap = Bitmap.createBitmap(editedBitmap.getWidth(), editedBitmap.getHeight() + 80, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(movieFilingBitmap);
				canvas.drawRect(new Rect(0, 0, editedBitmap.getWidth(), 40), paint);
				canvas.drawBitmap(editedBitmap, 0, 40, null);
				canvas.drawRect(new Rect(0, editedBitmap.getHeight() + 40, editedBitmap.getWidth(), editedBitmap.getHeight() + 80), paint);
				editedBitmap = movieFilingBitmap;

				cropImageView.setCropOverlayViewDisplay(false);
				cropImageView.setImageBitmap(editedBitmap);
				// The frame is not committed yet. The next confirm runs the caption branch, which
				// flattens pasterArea, caption text included, into originalBitmap.
				mEditAction = EditAction.ACTION_MOVIE_CAPTION;

				// Places the caption box relative to the framed picture. With pasterArea 1400 high
				// and the frame 688 high, 700 + 344 = 1044 is where a centred frame ends.
				// Subtracting 30dp (90 pixels at 3x) and the 40 pixel bar puts the caption top at
				// 914, above the lower bar, and the box takes the frame's width.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) captionLayout.getLayoutParams();
				params.width = editedBitmap.getWidth();
				params.topMargin = pasterArea.getHeight() / 2 + editedBitmap.getHeight() / 2 - DisplayHelper.dipTopx(30) - 40;
				Log.e(logTag, "top==" + (pasterArea.getHeight() / 2 + editedBitmap.getHeight() / 2 - DisplayHelper.dipTopx(30) - 40));
				captionLayout.setLayoutParams(params);
				captionLayout.setBackgroundResource(R.drawable.add_captions_bg);
				captionLayout.setVisibility(View.VISIBLE);

			} else if (mEditAction == EditAction.ACTION_MOVIE_CAPTION) {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage("正在生成图片...");
				progressDialog.show();

				// The caption layout is hidden only after flattening, because its text has to be
				// drawn into the picture.
				originalBitmap = createBitmapWithCaptions();
				cropImageView.setImageBitmap(originalBitmap);

				progressDialog.dismiss();
				showTitleAni();
				captionLayout.setVisibility(View.GONE);

				mEditAction = EditAction.NONE;
			} else if (mEditAction == EditAction.ACTION_ROATE) {
				showTitleAni();
				// Rotation and flip results accumulate in editedBitmap; when there are none, the
				// picture is unchanged.
				if (editedBitmap != null) {
					originalBitmap = editedBitmap;
				}
				cropImageView.setImageBitmap(originalBitmap);
				cutMenuButton.setVisibility(View.GONE);
				rotateMenuButton.setVisibility(View.GONE);
				editedBitmap = null;
				mEditAction = EditAction.NONE;
			} else if (mEditAction == EditAction.ACTION_FRAME) {
				collageView.setVisibility(View.GONE);
				// The collage result is a copy of the view's drawing cache, which is switched on
				// just before it is read; the cache itself is recycled when the view is hidden again.
				collageView.setDrawingCacheEnabled(true);
				editedBitmap = Bitmap.createBitmap(collageView.getDrawingCache());
				originalBitmap = editedBitmap;
				cropImageView.setImageBitmap(originalBitmap);
				cropImageView.setVisibility(View.VISIBLE);
				showTitleAni();
				mEditAction = EditAction.NONE;
			} else if (mEditAction == EditAction.ACTION_DIY) {
				mEditAction = EditAction.NONE;
				diyFreeButton.setVisibility(View.GONE);
				diyImgButton.setVisibility(View.GONE);
				cropImageView.a.clear();
				cropImageView.a.setIsTouchable(false);

				cropImageView.setCropOverlayViewDisplay(false);

				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage("正在生成图片...");
				progressDialog.show();

				originalBitmap = createBitmapWithWater();
				cropImageView.setImageBitmap(originalBitmap);

				if (waterMarkViews.size() > 0) {
					for (int i = 0; i < waterMarkViews.size(); i++) {
						pasterArea.removeView(waterMarkViews.get(i));
					}
					waterMarkViews.clear();
				}

				progressDialog.dismiss();
				showTitleAni();
				bgTuyaMenuButton.setVisibility(View.GONE);
			} else if (mEditAction == EditAction.ACTION_TEXT) {
				// Text stickers are flattened by the same path as image stickers.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage("正在生成图片...");
				progressDialog.show();

				Log.e(logTag, "mEditAction==EditAction.ACTION_Mark");
				originalBitmap = createBitmapWithWater();
				cropImageView.setImageBitmap(originalBitmap);
				if (waterMarkViews.size() > 0) {
					for (int i = 0; i < waterMarkViews.size(); i++) {
						pasterArea.removeView(waterMarkViews.get(i));
					}
					waterMarkViews.clear();
				}

				progressDialog.dismiss();
				showTitleAni();
				mEditAction = EditAction.NONE;
			}
		}
	}

	/**
	 * Places the popup centred above the long-pressed tag, in screen coordinates: x = view left +
	 * view width / 2 - popup width / 2, and y = view top - popup height. Example: a 200 wide view
	 * at (300, 800) with a 160x60 popup shows it at (320, 740). The sizes come from the measure
	 * call in initTagPopWindow.
	 */
	private void showPopWindows(final View view) {
		int popWindowWidth = tagPopupView.getMeasuredWidth();
		int popWindowHeight = this.tagPopupView.getMeasuredHeight();
		int[] location = new int[2];

		view.getLocationOnScreen(location);
		this.tagPopupWindow.showAtLocation(view, 0, location[0] + view.getWidth() / 2 - popWindowWidth / 2,
				location[1] - popWindowHeight);
		this.tagPopupWindow.update();
	}

	private void showWaterMarkContent() {
		markContent.setVisibility(View.VISIBLE);
	}

	/**
	 * Resets all six ratio buttons to their normal icon and text colour, then gives the button at
	 * index its selected icon and red text; index uses the same numbering as cutRatioIndex. Any
	 * other index leaves all six normal. Each drawable gets explicit bounds because
	 * setCompoundDrawables draws with the drawable's current bounds, unlike the
	 * WithIntrinsicBounds variant.
	 */
	private void updateCutBottonBg(int index) {
		Drawable cutfreedom1Drawable = getResources().getDrawable(R.drawable.cut_button_freedom_1);
		cutfreedom1Drawable.setBounds(0, 0, cutfreedom1Drawable.getMinimumWidth(), cutfreedom1Drawable.getMinimumHeight());
		this.cutFreeButton.setCompoundDrawables(null, cutfreedom1Drawable, null, null);
		this.cutFreeButton.setTextColor(getResources().getColor(R.color.photoedit_menutext_color));

		Drawable cut1Drawable = getResources().getDrawable(R.drawable.cut_button_1_1_1);
		cut1Drawable.setBounds(0, 0, cut1Drawable.getMinimumWidth(), cut1Drawable.getMinimumHeight());
		this.cut11Button.setCompoundDrawables(null, cut1Drawable, null, null);
		this.cut11Button.setTextColor(getResources().getColor(R.color.photoedit_menutext_color));

		Drawable cut2Drawable = getResources().getDrawable(R.drawable.cut_button_3_4_1);
		cut2Drawable.setBounds(0, 0, cut2Drawable.getMinimumWidth(), cut2Drawable.getMinimumHeight());
		this.cut34Button.setCompoundDrawables(null, cut2Drawable, null, null);
		this.cut34Button.setTextColor(getResources().getColor(R.color.photoedit_menutext_color));

		Drawable cut3Drawable = getResources().getDrawable(R.drawable.cut_button_4_3_1);
		cut3Drawable.setBounds(0, 0, cut3Drawable.getMinimumWidth(), cut3Drawable.getMinimumHeight());
		this.cut43Button.setCompoundDrawables(null, cut3Drawable, null, null);
		this.cut43Button.setTextColor(getResources().getColor(R.color.photoedit_menutext_color));

		Drawable cut4Drawable = getResources().getDrawable(R.drawable.cut_button_9_16_1);
		cut4Drawable.setBounds(0, 0, cut4Drawable.getMinimumWidth(), cut4Drawable.getMinimumHeight());
		this.cut916Button.setCompoundDrawables(null, cut4Drawable, null, null);
		this.cut916Button.setTextColor(getResources().getColor(R.color.photoedit_menutext_color));

		Drawable cut5Drawable = getResources().getDrawable(R.drawable.cut_button_16_9_1);
		cut5Drawable.setBounds(0, 0, cut5Drawable.getMinimumWidth(), cut5Drawable.getMinimumHeight());
		this.cut169Button.setCompoundDrawables(null, cut5Drawable, null, null);
		this.cut169Button.setTextColor(getResources().getColor(R.color.photoedit_menutext_color));

		switch (index) {
			case 0:
				Drawable redCutfreedom1Drawable = getResources().getDrawable(R.drawable.cut_button_freedom_2);
				redCutfreedom1Drawable.setBounds(0, 0, redCutfreedom1Drawable.getMinimumWidth(), redCutfreedom1Drawable.getMinimumHeight());
				this.cutFreeButton.setCompoundDrawables(null, redCutfreedom1Drawable, null, null);
				this.cutFreeButton.setTextColor(getResources().getColor(R.color.red));
				break;
			case 1:
				Drawable redCutDrawable1 = getResources().getDrawable(R.drawable.cut_button_1_1_2);
				redCutDrawable1.setBounds(0, 0, redCutDrawable1.getMinimumWidth(), redCutDrawable1.getMinimumHeight());
				this.cut11Button.setCompoundDrawables(null, redCutDrawable1, null, null);
				this.cut11Button.setTextColor(getResources().getColor(R.color.red));
				break;

			case 2:
				Drawable redCutDrawable2 = getResources().getDrawable(R.drawable.cut_button_3_4_2);
				redCutDrawable2.setBounds(0, 0, redCutDrawable2.getMinimumWidth(), redCutDrawable2.getMinimumHeight());
				this.cut34Button.setCompoundDrawables(null, redCutDrawable2, null, null);
				this.cut34Button.setTextColor(getResources().getColor(R.color.red));
				break;

			case 3:
				Drawable redCutDrawable3 = getResources().getDrawable(R.drawable.cut_button_4_3_2);
				redCutDrawable3.setBounds(0, 0, redCutDrawable3.getMinimumWidth(), redCutDrawable3.getMinimumHeight());
				this.cut43Button.setCompoundDrawables(null, redCutDrawable3, null, null);
				this.cut43Button.setTextColor(getResources().getColor(R.color.red));
				break;

			case 4:
				Drawable redCutDrawable4 = getResources().getDrawable(R.drawable.cut_button_9_16_2);
				redCutDrawable4.setBounds(0, 0, redCutDrawable4.getMinimumWidth(), redCutDrawable4.getMinimumHeight());
				this.cut916Button.setCompoundDrawables(null, redCutDrawable4, null, null);
				this.cut916Button.setTextColor(getResources().getColor(R.color.red));
				break;

			case 5:
				Drawable redCutDrawable5 = getResources().getDrawable(R.drawable.cut_button_16_9_2);
				redCutDrawable5.setBounds(0, 0, redCutDrawable5.getMinimumWidth(), redCutDrawable5.getMinimumHeight());
				this.cut169Button.setCompoundDrawables(null, redCutDrawable5, null, null);
				this.cut169Button.setTextColor(getResources().getColor(R.color.red));
				break;

			default:
				break;
		}
	}

	/**
	 * Writes the festival name into textWaterMarkView. For a date, it writes the day count that
	 * DateUtil.getDays computes between that date and today's short date string. Empty values
	 * leave the fields untouched.
	 */
	private void updateFestivalViewText(Bundle bundle) {
		String name = bundle.getString("name");
		String date = bundle.getString("date");
		if (!StringHelper.isEmpty(name)) {
			this.textWaterMarkView.setWaterTextByType("SELECT_FESTIVAL_NAME", name);
		}

		if (!StringHelper.isEmpty(date)) {
			this.textWaterMarkView.setWaterTextByType("SELECT_FESTIVAL_DATE",
					String.valueOf(DateUtil.getDays(date, DateUtil.getStringDateShort())));
		}
	}

	/**
	 * Writes non-empty text from event 9 into the EDIT_TEXT field of textWaterMarkView.
	 */
	private void updateTextEditViewText(Bundle bundle) {
		String text = bundle.getString("watermark_text");
		if (!StringHelper.isEmpty(text)) {
			this.textWaterMarkView.setWaterTextByType("EDIT_TEXT", text);
		}
	}

	/**
	 * Returns a filtered copy scaled to 65 percent, used for filter previews built from bundled
	 * sample drawables; a 200x200 bitmap becomes 130x130.
	 */
	private static Bitmap zoomSmall(Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postScale(0.65f, 0.65f);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
				matrix, true);
		return bitmap;
	}

	/**
	 * Adds a sticker to pasterArea and turns edit state off on every sticker added before it, then
	 * records it in both lists. The new sticker is therefore the only one whose edit state is left
	 * as it was constructed.
	 */
	void addWaterView(WaterMarkView waterView) {
		pasterArea.addView(waterView);
		for (WaterMarkView view : waterMarkViews) {
			view.setEditState(false);
		}

		waterMarkViews.add(waterView);
		waterMarkViewHistory.add(waterView);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public int doGetContentViewId() {
		return R.layout.activity_photoeditor;
	}

	/**
	 * Loads the picture from the photo_data extra, scaled to the screen, and a square
	 * centre-cropped thumbnail sized by getValueByDensity(120) for filter previews. It then builds
	 * the filter, collage and text strips and shows the picture. It uses pasterArea, cropImageView
	 * and the containers, so doInitSubViews must have bound them already. The sticker lists are
	 * created last, and no handler that touches them may run before this returns.
	 */
	@Override
	public void doInitData() {
		density = DisplayHelper.getDensity() / 2.0f;
		displayOptions = DisplayImageOptionsHelper.getRetrySorroySmallDisplayImageOptions();

		// load intent data
		photoPath = getIntent().getStringExtra("photo_data");
		Log.e(logTag, "photo_data====" + photoPath);

		if (!StringHelper.isEmpty(photoPath)) {
			originalBitmap = BitmapHelper.getInstance().getBitmapFromPathWithSize(photoPath, DisplayHelper.getScreenWidth(), DisplayHelper.getScreenHeight());
			int thumbnailSize = DisplayHelper.getValueByDensity(120);
			thumbnailBitmap = BitmapHelper.getInstance().getCenterCropBitmap(photoPath, thumbnailSize, thumbnailSize);
			lastBitmap = originalBitmap;

			pasterArea.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {
					// remember the size of the paste area once it has been laid out
					if (pasterArea.getWidth() > 0) {
						// A width of 0 means layout has not happened yet. The listener stays
						// registered until a real size appears, and returning true lets every
						// frame draw.
						maxWidth = pasterArea.getWidth();
						maxHeight = pasterArea.getHeight();
						pasterArea.getViewTreeObserver().removeOnPreDrawListener(this);
					}
					return true;
				}
			});
		}

		loadFilters();
		loadCollageSampleItems();
		loadTextSampleItems();
		cropImageView.setImageBitmap(originalBitmap);

		cropImageView.setCropOverlayViewDisplay(false);

		waterMarkViews = new ArrayList<>();
		waterMarkViewHistory = new ArrayList<>();
	}

	/**
	 * Binds every view and routes all buttons to onClick and the three seek bars to this activity.
	 * Loader 0 started here is the one onResume restarts and onLoadFinished consumes. Registering
	 * with EventBus is paired with the unregister in onDestroy.
	 */
	@Override
	public void doInitSubViews(View contentView) {
		this.gestureDetector = new GestureDetector(this, new MyGestureListener());
		camera = new Camera();
		getSupportLoaderManager().initLoader(0, null, this);

		AndroidBug5497Workaround.assistActivity(this);

		// view pager
		waterMarkPager = (ViewPager) findViewById(R.id.viewpage_watermarkcontent);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) waterMarkPager.getLayoutParams();
		// The pager is three quarters of the screen width high; hideMarkContent and
		// showMarkContent size the panel from the same base plus 170dp or 70dp.
		lp.height = DisplayHelper.getScreenWidth() * 3 / 4;
		waterMarkPager.setLayoutParams(lp);

		waterMarkAdapter = new WaterMarkAdapter();

		pageIndicator = (CirclePageIndicator) findViewById(R.id.viewpage_indicator);

		// bottom bar
		captionLayout = (LinearLayout) findViewById(R.id.layout_caption);
		captionZhText = (TextView) findViewById(R.id.tv_caption_zh);
		captionEnText = (TextView) findViewById(R.id.tv_caption_en);
		cutMenuButton = (Button) findViewById(R.id.btn_photoedit_cut);
		rotateMenuButton = (Button) findViewById(R.id.btn_photoedit_roate);
		bgTuyaMenuButton = (Button) findViewById(R.id.btn_photoedit_bgtuya);
		// cut opt
		this.cutConfirmButton = (Button) findViewById(R.id.cut_confirm_btn);
		this.cutFreeButton = (Button) findViewById(R.id.cut_freedom_btn);
		this.cut11Button = (Button) findViewById(R.id.cut_1_1_btn);
		this.cut34Button = (Button) findViewById(R.id.cut_3_4_btn);
		this.cut43Button = (Button) findViewById(R.id.cut_4_3_btn);
		this.cut916Button = (Button) findViewById(R.id.cut_9_16_btn);
		this.cut169Button = (Button) findViewById(R.id.cut_16_9_btn);
		this.pasterArea = (PasterViewGroup) findViewById(R.id.photo_area_rl);
		this.optionBottomBar = (LinearLayout) findViewById(R.id.opt_button_bar2);
		this.optionBarScroll = (HorizontalScrollView) findViewById(R.id.opt_button_bar);

		this.cancelButton = (ImageButton) findViewById(R.id.edit_button_cancel);
		this.saveButton = (ImageButton) findViewById(R.id.edit_button_save);
		// cut opt end
		this.rotateLeftButton = (Button) findViewById(R.id.btn_roate_left);
		this.rotateRightButton = (Button) findViewById(R.id.btn_roate_right);
		this.flipHorizontalButton = (Button) findViewById(R.id.btn_turn_leftandright);
		this.flipVerticalButton = (Button) findViewById(R.id.btn_turn_upanddown);
		this.resDownloadTip = (LinearLayout) findViewById(R.id.res_dl_tip);

		this.cropImageView = (CropImageView) findViewById(R.id.show_image);
		this.collageView = (CollageView) findViewById(R.id.collage_view);

		this.newResourceTip = (TextView) findViewById(R.id.imgview_newresource);
		this.editMenu = (LinearLayout) findViewById(R.id.btn_photoedit_edit);
		this.watermarkMenu = (LinearLayout) findViewById(R.id.btn_photoedit_watermark);
		this.filterMenu = (LinearLayout) findViewById(R.id.btn_photoedit_filter);
		this.movieMenu = (LinearLayout) findViewById(R.id.btn_photoedit_movie);
		this.textMenu = (LinearLayout) findViewById(R.id.btn_photoedit_text);
		this.diyMenu = (LinearLayout) findViewById(R.id.btn_photoedit_diy);
		this.frameMenu = (LinearLayout) findViewById(R.id.btn_photoedit_frame);
		this.tagMenu = (LinearLayout) findViewById(R.id.btn_photoedit_tag);
		this.backButton = (ImageView) findViewById(R.id.back_btn);
		this.saveTopButton = (Button) findViewById(R.id.btn_save);
		this.progressText = (TextView) findViewById(R.id.tv_res_dl_process);
		this.titleBar = (ViewGroup) findViewById(R.id.title_bar_rl);
		this.filterScrollView = (LinearLayout) findViewById(R.id.filter_scrollview);
		this.filterSeekBar = (SeekBar) findViewById(R.id.seekbar_photoedit_filter);
		this.filterSeekBar.setVisibility(View.GONE);
		this.filterSeekBar.setOnSeekBarChangeListener(this);
		this.filterScrollView.setVisibility(View.GONE);
		filterContainer = (LinearLayout) findViewById(R.id.filter_contanier);

		this.optionBars = (ViewGroup) findViewById(R.id.option_bars);
		this.markContent = (LinearLayout) findViewById(R.id.mark_content);
		this.rotateLayout = (LinearLayout) findViewById(R.id.line_roatepicture);
		this.cutLayout = (LinearLayout) findViewById(R.id.line_photoedit_cut);

		// set content size
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) markContent.getLayoutParams();
		params.height = DisplayHelper.getScreenWidth() * 3 / 4 + DisplayHelper.dipTopx(70);
		markContent.setLayoutParams(params);

		this.markListPager = (LinearLayout) findViewById(R.id.mark_list_pager);
		this.markCategoryContainer = (LinearLayout) findViewById(R.id.mark_cate_contanier);

		this.frameScrollLayout = (LinearLayout) findViewById(R.id.line_framescrollview);
		this.frameContainer = (LinearLayout) findViewById(R.id.line_frame_contanier);

		this.textScrollLayout = (LinearLayout) findViewById(R.id.line_textscrollview);
		this.textContainer = (LinearLayout) findViewById(R.id.line_text_contanier);

		this.editWatermarkLayout = (LinearLayout) findViewById(R.id.line_editwatermark);
		this.editWatermarkSeekBar = (SeekBar) findViewById(R.id.seekbar_editwatermark);
		this.editWatermarkSeekBar.setOnSeekBarChangeListener(this);
		this.editWatermarkCancelButton = (Button) findViewById(R.id.btn_editwatermark_cancle);
		this.editWatermarkWipeButton = (Button) findViewById(R.id.btn_editwatermark_wipe);
		this.editWatermarkAlphaButton = (Button) findViewById(R.id.btn_editwatermark_alpha);
		this.editWatermarkFlipButton = (Button) findViewById(R.id.btn_editwatermark_flip);

		this.bgTuyaLayout = (LinearLayout) findViewById(R.id.line_photoecit_bgtuya);
		this.bgTuyaFrontButton = (Button) findViewById(R.id.btn_photoedit_bgtuya_front);
		this.bgTuyaBrushButton = (Button) findViewById(R.id.btn_photoedit_bgtuya_brush);
		this.bgTuyaWipeButton = (Button) findViewById(R.id.btn_photoedit_bgtuya_wipe);
		this.bgTuyaNextButton = (Button) findViewById(R.id.btn_photoedit_bgtuya_next);
		this.bgTuyaSeekBar = (SeekBar) findViewById(R.id.seekbar_photoecit_bgtuya);
		this.bgTuyaSeekBar.setOnSeekBarChangeListener(this);

		this.diyLayout = (LinearLayout) findViewById(R.id.line_photoedit_diy);
		this.diyFreeButton = (Button) findViewById(R.id.btn_photoedit_diyfree);
		this.diyImgButton = (Button) findViewById(R.id.btn_photoedit_diyimg);
		this.diySelectBlockButton = (Button) findViewById(R.id.btn_photoedit_diyfree_selectblock);
		this.diyFreeWipeButton = (Button) findViewById(R.id.btn_photoedit_diyfree_wipe);
		this.diyFreeGetImageButton = (Button) findViewById(R.id.btn_photoedit_diyfree_getimage);
		this.diyFeatherButton = (Button) findViewById(R.id.btn_photoedit_diyfree_yuhua);
		this.diySeekBar = (SeekBar) findViewById(R.id.seekbar_photoedit_diy);
		this.diySeekBar.setOnSeekBarChangeListener(this);

		this.diyFreeLayout = (LinearLayout) findViewById(R.id.line_photoedit_diyfree);
		this.diyGraphicLayout = (LinearLayout) findViewById(R.id.line_photoedit_diygraphic);
		this.diyGraphicSjxButton = (Button) findViewById(R.id.btn_photoedit_diygraphic_sjx);
		this.diyGraphicZfxButton = (Button) findViewById(R.id.btn_photoedit_diygraphic_zfx);
		this.diyGraphicWbxButton = (Button) findViewById(R.id.btn_photoedit_diygraphic_wbx);
		this.diyGraphicLbxButton = (Button) findViewById(R.id.btn_photoedit_diygraphic_lbx);
		this.diyGraphicYxButton = (Button) findViewById(R.id.btn_photoedit_diygraphic_yx);
		this.diyGraphicGetImageButton = (Button) findViewById(R.id.btn_photoedit_diygraphic_getimage);

		// listeners
		addOnClickListener(this.editMenu, this.watermarkMenu,
				this.filterMenu, this.movieMenu, this.newResourceTip,
				this.captionLayout, this.cutMenuButton, this.rotateMenuButton, this.bgTuyaMenuButton,
				this.textMenu, this.diyMenu, this.frameMenu,
				this.tagMenu, this.cutConfirmButton, this.cutFreeButton,
				this.cut11Button, this.cut34Button, this.cut43Button,
				this.cut916Button, this.cut169Button, this.rotateLeftButton,
				this.rotateRightButton, this.flipHorizontalButton,
				this.flipVerticalButton, this.saveTopButton, this.backButton,
				this.cancelButton, this.saveButton,
				editWatermarkCancelButton, editWatermarkWipeButton,
				editWatermarkAlphaButton, editWatermarkFlipButton,
				bgTuyaFrontButton, bgTuyaBrushButton, bgTuyaWipeButton, bgTuyaNextButton,
				this.diyFreeButton, this.diyImgButton, this.diySelectBlockButton, this.diyFreeWipeButton, this.diyFreeGetImageButton, this.diyFeatherButton,
				this.diyGraphicSjxButton, this.diyGraphicZfxButton,
				this.diyGraphicWbxButton, this.diyGraphicLbxButton,
				this.diyGraphicYxButton, this.diyGraphicGetImageButton);

		EventBus.getEventBus().register(this);
	}

	/**
	 * Collapses the sticker list. The panel grows to three quarters of the screen width plus
	 * 170dp, and the list slides down by that height over 500 ms. Example: on a 1080 pixel wide
	 * screen at 3x density the height is 810 + 510 = 1320. The sticker edit bar appears only when
	 * stickers exist; otherwise it is made INVISIBLE, keeping its space. Its tool buttons lose
	 * focus so that none stays toggled on.
	 */
	void hideMarkContent() {
		markPanelShown = false;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) markContent.getLayoutParams();
		params.height = DisplayHelper.getScreenWidth() * 3 / 4 + DisplayHelper.dipTopx(170);
		markContent.setLayoutParams(params);
		if (waterMarkViews.size() != 0) {
			editWatermarkLayout.setVisibility(View.VISIBLE);
		} else {
			editWatermarkLayout.setVisibility(View.INVISIBLE);
		}
		editWatermarkCancelButton.clearFocus();
		editWatermarkCancelButton.setFocusable(false);
		editWatermarkWipeButton.clearFocus();
		editWatermarkWipeButton.setFocusable(false);
		editWatermarkAlphaButton.clearFocus();
		editWatermarkAlphaButton.setFocusable(false);
		editWatermarkFlipButton.clearFocus();
		editWatermarkFlipButton.setFocusable(false);
		editWatermarkSeekBar.setVisibility(View.INVISIBLE);
		Log.e(logTag, markContent.getHeight() + "===========");
		Log.e(logTag, DisplayHelper.getScreenWidth() * 3 / 4 + DisplayHelper.dipTopx(170) + "===========");
		ObjectAnimator.ofFloat(markListPager, "translationY", new float[]{0, params.height})
				.setDuration(500).start();
	}

	/**
	 * Enters tool mode. Each bar first gets fixed layout params with its current size, so the
	 * animations move views of fixed size. The title bar then slides up by its height, pasterArea
	 * moves up into that space, the menu scroll slides down out of the option area and the tool
	 * bar slides in to offset 0. showTitleAni runs the same moves in reverse.
	 */
	void hideTitleAni() {
		this.pasterArea.setLayoutParams(new RelativeLayout.LayoutParams(
				this.pasterArea.getWidth(), this.pasterArea.getHeight()));
		this.titleBar.setLayoutParams(new RelativeLayout.LayoutParams(this.titleBar.getWidth(), this.titleBar.getHeight()));
		this.optionBarScroll.setLayoutParams(new RelativeLayout.LayoutParams(this.optionBars.getWidth(), this.optionBars
				.getHeight()));
		this.optionBottomBar.setLayoutParams(new RelativeLayout.LayoutParams(this.optionBars.getWidth(),
				this.optionBars.getHeight()));
		ObjectAnimator.ofFloat(this.optionBottomBar, "translationY", new float[]{0, this.optionBars.getHeight()})
				.setDuration(10).start();
		this.optionBottomBar.setVisibility(View.VISIBLE);
		ObjectAnimator.ofFloat(this.titleBar, "translationY", new float[]{0, -this.titleBar.getHeight()})
				.setDuration(500).start();
		ObjectAnimator.ofFloat(this.pasterArea, "translationY", new float[]{titleBar.getHeight(), 0})
				.setDuration(500).start();
		ObjectAnimator.ofFloat(this.optionBarScroll, "translationY", new float[]{0, this.optionBars.getHeight()})
				.setDuration(500).start();
		ObjectAnimator.ofFloat(this.optionBottomBar, "translationY", new float[]{-this.optionBars.getHeight(), 0})
				.setDuration(500).start();
	}

	/**
	 * Lays out collage index. It loads the collage's mask and scales it by density, so a 400x600
	 * mask at density 1.5 becomes 600x900. collageView then gets the mask and the current picture
	 * with its image area. For collegeType 1 it also gets the text areas, with this activity as
	 * the text listener. If the mask cannot be loaded, collageView keeps its previous content.
	 */
	public void initCollageView(int index) {
		CollageSampleItem collageItemInfo = collageSampleItems.get(index);
		String savePath = CollageHelper.getCollageFilePath() + collageItemInfo.mask_image;
		Bitmap maskBitmap = BitmapHelper.getInstance().getBitmapFromPath(savePath);

		if (maskBitmap != null) {
			Matrix matrix = new Matrix();
			matrix.postScale(density, density);
			Bitmap bitmap = Bitmap.createBitmap(maskBitmap, 0, 0, maskBitmap.getWidth(),
					maskBitmap.getHeight(), matrix, true);

			collageView.setSampleImage(bitmap);
			collageView.setImageList(getPhotoSetFromCollageItemInfo(collageItemInfo));

			if (collageItemInfo.collegeType == 1) {
				Log.e(logTag, "mCollageItemInfo.collegeType==1");
				collageView.setTextPointList(getTextPointByCollageImageInfo(collageItemInfo));
				collageView.setTextInputClickListener(this);
			} else {
				collageView.setTextPointList(null);
			}
		}
	}

	/**
	 * Rebuilds the filter strip from the filter_effect array. With a thumbnail, one asynchronous
	 * task per effect renders the preview and adds the item when it reports success, so a failed
	 * effect adds no item. Without a thumbnail, each item uses the effect's bundled sample
	 * drawable at 65 percent. The filter button recomputes the thumbnail from originalBitmap
	 * beforehand, so previews show the current picture.
	 */
	public void loadFilters() {
		List<String> filterList = new ArrayList<String>();
		this.filterContainer.removeAllViews();
		this.filterViews.clear();

		filterList.addAll(Arrays.asList(this.getResources().getStringArray(R.array.filter_effect)));
		if (this.thumbnailBitmap != null) {
			for (final String effect : filterList) {
				new com.dorvalor.camera.camera.filtereffect.EffectImageTask(thumbnailBitmap, effect, 0,
						new Handler() {
							@Override
							public void handleMessage(Message msg) {
								if (msg.what == 1) {
									AddFilterView(filterViews, effect, (Bitmap) msg.obj);
								}
							}
						}).execute(new Integer[0]);
			}
		} else {
			for (String effect : filterList) {
				Bitmap bitmap = zoomSmall(((BitmapDrawable) this.getResources()
						.getDrawable(EffectCollection.getFilterSample(effect))).getBitmap());
				this.AddFilterView(this.filterViews, effect, bitmap);
			}
		}
	}

	/**
	 * Handles the results of the three tag pickers and ignores cancelled ones. Each case creates
	 * the tag overlay on first use, sized from originalBitmap and pasterArea. It then renames the
	 * tag selected by a long press, or adds a new one at the screen centre with type 1 for topic,
	 * 0 for product or 2 for location. Only a non-empty name closes the tag dialog and marks the
	 * tags as changed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		String tagName = null;
		switch (requestCode) {
			case TOPIC_REQUEST_CODE:
				if (null == this.tagView) {
					this.tagView = new MyTagView(this);
					this.tagView.setOnChildViewLongClickListener(this);
					addMyTagView(tagView);
					this.tagView.setViewWidthAndHeight(originalBitmap.getWidth(), originalBitmap.getHeight(), pasterArea.getWidth(), pasterArea.getHeight());
				}

				tagName = data.getStringExtra("tagName");
				if (null != tagName && !tagName.equals("")) {
					if (this.tagView.getBeOptionTagIndex() != -1) {//选中的是editTag，更新tag
						this.tagView.updateTagText(this.tagView.getBeOptionTagIndex(), tagName);
					} else {//新建tag
						this.tagView.addMyTagChildView(DisplayHelper.getScreenWidth() / 2, DisplayHelper.getScreenHeight() / 2, tagName, 1);
					}

					// dismiss dialog
					tagDialog.dismiss();
					tagsChanged = true;
				}

				break;

			case PRODUCT_REQUEST_CODE:
				if (null == tagView) {
					tagView = new MyTagView(this);
					tagView.setOnChildViewLongClickListener(this);
					addMyTagView(tagView);
					tagView.setViewWidthAndHeight(originalBitmap.getWidth(), originalBitmap.getHeight(), pasterArea.getWidth(), pasterArea.getHeight());
				}

				tagName = data.getStringExtra("tagName");
				if (null != tagName && !tagName.equals("")) {
					if (tagView.getBeOptionTagIndex() != -1) {//选中的是editTag，更新tag
						tagView.updateTagText(this.tagView.getBeOptionTagIndex(), tagName);
					} else {//新建tag
						tagView.addMyTagChildView(DisplayHelper.getScreenWidth() / 2, DisplayHelper.getScreenHeight() / 2, tagName, 0);
					}
					tagDialog.dismiss();
					tagsChanged = true;
				}
				break;

			case LOCATION_REQUEST_CODE:
				if (null == tagView) {
					tagView = new MyTagView(this);
					tagView.setOnChildViewLongClickListener(this);
					addMyTagView(tagView);
					tagView.setViewWidthAndHeight(originalBitmap.getWidth(), originalBitmap.getHeight(), pasterArea.getWidth(), pasterArea.getHeight());
				}

				tagName = data.getStringExtra("tagName");
				if (null != tagName && !tagName.equals("")) {
					if (tagView.getBeOptionTagIndex() != -1) {//选中的是editTag，更新tag
						tagView.updateTagText(this.tagView.getBeOptionTagIndex(), tagName);
					} else {//新建tag
						tagView.addMyTagChildView(DisplayHelper.getScreenWidth() / 2, DisplayHelper.getScreenHeight() / 2, tagName, 2);
					}
					tagDialog.dismiss();
					tagsChanged = true;
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		showQuitTip();
	}

	/**
	 * Marks the long-pressed tag as selected, so a picker result renames it, and builds the popup
	 * on first use. The edit and delete listeners are rebound every time so they act on this tag.
	 * Edit reopens the picker that matches the tag's type, passing the current text; delete
	 * removes the tag by its current position in tagViews.
	 */
	@Override
	public void onChildViewLongClick(View view) {
		final MyTagView.ViewHolder viewHolder = (MyTagView.ViewHolder) view.getTag();
		int index = tagView.tagViews.indexOf(viewHolder);
		tagView.setBeOptionTagIndex(index);

		Log.e(logTag, viewHolder.textView.getText().toString());
		Log.e(logTag, index + "======");

		if (tagPopupWindow == null) {
			initTagPopWindow();

			this.tagEditText = (TextView) this.tagPopupView.findViewById(R.id.tv_tagpop_edit);
			this.tagDeleteText = (TextView) this.tagPopupView.findViewById(R.id.tv_tagpop_delete);
		}

		tagEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent editIntent = null;
				switch (viewHolder.index) {
					case 0:
						editIntent = new Intent();
						editIntent.setClass(PhotoEditorTestActivity.this, PhotoEditorAddTagRecommendProductActivity.class);
						editIntent.putExtra("editTagName", viewHolder.textView.getText().toString());
						ActivityHelper.startActivityForResult(PhotoEditorTestActivity.this, editIntent, PRODUCT_REQUEST_CODE);
						break;
					case 1:
						editIntent = new Intent();
						editIntent.setClass(PhotoEditorTestActivity.this, PhotoEditorAddTagRecommendTagActivity.class);
						editIntent.putExtra("editTagName", viewHolder.textView.getText().toString());
						ActivityHelper.startActivityForResult(PhotoEditorTestActivity.this, editIntent, TOPIC_REQUEST_CODE);
						break;
					case 2:
						editIntent = new Intent();
						editIntent.setClass(PhotoEditorTestActivity.this, PhotoEditorAddTagLocationActivity.class);
						editIntent.putExtra("editTagName", viewHolder.textView.getText().toString());
						ActivityHelper.startActivityForResult(PhotoEditorTestActivity.this, editIntent, LOCATION_REQUEST_CODE);
						break;
					default:
						break;
				}

				if (tagPopupWindow != null) {
					tagPopupWindow.dismiss();
				}
			}
		});

		tagDeleteText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				tagView.deleteOneTag(tagView.tagViews.indexOf(viewHolder));

				if (tagPopupWindow != null) {
					tagPopupWindow.dismiss();
				}
			}
		});
		showPopWindows(view);
	}

	/**
	 * Central click handler. A view tagged with a sticker material is handled first: its use is
	 * counted, an analytics event is sent and event 2 is posted, whose handler adds the sticker.
	 * The id switch below still runs, but no case matches an icon view. The switch opens tools and
	 * sets mEditAction, runs the rotate, flip and crop previews, toggles tool buttons, creates DIY
	 * stickers and starts the tag pickers.
	 */
	@Override
	public void onClick(View v) {
		String tagListNameAndXY = null;
		Object iconTag = v.getTag();
		if (iconTag != null && iconTag instanceof WaterMarkConfigInfo.WaterMarkIconInfo) {
			WaterMarkConfigInfo.WaterMarkIconInfo iconInfo = (WaterMarkConfigInfo.WaterMarkIconInfo) iconTag;

			if (!TextUtils.isEmpty(iconInfo.id)) {
				MaterialUseData data = new MaterialUseData();
				data.materialID = iconInfo.id;
				Log.e(logTag, "iconInfo.id===" + iconInfo.id);
				data.useCount = 1;
				MaterialUseData.saveMaterianUse(getApplicationContext(), data);
			}

			HashMap<String, String> par = new HashMap<String, String>();
			par.put("watermark_choise", iconInfo.pic);
			UmengAnalysisHelper.onEvent(activity, "watermark_choise", par);
			Bundle args = new Bundle();
			args.putSerializable("iconRes", iconInfo);

			EventBus.getEventBus().post(new BasePostEvent(2, args));
		}

		Bundle args = new Bundle();
		switch (v.getId()) {
			case R.id.back_btn:
				showQuitTip();
				break;
			case R.id.imgview_newresource:
				ActivityHelper.startActivity(this, SourceLibarayWaterMarkerActivity.class);
				break;
			case R.id.btn_save:
				UmengAnalysisHelper.onEvent(context, "yqdcc_Edit_save");
				save();
				break;
			case R.id.edit_button_cancel:
				cancelEditing();
				break;
			case R.id.edit_button_save:
				saveEditing();
				Log.e(logTag, "saveEditing");
				break;
			// Opens crop mode with a free ratio and the free button highlighted. The cut and
			// rotate switch buttons shown here move between the two panels of this mode.
			case R.id.btn_photoedit_edit:
				cropImageView.setImageBitmap(originalBitmap);
				hideTitleAni();
				cropImageView.setCurrentOptionMode(0);
				cutMenuButton.setBackgroundResource(R.drawable.img_photoedit_cutselect);
				rotateMenuButton.setBackgroundResource(R.drawable.img_photoedit_roatenormal);

				cutLayout.setVisibility(View.VISIBLE);

				cropImageView.setCropOverlayViewDisplay(true);

				cropImageView.setFixedAspectRatio(false);
				cropImageView.setAspectRatio(1, 1);
				cutMenuButton.setVisibility(View.VISIBLE);
				rotateMenuButton.setVisibility(View.VISIBLE);

				updateCutBottonBg(0);
				mEditAction = EditAction.ACTION_CUT;
				break;
			// Opening stickers also reveals the background button, which leads into ACTION_BGTUYA.
			case R.id.btn_photoedit_watermark:
				UmengAnalysisHelper.onEvent(context, "yqdcc_Edit_stickers");
				showWaterMarkContent();
				showMarkContent();
				mEditAction = EditAction.ACTION_Mark;
				bgTuyaMenuButton.setVisibility(View.VISIBLE);
				cropImageView.setCropOverlayViewDisplay(false);
				hideTitleAni();
				break;
			case R.id.btn_photoedit_filter: {
				// The thumbnail is rebuilt from the current originalBitmap, so the previews
				// reflect committed edits.
				int thumbnailSize = DisplayHelper.getValueByDensity(120);
				thumbnailBitmap = BitmapHelper.getInstance().getCenterCropBitmap(originalBitmap, thumbnailSize, thumbnailSize);
				loadFilters();
				cropImageView.setImageBitmap(originalBitmap);
				cropImageView.setCropOverlayViewDisplay(false);
				UmengAnalysisHelper.onEvent(context, "yqdcc_Edit_filter");
				filterScrollView.setVisibility(View.VISIBLE);
				hideTitleAni();
				mEditAction = EditAction.ACTION_FILTER;
				mSeekbarAction = SeekBarEditAction.ACTION_FILTER;
				break;
			}
			case R.id.btn_photoedit_text:
				textScrollLayout.setVisibility(View.VISIBLE);
				hideTitleAni();
				mEditAction = EditAction.ACTION_TEXT;
				break;
			case R.id.btn_photoedit_diy: {
				// Starts DIY in free-selection mode with the select tool focused and the seek bar
				// tied to ACTION_PHOTOEDIT_DIYSELECTBLOCK.
				hideTitleAni();
				diyLayout.setVisibility(View.VISIBLE);
				diyFreeLayout.setVisibility(View.VISIBLE);
				diyGraphicLayout.setVisibility(View.GONE);
				diySeekBar.setVisibility(View.VISIBLE);
				diyFreeButton.setVisibility(View.VISIBLE);
				diyImgButton.setVisibility(View.VISIBLE);

				Drawable FreeDrawable = getResources().getDrawable(R.drawable.img_photoedit_diyfreeselect);
				FreeDrawable.setBounds(0, 0, FreeDrawable.getMinimumWidth(), FreeDrawable.getMinimumHeight());
				diyFreeButton.setCompoundDrawables(null, FreeDrawable, null, null);
				Drawable ImgDrawable = getResources().getDrawable(R.drawable.img_photoedit_diyimg);
				ImgDrawable.setBounds(0, 0, FreeDrawable.getMinimumWidth(), FreeDrawable.getMinimumHeight());
				diyImgButton.setCompoundDrawables(null, ImgDrawable, null, null);

				diySelectBlockButton.clearFocus();
				diySelectBlockButton.setFocusable(true);
				diySelectBlockButton.setFocusableInTouchMode(true);
				diySelectBlockButton.requestFocus();
				cropImageView.a.setEffectMode(1);
				cropImageView.a.setIsTouchable(true);
				cropImageView.a.prepare();
				mEditAction = EditAction.ACTION_DIY;
				mSeekbarAction = SeekBarEditAction.ACTION_PHOTOEDIT_DIYSELECTBLOCK;
				break;
			}
			case R.id.btn_photoedit_frame:
				frameScrollLayout.setVisibility(View.VISIBLE);
				cropImageView.setVisibility(View.GONE);
				collageView.setVisibility(View.VISIBLE);
				initCollageView(0);
				hideTitleAni();
				mEditAction = EditAction.ACTION_FRAME;
				break;
			case R.id.btn_photoedit_movie:
				// Opens the movie crop with a fixed 16:9 overlay on originalBitmap; confirming
				// adds the black bars and moves on to captions.
				cropImageView.setCurrentOptionMode(0);
				cropImageView.setImageBitmap(originalBitmap);
				cropImageView.setCropOverlayViewDisplay(true);
				cropImageView.setFixedAspectRatio(true);
				cropImageView.setAspectRatio(16, 9);
				mEditAction = EditAction.ACTION_MOVIE_CUT;
				hideTitleAni();
				break;
			case R.id.btn_photoedit_tag:
				initAddTagNotifyDialog();
				break;
			case R.id.btn_photoedit_cut:
				cutMenuButton.setBackgroundResource(R.drawable.img_photoedit_cutselect);
				rotateMenuButton.setBackgroundResource(R.drawable.img_photoedit_roatenormal);
				cropImageView.setCropOverlayViewDisplay(true);
				cutLayout.setVisibility(View.VISIBLE);
				rotateLayout.setVisibility(View.GONE);
				mEditAction = EditAction.ACTION_CUT;
				break;
			case R.id.btn_photoedit_roate:
				cutMenuButton.setBackgroundResource(R.drawable.img_photoedit_cutdefault);
				rotateMenuButton.setBackgroundResource(R.drawable.img_photoedit_roateselect);
				cropImageView.setCropOverlayViewDisplay(false);
				rotateLayout.setVisibility(View.VISIBLE);
				cutLayout.setVisibility(View.GONE);
				mEditAction = EditAction.ACTION_ROATE;
				break;
			case R.id.btn_photoedit_bgtuya: {
				// Hides the sticker list, shows the background tools with the brush focused and
				// puts every sticker in edit state 6 until cancel or confirm restores state 1.
				bgTuyaLayout.setVisibility(View.VISIBLE);
				hideWaterMarkContent();

				bgTuyaMenuButton.clearFocus();
				bgTuyaMenuButton.setFocusable(true);
				bgTuyaMenuButton.setFocusableInTouchMode(true);
				bgTuyaMenuButton.requestFocus();

				bgTuyaWipeButton.clearFocus();
				bgTuyaWipeButton.setFocusable(false);

				bgTuyaBrushButton.clearFocus();
				bgTuyaBrushButton.setFocusable(true);
				bgTuyaBrushButton.setFocusableInTouchMode(true);
				bgTuyaBrushButton.requestFocus();

				cropImageView.a.setEffectMode(0);
				cropImageView.a.switchEraseMode(true);
				cropImageView.a.setIsTouchable(true);
				cropImageView.a.prepare();

				for (WaterMarkView waterView : waterMarkViews) {
					waterView.setImageCurrentEditState(6);
				}

				mEditAction = EditAction.ACTION_BGTUYA;
				mSeekbarAction = SeekBarEditAction.ACTION_PHOTOEDIT_BGTUYA_BRUSH;
				break;
			}
			case R.id.btn_photoedit_diyfree: {
				diyFreeLayout.setVisibility(View.VISIBLE);
				diyGraphicLayout.setVisibility(View.GONE);

				Drawable FreeDrawable1 = getResources().getDrawable(R.drawable.img_photoedit_diyfreeselect);
				FreeDrawable1.setBounds(0, 0, FreeDrawable1.getMinimumWidth(), FreeDrawable1.getMinimumHeight());
				diyFreeButton.setCompoundDrawables(null, FreeDrawable1, null, null);

				Drawable ImgDrawable1 = getResources().getDrawable(R.drawable.img_photoedit_diyimg);
				ImgDrawable1.setBounds(0, 0, ImgDrawable1.getMinimumWidth(), ImgDrawable1.getMinimumHeight());
				diyImgButton.setCompoundDrawables(null, ImgDrawable1, null, null);

				cropImageView.setCropOverlayViewDisplay(false);
				diySeekBar.setVisibility(View.VISIBLE);
				diyFreeWipeButton.clearFocus();
				diyFreeWipeButton.setFocusable(false);
				diySelectBlockButton.clearFocus();
				diySelectBlockButton.setFocusable(true);
				diySelectBlockButton.setFocusableInTouchMode(true);
				diySelectBlockButton.requestFocus();
				cropImageView.a.setEffectMode(1);
				cropImageView.a.setIsTouchable(true);
				cropImageView.a.switchEraseMode(true);
				cropImageView.a.prepare();
				break;
			}
			case R.id.btn_photoedit_diyimg: {
				// Shape mode reuses the crop overlay with option mode 1 and shape option 0, and
				// switches the free-hand tools off.
				diyFreeLayout.setVisibility(View.GONE);
				diyGraphicLayout.setVisibility(View.VISIBLE);
				diySeekBar.setVisibility(View.GONE);
				Drawable FreeDrawable2 = getResources().getDrawable(R.drawable.img_photoedit_diyfree);
				FreeDrawable2.setBounds(0, 0, FreeDrawable2.getMinimumWidth(), FreeDrawable2.getMinimumHeight());
				diyFreeButton.setCompoundDrawables(null, FreeDrawable2, null, null);

				Drawable ImgDrawable2 = getResources().getDrawable(R.drawable.img_photoedit_diyimgselect);
				ImgDrawable2.setBounds(0, 0, ImgDrawable2.getMinimumWidth(), ImgDrawable2.getMinimumHeight());
				diyImgButton.setCompoundDrawables(null, ImgDrawable2, null, null);
				cropImageView.a.clear();
				cropImageView.a.setIsTouchable(false);

				diyGraphicSjxButton.clearFocus();
				diyGraphicSjxButton.setFocusable(true);
				diyGraphicSjxButton.setFocusableInTouchMode(true);
				diyGraphicSjxButton.requestFocus();
				cropImageView.setCropOverlayViewDisplay(true);
				cropImageView.setFixedAspectRatio(false);
				cropImageView.setCurrentOptionMode(1);
				cropImageView.setCurrentDiyOption(0);
				break;
			}
			case R.id.layout_caption:
				// Opens the caption editor with the current texts; its result comes back as event
				// 19.
				args.putString("text_zh", captionZhText.getText().toString());
				args.putString("text_en", captionEnText.getText().toString());
				ActivityHelper.startActivity(activity, MovieCaptionsActivity.class, args);
				break;
			case R.id.btn_roate_left: {// 向左旋转90度
				// Rotations chain on editedBitmap, so two left turns give 180 degrees. Each result
				// is rescaled to fit the paste area by min(maxWidth / w, maxHeight / h).
				if (editedBitmap != null) {
					editedBitmap = BitmapHelper.rotateBitmap(editedBitmap, -90.0f);
				} else {
					editedBitmap = BitmapHelper.rotateBitmap(originalBitmap, -90.0f);
				}

				float rate1 = Math.min(
						(float) maxWidth / (float) editedBitmap.getWidth(),
						(float) maxHeight / (float) editedBitmap.getHeight());
				Matrix cutMaxMatrix1 = new Matrix();
				cutMaxMatrix1.postScale(rate1, rate1);
				editedBitmap = Bitmap.createBitmap(editedBitmap, 0, 0,
						editedBitmap.getWidth(), editedBitmap.getHeight(),
						cutMaxMatrix1, true);

				cropImageView.setImageBitmap(editedBitmap);
				break;
			}
			case R.id.btn_roate_right: {// 向右旋转90度
				if (editedBitmap != null) {
					editedBitmap = BitmapHelper.rotateBitmap(editedBitmap, 90.0f);
				} else {
					editedBitmap = BitmapHelper.rotateBitmap(originalBitmap, 90.0f);
				}

				float rate = Math.min(
						(float) maxWidth / (float) editedBitmap.getWidth(),
						(float) maxHeight / (float) editedBitmap.getHeight());
				Matrix cutMaxMatrix = new Matrix();
				cutMaxMatrix.postScale(rate, rate);
				editedBitmap = Bitmap.createBitmap(editedBitmap, 0, 0,
						editedBitmap.getWidth(), editedBitmap.getHeight(),
						cutMaxMatrix, true);

				cropImageView.setImageBitmap(editedBitmap);
				break;
			}
			case R.id.btn_turn_leftandright:// 左右翻转
				// Flips reuse the single Camera object created in doInitSubViews and also chain on
				// editedBitmap.
				editedBitmap = BitmapHelper.roatePicture(true,
						editedBitmap == null ? originalBitmap : editedBitmap,
						camera);
				cropImageView.setImageBitmap(editedBitmap);
				break;
			case R.id.btn_turn_upanddown:// 上下翻转
				editedBitmap = BitmapHelper.roatePicture(false,
						editedBitmap == null ? originalBitmap : editedBitmap,
						camera);
				cropImageView.setImageBitmap(editedBitmap);
				break;
			case R.id.btn_editwatermark_cancle:
				// Leaves wipe and alpha editing and resets the current sticker to its
				// originBitmap, discarding the wipe and alpha changes made since.
				editWatermarkWipeButton.clearFocus();
				editWatermarkWipeButton.setFocusable(false);
				editWatermarkAlphaButton.clearFocus();
				editWatermarkAlphaButton.setFocusable(false);
				editWatermarkSeekBar.setVisibility(View.INVISIBLE);
				for (WaterMarkView waterView : waterMarkViews) {
					waterView.setImageCurrentEditState(1);
				}
				currentWaterMark.resetImageBitmap(currentWaterMark.originBitmap);
				break;
			case R.id.btn_editwatermark_wipe:
				// Focus doubles as the toggle state: a focused wipe button means wipe is on. A
				// second tap turns it off and returns the stickers to state 1; otherwise the seek
				// bar is reset to 0 and bound to wipe width.
				editWatermarkAlphaButton.clearFocus();
				editWatermarkAlphaButton.setFocusable(false);

				if (editWatermarkWipeButton.isFocused()) {
					editWatermarkWipeButton.clearFocus();
					editWatermarkWipeButton.setFocusable(false);
					for (WaterMarkView waterView : waterMarkViews) {
						waterView.setImageCurrentEditState(1);
					}
					editWatermarkSeekBar.setVisibility(View.INVISIBLE);
				} else {
					mSeekbarAction = SeekBarEditAction.ACTION_EDITWATERMARK_WIPE;
					editWatermarkSeekBar.setVisibility(View.VISIBLE);
					editWatermarkSeekBar.setProgress(0);
					editWatermarkWipeButton.clearFocus();
					editWatermarkWipeButton.setFocusable(true);
					editWatermarkWipeButton.setFocusableInTouchMode(true);
					editWatermarkWipeButton.requestFocus();

					for (WaterMarkView waterView : waterMarkViews) {
						waterView.setImageCurrentEditState(2);
					}
				}

				break;
			case R.id.btn_editwatermark_alpha:
				// Same focus toggle as wipe, but the seek bar is bound to alpha and keeps its last
				// position.
				editWatermarkWipeButton.clearFocus();
				editWatermarkWipeButton.setFocusable(false);

				if (editWatermarkAlphaButton.isFocused()) {
					editWatermarkAlphaButton.clearFocus();
					editWatermarkAlphaButton.setFocusable(false);
					editWatermarkSeekBar.setVisibility(View.INVISIBLE);
					for (WaterMarkView waterView : waterMarkViews) {
						waterView.setImageCurrentEditState(1);
					}
				} else {
					mSeekbarAction = SeekBarEditAction.ACTION_EDITWATERMARK_ALPHA;
					editWatermarkAlphaButton.clearFocus();
					editWatermarkAlphaButton.setFocusable(true);
					editWatermarkAlphaButton.setFocusableInTouchMode(true);
					editWatermarkAlphaButton.requestFocus();
					editWatermarkSeekBar.setVisibility(View.VISIBLE);
					for (WaterMarkView waterView : waterMarkViews) {
						waterView.setImageCurrentEditState(3);
					}
				}
				break;
			case R.id.btn_editwatermark_flip:
				// Flip acts on currentWaterMark only; event 35 returns all stickers to state 1
				// afterwards.
				editWatermarkWipeButton.clearFocus();
				editWatermarkWipeButton.setFocusable(false);
				editWatermarkAlphaButton.clearFocus();
				editWatermarkAlphaButton.setFocusable(false);
				currentWaterMark.setImageCurrentEditState(4);
				editWatermarkSeekBar.setVisibility(View.INVISIBLE);
				break;
			case R.id.cut_confirm_btn: {
				// Preview only: the scaled crop goes to editedBitmap, and originalBitmap stays
				// untouched until confirm, which crops the view again.
				editedBitmap = cropImageView.getCroppedImage();

				if (editedBitmap == null) {
					Log.e("tag", " 我真的错啦=======");
				} else {
					float rate2 = Math.min((float) maxWidth / (float) editedBitmap.getWidth(),
							(float) maxHeight / (float) editedBitmap.getHeight());
					Matrix cutMaxMatrix2 = new Matrix();
					cutMaxMatrix2.postScale(rate2, rate2);
					editedBitmap = Bitmap.createBitmap(editedBitmap, 0, 0, editedBitmap.getWidth(), editedBitmap.getHeight(),
							cutMaxMatrix2, true);
					cropImageView.setImageBitmap(editedBitmap);
				}
				break;
			}
			case R.id.cut_freedom_btn:
				// Ratio buttons redraw the highlights only when the choice changes. The free
				// button stores 1:1 with the fixed ratio switched off.
				if (cutRatioIndex != 0) {
					updateCutBottonBg(0);
					cutRatioIndex = 0;
				}
				cropImageView.setFixedAspectRatio(false);
				cropImageView.setAspectRatio(1, 1);
				break;
			case R.id.cut_1_1_btn:
				if (cutRatioIndex != 1) {
					updateCutBottonBg(1);
					cutRatioIndex = 1;
				}
				cropImageView.setFixedAspectRatio(true);
				cropImageView.setAspectRatio(1, 1);
				break;
			case R.id.cut_3_4_btn:
				if (cutRatioIndex != 2) {
					updateCutBottonBg(2);
					cutRatioIndex = 2;
				}
				cropImageView.setFixedAspectRatio(true);
				cropImageView.setAspectRatio(3, 4);
				break;
			case R.id.cut_4_3_btn:
				if (cutRatioIndex != 3) {
					updateCutBottonBg(3);
					cutRatioIndex = 3;
				}
				cropImageView.setFixedAspectRatio(true);
				cropImageView.setAspectRatio(4, 3);
				break;
			case R.id.cut_9_16_btn:
				if (cutRatioIndex != 4) {
					updateCutBottonBg(4);
					cutRatioIndex = 4;
				}
				cropImageView.setFixedAspectRatio(true);
				cropImageView.setAspectRatio(9, 16);
				break;
			case R.id.cut_16_9_btn:
				if (cutRatioIndex != 5) {
					updateCutBottonBg(5);
					cutRatioIndex = 5;
				}
				cropImageView.setFixedAspectRatio(true);
				cropImageView.setAspectRatio(16, 9);
				break;
			case R.id.btn_photoedit_bgtuya_front:
				// Both tool buttons lose focus before the call, so neither brush nor wipe stays
				// toggled on afterwards.
				bgTuyaBrushButton.clearFocus();
				bgTuyaBrushButton.setFocusable(false);
				bgTuyaWipeButton.clearFocus();
				bgTuyaWipeButton.setFocusable(false);

				cropImageView.a.setIsTouchable(false);
				cropImageView.a.undo();
				break;
			case R.id.btn_photoedit_bgtuya_brush:
				// Brush and wipe share one focus toggle scheme; tapping the focused one turns
				// drawing off.
				mSeekbarAction = SeekBarEditAction.ACTION_PHOTOEDIT_BGTUYA_BRUSH;
				if (bgTuyaBrushButton.isFocused()) {
					bgTuyaBrushButton.clearFocus();
					bgTuyaBrushButton.setFocusable(false);
					bgTuyaWipeButton.clearFocus();
					bgTuyaWipeButton.setFocusable(false);

					cropImageView.a.setIsTouchable(false);
				} else {
					bgTuyaWipeButton.clearFocus();
					bgTuyaWipeButton.setFocusable(false);

					bgTuyaBrushButton.clearFocus();
					bgTuyaBrushButton.setFocusable(true);
					bgTuyaBrushButton.setFocusableInTouchMode(true);
					bgTuyaBrushButton.requestFocus();
					cropImageView.a.setIsTouchable(true);
					cropImageView.a.switchEraseMode(true);
				}
				break;
			case R.id.btn_photoedit_bgtuya_wipe:
				mSeekbarAction = SeekBarEditAction.ACTION_PHOTOEDIT_BGTUYA_WIPE;
				if (bgTuyaWipeButton.isFocused()) {
					bgTuyaBrushButton.clearFocus();
					bgTuyaBrushButton.setFocusable(false);
					bgTuyaWipeButton.clearFocus();
					bgTuyaWipeButton.setFocusable(false);

					cropImageView.a.setIsTouchable(false);
				} else {
					bgTuyaBrushButton.clearFocus();
					bgTuyaBrushButton.setFocusable(false);

					bgTuyaWipeButton.clearFocus();
					bgTuyaWipeButton.setFocusable(true);
					bgTuyaWipeButton.setFocusableInTouchMode(true);
					bgTuyaWipeButton.requestFocus();
					cropImageView.a.setIsTouchable(true);
					cropImageView.a.switchEraseMode(false);
				}
				break;
			case R.id.btn_photoedit_bgtuya_next:
				bgTuyaBrushButton.clearFocus();
				bgTuyaBrushButton.setFocusable(false);

				bgTuyaWipeButton.clearFocus();
				bgTuyaWipeButton.setFocusable(false);

				cropImageView.a.setIsTouchable(false);
				cropImageView.a.redo();
				break;
			case R.id.btn_photoedit_diyfree_selectblock:
				mSeekbarAction = SeekBarEditAction.ACTION_PHOTOEDIT_DIYSELECTBLOCK;
				if (diySelectBlockButton.isFocused()) {
					diySelectBlockButton.clearFocus();
					diySelectBlockButton.setFocusable(false);
					diyFreeWipeButton.clearFocus();
					diyFreeWipeButton.setFocusable(false);

					cropImageView.a.setIsTouchable(false);
				} else {
					diyFreeWipeButton.clearFocus();
					diyFreeWipeButton.setFocusable(false);

					diySelectBlockButton.clearFocus();
					diySelectBlockButton.setFocusable(true);
					diySelectBlockButton.setFocusableInTouchMode(true);
					diySelectBlockButton.requestFocus();
					cropImageView.a.setIsTouchable(true);
					cropImageView.a.switchEraseMode(true);
				}
				break;
			case R.id.btn_photoedit_diyfree_wipe:
				// The wipe tool needs a selection first. When the check on cropImageView.a fails,
				// a toast is shown and nothing else changes.
				mSeekbarAction = SeekBarEditAction.ACTION_PHOTOEDIT_DIYBRUSH;
				if (!cropImageView.a.judgeIsDrawPath()) {
					ToasterHelper.showShort(this, "请先选区,然后使用橡皮擦功能", android.R.drawable.ic_dialog_info);
					break;
				}

				if (diyFreeWipeButton.isFocused()) {
					diyFreeWipeButton.clearFocus();
					diyFreeWipeButton.setFocusable(false);

					diySelectBlockButton.clearFocus();
					diySelectBlockButton.setFocusable(false);

					cropImageView.a.setIsTouchable(false);
				} else {
					diySelectBlockButton.clearFocus();
					diySelectBlockButton.setFocusable(false);

					diyFreeWipeButton.clearFocus();
					diyFreeWipeButton.setFocusable(true);
					diyFreeWipeButton.setFocusableInTouchMode(true);
					diyFreeWipeButton.requestFocus();
					cropImageView.a.setIsTouchable(true);
					cropImageView.a.switchEraseMode(false);
				}
				break;
			case R.id.btn_photoedit_diyfree_getimage: {
				// Turns the current selection into a sticker. saveDiyWatermark stores it on disk,
				// the sticker is added with its Integer id as tag and made current, and the select
				// tool is focused again for the next cut-out.
				if (!cropImageView.a.judgeIsDrawPath()) {
					ToasterHelper.showShort(this, "请先选区,然后使用抠图功能", android.R.drawable.ic_dialog_info);
					break;
				}

				diyFreeWipeButton.clearFocus();
				diyFreeWipeButton.setFocusable(false);
				diySelectBlockButton.clearFocus();
				diySelectBlockButton.setFocusable(false);

				Bitmap diyBitmap = cropImageView.a.getDiyBitmap();

				if (diyBitmap != null) {
					int DiyWatermarkId = saveDiyWatermark(diyBitmap);
					cropImageView.a.clear();
					cropImageView.a.prepare();

					NormalWaterMarkView waterView = new NormalWaterMarkView(activity, diyBitmap, true);
					waterView.setOnRemoveWaterListener(new WaterMarkView.OnRemoveWaterListener() {
						@Override
						public void onRemoveClick(WaterMarkView view) {
							removeWaterView(view);
						}
					});

					waterView.setTag(Integer.valueOf(DiyWatermarkId));
					addWaterView(waterView);
					currentWaterMark = waterView;

					diyFreeWipeButton.clearFocus();
					diyFreeWipeButton.setFocusable(false);
					diySelectBlockButton.clearFocus();
					diySelectBlockButton.setFocusable(true);
					diySelectBlockButton.setFocusableInTouchMode(true);
					diySelectBlockButton.requestFocus();
					cropImageView.a.setIsTouchable(true);
					cropImageView.a.switchEraseMode(true);
				}
				break;
			}
			case R.id.btn_photoedit_diyfree_yuhua: {
				// Needs a current sticker that is in edit state. The Integer tag set by the DIY
				// paths gives the id, so the processed bitmap overwrites diy_<id>.png in place. A
				// new view with the same tag replaces the old one.
				if (currentWaterMark == null) {
					ToasterHelper.showShort(this, "没有可以羽化的贴纸,赶紧DIY一张吧", android.R.drawable.ic_dialog_info);
					break;
				}

				if (currentWaterMark.isEditable() == false) {
					ToasterHelper.showShort(this, "请先选中贴纸，然后进行羽化", android.R.drawable.ic_dialog_info);
					break;
				}

				diyFreeWipeButton.clearFocus();
				diyFreeWipeButton.setFocusable(false);
				diySelectBlockButton.clearFocus();
				diySelectBlockButton.setFocusable(false);

				Bitmap Yubitmap = BitmapHelper.imageProcess(currentWaterMark.originBitmap);

				Integer tagId = (Integer) currentWaterMark.getTag();
				removeWaterView(currentWaterMark);

				File myCaptureFile = new File(WaterMarkHelper.getWaterMarkFilePath() + "sticker_diy/" + "diy_" + tagId + ".png");

				try {
					FileOutputStream fos = new FileOutputStream(myCaptureFile);
					if (Yubitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
						fos.flush();
						fos.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				NormalWaterMarkView waterView = new NormalWaterMarkView(activity, Yubitmap, true);
				waterView.setOnRemoveWaterListener(new WaterMarkView.OnRemoveWaterListener() {
					@Override
					public void onRemoveClick(WaterMarkView view) {
						removeWaterView(view);
					}
				});

				waterView.setTag(tagId);
				addWaterView(waterView);
				currentWaterMark = waterView;

				diyFreeWipeButton.clearFocus();
				diyFreeWipeButton.setFocusable(false);
				diySelectBlockButton.clearFocus();
				diySelectBlockButton.setFocusable(true);
				diySelectBlockButton.setFocusableInTouchMode(true);
				diySelectBlockButton.requestFocus();
				cropImageView.a.setIsTouchable(true);
				cropImageView.a.switchEraseMode(true);
				break;
			}
			case R.id.btn_photoedit_diygraphic_sjx:
				// The shape buttons pick shape options 0 to 4. zfx and yx also request a 1:1
				// ratio, but only yx fixes it.
				diyGraphicSjxButton.clearFocus();
				diyGraphicSjxButton.setFocusable(true);
				diyGraphicSjxButton.setFocusableInTouchMode(true);
				diyGraphicSjxButton.requestFocus();
				cropImageView.setCropOverlayViewDisplay(true);
				cropImageView.setFixedAspectRatio(false);
				cropImageView.setCurrentDiyOption(0);
				break;
			case R.id.btn_photoedit_diygraphic_zfx:
				diyGraphicZfxButton.clearFocus();
				diyGraphicZfxButton.setFocusable(true);
				diyGraphicZfxButton.setFocusableInTouchMode(true);
				diyGraphicZfxButton.requestFocus();
				cropImageView.setCropOverlayViewDisplay(true);
				cropImageView.setFixedAspectRatio(false);
				cropImageView.setCurrentDiyOption(1);
				cropImageView.setAspectRatio(1, 1);
				break;
			case R.id.btn_photoedit_diygraphic_wbx:
				diyGraphicWbxButton.clearFocus();
				diyGraphicWbxButton.setFocusable(true);
				diyGraphicWbxButton.setFocusableInTouchMode(true);
				diyGraphicWbxButton.requestFocus();
				cropImageView.setCropOverlayViewDisplay(true);
				cropImageView.setFixedAspectRatio(false);
				cropImageView.setCurrentDiyOption(2);
				break;
			case R.id.btn_photoedit_diygraphic_lbx:
				diyGraphicLbxButton.clearFocus();
				diyGraphicLbxButton.setFocusable(true);
				diyGraphicLbxButton.setFocusableInTouchMode(true);
				diyGraphicLbxButton.requestFocus();
				cropImageView.setCropOverlayViewDisplay(true);
				cropImageView.setFixedAspectRatio(false);
				cropImageView.setCurrentDiyOption(3);
				break;
			case R.id.btn_photoedit_diygraphic_yx:
				diyGraphicYxButton.clearFocus();
				diyGraphicYxButton.setFocusable(true);
				diyGraphicYxButton.setFocusableInTouchMode(true);
				diyGraphicYxButton.requestFocus();
				cropImageView.setCropOverlayViewDisplay(true);
				cropImageView.setFixedAspectRatio(true);
				cropImageView.setAspectRatio(1, 1);
				cropImageView.setCurrentDiyOption(4);
				break;

			case R.id.btn_photoedit_diygraphic_getimage: {
				// Cuts the current shape out of the picture and turns it into a DIY sticker, as
				// the free-hand path does, without leaving shape mode.
				cropImageView.setCropOverlayViewDisplay(false);
				diyGraphicSjxButton.clearFocus();
				diyGraphicSjxButton.setFocusable(false);
				diyGraphicZfxButton.clearFocus();
				diyGraphicZfxButton.setFocusable(false);
				diyGraphicWbxButton.clearFocus();
				diyGraphicWbxButton.setFocusable(false);
				diyGraphicLbxButton.clearFocus();
				diyGraphicLbxButton.setFocusable(false);
				diyGraphicYxButton.clearFocus();
				diyGraphicYxButton.setFocusable(false);

				Bitmap croppedImage = cropImageView.getCroppedImage();

				if (croppedImage != null) {
					int DiyWatermarkId2 = saveDiyWatermark(croppedImage);

					NormalWaterMarkView waterView2 = new NormalWaterMarkView(activity, croppedImage, true);
					waterView2.setOnRemoveWaterListener(new WaterMarkView.OnRemoveWaterListener() {
						@Override
						public void onRemoveClick(WaterMarkView view) {
							removeWaterView(view);
						}
					});

					waterView2.setTag(Integer.valueOf(DiyWatermarkId2));
					addWaterView(waterView2);
					currentWaterMark = waterView2;
				}
				break;
			}
			case R.id.text_addtagpop_product: {
				Intent productIntent = new Intent();
				productIntent.setClass(this, PhotoEditorAddTagRecommendProductActivity.class);
				ActivityHelper.startActivityForResult(this, productIntent, PRODUCT_REQUEST_CODE);
				break;
			}
			case R.id.text_addtagpop_topices: {
				Intent topicIntent = new Intent();
				topicIntent.setClass(this, PhotoEditorAddTagRecommendTagActivity.class);
				ActivityHelper.startActivityForResult(this, topicIntent, TOPIC_REQUEST_CODE);
				break;
			}
			case R.id.text_addtagpop_location: {
				Intent locationIntent = new Intent();
				locationIntent.setClass(this, PhotoEditorAddTagLocationActivity.class);
				ActivityHelper.startActivityForResult(this, locationIntent, LOCATION_REQUEST_CODE);
				break;
			}
			case R.id.btn_addtagpop_jump:
				// Skips adding more tags and goes to sharing. When nothing was confirmed, it
				// shares the unedited photoPath with tags at tagScale; otherwise it shares
				// editedFilePath with scale 1.0. editedFilePath is assigned only when the media
				// scan in save() completes. Event 1 is posted before the activity finishes.
				if (!saved) {
					tagListNameAndXY = null;
					if (tagView != null) {
						tagListNameAndXY = tagView.getTagListNameAndXY(tagScale);
					}
					Bundle bundle = new Bundle();
					bundle.putString("savefile", photoPath);

					bundle.putString("tagData", tagListNameAndXY);

					EventBus.getEventBus().post(new BasePostEvent(1, bundle));
					finish();
					ActivityHelper.startActivity(activity,
							PhotoShareNewActivity.class, bundle);
				} else {
					if (tagView != null) {
						tagListNameAndXY = tagView.getTagListNameAndXY(1.0f);
					}
					Bundle bundle = new Bundle();
					bundle.putString("savefile", editedFilePath);

					bundle.putString("tagData", tagListNameAndXY);

					EventBus.getEventBus().post(new BasePostEvent(1, bundle));
					finish();
					ActivityHelper.startActivity(activity,
							PhotoShareNewActivity.class, bundle);
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Queries the sticker categories that are default or whose downloadState is 5, newest download
	 * first.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		return new CursorLoader(getApplicationContext(), WaterMarkCategoryInfoProvider.contentUri, null,
				"isDefault=? or downloadState=? ", new String[]{"1", "5"}, "downloadTime desc");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		EventBus.getEventBus().unregister(this);
	}

	/**
	 * Dispatches EventBus events by type. Type 2 adds a sticker from the icon info in the bundle;
	 * 4 sets pendingFilterId; 8 and 9 fill text fields; 13 shows download progress; 14 installs a
	 * downloaded archive; 15 takes a cropped image; 19 sets the caption texts; 20 selects a
	 * sticker; 34 opens the text dialog; and 35 resets sticker states. Types without a case are
	 * ignored.
	 */
	public void onEvent(BasePostEvent event) {
		switch (event.type) {
			case 2: {
				Bundle args = event.bundle;
				String iconName = "";
				WaterMarkConfigInfo.WaterMarkIconInfo iconInfo = null;
				if (args != null) {
					iconInfo = (WaterMarkConfigInfo.WaterMarkIconInfo) args.getSerializable("iconRes");
					iconName = iconInfo.pic;
				}

				// The icon's parentID, set in displayIconInfo, picks the category folder. Any
				// failure loading or adding the sticker is only printed, and the panel stays open.
				try {
					String savePath = WaterMarkHelper.getWaterMarkCategoryFilePath(iconInfo.parentID) + iconName;
					addNormalWaterMarkView(iconInfo, BitmapHelper.getInstance().loadBitmap(savePath));
					hideMarkContent();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case 4: {
				Bundle args = event.bundle;
				// A missing bundle falls back to no filter.
				pendingFilterId = args != null ? args.getString("filterId", GLEffectRender.noEffect) : GLEffectRender.noEffect;
				break;
			}
			case 7:
				event.bundle.getString("city");
				break;
			case 8:
				this.updateFestivalViewText(event.bundle);
				break;
			case 9:
				this.updateTextEditViewText(event.bundle);
				break;
			case 13:
				// Progress is shown only while downloading is true. The update is posted with
				// runOnUiThread so it runs on the main thread whichever thread posts the event.
				if (downloading) {
					final int percent = event.bundle.getInt("percent");
					this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressText.setText(String.format("正在加载新的贴纸资源(%d%%)", percent));
							showResDownloadToast(true);
						}
					});
				}
				break;
			case 14:
				// downloaded resources: unpack, replace the watermark folder and reload the categories
				try {
					// Clears downloading first, so progress events that arrive late stop updating
					// the tip. The new config JSON and the source version code are stored in
					// preferences before the config is read back from them. The service is unbound
					// in finally whether or not these steps succeed.
					downloading = false;
					FileOperationHelper.unZipFile(event.bundle.getString("save_file_path"));
					File file = new File(WaterMarkHelper.getWaterMarkFilePath());
					if (file.exists()) {
						file.delete();
					}
					FileOperationHelper.copyFolder(WaterMarkHelper.getWaterMarkUnzipFilePath() + "watermark", WaterMarkHelper.getWaterMarkFilePath());
					String json = FileOperationHelper.readJsonFile("watermark", "config.json");
					SharedPreferencesHelper.saveStringValue(activity, "PREFERENC_WATERMARK_JSON", json);
					SharedPreferencesHelper.saveIntValue(activity, "PREFERENC_WATERMARK_SRC_VERSION_CODE", WaterMarkHelper.srcVersionCode);
					WaterMarkHelper.setWaterMarkConfigInfoFromSahrePreferences(this);
					WaterMarkHelper.configLoaded = false;

					configInfo = WaterMarkHelper.getWaterMarkConfigInfoFromSahrePreferences(activity);
					loadWaterMarkCategories();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (downloadConnection != null) {
						unbindService(downloadConnection);
					}
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showResDownloadToast(false);
						updateResourceDownOver();
					}
				});
				break;
			case 15:
				// With no committed filter, the cropped image is shown as is; otherwise the inner
				// EffectImageTask reapplies currentFilterId and shows the result. Either way the
				// image is kept in cropBitmap, which createBitmapWithWater later adopts as
				// originalBitmap.
				cropBitmap = (Bitmap) event.bundle.getParcelable("corpImage");
				if (currentFilterId == GLEffectRender.noEffect) {
					cropImageView.setImageBitmap(cropBitmap);
					break;
				}
				new EffectImageTask(cropBitmap, currentFilterId).execute(new Integer[0]);
				break;
			case 19: {
				Bundle args = event.bundle;
				// Empty texts leave the current caption unchanged.
				String textZh = args.getString("text_zh");
				String textEn = args.getString("text_en");
				if (!StringHelper.isEmpty(textZh)) {
					captionZhText.setText(textZh);
				}
				if (!StringHelper.isEmpty(textEn)) {
					captionEnText.setText(textEn);
				}
				break;
			}
			case 20: {
				// Brings the tapped sticker to the front and turns edit state off on all stickers.
				// Only image stickers become currentWaterMark, so a text sticker never becomes the
				// target of the edit buttons.
				WaterMarkView selectedMarkView = (WaterMarkView) event.bundle.getSerializable("selectWaterMarkView");
				selectedMarkView.bringToFront();

				for (WaterMarkView view : this.waterMarkViews) {
					view.setEditState(false);
				}

				if (selectedMarkView instanceof NormalWaterMarkView) {
					currentWaterMark = (NormalWaterMarkView) selectedMarkView;
				}
				break;
			}
			case 34: {
				// A tapped text sticker becomes currentTextWaterMark, and the text dialog opens
				// prefilled from it.
				WaterMarkView currentWaterMarkView = (WaterMarkView) event.bundle.getSerializable("selectWaterMarkView");
				if (currentWaterMarkView instanceof MyTextWaterMarkView) {
					currentTextWaterMark = (MyTextWaterMarkView) currentWaterMarkView;
					initDiaLog();
				}
				break;
			}
			case 35:
				Log.e(logTag, "WATERMARK_FLIPCOMPLETE");
				for (WaterMarkView view : waterMarkViews) {
					Log.e(logTag, "WATERMARK_FLIPCOMPLETE");
					view.setImageCurrentEditState(1);
				}
				currentWaterMark.setImageCurrentEditState(1);
				break;
			default:
				break;
		}
	}

	/**
	 * Each load starts from an empty cache and a new config, so the categories are read again from
	 * the cursor. An empty cursor leaves the previous category strip in place.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		this.loadedCategories.clear();
		this.configInfo = new WaterMarkConfigInfo();
		if (cursor != null && cursor.moveToFirst()) {
			this.configInfo.content = (ArrayList) WaterMarkConfigInfo.parseWaterMarkCategoryInfoCursorList(cursor);
			loadWaterMarkCategories();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {

	}

	@Override
	public void onProgressChanged(SeekBar paramSeekBar, int paramInt,
								  boolean paramBoolean) {
	}

	/**
	 * Restarting loader 0 reruns the category query every time the activity resumes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onStartTrackingTouch(SeekBar paramSeekBar) {
	}

	/**
	 * Applies a seek bar only on release, according to mSeekbarAction. For filter strength it
	 * reruns the chosen filter on originalBitmap at the bar's progress, shows a busy tip until the
	 * run reports back and restores lastBitmap on failure. Widths grow by 0.3 per step: sticker
	 * wipe uses round(p * 0.3) + 20 and the other brush modes round(p * 0.3) + 40, so a progress
	 * of 50 gives 35 and 55. Alpha passes the progress unchanged.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar bar) {
		if (mSeekbarAction == SeekBarEditAction.ACTION_FILTER) {
			Log.e(logTag, "进度========" + bar.getProgress());
			progressText.setText("正在处理图片...");
			showResDownloadToast(true);
			editedBitmap = originalBitmap;
			new com.dorvalor.camera.camera.filtereffect.EffectImageTask(editedBitmap, pendingFilterId, bar.getProgress(), new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 1) {
						editedBitmap = (Bitmap) msg.obj;
						lastBitmap = editedBitmap;
						cropImageView.setImageBitmap(lastBitmap);
						cropImageView.setCropOverlayViewDisplay(false);
					} else {
						cropImageView.setImageBitmap(lastBitmap);
					}
					showResDownloadToast(false);
				}
			}).execute(new Integer[0]);
		} else if (mSeekbarAction == SeekBarEditAction.ACTION_EDITWATERMARK_WIPE) {
			currentWaterMark.setErasePaintStrokeWidth((int) Math.round(bar.getProgress() * 0.3) + 20);
		} else if (mSeekbarAction == SeekBarEditAction.ACTION_EDITWATERMARK_ALPHA) {
			currentWaterMark.seImageBitmapAlpha(bar.getProgress());
		} else if (mSeekbarAction == SeekBarEditAction.ACTION_PHOTOEDIT_BGTUYA_BRUSH) {
			cropImageView.a.setErasePaintStrokeWidth((int) Math.round(bar.getProgress() * 0.3) + 40);
		} else if (mSeekbarAction == SeekBarEditAction.ACTION_PHOTOEDIT_BGTUYA_WIPE) {
			cropImageView.a.setErasePaintStrokeWidth((int) Math.round(bar.getProgress() * 0.3) + 40);
		} else if (mSeekbarAction == SeekBarEditAction.ACTION_PHOTOEDIT_DIYSELECTBLOCK) {
			cropImageView.a.setErasePaintStrokeWidth((int) Math.round(bar.getProgress() * 0.3) + 40);
		} else if (mSeekbarAction == SeekBarEditAction.ACTION_PHOTOEDIT_DIYBRUSH) {
			cropImageView.a.setErasePaintStrokeWidth((int) Math.round(bar.getProgress() * 0.3) + 40);
		}
	}

	/**
	 * Opens the shared text dialog for a collage text slot, prefilled with iniText. Confirming
	 * posts ACTION_PART_TEXT_SUBMIT with the new text and the slot position, instead of editing a
	 * sticker.
	 */
	@Override
	public void onTextInputClick(final int position, final String iniText) {
		if (textWatermarkDialog == null) {
			textWatermarkDialog = new Dialog(this, R.style.FullScreenDialog);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.layout_photoedit_textwatermark_pop, null);
			ViewGroup.LayoutParams fl = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			textWatermarkDialog.addContentView(layout, fl);
			textWatermarkDialog.getWindow().setGravity(80);

			textWatermarkEdit = (EditText) layout.findViewById(R.id.edit_textwatermarkview);
			confirmTextButton = (Button) layout.findViewById(R.id.btn_confirm_textwatermarkview);
			textWatermarkDialog.setCancelable(false);
			textWatermarkDialog.setCanceledOnTouchOutside(true);
			textWatermarkDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					InputMethodManager m = (InputMethodManager) textWatermarkEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					textWatermarkDialog.dismiss();
				}
			});
			textWatermarkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface arg0) {
					InputMethodManager m = (InputMethodManager) textWatermarkEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			});
		}
		if (!TextUtils.isEmpty(iniText)) {
			textWatermarkEdit.setText(iniText);
			textWatermarkEdit.setSelection(iniText.length());
		} else {
			textWatermarkEdit.setText("");
		}

		confirmTextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				String text = textWatermarkEdit.getText().toString();
				args.putString("new_text", text);
				args.putInt("text_position", position);
				EventBus.getEventBus().post(new BasePostEvent(EventBus.ACTION_PART_TEXT_SUBMIT, args));

				textWatermarkDialog.dismiss();
			}
		});

		textWatermarkDialog.show();

		android.view.Display display = getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams p = textWatermarkDialog.getWindow().getAttributes();
		p.width = display.getWidth();
		textWatermarkDialog.getWindow().setAttributes(p);
		textWatermarkDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	/**
	 * Removes a sticker from both lists and from pasterArea; removing one that is not present
	 * changes nothing.
	 */
	void removeWaterView(WaterMarkView waterView) {
		waterMarkViewHistory.remove(waterView);
		pasterArea.removeView(waterView);
		waterMarkViews.remove(waterView);
	}

	/**
	 * Handles the top-bar save. A default tag stored in preferences is added once and then
	 * cleared. Before any confirm, the first press shows the tag step, and a later press with
	 * changed tags shares the original photo. After a confirm, the picture is flattened, written
	 * as a JPEG to a new media file and scanned, and the tag step is shown; once the tags change,
	 * a later press shares that file.
	 */
	public void save() {
		String daft = SharedPreferencesHelper.readStringValue(activity, "PREFERENC_DAFAULTTAG");

		if (!TextUtils.isEmpty(daft)) {

			if (null == this.tagView) {
				this.tagView = new MyTagView(this);
				this.tagView.setOnChildViewLongClickListener(this);
				addMyTagView(tagView);
				this.tagView.setViewWidthAndHeight(originalBitmap.getWidth(),
						originalBitmap.getHeight(), pasterArea.getWidth(),
						pasterArea.getHeight());
			}

			// The default tag counts as a change only when it is added as a new tag; renaming a
			// selected tag leaves tagsChanged as it was.
			if (this.tagView.getBeOptionTagIndex() != -1) {// 选中的是editTag，更新tag
				this.tagView.updateTagText(
						this.tagView.getBeOptionTagIndex(), daft);
			} else {// 新建tag
				this.tagView.addMyTagChildView(
						DisplayHelper.getScreenWidth() / 2,
						DisplayHelper.getScreenHeight() / 2, daft, 1);
				tagsChanged = true;
			}

			SharedPreferencesHelper.saveStringValue(activity, "PREFERENC_DAFAULTTAG", "");
		}

		if (!saved) {
			if (tagView != null && tagsChanged && tagNotified) {
				String text = tagView.getTagListNameAndXY(tagScale);
				Bundle bundle = new Bundle();
				bundle.putString("savefile", photoPath);
				bundle.putString("tagData", text);

				EventBus.getEventBus().post(new BasePostEvent(1, bundle));
				finish();
				ActivityHelper.startActivity(activity,
						PhotoShareNewActivity.class, bundle);
			} else {
				initAddTagNotifyDialog();
				hideMenuAndShowTagOption();
				tagNotified = true;
			}
		} else if (tagView != null && tagsChanged && tagNotified) {
			String text = tagView.getTagListNameAndXY(1.0f);
			Bundle bundle = new Bundle();
			bundle.putString("savefile", editedFilePath);
			bundle.putString("tagData", text);

			EventBus.getEventBus().post(new BasePostEvent(1, bundle));
			finish();
			ActivityHelper.startActivity(activity,
					PhotoShareNewActivity.class, bundle);
		} else {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("正在保存图片...");
			progressDialog.show();

			// Write errors, including a null bitmap or file, are only printed, and the tag step
			// still opens.
			Bitmap bmp = createBitmapWithWater();
			final File myCaptureFile = CommonUtils.getOutputMediaFile();
			try {
				FileOutputStream fos = new FileOutputStream(myCaptureFile);
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			if (waterMarkViews.size() > 0) {
				for (int i = 0; i < waterMarkViews.size(); i++) {
					pasterArea.removeView(waterMarkViews.get(i));
				}
				waterMarkViews.clear();
			}

			// editedFilePath is set only in the scan callback, which may run off the main thread,
			// so the progress dialog is dismissed through runOnUiThread.
			MediaScannerConnection.scanFile(this, new String[]{myCaptureFile.toString()}, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
							editedFilePath = myCaptureFile.getAbsolutePath();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();
								}
							});
						}
					});
			initAddTagNotifyDialog();
			hideMenuAndShowTagOption();
			tagNotified = true;
		}
	}

	/**
	 * Expands the sticker list. Stickers return to state 1 and the panel height goes back to three
	 * quarters of the screen width plus 70dp (810 + 210 = 1020 on a 1080 pixel wide 3x screen).
	 * The edit bar is removed from the layout, and the list slides up from the panel's current
	 * height to 0.
	 */
	void showMarkContent() {
		for (WaterMarkView waterView : waterMarkViews) {
			waterView.setImageCurrentEditState(1);
		}

		markPanelShown = true;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) markContent.getLayoutParams();
		params.height = DisplayHelper.getScreenWidth() * 3 / 4 + DisplayHelper.dipTopx(70);
		markContent.setLayoutParams(params);

		editWatermarkLayout.setVisibility(View.GONE);

		Log.e(logTag, markContent.getHeight() + "===========");
		Log.e(logTag, DisplayHelper.getScreenWidth() * 3 / 4 + DisplayHelper.dipTopx(70) + "===========");
		ObjectAnimator.ofFloat(markListPager, "translationY", new float[]{markContent.getHeight(), 0})
				.setDuration(500).start();
	}

	/**
	 * Confirm closes the editor without saving, and cancel only closes the dialog. The window's
	 * content view is set after show() so that it replaces the built-in dialog content.
	 */
	void showQuitTip() {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.show();
		alertDialog.getWindow().setContentView(R.layout.alertdialog_quitedittip);
		alertDialog.getWindow().findViewById(R.id.btn_quitedit_confirm).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						alertDialog.dismiss();
						PhotoEditorTestActivity.this.finish();
					}
				});
		alertDialog.getWindow().findViewById(R.id.btn_quitedit_cancle).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						alertDialog.dismiss();
					}
				});
	}

	void showResDownloadToast(boolean show) {
		this.resDownloadTip.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Leaves tool mode, reversing hideTitleAni: the title bar slides back from above, pasterArea
	 * moves down by the title's height, the menu scroll returns to offset 0 and the tool bar
	 * slides down out of the option area.
	 */
	void showTitleAni() {
		this.pasterArea.setLayoutParams(new RelativeLayout.LayoutParams(
				this.pasterArea.getWidth(), this.pasterArea.getHeight()));
		this.titleBar.setLayoutParams(new RelativeLayout.LayoutParams(this.titleBar.getWidth(), this.titleBar.getHeight()));
		this.optionBarScroll.setLayoutParams(new RelativeLayout.LayoutParams(this.optionBars.getWidth(), this.optionBars
				.getHeight()));
		this.optionBottomBar.setLayoutParams(new RelativeLayout.LayoutParams(this.optionBars.getWidth(),
				this.optionBars.getHeight()));
		ObjectAnimator.ofFloat(this.titleBar, "translationY", new float[]{-this.titleBar.getHeight(), 0})
				.setDuration(500)
				.start();
		ObjectAnimator.ofFloat(this.pasterArea, "translationY", new float[]{0, titleBar.getHeight()})
				.setDuration(500).start();
		ObjectAnimator.ofFloat(this.optionBarScroll, "translationY", new float[]{-this.optionBars.getHeight(), 0})
				.setDuration(500).start();
		ObjectAnimator.ofFloat(this.optionBottomBar, "translationY", new float[]{0, this.optionBars.getHeight()})
				.setDuration(500).start();
	}

	/**
	 * Colours the category whose index equals selectedCategoryIndex red and all the others normal;
	 * every child of the strip must be a MyTextView.
	 */
	void updateMarkSelectColor() {
		for (int i = 0; i < markCategoryContainer.getChildCount(); i++) {
			MyTextView textView = (MyTextView) markCategoryContainer.getChildAt(i);
			if (selectedCategoryIndex == textView.index) {
				textView.setTextColor(getResources().getColor(R.color.red));
			} else {
				textView.setTextColor(getResources().getColor(R.color.photoedit_menutext_color));
			}
		}
	}

	void updateResourceDownOver() {
		this.showToast("新资源下载完成");
	}

	/**
	 * Setting the adapter again makes the pager recreate its pages for the new currentCategory.
	 * Example: with the panel shown and category 2 last highlighted, tapping category 2 again
	 * collapses the panel, while tapping category 3 keeps it open. With the panel collapsed, any
	 * tap expands it.
	 */
	void updateWaterList() {
		waterMarkPager.setAdapter(waterMarkAdapter);

		pageIndicator.setViewPager(waterMarkPager);
		waterMarkAdapter.notifyDataSetChanged();
		pageIndicator.notifyDataSetChanged();

		// tapping the selected category again collapses the panel
		if (!markPanelShown) {
			this.showMarkContent();
		} else if (lastCategoryIndex == selectedCategoryIndex) {
			this.hideMarkContent();
		}

		lastCategoryIndex = selectedCategoryIndex;
	}

	/**
	 * Pages the current category's stickers twelve to a page, in three rows of four.
	 * displayIconInfo fills each page, and every page is rebuilt when the adapter is set again.
	 */
	private class WaterMarkAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			// 12 icons per page, at least one page
			int count = 1;
			// Example: 5 materials give 1 page, 12 give 0 + 1 = 1, 13 give 1 + 1 = 2, 24 give 2,
			// and 0 leave the count at 1.
			if (currentCategory.materialList.size() / 12 != 0) {
				int fullPages = currentCategory.materialList.size() / 12;
				if (currentCategory.materialList.size() % 12 == 0) {
					count = 0;
				}
				count += fullPages;
			}
			return count;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View pageView = getLayoutInflater().inflate(
					R.layout.watermark_choice_item, null);
			LinearLayout lineLayout1 = (LinearLayout) pageView.findViewById(R.id.water_marker_item_line_1);

			ImageView icon1 = (ImageView) pageView.findViewById(R.id.water_marker_item_icon_1);
			ImageView icon2 = (ImageView) pageView.findViewById(R.id.water_marker_item_icon_2);
			ImageView icon3 = (ImageView) pageView.findViewById(R.id.water_marker_item_icon_3);
			ImageView icon4 = (ImageView) pageView.findViewById(R.id.water_marker_item_icon_4);
			LinearLayout lineLayout2 = (LinearLayout) pageView.findViewById(R.id.water_marker_item_line_2);

			ImageView icon5 = (ImageView) pageView.findViewById(R.id.water_marker_item_icon_5);
			ImageView icon6 = (ImageView) pageView.findViewById(R.id.water_marker_item_icon_6);
			ImageView icon7 = (ImageView) pageView.findViewById(R.id.water_marker_item_icon_7);
			ImageView icon8 = (ImageView) pageView.findViewById(R.id.water_marker_item_icon_8);
			LinearLayout lineLayout3 = (LinearLayout) pageView.findViewById(R.id.water_marker_item_line_3);

			ImageView icon9 = (ImageView) pageView.findViewById(R.id.water_marker_item_icon_9);
			ImageView icon10 = (ImageView) pageView.findViewById(R.id.water_marker_item_icon_10);
			ImageView icon11 = (ImageView) pageView.findViewById(R.id.water_marker_item_icon_11);
			ImageView icon12 = (ImageView) pageView.findViewById(R.id.water_marker_item_icon_12);

			// resize width
			int interval = 20;
			// Four square icons per row with 20 pixel gaps: on a 1080 pixel wide screen each icon
			// is (1080 - 60) / 4 = 255 pixels, and each row is 275 high.
			int countPerLine = 4;
			int totalInterval = (countPerLine - 1) * interval;
			int imageWidth = (DisplayHelper.getScreenWidth() - totalInterval)
					/ countPerLine;

			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lineLayout1
					.getLayoutParams();
			lp.height = imageWidth + interval;
			lineLayout1.setLayoutParams(lp);
			lineLayout2.setLayoutParams(lp);
			lineLayout3.setLayoutParams(lp);

			LinearLayout.LayoutParams lpImage = (LinearLayout.LayoutParams) icon1
					.getLayoutParams();
			lpImage.width = imageWidth;
			lpImage.height = imageWidth;
			lpImage.setMargins(0, 0, interval, interval / 2);
			icon1.setLayoutParams(lpImage);
			icon2.setLayoutParams(lpImage);
			icon3.setLayoutParams(lpImage);
			icon5.setLayoutParams(lpImage);
			icon6.setLayoutParams(lpImage);
			icon7.setLayoutParams(lpImage);
			icon9.setLayoutParams(lpImage);
			icon10.setLayoutParams(lpImage);
			icon11.setLayoutParams(lpImage);

			// The fourth icon in each row has no right margin, so 4 * 255 + 3 * 20 fills the 1080
			// pixel width exactly.
			LinearLayout.LayoutParams lpImageLast = (LinearLayout.LayoutParams) icon4
					.getLayoutParams();
			lpImageLast.width = imageWidth;
			lpImageLast.height = imageWidth;
			lpImageLast.setMargins(0, 0, 0, interval / 2);
			icon4.setLayoutParams(lpImageLast);
			icon8.setLayoutParams(lpImageLast);
			icon12.setLayoutParams(lpImageLast);

			int imagesCount = currentCategory.materialList.size();

			// Slots are numbered 1 to 12 because displayIconInfo subtracts one when turning them
			// into material indexes.
			for (int i = 1; i < 13; i++) {
				switch (i) {
					case 1:
						displayIconInfo(position, imagesCount, icon1, i);
						break;
					case 2:
						displayIconInfo(position, imagesCount, icon2, i);
						break;
					case 3:
						displayIconInfo(position, imagesCount, icon3, i);
						break;
					case 4:
						displayIconInfo(position, imagesCount, icon4, i);
						break;
					case 5:
						displayIconInfo(position, imagesCount, icon5, i);
						break;
					case 6:
						displayIconInfo(position, imagesCount, icon6, i);
						break;
					case 7:
						displayIconInfo(position, imagesCount, icon7, i);
						break;
					case 8:
						displayIconInfo(position, imagesCount, icon8, i);
						break;
					case 9:
						displayIconInfo(position, imagesCount, icon9, i);
						break;
					case 10:
						displayIconInfo(position, imagesCount, icon10, i);
						break;
					case 11:
						displayIconInfo(position, imagesCount, icon11, i);
						break;
					case 12:
						displayIconInfo(position, imagesCount, icon12, i);
						break;
					default:
						break;
				}
			}

			container.addView(pageView);
			return pageView;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	/**
	 * Renders a filter off screen for event 15. doInBackground draws source through GLEffectRender
	 * into a PixelBuffer of the same size and reads the pixels back, returning null on a
	 * RuntimeException. onPostExecute shows a non-null result and remembers it as lastBitmap, and
	 * does nothing on failure.
	 */
	private class EffectImageTask extends AsyncTask<Integer, Integer, Bitmap> {
		private Bitmap source;
		private String effectId;

		public EffectImageTask(Bitmap source, String effectId) {
			this.source = source;
			this.effectId = effectId;
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			Bitmap result;
			try {
				GLEffectRender render = new GLEffectRender();
				PixelBuffer buffer = new PixelBuffer(source.getWidth(), source.getHeight());
				buffer.setRenderer(render);
				render.setOriginBitmap(source);
				render.setCurrentEffect(effectId);
				result = buffer.getBitmap();
				buffer.destroy();
			} catch (RuntimeException e) {
				e.printStackTrace();
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				cropImageView.setImageBitmap(bitmap);
				lastBitmap = bitmap;
				showResDownloadToast(false);
			}
		}
	}

	/**
	 * Chooses how onStopTrackingTouch uses the seek bar listener shared by all editing bars.
	 */
	private enum SeekBarEditAction {
		NONE, ACTION_EDITWATERMARK_WIPE, ACTION_EDITWATERMARK_ALPHA, ACTION_FILTER, ACTION_PHOTOEDIT_BGTUYA_BRUSH, ACTION_PHOTOEDIT_BGTUYA_WIPE,
		ACTION_PHOTOEDIT_DIYSELECTBLOCK, ACTION_PHOTOEDIT_DIYBRUSH
	}

	/**
	 * The open tool. saveEditing and cancelEditing branch on it, and some tools move between
	 * values: the movie crop to captions, and the background mode back to ACTION_Mark.
	 */
	enum EditAction {
		NONE, ACTION_CUT, ACTION_Mark, ACTION_BGTUYA, ACTION_FILTER, ACTION_EDIT, ACTION_ROATE, ACTION_MOVIE_CUT,
		ACTION_MOVIE_CAPTION, ACTION_TEXT, ACTION_DIY, ACTION_FRAME,
	}

	/**
	 * Only the fling callback does anything; every other callback reports the event as unhandled.
	 */
	class MyGestureListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent motionEvent) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2,
							   float velocityX, float velocityY) {
			// Offsets are start minus end, so a negative yOffset means the finger moved down.
			// Example: a fling from (500, 300) to (520, 450) gives yOffset -150 and xOffset -20,
			// which passes both tests. A fling ending 100 or more pixels to the left of its start
			// fails the second test.
			float yOffset = motionEvent.getY() - motionEvent2.getY();
			float xOffset = motionEvent.getX() - motionEvent2.getX();

			// swipe down closes the watermark panel
			if ((yOffset < -100) && markPanelShown && xOffset < 100) {
				hideMarkContent();
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent motionEvent) {
		}

		@Override
		public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2,
								float v, float v2) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent motionEvent) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent motionEvent) {
			return false;
		}
	}
}
