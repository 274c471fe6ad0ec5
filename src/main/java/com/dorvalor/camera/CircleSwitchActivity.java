/*
 * Decides at launch whether to show a five-page intro pager or go straight to MainActivity, and on
 * the intro path imports the bundled watermark, collage and text templates into the database on a
 * background task. doBefore creates initDataTask and progressDialog, and doOnClick, reached from
 * the jump button, relies on both existing. The jump button and DoInitDataTask meet through
 * jumpClicked: whichever finishes last starts MainActivity, so on the intro path the main screen
 * opens only after the import is done.
 */
package com.dorvalor.camera;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.dorvalor.camera.application.MainApplication;
import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.dialog.AlbumProcessDialog;
import com.dorvalor.camera.entity.CollageSampleItem;
import com.dorvalor.camera.entity.TextSampleItem;
import com.dorvalor.camera.entity.WaterMarkConfigInfo;
import com.dorvalor.camera.fragment.SwitchFragment;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.FileOperationHelper;
import com.dorvalor.camera.util.FileUtils;
import com.dorvalor.camera.util.SharedPreferencesHelper;
import com.dorvalor.camera.util.UmengPushHelper;
import com.dorvalor.camera.view.pageindicator.AutoScrollViewPagerCirclePageIndicator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CircleSwitchActivity extends BaseActivity implements CircleSwitchToFragment {
	private ViewPager pager;
	private AutoScrollViewPagerCirclePageIndicator pageIndicator;
	/**
	 * Drawables for the intro pages; the array length sets the page count of
	 * SwitchFragmentAdapter.
	 */
	public static int[] introPictures = { R.drawable.introduction_picture_wall01,
			R.drawable.introduction_picture_wall02, R.drawable.introduction_picture_wall03,
			R.drawable.introduction_picture_wall04, R.drawable.introduction_picture_wall05 };

	public Button jumpButton;
	/**
	 * True when the launching intent carries fromAbout; it forces the intro to show even for a
	 * returning user and keeps the login flag untouched.
	 */
	boolean openedFromAbout = false;

	/**
	 * Reads the installed package's versionCode and returns 0 if the package manager cannot find
	 * this package.
	 */
	public static int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	ProgressDialog progressDialog;

	@Override
	public void doBefore() {
		super.doBefore();
		initDataTask = new DoInitDataTask();
		// Built here but shown only if the jump button is pressed before the import task has
		// finished.
		progressDialog = new AlbumProcessDialog(this, "别着急~cos酱正在为了初次见面梳妆打扮呢~").Get();
		UmengPushHelper.getInstance().initPushAgent();
		UmengPushHelper.getInstance().enablePushAgent();
		// Defaults to true, so a fresh install with no stored preference counts as first use.
		boolean firstUse = SharedPreferencesHelper.readBooleanValue(this, "PREFERENC_FIRST_USE_APPLICATION", true);

		int version = SharedPreferencesHelper.readIntValue(this, "PREFERENC_VERSION_CODE", 0);
		int versionCode = CircleSwitchActivity.getVersionCode(this);
		if (getIntent() != null) {
			openedFromAbout = getIntent().getBooleanExtra("fromAbout", false);
		}
		// Skips the intro only when all three hold: not first use, stored version equals installed
		// version, and not opened from About. Example: stored 5 and installed 6 gives version !=
		// versionCode, so the intro shows and 6 is saved below.
		if (!firstUse && version == versionCode && !openedFromAbout) {// 进入主界面
			ActivityHelper.startActivity(this, MainActivity.class);
			finish();
		} else {
			// Reopening the intro from About must not log the user out, so the login flag is reset
			// only on a first run or an upgrade.
			if (!openedFromAbout)
				SharedPreferencesHelper.saveBooleanValue(this, "PREFERENC_USER_IS_LOGIN", false);
			SharedPreferencesHelper.saveIntValue(this, "PREFERENC_VERSION_CODE", versionCode);
			// Both flags are written before the import runs, so the next launch skips the intro
			// even if the import fails.
			SharedPreferencesHelper.saveBooleanValue(this, "PREFERENC_FIRST_USE_APPLICATION", false);
			initDataTask.execute();
		}
	}

	/**
	 * Copies fileName.zip from assets to external files, unzips it, parses collage_config.json
	 * from the unpacked fileName folder, then replaces all rows of collagesampleitemmetadata with
	 * one row per content entry. Nothing happens if the asset copy fails. Afterwards the raw JSON
	 * and a collage source version of 1 go to preferences.
	 */
	public void doFirstInitCollageFileCopy(String fileName) {
		if (FileOperationHelper.copyAssetsFileToExternalFile(fileName + ".zip")) {
			try {
				FileOperationHelper.unZipFile(fileName + ".zip");
				String objString = FileOperationHelper.readJsonFile(fileName, "collage_config.json");
				JSONObject jsonObject = new JSONObject(objString);
				// The table is cleared only after the JSON has parsed, so a malformed config
				// leaves the old rows in place.
				DbService.delete(getApplicationContext(), "collagesampleitemmetadata", null, null);
				// An error in here stops further inserts, but rows already written stay and the
				// JSON and version below are still saved.
				try {
					JSONArray content = jsonObject.getJSONArray("content");
					CollageSampleItem item;
					ContentValues contentValues = new ContentValues();
					for (int i = 0; i < content.length(); i++) {
						JSONObject contentItem = content.getJSONObject(i);
						item = new CollageSampleItem();
						item.id = contentItem.getString("id");
						item.mask_image = contentItem.getString("mask_image");
						item.sample_image = contentItem.getString("sample_image");
						item.imagePointElements = contentItem.getString("pointArray");
						item.isDefault = 0;
						// Type 1 entries carry a textArray; any other type gets an empty string,
						// so the field is never left null.
						item.collegeType = contentItem.getInt("type");
						if (item.collegeType == 1)
							item.textPointElements = contentItem.getString("textArray");
						else
							item.textPointElements = "";
						// One ContentValues is reused for every row, so clearing it keeps the
						// previous item's columns from carrying over.
						contentValues.clear();
						CollageSampleItem.saveCollageSampleItemData(getApplicationContext(), item, contentValues);
					}
				} catch (Exception e) {
				}
				SharedPreferencesHelper.saveStringValue(this, "PREFERENC_COLLAGE_JSON", objString);
				SharedPreferencesHelper.saveIntValue(this, "PREFERENC_COLLAGE_SRC_VERSION_CODE", 1);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs whether parsing succeeded or not and removes only the copied zip.
				FileUtils.deleteByPath(MainApplication.getInstance().getExternalFilesDir(null) + "/" + fileName + ".zip");
			}
		}
	}

	/**
	 * Same copy, unzip and parse steps as the collage import, for text_config.json and the
	 * textsampleitemmetadata table, but nothing is saved to preferences.
	 */
	public void doFirstInitTextFileCopy(String fileName) {
		if (FileOperationHelper.copyAssetsFileToExternalFile(fileName + ".zip")) {
			try {
				FileOperationHelper.unZipFile(fileName + ".zip");
				String objString = FileOperationHelper.readJsonFile(fileName, "text_config.json");
				Log.e("tag", objString);
				JSONObject jsonObject = new JSONObject(objString);
				// The content array is read before the table is cleared, so a config without it
				// keeps the existing rows.
				JSONArray content = jsonObject.getJSONArray("content");
				TextSampleItem item = null;
				DbService.delete(getApplicationContext(), "textsampleitemmetadata", null, null);
				ContentValues contentValues = new ContentValues();
				for (int i = 0; i < content.length(); i++) {
					JSONObject contentItem = content.getJSONObject(i);
					item = new TextSampleItem();
					item.id = contentItem.getString("id");
					item.mask_image = contentItem.getString("mask_image");
					item.textDefault = contentItem.getString("text");
					item.textPointElements = contentItem.getString("pointArray");
					item.isDefault = 0;
					contentValues.clear();
					TextSampleItem.saveTextSampleItemData(getApplicationContext(), item, contentValues);
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				FileUtils.deleteByPath(MainApplication.getInstance().getExternalFilesDir(null) + "/" + fileName + ".zip");
			}
		}
	}

	/**
	 * The config path is fixed to watermark/config.json rather than built from fileName. Existing
	 * default rows (isDefault=1) are removed and other rows kept; each parsed category is inserted
	 * as a default unless a row with its id already exists.
	 */
	public void doFirstInitWaterMarkFileCopy(String fileName) {
		if (FileOperationHelper.copyAssetsFileToExternalFile(fileName + ".zip")) {
			try {
				FileOperationHelper.unZipFile(fileName + ".zip");
				String objString = FileOperationHelper.readJsonFile("watermark", "config.json");
				JSONArray jsonArray = new JSONArray(objString);
				ArrayList<WaterMarkConfigInfo.WaterMarkCategoryInfo> waterMarkList = WaterMarkConfigInfo.parseWaterMarkCategoryInfoList(jsonArray);
				WaterMarkConfigInfo.WaterMarkCategoryInfo waterMarkCategoryInfo = null;
				ContentValues contentValues = new ContentValues();
				getVersionCode(this);
				DbService.delete(getApplicationContext(), "watermark_configinfo", "isDefault=1", null);
				// Walks the list backwards, so with three categories index 2 gets the earliest
				// downloadTime and index 0 the latest or an equal one.
				for (int i = waterMarkList.size() - 1; i >= 0; i--) {
					waterMarkCategoryInfo = waterMarkList.get(i);
					contentValues.clear();
					waterMarkCategoryInfo.isDefault = 1;
					waterMarkCategoryInfo.downloadTime = System.currentTimeMillis();
					Log.e("tag", "waterMarkCategoryInfo.downloadTime===" + waterMarkCategoryInfo.downloadTime);
					Cursor cursor = DbService.query(getApplicationContext(), "watermark_configinfo", null, "id=?", new String[] { waterMarkCategoryInfo.id }, null);
					// Inserts only when no row has this id; a non-default row with the same id,
					// kept by the delete above, is left as is.
					if (cursor == null || (cursor != null && !cursor.moveToFirst()))
						WaterMarkConfigInfo.saveWaterMarkCategoryInfo(getApplicationContext(), waterMarkCategoryInfo, contentValues);
					if (cursor != null)
						cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				FileUtils.deleteByPath(MainApplication.getInstance().getExternalFilesDir(null) + "/" + fileName + ".zip");
			}
		}
	}

	public boolean jumpClicked = false;
	DoInitDataTask initDataTask;

	class SwitchFragmentAdapter extends FragmentPagerAdapter {

		public SwitchFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return introPictures.length;
		}

		@Override
		public Fragment getItem(int position) {
			Bundle args = new Bundle();
			args.putInt("position", position);
			args.putBoolean("fromAbout", openedFromAbout);
			return SwitchFragment.newInstance(args);
		}

	}

	/**
	 * Runs the three imports one after another off the main thread, in the order watermark,
	 * collage, text.
	 */
	class DoInitDataTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			doFirstInitWaterMarkFileCopy("watermark");
			doFirstInitCollageFileCopy("collage");
			doFirstInitTextFileCopy("text");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// If jump was already pressed, the dialog is showing and navigation happens here;
			// otherwise a later click finds the task finished.
			if (jumpClicked) {
				Bundle bundle = new Bundle();
				ActivityHelper.startActivity(CircleSwitchActivity.this, MainActivity.class, bundle);
				progressDialog.dismiss();
				finish();
			}
		}
	}

	@Override
	public void doInitData() {
	}

	@Override
	public void doInitSubViews(View view) {
		// The jump button delegates to doOnClick, the same method exposed through
		// CircleSwitchToFragment.
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new SwitchFragmentAdapter(getSupportFragmentManager()));
		pageIndicator = (AutoScrollViewPagerCirclePageIndicator) findViewById(R.id.indicator);
		pageIndicator.setSnap(true);
		pageIndicator.setViewPager(pager);

		jumpButton = (Button) findViewById(R.id.btn_circlesswitch_jump);
		jumpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doOnClick();
			}
		});
	}

	@Override
	public int doGetContentViewId() {
		return R.layout.activity_circle_switch;
	}

	@Override
	public void doOnClick() {
		// Set before the status check so that, if the task is still running, onPostExecute does
		// the navigation.
		jumpClicked = true;
		// Back cannot dismiss the dialog while it waits for the import.
		progressDialog.setCancelable(false);
		// This check and onPostExecute both run on the main thread and cannot interleave: either
		// the task is FINISHED here, or onPostExecute will later see jumpClicked.
		if (initDataTask.getStatus() == AsyncTask.Status.FINISHED) {
			Bundle bundle = new Bundle();
			ActivityHelper.startActivity(CircleSwitchActivity.this, MainActivity.class, bundle);
			finish();
		} else {
			progressDialog.show();

		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
