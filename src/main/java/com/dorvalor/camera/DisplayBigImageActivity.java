package com.dorvalor.camera;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.CommonUtils;
import com.dorvalor.camera.util.DisplayImageOptionsHelper;
import com.dorvalor.camera.util.SharedPreferencesHelper;
import com.dorvalor.camera.util.WaterMarkHelper;

import java.io.File;

/**
 * Full-screen view of one picture. Extras: savefile, a picture URL or a local file path, and
 * pageSource: 1 when opened from a square post, which also offers download and share, 0 when
 * opened from the share screen with the local photo. A tap on the picture closes the screen.
 */
public class DisplayBigImageActivity extends BaseActivity implements View.OnClickListener {

	private String saveFile;
	private int pageSource;

	private View rootLayout;
	private ImageView bigImage;
	private Button shareButton;
	private Button downloadButton;

	@Override
	public void doBefore() {
		super.doBefore();
		Bundle extras = getIntent().getExtras();
		saveFile = extras.getString("savefile");
		pageSource = extras.getInt("pageSource");
	}

	@Override
	public int doGetContentViewId() {
		return R.layout.activity_bigimage;
	}

	@Override
	public void doInitSubViews(View contentView) {
		rootLayout = findViewById(R.id.display_big_image_lr);
		bigImage = (ImageView) findViewById(R.id.img_displaybigimage);
		shareButton = (Button) findViewById(R.id.btn_display_big_image_share);
		downloadButton = (Button) findViewById(R.id.btn_display_big_image_download);
		if (pageSource != 1) {
			shareButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
		}
		addOnClickListener(rootLayout, bigImage, shareButton, downloadButton);
	}

	@Override
	public void doInitData() {
		// A local path is shown through a file URI, as on the share screen.
		ImageLoader.getInstance().displayImage(
				saveFile.contains("http") ? saveFile : "file:///" + saveFile, bigImage,
				DisplayImageOptionsHelper.getRetrySorroyLargeDisplayImageOptions());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_display_big_image_download:
			saveImage(CommonUtils.getOutputMediaFile(), true);
			break;
		case R.id.btn_display_big_image_share:
			// As the post's own share button: the picture goes to shareImg.png in the watermark
			// folder for the share tools, and the share screen shows it from its URL.
			String waterMarkPath = WaterMarkHelper.getWaterMarkFilePath();
			File waterMarkFile = new File(waterMarkPath);
			if (!waterMarkFile.exists()) {
				waterMarkFile.mkdir();
			}
			saveImage(new File(waterMarkPath + "shareImg.png"), false);
			Bundle bundle = new Bundle();
			bundle.putString("savefile", saveFile);
			SharedPreferencesHelper.saveIntValue(this, "PREFERENC_SHARE_PAGE_SOURCE", 0);
			ActivityHelper.startActivity(this, PhotoShareNewActivity.class, bundle);
			break;
		default:
			finish();
			break;
		}
	}

	/** Loads the picture and hands it to the save task; saveImage is true for a download, false for share. */
	private void saveImage(final File file, final boolean saveImage) {
		ImageLoader.getInstance().loadImage(saveFile, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
				CommonUtils.startSaveImageAsyncTask(loadedImage, file.length(), file.exists(),
						file.getPath(), "", saveImage, DisplayBigImageActivity.this);
			}
		});
	}
}
