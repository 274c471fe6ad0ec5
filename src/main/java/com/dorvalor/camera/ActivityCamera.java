/*
 * Runs a camera screen where the user places watermark stickers over the live preview and captures
 * them with the photo. Watermark categories come from a content provider through a CursorLoader.
 * onLoadFinished builds configInfo and one tab per category. Choosing a tab reads that category's
 * config.json into currentCategory, which WaterMarkAdapter and displayIconInfo page through twelve
 * icons at a time. Tapping an icon hands it to the active PCameraFragment. Event-added stickers
 * live both in pasterContainer and in waterMarkViews, which takeSimplePicture receives, while an
 * OrientationEventListener rotates the controls between onResume and onPause.
 */
package com.dorvalor.camera;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.camera.camera.utils.OrientationUtil;
import com.dorvalor.camera.camera.utils.RoundUtil;
import com.dorvalor.camera.camera.view.AlbumButton;
import com.dorvalor.camera.camera.view.DrawingFocusView;
import com.dorvalor.camera.camera.view.RedPointBaseButton;
import com.dorvalor.camera.camera.view.WaterMarkSceneMenuView;
import com.dorvalor.camera.db.WaterMarkCategoryInfoProvider;
import com.dorvalor.camera.entity.MaterialUseData;
import com.dorvalor.camera.entity.PhotoInfo;
import com.dorvalor.camera.entity.WaterMarkConfigInfo;
import com.dorvalor.camera.eventbus.BasePostEvent;
import com.dorvalor.camera.eventbus.EventBus;
import com.dorvalor.camera.fragment.PCameraFragment;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.BitmapHelper;
import com.dorvalor.camera.util.DateUtil;
import com.dorvalor.camera.util.DebugUtil;
import com.dorvalor.camera.util.DisplayHelper;
import com.dorvalor.camera.util.DisplayImageOptionsHelper;
import com.dorvalor.camera.util.FileOperationHelper;
import com.dorvalor.camera.util.PhotoLoaderHelper;
import com.dorvalor.camera.util.SharedPreferencesHelper;
import com.dorvalor.camera.util.StringHelper;
import com.dorvalor.camera.util.WaterMarkHelper;
import com.dorvalor.camera.view.editor.MyTextView;
import com.dorvalor.camera.view.editor.NormalWaterMarkView;
import com.dorvalor.camera.view.editor.PasterViewGroup;
import com.dorvalor.camera.view.editor.TextWaterMarkView;
import com.dorvalor.camera.view.editor.WaterMarkView;
import com.dorvalor.camera.view.pageindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the loader callback for the category query, the page listener of the icon pager, the
 * click listener for its buttons and icon views, and the scene menu listener, so all of these
 * events arrive at this one instance.
 */
public class ActivityCamera extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        ViewPager.OnPageChangeListener, View.OnClickListener, WaterMarkSceneMenuView.MenuViewClickListener {

    private LinearLayout categoryContainer;
    private RelativeLayout cameraTopLayout;
    private LinearLayout bottomBar;
    private LinearLayout markContent;
    private ViewPager sceneViewPager;
    private CirclePageIndicator pageIndicator;
    private WaterMarkSceneMenuView sceneMenuView;
    /**
     * Pager adapter that reads its page count and contents from currentCategory each time a page
     * is built.
     */
    WaterMarkAdapter sceneAdapter;

    /**
     * Display options for the icon thumbnails passed to ImageLoader; set in doInitData.
     */
    DisplayImageOptions thumbnailOptions;

    /**
     * Category list built in onLoadFinished; it stays null until the first query returns, and
     * loadWaterMarkCategories and doInitWaterMarkScene check for that.
     */
    private WaterMarkConfigInfo configInfo;
    /**
     * Category whose icons the pager shows; replaced by loadWaterMarkCategories and
     * doInitWaterMarkScene.
     */
    private WaterMarkConfigInfo.WaterMarkCategoryInfo currentCategory;

    GestureDetector gestureDetector;
    private DrawingFocusView focusView;
    RedPointBaseButton takePhotoButton;
    Button switchCameraButton;
    Button flashButton;
    LinearLayout backButton;
    AlbumButton albumButton;

    private PasterViewGroup pasterContainer;
    /**
     * Stickers currently on the preview, in the order they were added to pasterContainer; this
     * list is what takeSimplePicture receives, so a view added to the container without being
     * added here is not passed to the capture.
     */
    List<WaterMarkView> waterMarkViews;
    private TextView newResourceBadge;

    private String logTag = DebugUtil.makeTag(ActivityCamera.class);

    /**
     * The front fragment stays null on a device with one camera; after doInitSubViews,
     * currentCameraFragment points at one of the two and is compared by reference to tell which
     * lens is active.
     */
    PCameraFragment rearCameraFragment = null;
    private PCameraFragment frontCameraFragment = null;
    PCameraFragment currentCameraFragment = null;

    /**
     * Evaluated once when the instance is created; decides whether a front fragment is built and
     * whether the switch button is shown.
     */
    private boolean hasMultipleCameras = Camera.getNumberOfCameras() > 1;

    /**
     * Static, so the chosen flash mode carries over to later instances of this activity in the
     * same process; it starts as off.
     */
    private static PCameraFragment.flashModeCode currentFlashMode = PCameraFragment.flashModeCode.off;

    private int lastCameraIndex = -1;

    private OrientationEventListener orientationListener;
    /**
     * deviceOrientation is the rounded sensor angle; screenRotation is the last combined display
     * orientation and lets the listener skip work when nothing changed.
     */
    int deviceOrientation = 0;
    int screenRotation = 0;

