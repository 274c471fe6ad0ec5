/*
 * Shows a splash screen with an ad image. After 2 seconds it moves on to CircleSwitchActivity,
 * unless the user taps the ad, which opens the ad's page in WebActivity. On creation the ad JSON
 * cached in preferences fills the ad fields and loads the picture. A fresh ad request (reply id
 * 21) then overwrites the cache and the fields. Stored material-use rows are uploaded (reply id
 * 15) and deleted once the server reports success. uiHandler holds the delayed DisplayThread,
 * which both onDestroy and an ad tap remove.
 */
package com.dorvalor.camera;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.entity.ActivityData;
import com.dorvalor.camera.entity.MaterialUseData;
import com.dorvalor.camera.http.RequestParams;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.DebugUtil;
import com.dorvalor.camera.util.SharedPreferencesHelper;

import org.json.JSONObject;

/**
 * 启动界面
 */
public class SplashScreenActivity extends BaseActivity implements View.OnClickListener {
    String logTag = DebugUtil.makeTag(SplashScreenActivity.class);
    boolean isFirstUse = true;
    long homeAdGetTime = 0;

    /**
     * The four ad fields come from the cached JSON or the latest ad reply; a null or empty adUrl
     * makes the ad tap do nothing.
     */
    private String adUrl = null;
    private String adTitle = null;
    private String adPic = null;
    private int adId = 0;

    ImageView adImageView;

    Handler uiHandler = new Handler();
    /**
     * Kept as a field so the same Runnable can be removed from uiHandler on destroy or on an ad
     * tap.
     */
    DisplayThread displayThread = null;

