/*
 * Shows the picture named by the "photo_data" extra in a crop view locked to a square, and on save
 * writes the cropped part as a JPEG to a fixed file under the watermark directory. doInitData
 * loads the picture, scaled to the screen size, after doInitSubViews has bound the views. If the
 * picture cannot be read, the screen closes at once with RESULT_CANCELED. Both buttons end the
 * screen, and only a successful write returns RESULT_OK.
 */
package com.dorvalor.camera;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;

import com.edmodo.cropper.CropImageView;
import com.dorvalor.camera.util.BitmapHelper;
import com.dorvalor.camera.util.CommonUtils;
import com.dorvalor.camera.util.DisplayHelper;
import com.dorvalor.camera.util.ToasterHelper;
import com.dorvalor.camera.util.WaterMarkHelper;

import java.io.File;

/**
 * Crops a square avatar out of the picture at extra "photo_data" (file path) and writes it to
 * WaterMarkHelper.getWaterMarkFilePath() + "userIcon.jpg", where the calling screen reads it.
 * Result RESULT_OK when the file was written.
 */
public class MyModifyPersonallCutHeaderActivity extends BaseActivity implements View.OnClickListener {

    private CropImageView cropImageView;
    private Button cancelButton;
    private Button saveButton;

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_mymodify_personall;
    }

    @Override
    public void doInitSubViews(View view) {
        cropImageView = (CropImageView) findViewById(R.id.cropimageview_cutimage);
        cancelButton = (Button) findViewById(R.id.cut_button_cancel);
        saveButton = (Button) findViewById(R.id.cut_button_save);
        // The fixed ratio has to be switched on for setAspectRatio(1, 1) to hold the crop frame to
        // a square.
        cropImageView.setFixedAspectRatio(true);
        cropImageView.setAspectRatio(1, 1);
        addOnClickListener(cancelButton, saveButton);
    }

    @Override
    public void doInitData() {
        String path = getIntent().getStringExtra("photo_data");
        // A missing extra skips decoding and takes the same failure path as an unreadable file.
        Bitmap bitmap = path == null ? null : BitmapHelper.getInstance().getBitmapFromPathWithSize(path,
                DisplayHelper.getScreenWidth(), DisplayHelper.getScreenHeight());
        if (bitmap == null) {
            ToasterHelper.showShort(this, "图片读取失败", android.R.drawable.ic_dialog_info);
            setResult(RESULT_CANCELED);
            finish();
            // Returning here keeps setImageBitmap from getting null after finish has been
            // requested.
            return;
        }
        cropImageView.setImageBitmap(bitmap);
    }

    /**
     * 保存裁剪后的头像
     */
    private boolean saveCroppedImage() {
        // The path is the same on every save, so each save overwrites the previous avatar.
        File file = new File(WaterMarkHelper.getWaterMarkFilePath() + "userIcon.jpg");
        // JPEG quality is 90 of 100. The boolean result decides between RESULT_OK and
        // RESULT_CANCELED in onClick.
        return CommonUtils.writeBitmap(cropImageView.getCroppedImage(), file, Bitmap.CompressFormat.JPEG, 90);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cut_button_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.cut_button_save:
                if (saveCroppedImage()) {
                    setResult(RESULT_OK);
                } else {
                    ToasterHelper.showShort(this, "头像保存失败", android.R.drawable.ic_dialog_info);
                    setResult(RESULT_CANCELED);
                }
                finish();
                break;
            default:
                break;
        }
    }
}