    /**
     * True while the icon panel is slid into view; the fling handler and doInitWaterMarkScene read
     * it to decide between showing and hiding.
     */
    private boolean markContentVisible = false;
    /**
     * Index of the highlighted category tab, -1 until categories load.
     */
    private int selectedCategoryIndex = -1;


    /**
     * Copied from the fromWaterMarkOrMe intent extra, default 0; decides what the album button
     * opens.
     */
    private int entrySource = 0;

    /**
     * Adds the sticker to the preview container and to waterMarkViews together, so the two stay in
     * step.
     */
    void addWaterView(WaterMarkView waterView) {
        pasterContainer.addView(waterView);
        this.waterMarkViews.add(waterView);
    }

    PCameraFragment.TakePictureListener takePictureListener = new PCameraFragment.TakePictureListener() {
        // Keeps the shutter enabled only while isFocused is false.
        @Override
        public void focusChanged(boolean isFocused) {
            if (takePhotoButton != null) {
                takePhotoButton.setEnabled(!isFocused);
            }
        }

        // Posts to the UI thread because it changes views. The new bitmap becomes the album
        // thumbnail, the shutter disabled by the take-photo click is enabled again, and every
        // sticker is removed so the next shot starts bare.
        @Override
        public void saved(final Bitmap bitmap) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    albumButton.setImageBitmap(bitmap, true);
                    takePhotoButton.setEnabled(true);
                    ClearWaterMark();
                }
            });
        }
    };

    /**
     * Removes every sticker from pasterContainer, then empties the list; the list is cleared only
     * after the loop, so the indices stay valid while views are removed.
     */
    final void ClearWaterMark() {
        if (waterMarkViews != null && waterMarkViews.size() > 0) {
            for (int i = 0; i < waterMarkViews.size(); i++) {
                pasterContainer.removeView(waterMarkViews.get(i));
            }
            waterMarkViews.clear();
        }
    }

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_camera;
    }

    /**
     * Creates what needs no views: thumbnail options, the orientation listener, the sticker list
     * and the pager adapter.
     */
    @Override
    public void doInitData() {

        thumbnailOptions = DisplayImageOptionsHelper.getRetrySorroySmallDisplayImageOptions();

        // Only created here; onResume enables it and onPause disables it.
        orientationListener = new OrientationEventListener(this) {

            @Override
            public void onOrientationChanged(int orientation) {
                // OrientationEventListener reports -1 (ORIENTATION_UNKNOWN) when the device lies
                // flat; the last known angle is kept.
                if (orientation == -1) return;
                deviceOrientation = RoundUtil.roundOrientation(orientation, deviceOrientation);
                // Calculate the viewfinder's rotation relative to the device
                // orientation.

                int displayRotation = RoundUtil.getDisplayRotation(ActivityCamera.this);

                // Example: a device angle of 90 with a display rotation of 270 gives (90 + 270) %
                // 360 = 0.
                int displayOrientation = (deviceOrientation + displayRotation) % 360;
                // Only a change of the combined value updates OrientationUtil and animates the
                // buttons, so steady readings do not restart the animations.
                if (screenRotation != displayOrientation) {
                    screenRotation = displayOrientation;
                    int output = screenRotation == -1 ? 0 : screenRotation;
                    OrientationUtil.setOrientation(output);
                    setOrientation(
                            OrientationUtil.getOrientation(),
                            true,
                            flashButton,
                            switchCameraButton,
                            albumButton,
                            backButton,
                            takePhotoButton
                    );
                }
            }
        };
        this.waterMarkViews = new ArrayList<>();
        sceneAdapter = new WaterMarkAdapter();
    }

    /**
     * Looks up views, starts the category query, registers with the event bus and installs the
     * rear camera fragment in the container.
     */
    @Override
    public void doInitSubViews(View contentView) {

        fullScreen(true);
        categoryContainer = (LinearLayout) findViewById(R.id.mark_cate_contanier);

        newResourceBadge = (TextView) findViewById(R.id.imgview_newresource);
        // Loader id 0 is the category query; onResume restarts the same id.
        getSupportLoaderManager().initLoader(0, null, this);

        entrySource = getIntent().getIntExtra("fromWaterMarkOrMe", 0);

        gestureDetector = new GestureDetector(this, new MyGestureListener());

        focusView = new DrawingFocusView(activity);

        // Registration lets onEvent receive posted events; onDestroy unregisters.
        EventBus.getEventBus().register(this);

        pasterContainer = (PasterViewGroup) findViewById(R.id.container);

        markContent = (LinearLayout) findViewById(R.id.mark_content);

        bottomBar = (LinearLayout) findViewById(R.id.bar);

        sceneViewPager = (ViewPager) findViewById(R.id.water_mark_scene_view_pager);

        {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.sceneViewPager.getLayoutParams();
            // Pager height is three quarters of the screen width; for example, 1080 px wide gives
            // 810 px.
            layoutParams.height = DisplayHelper.getScreenWidth() * 3 / 4;
            sceneViewPager.setLayoutParams(layoutParams);
        }


        pageIndicator = (com.dorvalor.camera.view.pageindicator.CirclePageIndicator) findViewById(R.id.indicator);
        sceneMenuView = (WaterMarkSceneMenuView) findViewById(R.id.water_mark_scene_menu_view);
        sceneMenuView.setMenuViewClickListener(this);

        cameraTopLayout = (RelativeLayout) findViewById(R.id.camera_top_rl);

        flashButton = (Button) findViewById(R.id.flash_light_btn);
        switchCameraButton = (Button) findViewById(R.id.switch_camera_btn);
        backButton = (LinearLayout) findViewById(R.id.camera_back_btn);
        takePhotoButton = (RedPointBaseButton) findViewById(R.id.take_photo_btn);
        albumButton = (AlbumButton) findViewById(R.id.album_btn);

        // Routes these buttons to onClick, which dispatches on the view id.
        addOnClickListener(
                this.newResourceBadge,
                switchCameraButton,
                flashButton,
                albumButton,
                backButton,
                takePhotoButton
        );

        // With two cameras, both fragments are built up front and share takePictureListener; with
        // one, only the rear fragment exists and the switch button is hidden.
        if (hasMultipleCameras) {
            rearCameraFragment = PCameraFragment.newInstance(false);
            frontCameraFragment = PCameraFragment.newInstance(true);
            rearCameraFragment.setPhotoSaveListener(takePictureListener);
            frontCameraFragment.setPhotoSaveListener(takePictureListener);
        } else {
            rearCameraFragment = PCameraFragment.newInstance(false);
            switchCameraButton.setVisibility(View.GONE);
            rearCameraFragment.setPhotoSaveListener(takePictureListener);
        }


        // Starts on the rear camera with the remembered flash mode and shows the matching flash
        // icon.
        currentCameraFragment = rearCameraFragment;
        currentCameraFragment.setflashMode(currentFlashMode);
        setFlashResource(currentFlashMode);
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.container, currentCameraFragment)
                .commit();

        // Tapping the pager area triggers autofocus, but only on the rear camera.
        this.sceneViewPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentCameraFragment == rearCameraFragment) {
                    currentCameraFragment.autoFocus();
                }
            }
        });
    }

    /**
     * Every touch goes to the gesture detector before normal dispatch, so a downward fling is seen
     * even when a child view consumes the event; the detector's result does not change dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        this.gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Only onFling acts; the other callbacks return false or do nothing.
     */
    class MyGestureListener implements GestureDetector.OnGestureListener {


        @Override
        public boolean onDown(MotionEvent motionEvent) {

            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {

            return false;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {

            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
            // Both deltas are start minus end, so a negative y means the finger moved down.
            float y = motionEvent.getY() - motionEvent2.getY();
            float x = motionEvent.getX() - motionEvent2.getX();
            // Hides the panel on a downward fling of more than 100 px that moved less than 100 px
            // to the left. Example: start (300, 200) to end (250, 450) gives y = -250 and x = 50,
            // so the panel hides.
            if (y < -100 && markContentVisible && x < 100) {
                hideMarkContent();
            }
            return false;
        }
    }


    /**
     * Slides the panel down by the bottom bar's height over 500 ms; the view keeps its visibility
     * and is only moved.
     */
    void hideMarkContent() {

        markContentVisible = false;
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(markContent, "translationY", 0f, bottomBar.getHeight());
        objectAnimator.setDuration(500);
        objectAnimator.start();

    }

    /**
     * Reverse of hideMarkContent: slides the panel from the bar's height back to its resting
     * position.
     */
    void showMarkContent() {

        markContentVisible = true;
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(markContent, "translationY", bottomBar.getHeight(), 0f);
        objectAnimator.setDuration(500);
        objectAnimator.start();
    }


    /**
     * Handles both the pager's icon views, recognised by their WaterMarkIconInfo tag, and the
     * fixed buttons, recognised by id. An icon click also reaches the id switch, where its id
     * matches no case.
     */
    @Override
    public void onClick(View view) {

        Object tag = view.getTag();
        if (tag != null && tag instanceof WaterMarkConfigInfo.WaterMarkIconInfo) {

            WaterMarkConfigInfo.WaterMarkIconInfo iconInfo = (WaterMarkConfigInfo.WaterMarkIconInfo) tag;
            // Records one use of the material when the icon has an id; icons without an id are not
            // counted.
            if (!TextUtils.isEmpty(iconInfo.id)) {
                MaterialUseData materialUseData = new MaterialUseData();
                materialUseData.materialID = iconInfo.id;
                Log.e(logTag, "iconInfo.id===" + iconInfo.id);
                materialUseData.useCount=1;
                MaterialUseData.saveMaterianUse(getApplicationContext(),materialUseData);
            }
            String picName = iconInfo.pic;


            // Category icons are read from the category's own folder, while event-added stickers
            // use getWaterMarkFilePath.
            String filePath = WaterMarkHelper.getWaterMarkCategoryFilePath(currentCategory.id) + picName;
            Log.e(logTag, filePath);
            Bitmap bitmap = BitmapHelper.getInstance().loadBitmap(filePath);
            hideMarkContent();
            // Only one icon-chosen sticker is tracked at a time; the earlier one is removed from
            // the container and the list before the new one is built.
            if (currentWaterMarkView != null) {
                removeWaterView(currentWaterMarkView);
            }
            currentWaterMarkView = new NormalWaterMarkView(
                    activity,
                    bitmap,
                    true
            );

            // The remove listener checks membership first, so a view already removed is ignored.
            currentWaterMarkView.setOnRemoveWaterListener(new NormalWaterMarkView.OnRemoveWaterListener() {
                @Override
                public void onRemoveClick(WaterMarkView view) {
                    if (waterMarkViews.contains(view)) {
                        removeWaterView(view);
                    }
                }
            });
            currentWaterMarkView.setTag(iconInfo.id);
            // The fragment receives the chosen icon's info along with the view change.
            currentCameraFragment.setWaterMarkInfo(iconInfo);

        }


        switch (view.getId()) {

            case R.id.flash_light_btn:
                switchFlashMode();
                break;
            case R.id.switch_camera_btn:
                // Flips between rear and front by reference and shows the flash button only for
                // the rear lens.
                if (hasMultipleCameras) {
                    currentCameraFragment = (currentCameraFragment == rearCameraFragment ? frontCameraFragment : rearCameraFragment);
                    flashButton.setVisibility(currentCameraFragment == rearCameraFragment ? View.VISIBLE : View.GONE);
                    getFragmentManager().beginTransaction().replace(R.id.container, currentCameraFragment).commit();
                    if (currentCameraFragment == rearCameraFragment) {
                        doUmengEventAnalysis("yqdcc_photograph_theRearCamera");
                    } else {
                        doUmengEventAnalysis("yqdcc_photograph_FrontFacingCamera");
                    }
                }
                // Stickers are cleared on every click of the switch button.
                ClearWaterMark();
                break;
            case R.id.imgview_newresource:
                ActivityHelper.startActivity(this, SourceLibarayWaterMarkerActivity.class);
                break;

            case R.id.camera_back_btn:
                finish();
                break;
            case R.id.take_photo_btn:
                doUmengEventAnalysis("yqdcc_photograph_takePhoto");
                // Disabled here and enabled again in takePictureListener.saved, so another tap
                // cannot start a capture before the saved callback.
                takePhotoButton.setEnabled(false);
                sceneViewPager.getCurrentItem();
                currentCameraFragment.takeSimplePicture(waterMarkViews);
                break;
            case R.id.album_btn:
                doUmengEventAnalysis("yqdcc_photograph_intoPhoto");
                // Opened from entry 0, the album button launches the photo list with the extra set
                // to 1; in every case this activity then finishes.
                if (entrySource == 0) {
                    Intent intent = new Intent(this, CategoryPhotoListActivity.class);
                    intent.putExtra("fromWaterMarkOrMe", 1);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }
                finish();
                break;


        }
    }

    /**
     * Each resume re-enables orientation tracking, reloads the album thumbnail and re-runs the
     * category query, so changes made while paused are shown.
     */
    @Override
    public void onResume() {
        super.onResume();

        orientationListener.enable();

        resetAlbumPhoto();
        getSupportLoaderManager().restartLoader(0, null, this);


    }

    /**
     * Returns the thumbnail of the newest photo from PhotoLoaderHelper, or null when there is none
     * or its id is empty.
     */
    private Bitmap getLastTakePhoto() {
        PhotoInfo photoInfo = PhotoLoaderHelper.getInstance(this).getLastPhotoInfo();
        if (photoInfo != null && !StringHelper.isEmpty(photoInfo._ID)) {
            return PhotoLoaderHelper.getThumbnailLocalBitmap(photoInfo._ID);
        } else {

            return null;
        }
    }

    /**
     * Falls back to the photo_button_album drawable when there is no photo; the cast expects that
     * resource to be a BitmapDrawable.
     */
    private void resetAlbumPhoto() {
        Bitmap bitmap = getLastTakePhoto();
        if (bitmap == null) {
            bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.photo_button_album)).getBitmap();
        }
        albumButton.setImageBitmap(bitmap, false);
    }

    /**
     * Stops orientation callbacks while the activity is not in front.
     */
    @Override
    public void onPause() {
        super.onPause();

        orientationListener.disable();
    }

    /**
     * Saves the selected scene menu index and the current pager page to shared preferences under
     * fixed keys, then unregisters from the event bus.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();


        int sceneIndex = sceneMenuView.getSelectedIndex();

        SharedPreferencesHelper.saveIntValue(this, "PREFERENC_WATERMARK_SCENE_INDEX", sceneIndex);
        SharedPreferencesHelper.saveIntValue(this, "PREFERENC_WATERMARK_SCENE_ICON_INDEX", sceneViewPager.getCurrentItem());
        EventBus.getEventBus().unregister(this);
    }

    /**
     * Dispatches bus events by type. Type 8 updates the festival name and day count, 9 updates the
     * edited text, and 5 adds a sticker built from a bundled icon; other types are ignored.
     */
    public void onEvent(BasePostEvent event) {

        switch (event.type) {
            case 8:
                updateFestivalViewText(event.bundle);
                break;
            case 9:
                updateTextEditViewText(event.bundle);
                break;
            case 5:
                fullScreen(true);
                // picName stays empty when the event carries no bundle.
                String picName = "";
                Bundle bundle = event.bundle;
                WaterMarkConfigInfo.WaterMarkIconInfo iconInfo = null;
                if (bundle != null) {
                    iconInfo = (WaterMarkConfigInfo.WaterMarkIconInfo) bundle.getSerializable("iconRes");
                    picName = iconInfo.pic;
                }

                // Loading and adding the sticker are wrapped so that a failure is only printed and
                // the handler returns normally.
                try {
                    String filePath = WaterMarkHelper.getWaterMarkFilePath() + picName;
                    Bitmap bitmap = BitmapHelper.getInstance().loadBitmap(filePath);
                    addNormalWaterMarkView(iconInfo, bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;


        }
    }

    /**
     * Removes without checking membership; removeWaterMarkView below checks first.
     */
    void removeWaterView(WaterMarkView waterView) {
        pasterContainer.removeView(waterView);
        this.waterMarkViews.remove(waterView);
    }

    public void removeWaterMarkView(WaterMarkView waterView) {

        if (waterMarkViews.contains(waterView)) {
            pasterContainer.removeView(waterView);
            waterMarkViews.remove(waterView);
        }
    }


    /**
     * Uses the name and date extras and skips either one when it is empty; the date is turned into
     * a day count between it and today through DateUtil.getDays.
     */
    private void updateFestivalViewText(Bundle bundle) {
        String title = bundle.getString("name");
        String date = bundle.getString("date");
        if (!StringHelper.isEmpty(title))
            textWaterMarkView.setWaterTextByType("SELECT_FESTIVAL_NAME", title);
        if (!StringHelper.isEmpty(date))
            textWaterMarkView.setWaterTextByType("SELECT_FESTIVAL_DATE", String.valueOf(DateUtil.getDays(date, DateUtil.getStringDateShort())));
    }

    /**
     * Sets the EDIT_TEXT field only when the bundle has non-empty watermark_text.
     */
    private void updateTextEditViewText(Bundle bundle) {
        String text = bundle.getString("watermark_text");
        if (!StringHelper.isEmpty(text)) {
            textWaterMarkView.setWaterTextByType("EDIT_TEXT", text);
        }
    }

    /**
     * Builds a sticker whose edit-cancel refocuses the rear camera and whose remove button takes
     * it out of both container and list. It tags the sticker with the icon id and adds it to both.
     */
    private void addNormalWaterMarkView(final WaterMarkConfigInfo.WaterMarkIconInfo iconInfo, Bitmap bitmap) {

        NormalWaterMarkView waterMarkView = new NormalWaterMarkView(activity, bitmap) {
            @Override
            public void cancelMarkEdit() {
                super.cancelMarkEdit();
                if (currentCameraFragment == rearCameraFragment) {
                    currentCameraFragment.autoFocus();
                }
            }
        };
        waterMarkView.setOnRemoveWaterListener(new NormalWaterMarkView.OnRemoveWaterListener() {
            @Override
            public void onRemoveClick(WaterMarkView view) {
                removeWaterMarkView(view);
            }
        });
        waterMarkView.setTag(iconInfo.id);
        pasterContainer.addView(waterMarkView);
        waterMarkViews.add(waterMarkView);
    }

    /**
     * Same setup as addNormalWaterMarkView, but returns the view without adding it to the
     * container or the list.
     */
    private NormalWaterMarkView getNormalWaterMarkView(final WaterMarkConfigInfo.WaterMarkIconInfo iconInfo, Bitmap bitmap) {

        NormalWaterMarkView waterMarkView = new NormalWaterMarkView(activity, bitmap) {
            @Override
            public void cancelMarkEdit() {
                super.cancelMarkEdit();
                if (currentCameraFragment == rearCameraFragment) {
                    currentCameraFragment.autoFocus();
                }
            }
        };
        waterMarkView.setOnRemoveWaterListener(new NormalWaterMarkView.OnRemoveWaterListener() {
            @Override
            public void onRemoveClick(WaterMarkView view) {
                removeWaterMarkView(view);
            }
        });
        waterMarkView.setTag(iconInfo.id);
        return waterMarkView;
    }

    /**
     * Rebuilds the category tabs from configInfo and selects the first category; returns early
     * while configInfo is null.
     */
    private void loadWaterMarkCategories() {

        if (configInfo == null) {
            Log.e(logTag, "mMarkConfigInfo == null");
            return;
        }
        ArrayList<WaterMarkConfigInfo.WaterMarkCategoryInfo> list = configInfo.content;
        categoryContainer.removeAllViews();

        for (int i = 0; i < list.size(); i++) {
            WaterMarkConfigInfo.WaterMarkCategoryInfo categoryInfo = list.get(i);

            // Each tab keeps its position in index, and its click handler reads that back to open
            // the category.
            View lay = LayoutInflater.from(context).inflate(R.layout.watermark_mytextview, null);
            final MyTextView nieTextView = (MyTextView) lay.findViewById(R.id.mytextview_watermark);
            nieTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT));
            nieTextView.index = i;
            nieTextView.setText(categoryInfo.name);
            nieTextView.setTag(categoryInfo);
            nieTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doInitWaterMarkScene(nieTextView.index);
                }
            });
            categoryContainer.addView(nieTextView);
        }
        Log.e(logTag, "content.size()=====" + list.size());
        // With at least one category, the first one's icons are parsed from
        // watermark/sticker_<id>/config.json unless that category is already cached.
        if (list.size() > 0) {

            currentCategory = list.get(0);
            Log.e(logTag, "content.size()=====" + currentCategory.name);
            if (!loadedCategories.containsKey(currentCategory.id)) {
                String fileText = FileOperationHelper.readJsonFile(
                        "watermark/sticker_" + currentCategory.id,
                        "config.json");
                // A read or parse failure is swallowed; the category is then not cached and is
                // tried again on its next selection.
                try {
                    JSONArray assertJsonArray = new JSONObject(fileText).getJSONArray("materialList");
                    currentCategory.materialList = WaterMarkConfigInfo.parseWaterMarkIconInfoList(assertJsonArray);

                    loadedCategories.put(currentCategory.id, currentCategory);
                } catch (Exception e) {

                }

            }
            // Highlights tab 0 and attaches the adapter so the pager shows the first category.
            selectedCategoryIndex = 0;
            updateMarkSelectColor();

            sceneViewPager.setAdapter(sceneAdapter);

            sceneAdapter.notifyDataSetChanged();
            pageIndicator.notifyDataSetChanged();
        }
    }

    /**
     * Categories whose materialList has been parsed, keyed by id; onLoadFinished clears it so each
     * new query re-reads the files.
     */
    private HashMap<String, WaterMarkConfigInfo.WaterMarkCategoryInfo> loadedCategories = new HashMap<>();


    /**
     * Colours the tab whose index matches selectedCategoryIndex red and the rest with the normal
     * menu colour.
     */
    void updateMarkSelectColor() {
        for (int i = 0; i < categoryContainer.getChildCount(); i++) {
            MyTextView nieTextView = (MyTextView) categoryContainer.getChildAt(i);
            if (selectedCategoryIndex == nieTextView.index) {
                nieTextView.setTextColor(getResources().getColor(R.color.red));
            } else {
                nieTextView.setTextColor(getResources().getColor(R.color.photoedit_menutext_color));
            }

        }
    }

    /**
     * Switches the pager to the category at sceneIndex, parsing its icons once, and toggles the
     * panel. A hidden panel is shown, a second tap on the selected tab hides it, and a tap on
     * another tab leaves it open.
     */
    final void doInitWaterMarkScene(int sceneIndex) {

        if (configInfo != null) {
            currentCategory = configInfo.content.get(sceneIndex);
            if (!loadedCategories.containsKey(currentCategory.id)) {
                String fileText = FileOperationHelper.readJsonFile(
                        "watermark/sticker_" + currentCategory.id
                        , "config.json"
                );
                try {
                    JSONArray assertJsonArray = new JSONObject(fileText).getJSONArray("materialList");
                    currentCategory.materialList = WaterMarkConfigInfo.parseWaterMarkIconInfoList(assertJsonArray);

                    loadedCategories.put(currentCategory.id, currentCategory);
                } catch (Exception e) {

                }

            }
        }
        // The panel is made visible before the slide so the animation can be seen.
        if (!markContentVisible) {
            markContent.setVisibility(View.VISIBLE);
            showMarkContent();


        } else {
            // selectedCategoryIndex still holds the previous tab here, because it is updated only
            // at the end of this method.
            if (selectedCategoryIndex == sceneIndex) {
                markContent.setVisibility(View.VISIBLE);
                hideMarkContent();
            }

        }

        // Reattaching the adapter and indicator makes both rebuild their pages from the new
        // currentCategory.
        sceneViewPager.setAdapter(sceneAdapter);
        pageIndicator.setViewPager(sceneViewPager);
        pageIndicator.setOnPageChangeListener(this);

        sceneAdapter.notifyDataSetChanged();
        pageIndicator.notifyDataSetChanged();
        selectedCategoryIndex = sceneIndex;
        updateMarkSelectColor();
    }

    /**
     * Builds one page per twelve icons of currentCategory, laid out in three rows of four.
     */
    private class WaterMarkAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // twelve icons per page, at least one page
            int size = currentCategory.materialList.size();
            // Example: 0 to 12 icons give 1 page, 13 or 24 give 2, and 25 give 3.
            if (size / 12 == 0) {
                return 1;
            }
            return size / 12 + (size % 12 == 0 ? 0 : 1);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = getLayoutInflater().inflate(R.layout.watermark_choice_item, null);
            LinearLayout layout_1 = (LinearLayout) view.findViewById(R.id.water_marker_item_line_1);
            ImageView icon_1 = (ImageView) view.findViewById(R.id.water_marker_item_icon_1);
            ImageView icon_2 = (ImageView) view.findViewById(R.id.water_marker_item_icon_2);
            ImageView icon_3 = (ImageView) view.findViewById(R.id.water_marker_item_icon_3);
            ImageView icon_4 = (ImageView) view.findViewById(R.id.water_marker_item_icon_4);

            LinearLayout layout_2 = (LinearLayout) view.findViewById(R.id.water_marker_item_line_2);
            ImageView icon_5 = (ImageView) view.findViewById(R.id.water_marker_item_icon_5);
            ImageView icon_6 = (ImageView) view.findViewById(R.id.water_marker_item_icon_6);
            ImageView icon_7 = (ImageView) view.findViewById(R.id.water_marker_item_icon_7);
            ImageView icon_8 = (ImageView) view.findViewById(R.id.water_marker_item_icon_8);

            LinearLayout layout_3 = (LinearLayout) view.findViewById(R.id.water_marker_item_line_3);
            ImageView icon_9 = (ImageView) view.findViewById(R.id.water_marker_item_icon_9);
            ImageView icon_10 = (ImageView) view.findViewById(R.id.water_marker_item_icon_10);
            ImageView icon_11 = (ImageView) view.findViewById(R.id.water_marker_item_icon_11);
            ImageView icon_12 = (ImageView) view.findViewById(R.id.water_marker_item_icon_12);
            // Four icons share the width after 60 px of margins, because the first three icons in
            // a row get a 20 px right margin and the fourth none. Example: a 1080 px screen gives
            // (1080 - 60) / 4 = 255 px icons and 275 px rows.
            int witdh = (DisplayHelper.getScreenWidth() - 60) / 4;
            LinearLayout.LayoutParams params_layout = (LinearLayout.LayoutParams) layout_1.getLayoutParams();
            params_layout.height = witdh + 20;
            layout_1.setLayoutParams(params_layout);
            layout_2.setLayoutParams(params_layout);
            layout_3.setLayoutParams(params_layout);
            // One params object is shared by icons 1-3, 5-7 and 9-11; the last icon of each row
            // gets its own params with no right margin.
            LinearLayout.LayoutParams params_icon = (LinearLayout.LayoutParams) icon_1.getLayoutParams();
            params_icon.width = witdh;
            params_icon.height = witdh;
            params_icon.setMargins(0, 0, 20, 10);
            icon_1.setLayoutParams(params_icon);
            icon_2.setLayoutParams(params_icon);
            icon_3.setLayoutParams(params_icon);
            icon_5.setLayoutParams(params_icon);
            icon_6.setLayoutParams(params_icon);
            icon_7.setLayoutParams(params_icon);
            icon_9.setLayoutParams(params_icon);
            icon_10.setLayoutParams(params_icon);
            icon_11.setLayoutParams(params_icon);

            LinearLayout.LayoutParams params_icon_left = (LinearLayout.LayoutParams) icon_4.getLayoutParams();
            params_icon_left.width = witdh;
            params_icon_left.height = witdh;
            params_icon_left.setMargins(0, 0, 0, 10);
            icon_4.setLayoutParams(params_icon_left);
            icon_8.setLayoutParams(params_icon_left);
            icon_12.setLayoutParams(params_icon_left);

            int listSize = currentCategory.materialList.size();
            // Slots run from 1 to 12 so that each maps to its icon view; displayIconInfo uses
            // listSize to decide whether the slot has an item.
            for (int i = 1; i < 13; i++) {

                switch (i) {
                    case 1:
                        displayIconInfo(position, listSize, icon_1, i);
                        break;
                    case 2:
                        displayIconInfo(position, listSize, icon_2, i);
                        break;
                    case 3:

                        displayIconInfo(position, listSize, icon_3, i);
                        break;
                    case 4:
                        displayIconInfo(position, listSize, icon_4, i);
                        break;
                    case 5:

                        displayIconInfo(position, listSize, icon_5, i);
                        break;
                    case 6:
                        displayIconInfo(position, listSize, icon_6, i);
                        break;
                    case 7:
                        displayIconInfo(position, listSize, icon_7, i);
                        break;
                    case 8:
                        displayIconInfo(position, listSize, icon_8, i);
                        break;
                    case 9:
                        displayIconInfo(position, listSize, icon_9, i);
                        break;
                    case 10:
                        displayIconInfo(position, listSize, icon_10, i);
                        break;
                    case 11:
                        displayIconInfo(position, listSize, icon_11, i);
                        break;
                    case 12:
                        displayIconInfo(position, listSize, icon_12, i);
                        break;
                }
            }


            // The page view itself is returned as the key object, which isViewFromObject compares
            // by identity.
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }


    /**
     * Maps slot itemIndex (1-12) on page position to materialList index 12 * position + itemIndex
     * - 1 and fills the slot only when that index is inside the list. Example: page 1, slot 3
     * reads index 14 and needs at least 15 icons.
     */
    private void displayIconInfo(int position, int listSize, ImageView imageView, int itemIndex) {
        if (listSize >= 12 * position + itemIndex) {
            WaterMarkConfigInfo.WaterMarkIconInfo info = currentCategory.materialList.get(12 * position + itemIndex - 1);
            // Tags the info with its category id and binds it to the view, so onClick can recover
            // the icon from the tag.
            info.parentID = currentCategory.id;
            imageView.setTag(info);
            imageView.setOnClickListener(this);
            String filePath = WaterMarkHelper.getWaterMarkCategoryFilePath(currentCategory.id) + info.pic;
            Log.e(logTag, filePath);
            ImageLoader.getInstance().displayImage("file:///" + filePath, imageView, thumbnailOptions);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Page callbacks are registered through the indicator but take no action.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Queries categories that are default or have downloadState 5, newest download first.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

        return new CursorLoader(
                getApplicationContext(),
                WaterMarkCategoryInfoProvider.contentUri,
                null,
                "isDefault=? or downloadState=? ",
                new String[]{"1", "5"},
                "downloadTime desc"
        );
    }

    /**
     * Each result resets the parse cache and configInfo, then rebuilds the tabs only when the
     * cursor has at least one row; the cursor is closed here.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        loadedCategories.clear();
        configInfo = new WaterMarkConfigInfo();
        if (cursor != null && cursor.moveToFirst()) {
            configInfo.content = (ArrayList<WaterMarkConfigInfo.WaterMarkCategoryInfo>) WaterMarkConfigInfo.parseWaterMarkCategoryInfoCursorList(cursor);
            loadWaterMarkCategories();
        } else {
            Log.e(logTag, "onLoadFinished   error");
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Nothing to release, since onLoadFinished has already closed its cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Sticker created from the latest icon click; it is replaced on each such click.
     */
    private NormalWaterMarkView currentWaterMarkView;
    /**
     * Target of the festival and text events.
     */
    private TextWaterMarkView textWaterMarkView;
    /**
     * Rotation already applied to the controls, and the step needed to reach the next target.
     */
    float rotationDelta = 0;
    float currentRotation = 0;


    /**
     * Turns the device angle into a target UI angle (0 to 0, 90 to 270, 180 to 180, 270 to 90),
     * records the step from currentRotation, and animates each given view. Example:
     * currentRotation 0 and device 90 give rotationDelta 270 and a new currentRotation of 270.
     */
    public void setOrientation(int orientation, boolean animation, View... views) {

        // Any other angle is handled like 0.
        switch (this.deviceOrientation) {
            default:
            case 0:
                rotationDelta = 0 - currentRotation;
                break;
            case 90:
                rotationDelta = 270 - currentRotation;
                break;
            case 180:
                rotationDelta = 180 - currentRotation;
                break;
            case 270:
                rotationDelta = 90 - currentRotation;
                break;
        }

        currentRotation = rotationDelta + currentRotation;

        rotateWaterMark(rotationDelta);


        for (int i = 0; i < views.length; i++) {
            // The passed orientation is replaced for each view by the same device-to-UI mapping;
            // for any other deviceOrientation it keeps the value passed in.
            int from = (int) views[i].getRotation();
            if (this.deviceOrientation == 0) {
                orientation = 0;
            } else if (this.deviceOrientation == 270) {
                orientation = 90;
            } else if (this.deviceOrientation == 180) {
                orientation = 180;
            } else if (this.deviceOrientation == 90) {
                orientation = 270;
            }
            setViewRotation(from, orientation, views[i]);
        }
    }

    private void rotateWaterMark(float rotationDelta) {
    }

    private void test() {
        rotateWaterMark(90);
    }


    /**
     * Plays a 90-degree turn around the view's centre for 500 ms, then sets the view's rotation to
     * the target angle. When both angles are non-negative, a start above the target animates from
     * start to start - 90, and otherwise from start - 90 to start. When either angle is negative,
     * 90 is added instead. Example: from 0 to 270 animates -90 to 0.
     */
    public void setViewRotation(int from, int to, View view) {
        RotateAnimation rotate;
        if (from >= 0 && to >= 0) {
            if (from > to) {
                rotate = new RotateAnimation(from, from - 90, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);

            } else {
                rotate = new RotateAnimation(from - 90, from, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            }
        } else {
            if (from > to) {
                rotate = new RotateAnimation(from + 90, from, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            } else {
                rotate = new RotateAnimation(from, from + 90, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            }
        }

        rotate.setDuration(500);

        view.startAnimation(rotate);
        view.setRotation(to);
    }

    /**
     * Cycles the remembered mode: auto goes to on, and any other mode advances to the next
     * constant in flashModeCode's declaration order. The icon then follows the mode the fragment
     * reports.
     */
    public void switchFlashMode() {
        if (currentFlashMode == PCameraFragment.flashModeCode.auto) {
            currentFlashMode = PCameraFragment.flashModeCode.on;
        } else {
            currentFlashMode = PCameraFragment.flashModeCode.values()[currentFlashMode.ordinal() + 1];
        }
        currentCameraFragment.setflashMode(currentFlashMode);
        setFlashResource(currentCameraFragment.getCurrentModeCode());
    }

    /**
     * Maps the three flash modes to their button icons.
     */
    public void setFlashResource(PCameraFragment.flashModeCode code) {
        int resId = 0;
        if (code == PCameraFragment.flashModeCode.auto) {
            resId = R.drawable.img_camera_flashauto;
        } else if (code == PCameraFragment.flashModeCode.on) {
            resId = R.drawable.img_camera_flashopen;
        } else if (code == PCameraFragment.flashModeCode.off) {
            resId = R.drawable.img_camera_flashoff;
        }
        flashButton.setBackgroundDrawable(getResources().getDrawable(resId));
    }

    /**
     * Shows a popup of auto, on and off buttons, placed two anchor widths right of the anchor's
     * left edge at the top of the screen. Each button sets the fragment's mode, logs an analytics
     * event, refreshes the icon from the fragment and closes the popup; currentFlashMode is not
     * changed here.
     */
    public void showFlashMenu(Context context, View anchor) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View windowRootView = inflater.inflate(R.layout.layout_flash_mode_selector, null);
        final PopupWindow window = new PopupWindow(this.context);
        window.setContentView(windowRootView);
        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setOutsideTouchable(false);
        window.setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        window.setFocusable(true);
        int[] windowLocationArray = new int[2];
        anchor.getLocationOnScreen(windowLocationArray);

        window.showAtLocation(anchor, Gravity.NO_GRAVITY, windowLocationArray[0] + anchor.getWidth() * 2, 0);

        Button autoBtn = (Button) windowRootView.findViewById(R.id.flash_auto_btn);
        Button onBtn = (Button) windowRootView.findViewById(R.id.flash_on_btn);
        Button offBtn = (Button) windowRootView.findViewById(R.id.flash_off_btn);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.flash_auto_btn:
                        doUmengEventAnalysis("yqdcc_photograph_autoflash");
                        currentCameraFragment.setflashMode(PCameraFragment.flashModeCode.auto);
                        setFlashResource(currentCameraFragment.getCurrentModeCode());
                        window.dismiss();
                        break;
                    case R.id.flash_on_btn:
                        doUmengEventAnalysis("yqdcc_photograph_flash");
                        currentCameraFragment.setflashMode(PCameraFragment.flashModeCode.on);
                        setFlashResource(currentCameraFragment.getCurrentModeCode());
                        window.dismiss();
                        break;
                    case R.id.flash_off_btn:
                        doUmengEventAnalysis("yqdcc_photograph_noflash");
                        currentCameraFragment.setflashMode(PCameraFragment.flashModeCode.off);
                        setFlashResource(currentCameraFragment.getCurrentModeCode());
                        window.dismiss();
                        break;
                }

            }
        };
        autoBtn.setOnClickListener(listener);
        onBtn.setOnClickListener(listener);
        offBtn.setOnClickListener(listener);


    }


    /**
     * Scene menu selections take the same path as a tap on a category tab.
     */
    @Override
    public void onMenuClick(int index) {

        doInitWaterMarkScene(index);
    }
}
