/*
 * Shows the about screen through the hooks its base activity calls: the layout id, the views, then
 * the data step, which only colours the status bar. The back and update buttons both report to
 * onClick, which tells them apart by view id. Back closes the screen, and the update button asks
 * the update helper to check for a new version. The layout's intro view calls showIntroduction,
 * which opens the introduction pages marked as coming from here.
 */
package com.dorvalor.camera;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.dorvalor.camera.util.UmengUpdateHelper;

/**
 * 关于我们: version check and the introduction pages again (layout's intro view calls
 * showIntroduction).
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private Button checkUpdateButton;

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_about;
    }

    @Override
    public void doInitSubViews(View view) {
        backButton = (ImageView) findViewById(R.id.back_btn);
        checkUpdateButton = (Button) findViewById(R.id.btn_check_update);
        addOnClickListener(backButton, checkUpdateButton);
    }

    @Override
    public void doInitData() {
        setStatusBarColor(R.color.titlebar_bg);
    }

    /**
     * 功能介绍: the first-run introduction, opened from here.
     */
    public void showIntroduction(View view) {
        Intent intent = new Intent(this, CircleSwitchActivity.class);
        // fromAbout tells the introduction screen that it was opened from this screen.
        intent.putExtra("fromAbout", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                // Sliding out to the right reverses the left slide used when a screen is opened
                // from here.
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                break;
            case R.id.btn_check_update:
                UmengUpdateHelper.getInstance().autoUpdate(this);
                break;
            default:
                break;
        }
    }
}
