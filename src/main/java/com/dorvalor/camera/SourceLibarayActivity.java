/*
 * Menu screen of the source library whose watermark and DIY rows open their own screens and whose
 * back button closes it with a slide animation. handMessage also accepts a category list reply and
 * stores its first entry in the local database through CategoryData, updating it when categoryData
 * is non-null and saving a new one otherwise.
 */
package com.dorvalor.camera;

import android.content.ContentValues;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dorvalor.camera.entity.CategoryData;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.DebugUtil;
import com.dorvalor.camera.util.DisplayImageOptionsHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SourceLibarayActivity extends BaseActivity implements
        View.OnClickListener {

    private LinearLayout watermarkLine, diyLine;
    private ImageView backButton, watermarkIcon;


    DisplayImageOptions displayOptions;
    private static final String logTag = DebugUtil.makeTag(SourceLibarayActivity.class);

    /**
     * Chooses between update and save in handMessage; the field is never assigned in this class.
     */
    CategoryData categoryData=null;

    private void getNetData() {
        sendRequest(0, 3, "column");
    }

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_sourcelibaray;
    }

    @Override
    public void doInitData() {

        setStatusBarColor(R.color.titlebar_bg);
    }


    @Override
    public void doInitSubViews(View parentView) {
        displayOptions = DisplayImageOptionsHelper.getDefaultNoPhotoImageOptions();
        watermarkLine = (LinearLayout) findViewById(R.id.line_watermark);
        diyLine = (LinearLayout) findViewById(R.id.line_diy);
        watermarkIcon = (ImageView) findViewById(R.id.img_sbwatermarkicon);
        backButton = (ImageView) findViewById(R.id.back_btn);

        addOnClickListener(watermarkLine, diyLine, backButton);
    }


    /**
     * Expects "success" equal to 1 and a "data" array; only element 0 is persisted. An empty array
     * or a null reply throws inside the try and is only logged.
     */
    @Override
    public void handMessage(int what, final JSONObject jbo) {
        super.handMessage(what, jbo);
        // Passed to update or save as the values holder they fill.
        ContentValues cv = new ContentValues();
        try {
            int code = jbo.getInt("success");
            if (code == 1) {
                JSONArray jsonArray = jbo.getJSONArray("data");
                ArrayList<CategoryData> categoryDataList = CategoryData.parseJsonList(jsonArray);
                if (categoryData!=null) {
                    CategoryData.update(getApplicationContext(), categoryDataList.get(0), cv);
                } else {
                    CategoryData.save(getApplicationContext(), categoryDataList.get(0), cv);
                }

            }
        } catch (Exception e) {
            Log.e(logTag, "Failed to handle category data response", e);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                // Called after finish so the screen leaves with the right-slide transition.
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                break;
            case R.id.line_watermark:
                ActivityHelper.startActivity(this, SourceLibarayWaterMarkerActivity.class);
                break;
            case R.id.line_diy:
                ActivityHelper.startActivity(this, SourceLibarayDIYActivity.class);
                break;
            default:
                break;
        }
    }
}
