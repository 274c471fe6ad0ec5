/*
 * Shows the detail screen for one sticker category: its cover, name and description, a list of
 * icons four to a row, a full-screen pager over the same icons, and one button that downloads,
 * updates or deletes the package. doInitData takes the category from the intent and may refresh it
 * from the local watermark_configinfo table. It then sets the button state and starts a
 * CursorLoader that re-reads the category row and sets the state again. The icon list is read from
 * the unpacked config.json when downloadState is 5, or else from a network detail request that
 * handMessage answers; either way it goes through calculateEntryItemCount into the list adapter,
 * while the pager adapter reads iconInfos directly. downloadStatus is the shared state: it picks
 * the button action and whether images load from their URL or from the local package folder, and
 * doInitData uses views that only doInitSubViews assigns.
 */
package com.dorvalor.camera;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.db.WaterMarkCategoryInfoProvider;
import com.dorvalor.camera.download.DownloadService;
import com.dorvalor.camera.entity.WaterMarkConfigInfo;
import com.dorvalor.camera.entity.WaterMarkConfigInfo.WaterMarkCategoryInfo;
import com.dorvalor.camera.entity.WaterMarkConfigInfo.WaterMarkIconInfo;
import com.dorvalor.camera.util.DebugUtil;
import com.dorvalor.camera.util.DisplayImageOptionsHelper;
import com.dorvalor.camera.util.FileOperationHelper;
import com.dorvalor.camera.util.FileUtils;
import com.dorvalor.camera.util.NetType;
import com.dorvalor.camera.util.SharedPreferencesHelper;
import com.dorvalor.camera.util.ToasterHelper;
import com.dorvalor.camera.util.UmengAnalysisHelper;
import com.dorvalor.camera.util.ViewUtils;
import com.dorvalor.camera.util.WaterMarkHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class SourceLibarayWaterMarkDetailActivity extends BaseActivity
                                                    implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
	
	/**
	 * Layout sizes shared with the adapters; this default is replaced in doInitSubViews by values
	 * scaled to the screen width.
	 */
	private static int margin = 20;
	private static int screenWidth;
	private static int iconSize;
	private static int coverHeight;
	private static final String TAG = DebugUtil.makeTag(SourceLibarayWaterMarkDetailActivity.class);
	
	ViewPager viewPager;
	private ImageView backButton;
	private Button downloadButton;
	private ImageView coverImage;
	private TextView descriptionText;
	private TextView nameText;
	private ListView iconList;
	private WaterMarkIconAdapter iconAdapter;
	WaterMarkBigIconAdapter bigIconAdapter;
	private ArrayList<WaterMarkIconInfo> iconInfos = new ArrayList<WaterMarkIconInfo>();
	private ArrayList<EntryItem> entryItems = new ArrayList<SourceLibarayWaterMarkDetailActivity.EntryItem>();
	DisplayImageOptions displayOptions;
	
	//用来记录水印包的下载状态  0：表示下载 1：表示更新 -1：表示正在下载中  2：表示删除状态
	public int downloadStatus = 0;
	private boolean isFromRecommend = false;
	
	WaterMarkCategoryInfo category;
	
	/***Protected Views**/
	protected ProgressBar loadingProgress;
	protected View retryContainer;
	protected View retryButton;
	protected LinearLayout contentLayout;

	@Override
	public int doGetContentViewId() {
		return R.layout.activity_sourcelibaray_watermarkdetail;
	}

	@Override
	public void doInitData() {
		// When opened from the recommendations, or when the passed category has no name, only its
		// id is relied on and the full row is re-read from the database; if no row matches, the
		// intent's object is kept.
		category = (WaterMarkCategoryInfo) getIntent().getSerializableExtra("waterMarkCategoryInfo");
		isFromRecommend = getIntent().getBooleanExtra("isFromRecommend", false);
		if (isFromRecommend || category.name == null) {
			Cursor cursor = DbService.query(getApplicationContext(), 
					"watermark_configinfo", null, "id=?", new String[]{category.id}, null);
			if (null != cursor && cursor.moveToFirst()) {
				category = WaterMarkConfigInfo.parseWaterMarkCategoryInfoCursor(cursor);
			}
			if (null != cursor) {
				cursor.close();
			}
		}
		
		// Button state is set from the intent data first; the loader started next may replace
		// category and set the state again when its cursor arrives.
		judgeWaterMarkCategoryState();
		getSupportLoaderManager().initLoader(0, null, this);
		
	    ImageLoader.getInstance().displayImage(category.pic, coverImage, displayOptions);
	    descriptionText.setText(category.description);
	    nameText.setText(category.name);
	    
	    // With downloadState 5 the icons come from config.json in the package folder, with no
	    // network call, and any parse error leaves the list empty; otherwise the loading view is
	    // shown until the detail request answers.
	    if (category.downloadState == 5) {
	    	String configString = FileOperationHelper.readJsonFile("watermark/sticker_" + category.id, "config.json");
	    	try {
	    		JSONObject json = new JSONObject(configString);
				category.materialList = WaterMarkConfigInfo.parseWaterMarkIconInfoList(json.getJSONArray("materialList"));
				iconInfos.clear();
				// iconInfos now points at the category's own material list, which the pager
				// adapter reads through getCount and instantiateItem.
				iconInfos = category.materialList;
				calculateEntryItemCount(iconInfos);
			} catch (Exception e) {
			}
	    } else {
	    	showLoading();
	    	getNetData();
	    }

		setStatusBarColor(R.color.titlebar_bg);
	}

	@Override
	public void doInitSubViews(View rootView) {
		screenWidth = ViewUtils.getScreenWidth(this);
		// Sizes are scaled from a 720-pixel-wide design, e.g. on a 1080 screen margin is 30,
		// iconSize is (1080 - 90) / 4 = 247 and coverHeight is 435.
		margin = (20 * screenWidth) / 720;
		iconSize = (screenWidth - 3 * margin) / 4;
		coverHeight = (290 * screenWidth) / 720;
		
		displayOptions = DisplayImageOptionsHelper.getRetrySorroySmallDisplayImageOptions();
		loadingProgress = (ProgressBar) rootView.findViewById(R.id.loading);
		retryContainer =  rootView.findViewById(R.id.retry_container);
		retryButton = rootView.findViewById(R.id.retry_btn);
		contentLayout = (LinearLayout) this.findViewById(R.id.line_content);
		
	    backButton = (ImageView) this.findViewById(R.id.back_btn);
	    downloadButton = (Button) this.findViewById(R.id.btn_download);
	    nameText = (TextView) this.findViewById(R.id.txt_watermark_name);
	    coverImage = (ImageView) this.findViewById(R.id.img_watermarkdetail_cover);
	    descriptionText = (TextView) this.findViewById(R.id.txt_watermarkdetail_description);
	    iconList = (ListView) this.findViewById(R.id.list_watermarkdetail);
	    iconAdapter = new WaterMarkIconAdapter();
	    iconList.setAdapter(iconAdapter);
	    
	    viewPager = (ViewPager) this.findViewById(R.id.viewpager_showwatermark);
	    bigIconAdapter = new WaterMarkBigIconAdapter();
	    viewPager.setAdapter(bigIconAdapter);
	    
	    // All three buttons are dispatched by onClick on this activity.
	    addOnClickListener(backButton,downloadButton,retryButton);
	    
	    //设置布局大小
	    LayoutParams params = (LayoutParams) coverImage.getLayoutParams();
	    params.setMargins(margin, margin, margin, margin);
	    params.height = coverHeight;
	    coverImage.setLayoutParams(params);
	    
	    LayoutParams descriptionParams = (LayoutParams) descriptionText.getLayoutParams();
	    descriptionParams.leftMargin = margin;
	    descriptionParams.rightMargin = margin;
	    descriptionText.setLayoutParams(descriptionParams);
	    
	    LayoutParams iconListParams = (LayoutParams) iconList.getLayoutParams();
	    iconListParams.leftMargin = margin;
	    iconListParams.rightMargin = margin;
	    iconListParams.topMargin = margin;
	    iconList.setLayoutParams(iconListParams);
	}

	@Override
	public void onClick(View v) {
		ContentValues values = new ContentValues();
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			break;
		case R.id.btn_download:
			// Status 0 and 1 do the same thing: a download starts only on Wi-Fi or when the
			// non-Wi-Fi download setting is on, and otherwise a toast explains why. Setting -1
			// right away makes later taps only toast until the loader or a delete changes the
			// status.
			switch (downloadStatus) {
			case 0://下载或更新
			{
				if (NetType.isStartWifi(getApplicationContext()) || SharedPreferencesHelper
						.readBooleanValue(activity, "PREFERENC_MMCC_AUTO_DOWNLOAD_SETTING", false)) {
					startDownLoadService();
					downloadStatus = -1;
					downloadButton.setText("正在下载");
				} else {
					ToasterHelper.showShort(activity, "当前网络不在wifi环境,您可以在设置界面允许非WIFI下载."
							, android.R.drawable.ic_dialog_info);
				}
			}
				break;
			case 1://下载或更新
			{
				if (NetType.isStartWifi(getApplicationContext())|| SharedPreferencesHelper
						.readBooleanValue(activity, "PREFERENC_MMCC_AUTO_DOWNLOAD_SETTING", false)) {
					startDownLoadService();
					downloadStatus = -1;
					downloadButton.setText("正在下载");
				} else {
					ToasterHelper.showShort(activity, "当前网络不在wifi环境,您可以在设置界面允许非WIFI下载."
							, android.R.drawable.ic_dialog_info);
				}
			}
				break;
			case -1://正在下载
			{
				ToasterHelper.showShort(this, "正在下载贴纸", android.R.drawable.ic_dialog_info);
			}
				break;
			case 2://删除
			{
				// Deleting records an analytics event, removes the package folder and resets the
				// download columns of the provider row to 0, so the button offers a download
				// again.
				HashMap<String, String> dataHash = new HashMap<String, String>();
				dataHash.put("yqdcc_Footage_deleteStickersNO", category.name);
				UmengAnalysisHelper.onEvent(activity, "yqdcc_Footage_deleteStickersNO", dataHash);
				
				FileUtils.deleteByPath(WaterMarkHelper.getWaterMarkCategoryFilePath(category.id));
				//设置数据库
				values.clear();
				values.put("downloadState", 0);
				values.put("waterMarkCategoryLocalStatus", 0);
				values.put("currentSize", 0);
				getContentResolver().update(WaterMarkCategoryInfoProvider.contentUri, values, "id=?",
						new String[]{String.valueOf(category.id)});
				downloadStatus = 0;
				downloadButton.setText("下 载");
			}
				break;
			};
			break;
		case R.id.retry_btn:
		{
			Log.e("tag", "retry_btn");
			showLoading();
			getNetData();
		}
			break;
		}
	}
	
	/**
	 * Hands the whole serialized category to DownloadService under the add-task action, then
	 * reports the download to the server with request code 16.
	 */
	private void startDownLoadService() {
		HashMap<String, String> dataHash = new HashMap<String, String>();
		dataHash.put("yqdcc_Footage_stickersNO", category.name);
		UmengAnalysisHelper.onEvent(activity, "yqdcc_Footage_stickersNO", dataHash);
		//启动下载服务
		Intent intent = new Intent(this, DownloadService.class);
		intent.setAction("com.dorvalor.camera.add.task");
		Bundle b = new Bundle();
		b.putSerializable("add_task_episode_array", category);
		intent.putExtras(b);
		startService(intent);
		
		countMaterialDownloadTimes();
	}
	
	/**
	 * 根据类型判断水印包的状态
	 */
	private void judgeWaterMarkCategoryState() {
		// waterMarkCategoryLocalStatus picks the button: 0 gives download, or "downloading" while
		// downloadState is 1, 2 or 3, or retry when it is 4; 1 gives update and 2 gives delete.
		switch (category.waterMarkCategoryLocalStatus) {
		case 0://代表从未下载
		{
			if (category.downloadState == 2
					|| category.downloadState == 3
					|| category.downloadState == 1) {
				downloadButton.setText("正在下载");
				downloadStatus = -1;
			} else if (category.downloadState == 4) {
				downloadButton.setText("重 试");
				downloadStatus = 0;
			} else {
				downloadButton.setText("下 载");
				downloadStatus = 0;
			}
		}
			break;
		case 1://代表已下载，但是需要更新
		{
			downloadButton.setText("更 新");
			downloadStatus = 1;
		}
			break;
		case 2://代表已经下载
		{
			downloadButton.setText("删 除");
			downloadStatus = 2;
		}
			break;
		};
	}
	
	private void getNetData() {
		// Request code 13 asks for the category detail; when sendRequest returns false the retry
		// view is shown at once, without waiting for handMessage.
		String path = String.format("sticker/details?id=%1$s", category.id);
        boolean result = sendRequest(0, 13, path);
        if(!result) {
        	showRetry();
        }
	}
	
	/**
	 * 统计水印包的下载次数
	 */
	private void countMaterialDownloadTimes() {
		String path = String.format("sticker/down?id=%1$s", category.id);
		sendRequest(0, 16, path);
	}

	@Override
	public void handMessage(int what, JSONObject jObject) {
		// A null response counts as a failure only for the detail request; a null for code 16
		// reaches the switch and is just logged.
		if (null == jObject && what == 13) {
			ToasterHelper.showShort(this, "网络连接失败，请打开网络设备"
					, android.R.drawable.ic_dialog_info);
			showRetry();
		} else {
			switch (what) {
			case 16:
			{
				Log.e(TAG, String.valueOf(jObject));
			}
				break;
			case 13://获取贴纸详情
			{
				try {
					// On success the category fields are overwritten with the server data, a local
					// row is inserted only if none exists for this id, and the icon rows and
					// header views are rebuilt.
					int success = jObject.getInt("success");
					if (success == 1) {
						showContent();
						JSONObject data = jObject.getJSONObject("data");
						category.id = data.getString("id");
						category.name = data.getString("name");
						category.version = data.optInt("version");
						category.count = data.optInt("count");
						category.pic = data.getString("pic");
						category.picSmall = data.getString("picSmall");
						category.description = data.getString("description");
						category.downloadedSize = data.optInt("size");
						category.downloadLink = data.getString("link");
						category.updateTime = data.optLong("updateTime");
						Cursor row = DbService.query(getApplicationContext(), "watermark_configinfo", null, "id=?", new String[]{category.id}, null);
						// Only a missing row is inserted; an existing row is left alone, so its
						// saved download state is kept.
						if (row.getCount() == 0) {
							WaterMarkConfigInfo.saveWaterMarkCategoryInfo(getApplicationContext(), category, new ContentValues());
						}
						row.close();
						iconInfos.clear();
						iconInfos = WaterMarkConfigInfo.parseWaterMarkIconInfoList(data.optJSONArray("materialList"));
						calculateEntryItemCount(iconInfos);
						ImageLoader.getInstance().displayImage(category.pic, coverImage, displayOptions);
						descriptionText.setText(category.description);
						nameText.setText(category.name);
					} else {
						showRetry();
					}
				} catch (Exception e) {
				}
			}
				break;
			}
		}
	}
	
	/**
	 * Shows one list row per EntryItem, with up to four icons across.
	 */
	class WaterMarkIconAdapter extends BaseAdapter {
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

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			EntryItem item = (EntryItem) getItem(position);
			if (null == convertView) {
				convertView = LayoutInflater.from(getBaseContext()).
						inflate(R.layout.layout_sb_watermarkiconitem, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.icon1 = (ImageView) convertView.findViewById(R.id.img_watermarkicon_1);
				viewHolder.icon2 = (ImageView) convertView.findViewById(R.id.img_watermarkicon_2);
				viewHolder.icon3 = (ImageView) convertView.findViewById(R.id.img_watermarkicon_3);
				viewHolder.icon4 = (ImageView) convertView.findViewById(R.id.img_watermarkicon_4);
				
				// One LayoutParams object is shared by the first three icons, giving each an
				// iconSize square and a right gap of margin / 3 (10 pixels when margin is 30); the
				// fourth icon has no gap.
				LayoutParams params = (LayoutParams) viewHolder.icon1.getLayoutParams();
				params.height = iconSize;
				params.width = iconSize;
				params.rightMargin = margin / 3;
				viewHolder.icon1.setLayoutParams(params);
				viewHolder.icon2.setLayoutParams(params);
				viewHolder.icon3.setLayoutParams(params);
				
				LayoutParams params2 = (LayoutParams) viewHolder.icon4.getLayoutParams();
				params2.height = iconSize;
				params2.width = iconSize;
				viewHolder.icon4.setLayoutParams(params2);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// 设置图标
			WaterMarkIconInfo ict = item.items.get(0);
			// position * 4 + slot is the icon's index in iconInfos and its pager page; this holds
			// because every row but the last holds exactly four, e.g. row 2, slot 1 is index 9.
			loadImage(position * 4 + 0 , ict, ict.pic, viewHolder.icon1);
			
			// The nested checks reset the visibility of recycled views that last showed a fuller
			// row; INVISIBLE keeps the space so a short last row stays left-aligned.
			if (item.items.size() >= 2) {
				viewHolder.icon2.setVisibility(View.VISIBLE);
				WaterMarkIconInfo ict2 = item.items.get(1);
				loadImage(position * 4 + 1, ict2, ict2.pic, viewHolder.icon2);
				
				if (item.items.size() >= 3) {
					viewHolder.icon3.setVisibility(View.VISIBLE);
					WaterMarkIconInfo ict3 = item.items.get(2);
					loadImage(position * 4 + 2, ict3, ict3.pic, viewHolder.icon3);
					
					if (item.items.size() >= 4) {
						viewHolder.icon4.setVisibility(View.VISIBLE);
						WaterMarkIconInfo ict4 = item.items.get(3);
						loadImage(position * 4 + 3, ict4, ict4.pic, viewHolder.icon4);
					} else {
						viewHolder.icon4.setVisibility(View.INVISIBLE);
					}
				} else {
					viewHolder.icon3.setVisibility(View.INVISIBLE);
					viewHolder.icon4.setVisibility(View.INVISIBLE);
				}
			} else {
				viewHolder.icon2.setVisibility(View.INVISIBLE);
				viewHolder.icon3.setVisibility(View.INVISIBLE);
				viewHolder.icon4.setVisibility(View.INVISIBLE);
			}
			
			// Every row except the first gets a top gap of margin / 3, set both ways because views
			// are recycled.
			if (position != 0 ) {
				convertView.setPadding(0, margin / 3, 0, 0);
			} else {
				convertView.setPadding(0, 0, 0, 0);
			}
			
			return convertView;
		}
		
		/**
		 * Icons that are not stored locally (status 0 or -1) load from their URL; otherwise pic is
		 * taken as a path inside the package folder and loaded as a file URI. Tapping an icon
		 * opens the pager at that icon's page.
		 */
		private void loadImage(final int position, WaterMarkConfigInfo.WaterMarkIconInfo ict, String url, ImageView imageView) {
			if (downloadStatus == 0 || downloadStatus == -1) {
				ImageLoader.getInstance().displayImage(url, imageView, displayOptions);
			} else {
				String filePath = WaterMarkHelper.getWaterMarkCategoryFilePath(category.id) + url;
            	ImageLoader.getInstance().displayImage("file:///"+filePath, imageView, displayOptions);
			}
			
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The adapter is notified before the jump so the pager knows the current icon
					// count.
					bigIconAdapter.notifyDataSetChanged();
					viewPager.setCurrentItem(position, true);
					showContentViewPager();
				}
			});
		}
	}
	
	/**
	 * Groups the icons into rows of up to four, moving i past each icon it takes, e.g. 10 icons
	 * give rows of 4, 4 and 2, and an empty list gives no rows.
	 */
	private void calculateEntryItemCount(ArrayList<WaterMarkIconInfo> infos) {
		entryItems.clear();
		int iconSize = infos.size();
		for (int i = 0; i < iconSize; ++i) {
			EntryItem item = new EntryItem();
			item.items.add(infos.get(i));
			if (i + 1 < iconSize) {
				item.items.add(infos.get(i + 1));
				++i;
			}
			if (i + 1 < iconSize) {
				item.items.add(infos.get(i + 1));
				++i;
			}
			if (i + 1 < iconSize) {
				item.items.add(infos.get(i + 1));
				++i;
			}
			entryItems.add(item);
		}
		iconAdapter.notifyDataSetChanged();
	}
	
	/**
	 * One list row holding one to four icons in display order.
	 */
	class EntryItem {
		public ArrayList<WaterMarkIconInfo> items = new ArrayList<WaterMarkIconInfo>();
	}
	
	static class ViewHolder {
		public ImageView icon1;
		public ImageView icon2;
		public ImageView icon3;
		public ImageView icon4;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		CursorLoader loader = new CursorLoader(this.getApplicationContext(), 
				WaterMarkCategoryInfoProvider.contentUri,
				null, "id=? ", new String[]{category.id}, null);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		// Each cursor with a row replaces category with the stored copy and sets the button again,
		// which can override the status set by a button tap.
		if (null != cursor && cursor.moveToFirst()) {
			category = WaterMarkConfigInfo.parseWaterMarkCategoryInfoCursor(cursor);
			judgeWaterMarkCategoryState();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		
	}
	
	/**
	 * The four show methods switch between loading, retry, content and content-with-pager. Only
	 * the two content methods touch the pager, so loading and retry leave its visibility as it
	 * was.
	 */
	public void showContent() {
		retryContainer.setVisibility(View.GONE);
		loadingProgress.setVisibility(View.GONE);
		contentLayout.setVisibility(View.VISIBLE);
		downloadButton.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.GONE);
	}
	
	public void showContentViewPager() {
		retryContainer.setVisibility(View.GONE);
		loadingProgress.setVisibility(View.GONE);
		contentLayout.setVisibility(View.VISIBLE);
		downloadButton.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.VISIBLE);
	}
	
	public void showLoading() {
		retryContainer.setVisibility(View.GONE);
		loadingProgress.setVisibility(View.VISIBLE);
		contentLayout.setVisibility(View.GONE);
		downloadButton.setVisibility(View.GONE);
	}
	
	/**
	 * Hides the content and the download button and shows the retry view, whose button calls
	 * getNetData again.
	 */
	public void showRetry() {
		retryContainer.setVisibility(View.VISIBLE);
		loadingProgress.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
		downloadButton.setVisibility(View.GONE);
	}
	
	/**
	 * Pages through every icon of iconInfos at full size, one page per icon, in the same order as
	 * the list.
	 */
	class WaterMarkBigIconAdapter extends PagerAdapter {
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return iconInfos.size();
		}

		@Override
		public Object instantiateItem(final ViewGroup container, int position) {
			LayoutInflater inflater = LayoutInflater.from(getBaseContext());
			// The page is inflated with no parent and added to the container by hand, and
			// destroyItem removes it again.
			View convertView = inflater.inflate(R.layout.layout_watermarkdetail, null, false);
			ImageView img = (ImageView) convertView.findViewById(R.id.img_displaybigimage);
			TextView textPage = (TextView) convertView.findViewById(R.id.text_watermarkdetail_page);
			container.addView(convertView);
			// Shows a one-based page label, e.g. the third of ten icons reads "3 / 10".
			textPage.setText((position + 1) + " / " + iconInfos.size());
			
			WaterMarkIconInfo ict = iconInfos.get(position);
			// Same source rule as loadImage: URL when not stored locally, otherwise a file in the
			// package folder.
			if (downloadStatus == 0 || downloadStatus == -1) {
				ImageLoader.getInstance().displayImage(ict.pic, img, displayOptions);
			} else {
				String filePath = WaterMarkHelper.getWaterMarkCategoryFilePath(category.id) + ict.pic;
            	ImageLoader.getInstance().displayImage("file:///"+filePath, img, displayOptions);
			}
			img.setTag(ict);
			img.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the large image hides the pager and goes back to the list.
					showContent();
				}
			});
			
			return convertView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so comparing the two
			// references is enough.
			return view == object;
		}
		
	}
}
