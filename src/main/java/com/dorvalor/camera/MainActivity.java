/*
 * Builds the camera app's home screen. It lays out image buttons with margins scaled from a
 * 720-pixel-wide reference, shows a cached background image, and sends taps to other screens.
 * Network replies arrive in handMessage, keyed by request code: 12 carries the activity list, 14
 * the start-up background or a forced-update demand, and 15 the result of uploading material-use
 * records. Shared preferences link one run to the next. They keep the cached background URL, the
 * last activity JSON and the id of the activity the user last opened, which onResume reads to
 * decide whether the red point is shown.
 */
package com.dorvalor.camera;

import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.entity.ActivityData;
import com.dorvalor.camera.entity.MaterialUseData;
import com.dorvalor.camera.http.RequestParams;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.BitmapHelper;
import com.dorvalor.camera.util.DebugUtil;
import com.dorvalor.camera.util.DisplayHelper;
import com.dorvalor.camera.util.SharedPreferencesHelper;
import com.dorvalor.camera.util.ToasterHelper;
import com.dorvalor.camera.util.UmengAnalysisHelper;
import com.dorvalor.camera.util.UmengUpdateHelper;
import com.dorvalor.camera.util.WaterMarkHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 描述：应用主界面
 */

public class MainActivity extends BaseActivity implements View.OnClickListener {

    String logTag = DebugUtil.makeTag(MainActivity.class);
    private ImageView takePhotoView, meView, sourceView, squareView, recommendView,
            redPointView, bottomView, backgroundView;
    private int screenWidth;
    private int screenHeight;
    /**
     * Activity parsed from the latest code 12 reply, or from the cached JSON when the recommend
     * button is tapped; it stays null until one of those succeeds.
     */
    ActivityData activityData = null;
    private Boolean userLoggedIn;
    /**
     * URL of the background last written to disk, read in doInitSubViews; the code 14 handler
     * compares it with the new URL so the same image is not downloaded again.
     */
    private String backgroundImagePath;