    @Override
    public void doBefore() {
        super.doBefore();
        homeAdGetTime = SharedPreferencesHelper.readLongValue(this, "PREFERENC_HOMEAD_GETTIME");
        // Defaults to true when the key has never been written.
        isFirstUse = SharedPreferencesHelper.readBooleanValue(this, "PREFERENC_FIRST_USE_APPLICATION", true);

        Log.e(logTag, "isFristUse==" + isFirstUse);
    }

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_splashscreen;
    }

    @Override
    public void doInitData() {
        displayThread = new DisplayThread();
        // Starts the 2000 ms countdown to CircleSwitchActivity; DisplayThread runs on the main
        // thread through uiHandler.
        uiHandler.postDelayed(displayThread, 2000);
    }

    @Override
    protected void onDestroy() {
        // Without this the pending runnable would still start CircleSwitchActivity after this
        // activity is gone.
        uiHandler.removeCallbacks(displayThread);
        super.onDestroy();
    }

    @Override
    public void doInitSubViews(View parent) {
        adImageView = (ImageView) findViewById(R.id.img_splash_ad);
        String adJsonString = SharedPreferencesHelper.readStringValue(this, "PREFERENC_HOMEAD_HISTORYAD");
        if (!TextUtils.isEmpty(adJsonString)) {
            try {
                JSONObject adJsonObject = new JSONObject(adJsonString);
                // Any missing key throws, and the catch shows the default image; fields parsed
                // before the failing key keep their values.
                adUrl = adJsonObject.getJSONObject("data").getString("url");
                adTitle = adJsonObject.getJSONObject("data").getString("title");
                adId = adJsonObject.getJSONObject("data").getInt("id");
                adPic = adJsonObject.getJSONObject("data").getString("pic");
                downImage(adPic);
            } catch (Exception e) {
                adImageView.setImageResource(R.drawable.img_splash_defaault);
                e.printStackTrace();
            }
        } else {
            adImageView.setImageResource(R.drawable.img_splash_defaault);
        }
        // Both calls run on every creation, whether or not a cached ad was found.
        getAD();
        sendMaterialUseData();
        addOnClickListener(adImageView);
    }

    @Override
    public void handMessage(int id, JSONObject jsonObject) {
        if (jsonObject != null) {
            switch (id) {
                // 21 is the id getAD sends; replies to the click request (id 22) have no case and
                // are ignored.
                case 21:
                    Log.e(logTag, jsonObject.toString());
                    // optInt gives 0 when "success" is absent, so such a reply takes the else
                    // branch and clears the cache.
                    if (jsonObject.optInt("success") == 1) {
                        try {
                            String newUrl = jsonObject.getJSONObject("data").getString("url");
                            String newTitle = jsonObject.getJSONObject("data").getString("title");
                            int newId = jsonObject.getJSONObject("data").getInt("id");
                            String newPic = jsonObject.getJSONObject("data").getString("pic");
                            adUrl = newUrl;
                            adTitle = newTitle;
                            adId = newId;
                            adPic = newPic;
                            // The cache and the ad fields are written only after all four fields
                            // parse. A reply missing any of them throws first, so the previous
                            // cache and fields are kept.
                            SharedPreferencesHelper.saveStringValue(this, "PREFERENC_HOMEAD_HISTORYAD", jsonObject.toString());
                            downImage(adPic);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // An empty cache sends the next start down the default-image branch in
                        // doInitSubViews.
                        SharedPreferencesHelper.saveStringValue(this, "PREFERENC_HOMEAD_HISTORYAD", "");
                    }
                    break;
                case 15:
                    Log.e(logTag, jsonObject.toString());
                    if (jsonObject.optInt("success") == 1) {
                        // Runs only after the server accepts the upload, so rows already sent are
                        // removed.
                        DbService.delete(getApplicationContext(), "materialuse", null, null);
                    }
                    break;
            }

        }


    }

    private void getAD() {
        // Asks for the ad with num=2; the reply is handled under id 21.
        sendRequest(0, 21,
                String.format("ad?num=%1$s", "2"));
    }

    private void adClickCallBack() {
        // Uses the adId from the cache or from the last ad reply, or 0 if neither supplied one.
        sendRequest(0, 22,
                String.format("ad/click?adverId=%1$s", "" + adId));
    }

    private void downImage(String url) {
        // Loads asynchronously; only onLoadingComplete sets the bitmap, and a failure just logs,
        // leaving the view unchanged.
        ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                Log.e(logTag, "onLoadingFailed");
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                adImageView.setImageBitmap(bitmap);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
    }

    /**
     * Returns 0 if the package cannot be found.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    private void sendMaterialUseData() {
        int savedVersionCode = SharedPreferencesHelper.readIntValue(this, "PREFERENC_VERSION_CODE", 0);
        // The upload runs only when the stored version code equals the installed one; an unset
        // preference reads as 0.
        if (savedVersionCode == getVersionCode(this)) {
            Cursor cursor = DbService.query(getApplicationContext(), "materialuse", null, null, null, null);
            // moveToFirst is false for an empty table, so no request is sent, but the cursor is
            // still closed below.
            if (cursor != null && cursor.moveToFirst()) {
                String datas = MaterialUseData.getMaterianUseJsonString(MaterialUseData.parseMaterialUseDataList(cursor));
                Log.e(logTag, datas);
                RequestParams params = new RequestParams();
                params.put("market", 1);
                params.put("data", datas);
                // The reply returns to handMessage under id 15, where success clears the table.
                sendPostRequeat("http://api.example/mhcapi/api/", 15, params, "/material/use");
            }
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_splash_ad:
                // With no ad URL the tap is ignored and the countdown keeps running.
                if (!TextUtils.isEmpty(adUrl)) {
                    // Cancels the countdown first so CircleSwitchActivity is not also opened after
                    // the WebActivity launch.
                    uiHandler.removeCallbacks(displayThread);
                    adClickCallBack();
                    ActivityData activityData = new ActivityData();
                    activityData.title = adTitle;
                    activityData.url = adUrl;
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("activityData", activityData);
                    bundle.putBoolean("isfromad", true);
                    ActivityHelper.startActivity(this, WebActivity.class,
                            bundle);
                    this.finish();
                }
                break;
        }

    }

    /**
     * A Runnable posted to uiHandler, not a separate thread; it opens CircleSwitchActivity and
     * finishes the splash.
     */
    class DisplayThread implements Runnable {
        @Override
        public void run() {
            ActivityHelper.startActivity(SplashScreenActivity.this,
                    CircleSwitchActivity.class);
            SplashScreenActivity.this.finish();
        }
    }

}
