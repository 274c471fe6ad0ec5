/*
 * Lists the downloaded watermark categories two to a row, and lets the user open or delete each
 * one. A CursorLoader asks the category provider for rows whose downloadState is 5. onLoadFinished
 * parses those rows into categoryInfos, and calculateEntryItemCount pairs them into EntryItems for
 * WaterMarkAdapter. The adapter binds each category to an image and a delete button, tagging both
 * with the category so that onClick can tell which one was tapped. The static sizes set in
 * doInitSubViews must exist before the adapter inflates its first row.
 */
package com.dorvalor.camera;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.camera.db.WaterMarkCategoryInfoProvider;
import com.dorvalor.camera.entity.WaterMarkConfigInfo;
import com.dorvalor.camera.entity.WaterMarkConfigInfo.WaterMarkCategoryInfo;
import com.dorvalor.camera.util.DisplayImageOptionsHelper;
import com.dorvalor.camera.util.FileUtils;
import com.dorvalor.camera.util.UmengAnalysisHelper;
import com.dorvalor.camera.util.ViewUtils;
import com.dorvalor.camera.util.WaterMarkHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class SourceLibarayDownloadedActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, OnClickListener {

	/**
	 * Set by doInitSubViews from the screen width and shared by every row the adapter inflates.
	 */
	private static int screenWidth;
	private static int itemWidth;
	/**
	 * The 20 here is only a starting value, because doInitSubViews overwrites it with a
	 * width-scaled spacing.
	 */
	private static int itemSpacing = 20;
	
	private ArrayList<WaterMarkCategoryInfo> categoryInfos = new ArrayList<WaterMarkCategoryInfo>();
	private ArrayList<EntryItem> entryItems = new ArrayList<EntryItem>();
	
	DisplayImageOptions displayOptions;

	private ListView listView;
	private ImageView backButton;
	
	WaterMarkAdapter adapter;
	
	/**
	 * Pairs consecutive categories into rows: five infos give [0,1], [2,3] and [4]. An empty list
	 * gives no rows. The adapter must already be created, because the method ends by notifying it.
	 */
	private void calculateEntryItemCount(ArrayList<WaterMarkCategoryInfo> infos) {
		entryItems.clear();
		for (int i = 0, size = infos.size(); i < size; i++) {
			EntryItem item = new EntryItem();
			item.categories.add(infos.get(i));
			// Only takes a second category when one remains. The extra i++ skips it so the loop's
			// own increment moves on to the next pair.
			if (i < size  - 1) {
				i++;
				item.categories.add(infos.get(i));
			}
			entryItems.add(item);
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public int doGetContentViewId() {
		return R.layout.activity_sourcelibaray_download;
	}

	@Override
	public void doInitData() {
		// init Loader to load data
		getSupportLoaderManager().initLoader(0, null, this);
		setStatusBarColor(R.color.titlebar_bg);
	}

	@Override
	public void doInitSubViews(View containerView) {
		screenWidth = ViewUtils.getScreenWidth(this);
		// For a 720-pixel-wide screen the spacing is 15, and itemWidth is (720 - 45) / 2 = 337,
		// which leaves room for two items and three gaps.
		itemSpacing = screenWidth * 15 / 720;
		itemWidth = (screenWidth - itemSpacing * 3) / 2;
		
		displayOptions = DisplayImageOptionsHelper.getRetrySorroyMediumDisplayImageOptions();
		
		backButton = (ImageView)findViewById(R.id.back_btn);
		
		listView = (ListView)findViewById(R.id.list_sbwatermark_downloaded);
		adapter = new WaterMarkAdapter();
		listView.setAdapter(adapter);
		
		addOnClickListener(backButton);
	}

	@Override
	public void onClick(View v) {
		// Category views and the back button go through the same listener. The tag check and the
		// id switch below run one after the other, and each acts only on its own kind of view.
		Object data = v.getTag();
		if (data instanceof WaterMarkCategoryInfo) {
			WaterMarkCategoryInfo info = (WaterMarkCategoryInfo)data;
			// Only the delete buttons are Buttons, since the images that share these tags are
			// ImageViews.
			if (v instanceof Button) { //click delete
				// umeng analysis  删除贴图包数量
				HashMap<String, String> umeng_map = new HashMap<String, String>();
				umeng_map.put("yqdcc_Footage_deleteStickersNO", info.name);
				UmengAnalysisHelper.onEvent(activity,
						"yqdcc_Footage_deleteStickersNO",
						umeng_map);
				ContentValues values = new ContentValues();
				// Deletes the category's files on disk, then resets its download columns to 0 for
				// the matching id. After that reset the row no longer matches the loader's
				// downloadState filter.
				String watermarkPath = WaterMarkHelper.getWaterMarkCategoryFilePath(info.id);
				FileUtils.deleteByPath(watermarkPath);
				
				values.clear();
				values.put("downloadState", 0);
				values.put("waterMarkCategoryLocalStatus", 0);
				values.put("currentSize", 0);
				getContentResolver().update(WaterMarkCategoryInfoProvider.contentUri,values, "id=?", new String[]{String.valueOf(info.id)});
			}
			else { //click image
				Intent intent = new Intent();
				intent.putExtra("waterMarkCategoryInfo", info);
				intent.setClass(this, SourceLibarayWaterMarkDetailActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
			}
		}
		
		final int id = v.getId();
		switch (id) {
		case R.id.back_btn:
			finish();
			overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
			break;

		default:
			break;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Selects only the rows whose downloadState equals 5. No sort order is given, so the
		// provider's order is used.
		Loader<Cursor> loader = new CursorLoader(getApplicationContext(),
				WaterMarkCategoryInfoProvider.contentUri, null,
				"downloadState=? ",
				new String[] { String.valueOf(5) }, null);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Emptied first so that a null or empty cursor leaves no rows. The cast assumes that the
		// parser returns an ArrayList.
		categoryInfos.clear();
		if (cursor != null && cursor.moveToFirst()) {
			categoryInfos = (ArrayList<WaterMarkCategoryInfo>)WaterMarkConfigInfo.parseWaterMarkCategoryInfoCursorList(cursor);
		}
		calculateEntryItemCount(categoryInfos);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	/**
	 * Caches both halves of an inflated row, so that recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		public LinearLayout leftLine;
		public ImageView leftImage;
		public TextView leftName;
		public TextView leftInfo;
		public Button leftDeleteButton;

		public LinearLayout rightLine;
		public ImageView rightImage;
		public TextView rightName;
		public TextView rightInfo;
		public Button rightDeleteButton;
	}
	
	
	class WaterMarkAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return entryItems.size();
		}

		@Override
		public Object getItem(int position) {
			return entryItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each row always has a left category and has a right one only when its EntryItem holds
		 * two.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EntryItem item = (EntryItem)getItem(position);
			
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.layout_sb_watermarkdownloaditem,parent,false);
				
				holder = new ViewHolder();
				holder.leftLine = (LinearLayout)convertView.findViewById(R.id.line_sb_watermark_1);
				holder.leftImage = (ImageView)convertView.findViewById(R.id.img_sb_watermark_1);
				holder.leftName = (TextView)convertView.findViewById(R.id.txt_sb_watermarkname_1);
				holder.leftInfo = (TextView)convertView.findViewById(R.id.txt_sb_watermarkinfo_1);
				holder.leftDeleteButton = (Button)convertView.findViewById(R.id.btn_sbwatermark_downloaddelete_1);	
				
				holder.rightLine = (LinearLayout)convertView.findViewById(R.id.line_sb_watermark_2);
				holder.rightImage = (ImageView)convertView.findViewById(R.id.img_sb_watermark_2);
				holder.rightName = (TextView)convertView.findViewById(R.id.txt_sb_watermarkname_2);
				holder.rightInfo = (TextView)convertView.findViewById(R.id.txt_sb_watermarkinfo_2);
				holder.rightDeleteButton = (Button)convertView.findViewById(R.id.btn_sbwatermark_downloaddelete_2);
				
				// Sizing runs only when a row is inflated, and recycled rows keep these params.
				// Both images get the same LayoutParams object, so they share one square size.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.leftLine.getLayoutParams();
				params.width = itemWidth;
				params.rightMargin = itemSpacing;
				holder.leftLine.setLayoutParams(params);
				RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams)holder.leftImage.getLayoutParams();
				imgParams.width = itemWidth;
				imgParams.height = itemWidth;
				holder.leftImage.setLayoutParams(imgParams);
				holder.rightImage.setLayoutParams(imgParams);
				
				params = (LinearLayout.LayoutParams)holder.rightLine.getLayoutParams();
				params.width = itemWidth;
				params.rightMargin = itemSpacing;
				holder.rightLine.setLayoutParams(params);
				
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			WaterMarkCategoryInfo leftInfo = item.categories.get(0);
			ImageLoader.getInstance().displayImage(leftInfo.picSmall, holder.leftImage,displayOptions);
			holder.leftName.setText(leftInfo.name);
			// Sizes above 1024 KB show in megabytes, and smaller ones in kilobytes. 2,097,152
			// bytes gives 2048 and shows "2.0" in the M format, while exactly 1,048,576 gives
			// 1024, which is not above the limit, so it shows "1024.0" in the K format.
			if (leftInfo.downloadedSize/1024 > 1024) {
				holder.leftInfo.setText(getBaseContext().getString(R.string.categoryinfo_countandsize_m, leftInfo.count, String.format("%.1f", leftInfo.downloadedSize/(double)(1024*1024))));
			}
			else {
				holder.leftInfo.setText(getBaseContext().getString(R.string.categoryinfo_countandsize_k, leftInfo.count, String.format("%.1f", leftInfo.downloadedSize/(double)(1024))));				
			}
			
			// The tag and listener are set again on every bind, because a recycled row may have
			// held another category.
			holder.leftImage.setTag(leftInfo);
			holder.leftImage.setOnClickListener(SourceLibarayDownloadedActivity.this);
			holder.leftDeleteButton.setTag(leftInfo);
			holder.leftDeleteButton.setOnClickListener(SourceLibarayDownloadedActivity.this);
			
			if (item.categories.size() > 1) {
				holder.rightLine.setVisibility(View.VISIBLE);
				WaterMarkCategoryInfo rightInfo = item.categories.get(1);
				ImageLoader.getInstance().displayImage(rightInfo.picSmall, holder.rightImage,displayOptions);
				holder.rightName.setText(rightInfo.name);
				if (rightInfo.downloadedSize/1024 > 1024) {
					holder.rightInfo.setText(getBaseContext().getString(R.string.categoryinfo_countandsize_m, rightInfo.count, String.format("%.1f", rightInfo.downloadedSize/(double)(1024*1024))));
				}
				else {
					holder.rightInfo.setText(getBaseContext().getString(R.string.categoryinfo_countandsize_k, rightInfo.count, String.format("%.1f", rightInfo.downloadedSize/(double)(1024))));				
				}
				holder.rightImage.setTag(rightInfo);
				holder.rightImage.setOnClickListener(SourceLibarayDownloadedActivity.this);
				holder.rightDeleteButton.setTag(rightInfo);
				holder.rightDeleteButton.setOnClickListener(SourceLibarayDownloadedActivity.this);
			}
			else {
				// INVISIBLE rather than GONE keeps the right slot's space, so a lone last item
				// stays the same width and position as the others.
				holder.rightLine.setVisibility(View.INVISIBLE);
			}
			
			// No bottom padding, so the top padding of the next row is the only vertical gap
			// between rows.
			convertView.setPadding(itemSpacing, itemSpacing, itemSpacing, 0);
			
			return convertView;
		}
		
	}
	
	/**
	 * Holds one or two categories, in the order calculateEntryItemCount added them.
	 */
	class EntryItem {
		public ArrayList<WaterMarkCategoryInfo> categories = new ArrayList<WaterMarkCategoryInfo>();
	}
	
}