    /**
     * Fetches the slider list, whose reply is handled as case 12 of handMessage. It is called from
     * every onResume, so the red point is rechecked each time this screen returns.
     */
    private void getMainActivity() {
        sendRequest(0, 12, "slider");
    }
    /**
     * Asks for the start-up background, whose reply is handled as case 14.
     */
    private void getMainBackground() {
        String startBackground = String.format("start/background?appVersion=%1$s", String.valueOf(122));
        sendRequest(0, 14, startBackground);
    }

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_main;
    }

    @Override
    public void doInitData() {
        getMainBackground();

        // Counts how often the update check has run; it runs only while the stored count is 0, 1
        // or 2, so it fires on at most three initialisations.
        int isCheckVersion = SharedPreferencesHelper.readIntValue(this.context,
                "displayUpdate", 0);

        if (isCheckVersion < 3) {
            UmengUpdateHelper.getInstance().autoUpdate(this);
            SharedPreferencesHelper.saveIntValue(this.context, "displayUpdate", isCheckVersion + 1);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    @Override
    public void doInitSubViews(View rootView) {
        screenWidth = DisplayHelper.getScreenWidth();
        screenHeight = DisplayHelper.getScreenHeight();
        Bitmap bgBitmap = null;
        // A non-empty URL means saveImage wrote background.png earlier, so that file is loaded
        // from the watermark folder; otherwise the layout's default image stays.
        backgroundImagePath = SharedPreferencesHelper.readStringValue(context, "backgroundImg");
        if (!TextUtils.isEmpty(backgroundImagePath)) {
            String imagePath = WaterMarkHelper.getWaterMarkFilePath() + "background.png";
            bgBitmap = BitmapHelper.getInstance().loadBitmap(imagePath);
        }
        backgroundView = (ImageView) findViewById(R.id.img_main_background);
        if (bgBitmap != null) {
            backgroundView.setImageBitmap(bgBitmap);
        }//默认图

        // Sets the bottom strip's target density from the screen width, so the bitmap is scaled to
        // the display rather than to the resource's own density.
        BitmapDrawable bottomBd = (BitmapDrawable) getResources().getDrawable(R.drawable.img_mainbottom);
        bottomBd.setTargetDensity(BitmapHelper.getDrawableTargetDensity(screenWidth, DisplayHelper.getDensityDpi()));
        bottomView = (ImageView) findViewById(R.id.img_mainbottom);
        bottomView.setImageDrawable(bottomBd);

        sourceView = (ImageView) findViewById(R.id.img_main_source);
        RelativeLayout.LayoutParams sourceParams = (RelativeLayout.LayoutParams) sourceView.getLayoutParams();
        // Margins are pixels of a 720-wide design, scaled by integer division; on a 1080-wide
        // screen 1080*67/720 gives 100 and 1080*83/720 gives 124. Bottom margins also use the
        // width, so vertical spacing follows width, not height.
        sourceParams.leftMargin = screenWidth * 67 / 720;
        sourceParams.bottomMargin = screenWidth * 83 / 720;
        sourceView.setLayoutParams(sourceParams);
        sourceView.setImageResource(R.drawable.img_main_source);

        recommendView = (ImageView) findViewById(R.id.img_main_recommend);
        RelativeLayout.LayoutParams recommendParams = (RelativeLayout.LayoutParams) recommendView.getLayoutParams();
        recommendParams.leftMargin = screenWidth * 133 / 720;
        recommendParams.bottomMargin = screenWidth * 245 / 720;
        recommendView.setLayoutParams(recommendParams);

        // The red point sits near the recommend button and is shown only when case 12 finds an
        // activity the user has not opened.
        redPointView = (ImageView) findViewById(R.id.img_main_redpoint);
        RelativeLayout.LayoutParams redPointParams = (RelativeLayout.LayoutParams) redPointView.getLayoutParams();
        redPointParams.leftMargin = screenWidth * 276 / 720;
        redPointParams.bottomMargin = screenWidth * 333 / 720;
        redPointView.setLayoutParams(redPointParams);

        squareView = (ImageView) findViewById(R.id.img_main_square);
        RelativeLayout.LayoutParams squareParams = (RelativeLayout.LayoutParams) squareView.getLayoutParams();
        squareParams.rightMargin = screenWidth * 133 / 720;
        squareParams.bottomMargin = screenWidth * 245 / 720;
        squareView.setLayoutParams(squareParams);

        meView = (ImageView) findViewById(R.id.img_main_me);
        RelativeLayout.LayoutParams meParams = (RelativeLayout.LayoutParams) meView.getLayoutParams();
        meParams.rightMargin = screenWidth * 67 / 720;
        meParams.bottomMargin = screenWidth * 83 / 720;
        meView.setLayoutParams(meParams);

        takePhotoView = (ImageView) findViewById(R.id.img_main_takephoto);
        RelativeLayout.LayoutParams takePhotoParams = (RelativeLayout.LayoutParams) takePhotoView.getLayoutParams();
        // Only the bottom margin is set, so horizontal placement comes from the layout.
        takePhotoParams.bottomMargin = screenWidth * 39 / 720;
        takePhotoView.setLayoutParams(takePhotoParams);

        // The red point and background get no listener; onClick matches the tapped view against
        // these five fields.
        addOnClickListener(meView, squareView, takePhotoView, recommendView, sourceView);
    }

    @Override
    public void handMessage(int what, JSONObject json) {
        switch (what) {
            case 12 :
                try {
                    // Only a reply with code 101 is used; any parse error, such as an empty data
                    // array, is caught and ignored, leaving activityData and the red point
                    // unchanged.
                    if (101 == json.getInt("code")) {

                        // The whole reply is cached so the recommend button still has data when a
                        // later request fails.
                        SharedPreferencesHelper.saveStringValue(activity, "main_activity_history", json.toString());

                        JSONArray jsonArray = json.getJSONArray("data");
                        activityData = ActivityData.parseActivityData(jsonArray.getJSONObject(0));
                        // savedActivityId holds the id stored when the user last opened an
                        // activity, or -1 if none, so any different id, including every id on a
                        // first run, shows the red point.
                        if (savedActivityId != activityData.id) {
                            Log.e("tag", "活动有更新======");
                            redPointView.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {

                }
                break;
            case 14 :
                try {
                    if (json.getInt("success") == 1) {
                        // A forcedUpdating value of 1 opens the update screen with the download
                        // link and skips the background; any other value refreshes the background.
                        int forcedUpdating = json.getJSONObject("data").getInt("forcedUpdating");
                        if (forcedUpdating == 1) {
                            Intent intent = new Intent(this, FourceUpDateActivity.class);
                            intent.putExtra("downloadUrl", json.getJSONObject("data").getString("appDownloadLink"));
                            startActivity(intent);
                        } else {
                            String imagePath = json.getJSONObject("data").getString("backgroundImage");
                            // Builds the large variant by inserting _large before the last dot, so
                            // a/img.jpg becomes a/img_large.jpg. A URL with no dot gives -1,
                            // substring throws, and the catch drops the reply.
                            int index = imagePath.lastIndexOf(".");
                            String saveImagePath = imagePath.substring(0, index);
                            String extension = imagePath.substring(index);
                            String downImagePath = saveImagePath + "_large" + extension;
                            // When the stored URL already matches, the file on disk is current and
                            // nothing is downloaded.
                            if (!TextUtils.isEmpty(backgroundImagePath) && backgroundImagePath.equals(downImagePath)) {

                            } else {
                                Log.e("tag",saveImagePath+"===="+extension+"====="+downImagePath);
                                // The download is asynchronous and does not touch the current
                                // view; the new background appears only when doInitSubViews next
                                // runs.
                                saveImage(downImagePath, "background.png", true);
                            }

                        }
                    }
                } catch (Exception e) {

                }
                break;
            case 15 :
                Log.e(logTag, json.toString());
                // A success value of 1 means the server accepted the upload, so every row of the
                // materialuse table is deleted and not sent twice; otherwise the rows stay for a
                // later upload.
                int code = json.optInt("success");
                if (code == 1) {
                    DbService.delete(getApplicationContext(), "materialuse", null, null);
                }
                break;
            default :
                break;
        }
    }

    /**
     * Loads imagePath through ImageLoader and writes the bitmap as a PNG named image in the
     * watermark folder. The URL is saved under backgroundImg only after the write completes, so a
     * failed load or write leaves the stored URL unchanged and the next code 14 reply tries again.
     */
    private void saveImage(final String imagePath, final String image, final boolean isSaveDat) {
        final String waterMarkFilePath = WaterMarkHelper.getWaterMarkFilePath();
        ImageLoader.getInstance().loadImage(imagePath, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                try {
                    File dirFile = new File(waterMarkFilePath);
                    // mkdir creates only the last folder level, so if the parent is missing the
                    // write below throws and the error is ignored.
                    if (!dirFile.exists()) {
                        dirFile.mkdir();
                    }
                    File file = new File(waterMarkFilePath + image);

                    file.delete();
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                    // The quality value 100 has no effect for lossless PNG output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    bos.flush();
                    bos.close();
                    SharedPreferencesHelper.saveStringValue(MainActivity.this.context, "backgroundImg", imagePath);
                } catch (Exception e) {

                }

            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
    }

    /**
     * Reads every row of the materialuse table, turns them into JSON and posts them with request
     * code 15; a null cursor or an empty table sends nothing.
     */
    private void sendMaterialUseData() {
        // 上传本地记录的素材使用数据
        Cursor cursor = DbService.query(getApplicationContext(), "materialuse", null, null, null, null);
        if (cursor == null || !cursor.moveToFirst()) {
            return;
        }
        String jsonString = MaterialUseData.getMaterianUseJsonString(MaterialUseData.parseMaterialUseDataList(cursor));


        Log.e(logTag, jsonString);

        RequestParams params = new RequestParams();
        params.put("market", 1);
        params.put("data", jsonString);
        sendPostRequeat("http://capi.example/mhcapi/api/", 15, params, "/material/use");
    }

    /**
     * Id of the activity last opened from the recommend button, reloaded in every onResume; -1
     * means none has been opened.
     */
    private int savedActivityId = -1;

    @Override
    public void onClick(View view) {
        if (view == takePhotoView) {
            UmengAnalysisHelper.onEvent(context, "yqdcc_home_stickers");
            Intent intent = new Intent(this, CategoryPhotoListActivity.class);
            intent.putExtra("fromWaterMarkOrMe", 1);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        } else if (view == squareView) {
            ActivityHelper.startActivity(this, SquareNewActivity.class);
        } else if (view == sourceView) {
            UmengAnalysisHelper.onEvent(context, "yqdcc_home_myphoto");
            Intent intent = new Intent(this, SourceLibarayActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        } else if (view == meView) {
            // Login state is read on each tap, so a login made on another screen takes effect
            // without rebuilding this one.
            userLoggedIn = SharedPreferencesHelper.readBooleanValue(this, "PREFERENC_USER_IS_LOGIN", false);
            UmengAnalysisHelper.onEvent(context, "yqdcc_home_setting");
            if (userLoggedIn) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("PAGESOURCE", 0);
                ActivityHelper.startActivity(this, HomePageActivity.class, bundle);
            } else {
                ActivityHelper.startActivity(this, MyAccountActivity.class);
            }
        } else if (view == recommendView) {
            UmengAnalysisHelper.onEvent(context, "yqdcc_home_stills");
            // Falls back to the cached code 12 reply when no fresh reply has arrived; with no
            // cache a toast is shown and nothing opens. Bad cached JSON is logged and activityData
            // stays null.
            if (activityData == null) {
                String json = SharedPreferencesHelper.readStringValue(context, "main_activity_history");
                if (TextUtils.isEmpty(json)) {
                    ToasterHelper.showShort(this, "不好意思哦.cos酱正在努力策划活动.", android.R.drawable.ic_dialog_info);
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    activityData = ActivityData.parseActivityData(jsonArray.getJSONObject(0));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Storing the id marks this activity as seen, so later code 12 replies keep the red
            // point hidden until the id changes. The activity screen opens even when activityData
            // is still null.
            if (activityData != null) SharedPreferencesHelper.saveIntValue(activity, "get_main_activity", activityData.id);
            redPointView.setVisibility(View.GONE);
            ActivityHelper.startActivity(this, ActivityActivity.class);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded before getMainActivity so the coming reply is compared with the latest seen id.
        savedActivityId = SharedPreferencesHelper.readIntValue(activity, "get_main_activity", -1);
        // Resets the share page source to -1 each time the home screen comes back to the front.
        SharedPreferencesHelper.saveIntValue(this, "PREFERENC_SHARE_PAGE_SOURCE", -1);
        getMainActivity();
        // The translucent navigation flag exists only from KitKat on, hence the version check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // Clears the stored default tag on each return to this screen.
        SharedPreferencesHelper.saveStringValue(activity, "PREFERENC_DAFAULTTAG", "");
    }
}
