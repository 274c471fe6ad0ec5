/*
 * Screen that only gives BaseActivity the collage layout; its data and view setup hooks do
 * nothing.
 */
package com.dorvalor.camera;

import android.view.View;

public class SourceLibarayCollageActivity extends BaseActivity {


    @Override
    public int doGetContentViewId() {
        return R.layout.activity_sourcelibaray_collage;
    }

    @Override
    public void doInitData() {

    }

    @Override
    public void doInitSubViews(View parentView) {

    }

}
