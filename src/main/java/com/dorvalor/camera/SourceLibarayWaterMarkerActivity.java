/*
 * Shows the watermark categories the user can download, two to a row, and keeps the local category
 * table in step with a network list. A CursorLoader reads the local categories from the content
 * provider. After its first result, the screen requests the network list. handMessage parses that
 * reply and compareNetAndLocalCatergoryData inserts, updates or deletes rows. Restarting the
 * loader rebuilds the rows that WaterMarkAdapter draws from entryItems. Clicks on a slot's button
 * start a download through DownloadService or delete the files and reset the row, and clicks on a
 * picture open the detail screen.
 */
package com.dorvalor.camera;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.db.WaterMarkCategoryInfoProvider;
import com.dorvalor.camera.download.DownloadService;
import com.dorvalor.camera.entity.WaterMarkConfigInfo;
import com.dorvalor.camera.entity.WaterMarkConfigInfo.WaterMarkCategoryInfo;
import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.util.DebugUtil;
import com.dorvalor.camera.util.DisplayImageOptionsHelper;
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

/**
 * The activity is its own loader callback and its own click listener, both for the title bar
 * buttons and for every picture and button the adapter binds, so onClick tells them apart by tag
 * and view type.
 */
public class SourceLibarayWaterMarkerActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private static final String TAG = DebugUtil.makeTag(SourceLibarayWaterMarkerActivity.class);

    private ImageView backButton;
    private Button alreadyDownloadButton;

    private ListView listView;
    private WaterMarkAdapter adapter;

    protected ProgressBar loadingProgressBar;
    protected View retryContainer;
    protected View retryButton;

    /**
     * Both lists are replaced by new objects rather than refilled: the network list on each
     * successful reply, and the local list on each non-empty loader result.
     */
    private ArrayList<WaterMarkCategoryInfo> netCategoryList = new ArrayList<WaterMarkCategoryInfo>();
    private ArrayList<WaterMarkCategoryInfo> localCategoryList = new ArrayList<WaterMarkCategoryInfo>();

    /**
     * The rows the adapter shows; each row holds one or two categories in the loader's order.
     */
    private ArrayList<EntryItem> entryItems = new ArrayList<EntryItem>();


    /**
     * These sizes are static, so every instance shares them, and doInitSubViews recomputes them
     * from the current screen width before any row is inflated.
     */
    private static int screenWidth = 0;
    private static int itemWidth = 0;
    private static int itemMargin = 20;

    /**
     * The network request waits for the first loader result so that localCategoryList is filled
     * before the comparison. Later restarts from compareNetAndLocalCatergoryData would otherwise
     * fetch again in a loop.
     */
    private boolean firstLoad = true;


    DisplayImageOptions imageOptions;


    @Override
    public int doGetContentViewId() {
        return R.layout.activity_sourcelibaray_watermark;
    }

    @Override
    public void doInitData() {
        // Loader id 0 is the one restartLoader reuses after the merge, so the same query runs
        // again.
        getSupportLoaderManager().initLoader(0, null, this);
        setStatusBarColor(R.color.titlebar_bg);
    }

    @Override
    public void doInitSubViews(View v) {
        loadingProgressBar = (ProgressBar) v.findViewById(R.id.loading);
        retryContainer = v.findViewById(R.id.retry_container);
        retryButton = v.findViewById(R.id.retry_btn);

        backButton = (ImageView) findViewById(R.id.back_btn);
        alreadyDownloadButton = (Button) findViewById(R.id.btn_alreadydownload);

        listView = (ListView) findViewById(R.id.list_sb_watermark);
        adapter = new WaterMarkAdapter();
        listView.setAdapter(adapter);

        addOnClickListener(backButton, alreadyDownloadButton, retryButton);
        screenWidth = ViewUtils.getScreenWidth(this);
        // The margin scales 15 px to a 720 px wide screen. For a 1080 px screen, 1080*15/720 = 22
        // with integer division, and itemWidth = (1080 - 66) / 2 = 507.
        itemMargin = screenWidth * 15 / 720;
        itemWidth = (screenWidth - itemMargin * 3) / 2;
        imageOptions = DisplayImageOptionsHelper.getRetrySorroyMediumDisplayImageOptions();
    }

    @Override
    public void handMessage(int flag, JSONObject resultJson) {
        super.handMessage(flag, resultJson);
        // Only a null reply to the list request switches to the retry view. A null reply with
        // another flag falls through the switch and does nothing.
        if (resultJson == null && flag == 4) {// 返回数据为null
            Log.e(TAG, "handMessage===null");
            showRetry();
            return;
        }
        switch (flag) {
        // 获取数据接口
            case 4:
                // The list is shown before parsing, so a reply without success == 1 or a parse
                // failure leaves the current local rows on screen unchanged.
                showContent();
                try {
                    int errorCode = -1;
                    // getInt throws if "success" is absent or not a number. The empty catch then
                    // skips the merge silently.
                    errorCode = resultJson.getInt("success");
                    if (errorCode == 1) {// 获取数据成功
                        netCategoryList.clear();
                        netCategoryList = WaterMarkConfigInfo.parseWaterMarkCategoryInfoList(resultJson.optJSONArray("data"));
                        compareNetAndLocalCatergoryData(netCategoryList, localCategoryList);
                    }
                } catch (Exception e) {
                }
                break;
        }
    }

    /**
     * 根据数据分成2个为一行
     * 
     * @param categoryList
     */
    private void calculateEntryItemCount(ArrayList<WaterMarkCategoryInfo> categoryList) {
        // Pairs consecutive categories into rows, stepping i a second time when a partner exists.
        // Five categories give rows [0,1], [2,3], [4], and an empty list gives no rows.
        entryItems.clear();
        int categoryListSize = categoryList.size();
        for (int i = 0; i < categoryListSize; i++) {
            EntryItem item = new EntryItem();
            item.categoryInfos.add(categoryList.get(i));
            if ((i + 1) < categoryListSize) {
                item.categoryInfos.add(categoryList.get(i + 1));
                i++;
            }
            entryItems.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 比较网络和本地数据
     */
    private void compareNetAndLocalCatergoryData(ArrayList<WaterMarkCategoryInfo> netCategoryList, ArrayList<WaterMarkCategoryInfo> localCategoryList) {
        // Matches categories by id with a nested scan, n × m comparisons in all. Each database
        // write goes through WaterMarkConfigInfo, and the loader is then restarted so the screen
        // reflects the table, not these in-memory lists.
        int netCategoryListSize = netCategoryList.size();
        int localCategoryListSize = localCategoryList.size();
        // One ContentValues is reused for every write and cleared at the start of each network
        // entry.
        ContentValues updateCv = new ContentValues();
        WaterMarkCategoryInfo netCategoryInfo = null;
        WaterMarkCategoryInfo localCategoryInfo = null;
        boolean isExsit = false;

        // 将新增的type插入到本地
        for (int i = 0; i < netCategoryListSize; i++) {
            updateCv.clear();
            netCategoryInfo = netCategoryList.get(i);
            isExsit = false;
            for (int j = 0; j < localCategoryListSize; j++) {
                localCategoryInfo = localCategoryList.get(j);
                // When a match is found, the break leaves localCategoryInfo pointing at the
                // matched local entry, which the branches below depend on.
                if (localCategoryInfo.id.equals(netCategoryInfo.id)) {
                    isExsit = true;
                    break;
                }
            }
            if (isExsit) {
                // A version change on a category in download state 5 keeps the local record, marks
                // it with local status 1 (shown as update), and takes the new version and link. In
                // any other state, the network record is written as it stands.
                if (netCategoryInfo.version != localCategoryInfo.version) {
                    if (localCategoryInfo.downloadState == 5) {
                        localCategoryInfo.waterMarkCategoryLocalStatus = 1;
                        localCategoryInfo.version = netCategoryInfo.version;
                        localCategoryInfo.downloadLink = netCategoryInfo.downloadLink;
                        WaterMarkConfigInfo.updateWaterMarkCategoryInfo(getApplicationContext(), localCategoryInfo, updateCv);
                    } else {
                        localCategoryInfo.version = netCategoryInfo.version;
                        WaterMarkConfigInfo.updateWaterMarkCategoryInfo(getApplicationContext(), netCategoryInfo, updateCv);
                    }
                } else {
                    // Same version: only updateTime and the download link are refreshed, so the
                    // local download state and status survive.
                    localCategoryInfo.updateTime = netCategoryInfo.updateTime;
                    localCategoryInfo.downloadLink = netCategoryInfo.downloadLink;
                    WaterMarkConfigInfo.updateWaterMarkCategoryInfo(getApplicationContext(), localCategoryInfo, updateCv);
                }
            } else {
                // An id the local table lacks is inserted from the network record.
                WaterMarkConfigInfo.saveWaterMarkCategoryInfo(getApplicationContext(), netCategoryInfo, updateCv);
            }
        }
        // 删除网络上删除的type
        for (int j = 0; j < localCategoryListSize; j++) {
            localCategoryInfo=localCategoryList.get(j);
            if(localCategoryInfo.downloadState==0){
                isExsit=false;
                for (int i = 0; i < netCategoryListSize; i++) {
                    netCategoryInfo = netCategoryList.get(i);
                    if(localCategoryInfo.id.equals(netCategoryInfo.id)) {
                        isExsit=true;
                        break;
                    }
                }
                if(!isExsit){
                    DbService.delete(getApplicationContext(), "watermark_configinfo", "id=?", new String[] { localCategoryInfo.id });
                }
            }
        }
        // Rereads the provider; onLoadFinished then rebuilds entryItems. firstLoad is already
        // false, so no new request follows.
        getSupportLoaderManager().restartLoader(0, null, this);
    }


    /**
     * The three show methods keep exactly one of the list, the progress bar and the retry
     * container visible.
     */
    public void showContent() {
        retryContainer.setVisibility(View.GONE);
        loadingProgressBar.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    public void showLoading() {
        retryContainer.setVisibility(View.GONE);
        loadingProgressBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    public void showRetry() {
        retryContainer.setVisibility(View.VISIBLE);
        loadingProgressBar.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
    }

    // 统计素材下载次数
    private void countMaterialDownloadTimes(String id) {
        // Flag 16 reports a download to the server; its reply is not handled in this class.
        sendRequest(0, 16, String.format("sticker/down?id=%1$s", id));
    }

    /**
     * 获取网络数据的配置文件
     */
    private void getNetData() {
        Log.e(TAG, "getNetData");
        showLoading();
        // sendRequest returning false means the request was not sent, which the toast reports as
        // no network; the retry button calls this method again.
        if (!sendRequest(0, 4, "sticker?columnId=1")) {
            ToasterHelper.showShort(this, "网络连接失败，请打开网络设备", android.R.drawable.ic_dialog_info);
            showRetry();
        }
    }

    @Override
    public void onClick(View v) {
        // Tagged views come from the adapter: a Button acts on the category, and the picture opens
        // its detail screen. The id switch below then handles the title bar and retry buttons.
        Object tag = v.getTag();
        if (tag instanceof WaterMarkCategoryInfo) {
            final WaterMarkCategoryInfo categoryInfo = (WaterMarkCategoryInfo) tag;
            if (v instanceof Button) {
                Log.e(TAG, "点击的是按钮");
                // Local status 0 or 1 starts a download; any other status takes the delete branch.
                // The download state plays no part in this choice.
                if (categoryInfo.waterMarkCategoryLocalStatus == 0 || categoryInfo.waterMarkCategoryLocalStatus == 1) {// 0:下载 1:更新 2:删除
                    // 当前网络不是wifi网络且未允许非wifi下载时，不下载
                    if (!(NetType.isStartWifi(getApplicationContext()) || SharedPreferencesHelper.readBooleanValue(activity, "PREFERENC_MMCC_AUTO_DOWNLOAD_SETTING",false))) {
                        ToasterHelper.showShort(activity, "当前网络不在wifi环境,您可以在设置界面允许非WIFI下载.", android.R.drawable.ic_dialog_info);
                        return;
                    }

                    //友盟统计代码
                    HashMap<String,String> stickerHashMap=new HashMap<String,String>();
                    stickerHashMap.put("yqdcc_Footage_stickersNO",categoryInfo.name);
                    UmengAnalysisHelper.onEvent(activity, "yqdcc_Footage_stickersNO", stickerHashMap);

                    // DownloadService receives the whole category as a Serializable extra under
                    // the add-task action.
                    Intent it = new Intent(this, DownloadService.class);
                    it.setAction("com.dorvalor.camera.add.task");
                    Bundle extras = new Bundle();
                    extras.putSerializable("add_task_episode_array", categoryInfo);
                    it.putExtras(extras);
                    startService(it);

                    // The server count is sent right after the service is started, whether or not
                    // the download later succeeds.
                    countMaterialDownloadTimes(categoryInfo.id);
                } else {
                    //友盟统计代码
                    HashMap<String,String> stickerHashMap=new HashMap<String,String>();
                    stickerHashMap.put("yqdcc_Footage_deleteStickersNO",categoryInfo.name);
                    UmengAnalysisHelper.onEvent(activity, "yqdcc_Footage_deleteStickersNO", stickerHashMap);

                    ContentValues updataCv = new ContentValues();
                    // The files are removed first, then the provider row is reset to download
                    // state 0, local status 0 and size 0. With those values the button shows
                    // download again, and the entry can be removed on a later merge.
                    FileUtils.deleteByPath(WaterMarkHelper.getWaterMarkCategoryFilePath(categoryInfo.id));
                    updataCv.clear();
                    updataCv.put("downloadState", 0);
                    updataCv.put("waterMarkCategoryLocalStatus", 0);
                    updataCv.put("currentSize", 0);
                    getContentResolver().update(WaterMarkCategoryInfoProvider.contentUri, updataCv, "id=?", new String[] { String.valueOf(categoryInfo.id) });
                }
            } else {
                Intent intent = new Intent();
                intent.putExtra("waterMarkCategoryInfo", categoryInfo);
                intent.setClass(this, SourceLibarayWaterMarkDetailActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        }
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                break;
            case R.id.btn_alreadydownload:
                UmengAnalysisHelper.onEvent(context, "yqdcc_Footage_hasDownload");
                ActivityHelper.startActivity(this, SourceLibarayDownloadedActivity.class);
                break;
            case R.id.retry_btn:
                getNetData();
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Reads all columns of categories whose isDefault is not "1", newest updateTime first.
        // That order decides the pairing into rows.
        CursorLoader loader = new CursorLoader(getApplicationContext(), WaterMarkCategoryInfoProvider.contentUri, null, "isDefault!=? ", new String[] { "1" }, "updateTime desc");
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.e(TAG, "onLoadFinished");
        // A null or empty cursor leaves localCategoryList and the rows as they were, yet the first
        // network request is still sent below.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                localCategoryList.clear();
                localCategoryList = (ArrayList<WaterMarkCategoryInfo>) WaterMarkConfigInfo.parseWaterMarkCategoryInfoCursorList(cursor);
                for (WaterMarkCategoryInfo entity : localCategoryList) {
                    Log.e(TAG, entity.name + "=====" + entity.downloadState);
                }
                calculateEntryItemCount(localCategoryList);
            }
        }
        // The network request is sent once, after the first loader result, whatever that result
        // held.
        if (firstLoad) {
            getNetData();
            firstLoad = false;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Each list row is an EntryItem with a left and an optional right slot. Both slots bind the
     * same way and share this activity as click listener.
     */
    class WaterMarkAdapter extends BaseAdapter {

        /**
         * In download states 1, 2 and 3, the button is hidden and progress is currentSize as a
         * percentage of downloadedSize. For example, 512 of 2048 gives 25. State 4 shows a retry
         * label. Any other state labels the button by local status: 0 download, 1 update, 2
         * delete. The return is -1 while in progress, else the local status.
         */
        private int judgeWaterMarkCategoryState(WaterMarkCategoryInfo entity, Button actionButton, ProgressBar progressBar) {
            int waterMarkDownloadState = -1;
            if (entity.downloadState == 2 || entity.downloadState == 3 || entity.downloadState == 1) {
                actionButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                Log.e(TAG, "entity.currentSize==false=" + entity.name);
                progressBar.setProgress((int) (entity.currentSize * 100.0f / entity.downloadedSize));
                waterMarkDownloadState = -1;
            } else if (entity.downloadState == 4) {
                actionButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                actionButton.setBackgroundResource(R.drawable.img_buttonbg_red);
                actionButton.setText("重 试");
                waterMarkDownloadState = entity.waterMarkCategoryLocalStatus;
            } else {
                actionButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                switch (entity.waterMarkCategoryLocalStatus) {
                    case 0:
                        actionButton.setBackgroundResource(R.drawable.img_buttonbg_red);
                        actionButton.setText("下 载");
                        break;
                    case 1:
                        actionButton.setBackgroundResource(R.drawable.img_buttonbg_green);
                        actionButton.setText("更 新");
                        break;
                    case 2:
                        actionButton.setBackgroundResource(R.drawable.img_buttonbg_black);
                        actionButton.setText("删 除");
                        break;
                }
                waterMarkDownloadState = entity.waterMarkCategoryLocalStatus;
            }
            return waterMarkDownloadState;
        }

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
         * Sizes and margins are applied only when a row is inflated. Recycled rows keep them,
         * because itemWidth and itemMargin do not change while the screen is shown.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final EntryItem item = (EntryItem) getItem(position);
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.layout_sb_watermarkitem, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.lineLayout1 = (LinearLayout) convertView.findViewById(R.id.line_sb_watermark_1);
                viewHolder.picture1 = (ImageView) convertView.findViewById(R.id.img_sb_watermark_1);
                viewHolder.downloadedIcon1 = (ImageView) convertView.findViewById(R.id.img_sbwatermark_downloaded_1);
                viewHolder.nameText1 = (TextView) convertView.findViewById(R.id.txt_sb_watermarkname_1);
                viewHolder.infoText1 = (TextView) convertView.findViewById(R.id.txt_sb_watermarkinfo_1);
                viewHolder.actionButton1 = (Button) convertView.findViewById(R.id.btn_sb_watermark_1);
                viewHolder.progressBar1 = (ProgressBar) convertView.findViewById(R.id.pb_download_1);

                viewHolder.lineLayout2 = (LinearLayout) convertView.findViewById(R.id.line_sb_watermark_2);
                viewHolder.picture2 = (ImageView) convertView.findViewById(R.id.img_sb_watermark_2);
                viewHolder.downloadedIcon2 = (ImageView) convertView.findViewById(R.id.img_sbwatermark_downloaded_2);
                viewHolder.nameText2 = (TextView) convertView.findViewById(R.id.txt_sb_watermarkname_2);
                viewHolder.infoText2 = (TextView) convertView.findViewById(R.id.txt_sb_watermarkinfo_2);
                viewHolder.actionButton2 = (Button) convertView.findViewById(R.id.btn_sb_watermark_2);
                viewHolder.progressBar2 = (ProgressBar) convertView.findViewById(R.id.pb_download_2);

                LinearLayout.LayoutParams lineParams = (LinearLayout.LayoutParams) viewHolder.lineLayout1.getLayoutParams();
                lineParams.width = itemWidth;
                lineParams.rightMargin = itemMargin;
                viewHolder.lineLayout1.setLayoutParams(lineParams);

                RelativeLayout.LayoutParams pictureParams = (RelativeLayout.LayoutParams) viewHolder.picture1.getLayoutParams();
                pictureParams.width = itemWidth;
                pictureParams.height = itemWidth;
                viewHolder.picture1.setLayoutParams(pictureParams);
                // Both pictures share one LayoutParams object, so each becomes an itemWidth
                // square.
                viewHolder.picture2.setLayoutParams(pictureParams);

                LinearLayout.LayoutParams lineParams2 = (LinearLayout.LayoutParams) viewHolder.lineLayout2.getLayoutParams();
                lineParams2.width = itemWidth;
                lineParams2.rightMargin = itemMargin;
                viewHolder.lineLayout2.setLayoutParams(lineParams2);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Every row has at least one category, so index 0 always exists.
            WaterMarkCategoryInfo entity1 = item.categoryInfos.get(0);
            ImageLoader.getInstance().displayImage(entity1.picSmall, viewHolder.picture1, imageOptions);
            viewHolder.nameText1.setText(entity1.name);
            // Sizes over 1024 KiB are shown in MiB, the rest in KiB. 3,145,728 bytes gives 3072 >
            // 1024 and shows "3.0". 1,048,576 gives exactly 1024, not greater, so it shows
            // "1024.0" in KiB.
            if (entity1.downloadedSize / 1024 > 1024) {
                viewHolder.infoText1.setText(getBaseContext().getString(R.string.categoryinfo_countandsize_m, entity1.count, String.format("%.1f", entity1.downloadedSize / (1024 * 1024.0))));
            } else {
                viewHolder.infoText1.setText(getBaseContext().getString(R.string.categoryinfo_countandsize_k, entity1.count, String.format("%.1f", entity1.downloadedSize / 1024.0)));
            }
            // The tag carries the category to onClick. Picture and button share the listener and
            // are told apart by the Button type check.
            viewHolder.picture1.setTag(entity1);
            viewHolder.picture1.setOnClickListener(SourceLibarayWaterMarkerActivity.this);
            viewHolder.actionButton1.setTag(entity1);
            viewHolder.actionButton1.setOnClickListener(SourceLibarayWaterMarkerActivity.this);
            judgeWaterMarkCategoryState(entity1, viewHolder.actionButton1, viewHolder.progressBar1);
            // Only download state 5 shows the downloaded icon, and it is reset here on every bind
            // because rows are recycled.
            if (entity1.downloadState == 5) {
                viewHolder.downloadedIcon1.setVisibility(View.VISIBLE);
            } else {
                viewHolder.downloadedIcon1.setVisibility(View.GONE);
            }

            if (item.categoryInfos.size() > 1) {
                viewHolder.lineLayout2.setVisibility(View.VISIBLE);
                WaterMarkCategoryInfo entity2 = item.categoryInfos.get(1);
                ImageLoader.getInstance().displayImage(entity2.picSmall, viewHolder.picture2, imageOptions);
                viewHolder.nameText2.setText(entity2.name);
                if (entity2.downloadedSize / 1024 > 1024) {
                    viewHolder.infoText2.setText(getBaseContext().getString(R.string.categoryinfo_countandsize_m, entity2.count, String.format("%.1f", entity2.downloadedSize / (1024 * 1024.0))));
                } else {
                    viewHolder.infoText2.setText(getBaseContext().getString(R.string.categoryinfo_countandsize_k, entity2.count, String.format("%.1f", entity2.downloadedSize / 1024.0)));
                }
                viewHolder.picture2.setTag(entity2);
                viewHolder.picture2.setOnClickListener(SourceLibarayWaterMarkerActivity.this);
                viewHolder.actionButton2.setTag(entity2);
                viewHolder.actionButton2.setOnClickListener(SourceLibarayWaterMarkerActivity.this);
                judgeWaterMarkCategoryState(entity2, viewHolder.actionButton2, viewHolder.progressBar2);
                if (entity2.downloadState == 5) {
                    viewHolder.downloadedIcon2.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.downloadedIcon2.setVisibility(View.GONE);
                }
            } else {
                // INVISIBLE rather than GONE keeps the empty right slot's space, so a lone last
                // item stays at column width on the left.
                viewHolder.lineLayout2.setVisibility(View.INVISIBLE);
            }
            // Padding on both sides plus the left slot's right margin make up the three margins
            // subtracted when itemWidth was computed.
            convertView.setPadding(itemMargin, itemMargin, itemMargin, 0);
            return convertView;
        }
    }


    /**
     * One list row: one or two categories, filled only by calculateEntryItemCount.
     */
    class EntryItem {

        public ArrayList<WaterMarkCategoryInfo> categoryInfos = new ArrayList<WaterMarkCategoryInfo>();

    }

    /**
     * Caches the views of both slots so recycled rows skip findViewById. Fields ending in 1 belong
     * to the left slot and those ending in 2 to the right.
     */
    static class ViewHolder {
        public LinearLayout lineLayout1;
        public ImageView picture1;
        public ImageView downloadedIcon1;
        public TextView nameText1;
        public TextView infoText1;
        public Button actionButton1;
        public ProgressBar progressBar1;

        public LinearLayout lineLayout2;
        public ImageView picture2;
        public ImageView downloadedIcon2;
        public TextView nameText2;
        public TextView infoText2;
        public Button actionButton2;
        public ProgressBar progressBar2;

    }


}
