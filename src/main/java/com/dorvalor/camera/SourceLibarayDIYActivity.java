/*
 * Shows the user's DIY watermark stickers as a grid of four per row and lets them delete chosen
 * ones. doInitData reads the materialList array from the sticker_diy config.json and passes it to
 * CategoryPhotoAdapter, which splits the flat list into DiyOptionItem rows. A long press on any
 * thumbnail toggles multi-select mode through the activity's listener callbacks. In that mode,
 * taps toggle each sticker's isSelectToDelete flag and its membership in selectedItems. The delete
 * button removes matching JSON entries and image files, rewrites config.json and reloads the
 * adapter, whose multiSelectState flag both classes read.
 */
package com.dorvalor.camera;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.camera.adapter.SourceLibarayDiyAdapterListener;
import com.dorvalor.camera.db.DbService;
import com.dorvalor.camera.entity.WaterMarkConfigInfo;
import com.dorvalor.camera.util.DebugUtil;
import com.dorvalor.camera.util.DisplayHelper;
import com.dorvalor.camera.util.DisplayImageOptionsHelper;
import com.dorvalor.camera.util.FileOperationHelper;
import com.dorvalor.camera.util.JsonArrayDeleteHelper;
import com.dorvalor.camera.util.WaterMarkHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for the back and delete buttons and as the adapter's item listener,
 * so all selection state lives here except the mode flag, which the adapter holds.
 */
public class SourceLibarayDIYActivity extends BaseActivity implements View.OnClickListener, SourceLibarayDiyAdapterListener {

    String logTag = DebugUtil.makeTag(SourceLibarayDIYActivity.class);

    private ImageView backButton;
    private Button deleteButton;
    private ListView photoList;
    private WaterMarkConfigInfo.WaterMarkCategoryInfo category;
    CategoryPhotoAdapter photoAdapter;
    /**
     * Stickers currently marked for deletion; every add or remove here is paired with setting or
     * clearing that sticker's isSelectToDelete flag, and doDeleteOption walks this list to decide
     * what to delete.
     */
    private ArrayList<WaterMarkConfigInfo.WaterMarkIconInfo> selectedItems = new ArrayList<WaterMarkConfigInfo.WaterMarkIconInfo>();

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_sourcelibaray_diy;
    }

    @Override
    public void doInitSubViews(View rootview) {

        backButton = (ImageView) findViewById(R.id.back_btn);
        deleteButton = (Button) findViewById(R.id.btn_delete_diy);
        photoList = (ListView) findViewById(R.id.list_diyphotos);
        // photoAdapter must exist before doInitData runs, because doInitData calls setData on it.
        photoAdapter = new CategoryPhotoAdapter(getBaseContext());
        photoAdapter.setItemListener(this);
        photoList.setAdapter(photoAdapter);

        addOnClickListener(backButton, deleteButton);
    }

    @Override
    public void doInitData() {
        // A fresh category object holds the parsed list so doDeleteOption can later replace
        // materialList and hand it back to the adapter.
        category = new WaterMarkConfigInfo.WaterMarkCategoryInfo();
        String jsonStr = FileOperationHelper.readJsonFile("watermark/sticker_diy", "config.json");
        // When the config text is empty, setData is skipped, so the adapter keeps data null and
        // getCount returns 0.
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                // Parse errors are only printed; the adapter still receives whatever materialList
                // holds at that point.
                JSONObject jsonObject = new JSONObject(jsonStr);
                category.materialList = WaterMarkConfigInfo.parseWaterMarkIconInfoList(jsonObject.getJSONArray("materialList"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            photoAdapter.setData(category.materialList);
        }
        setStatusBarColor(R.color.titlebar_bg);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Called after finish so the closing screen uses the slide-out-right animation pair.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                onBackPressed();
                break;
            case R.id.btn_delete_diy:
                doDeleteOption();
                break;
            default:
                break;
        }
    }

    /**
     * DIY素材项点击响应
     */
    @Override
    public void onSBDiyItemClick (WaterMarkConfigInfo.WaterMarkIconInfo info) {
        // Taps change the selection only while multi-select mode is on; in normal mode a tap does
        // nothing.
        if(photoAdapter.getMultiSelectState()){
            //选中->未选中
            if(info.isSelectToDelete){
                info.isSelectToDelete = false;
                selectedItems.remove(info);
            }else{
                //未选中->选中
                info.isSelectToDelete = true;
                selectedItems.add(info);
            }
            // Redraws so the row holding this sticker shows its new checkbox state.
            photoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * DIY素材项长按响应
     */
    @Override
    public void onSDDiyItemLongClick(WaterMarkConfigInfo.WaterMarkIconInfo info) {
        boolean multiSelectState = photoAdapter.getMultiSelectState();
        // Leaving multi-select empties selectedItems and clears the items' isSelectToDelete flags.
        if(multiSelectState){
            //当前是多选状态，change to 非选择状态
            deleteButton.setVisibility(View.GONE);
            for (WaterMarkConfigInfo.WaterMarkIconInfo selected : selectedItems) {
                selected.isSelectToDelete = false;
            }
            selectedItems.clear();
            multiSelectState = false;// 普通状态
        }else{
            deleteButton.setVisibility(View.VISIBLE);
            info.isSelectToDelete = true;
            selectedItems.add(info);
            multiSelectState = true;
        }
        // The setter only stores the flag, so notifyDataSetChanged is needed for getView to show
        // or hide the checkboxes and refresh their checked states.
        photoAdapter.setBtnMultiSelectState(multiSelectState);
        photoAdapter.notifyDataSetChanged();
    }

    /**
     * Removes every selected sticker from the config JSON and from disk. It then always leaves
     * multi-select mode and reloads the adapter, even when nothing was selected or an exception
     * stopped the deletion partway.
     */
    private void doDeleteOption() {
        // 有选中的照片才进行删除操作
        if (selectedItems.size() > 0) {

            String jsonStr = FileOperationHelper.readJsonFile("watermark/sticker_diy", "config.json");
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                JSONArray list = jsonObject.getJSONArray("materialList");
                // Each selected sticker removes at most one JSON entry: the first whose parsed id
                // equals its id. For example, with ids a, b, c and b selected, index 1 is deleted
                // and the array becomes a, c.
                for (WaterMarkConfigInfo.WaterMarkIconInfo iconInfo : selectedItems) {
                    int listLen = list.length();
                    for (int i = 0; i < listLen; i++) {
                        if (WaterMarkConfigInfo.parseWaterMarkIconInfo(list.getJSONObject(i)).id.equals(iconInfo.id)) {
                            // list is replaced by the result of deleteByIndex, so the loop stops
                            // at once rather than keep indexing against the old listLen.
                            list = JsonArrayDeleteHelper.deleteByIndex(list, i);
                            break;
                        }
                    }
                    //删除图片文件
                    String str = WaterMarkHelper.getWaterMarkCategoryFilePath("diy") + iconInfo.pic;
                    // The image is removed for every selected sticker, whether or not a JSON entry
                    // matched. Its path is the diy category folder plus the sticker's pic name.
                    File file = new File(str);
                    file.delete();
                }
                // The whole config object, with materialList swapped for the trimmed array, is
                // written back; opening the stream truncates the existing file first.
                FileOutputStream fileOutputStream = new FileOutputStream(WaterMarkHelper.getWaterMarkFilePath() + "sticker_diy/config.json");
                jsonObject.put("materialList", list);
                fileOutputStream.write(jsonObject.toString().getBytes());
                fileOutputStream.flush();
                fileOutputStream.close();

                // 若没有任何素材则清除数据库中的diy缓存记录
                if (list.length() == 0) {
                    DbService.delete(getApplicationContext(), "watermark_configinfo", "id=?", new String[]{"diy"});
                }

                // The adapter is reloaded from objects parsed out of the trimmed array, so deleted
                // stickers vanish from the grid.
                category.materialList = WaterMarkConfigInfo.parseWaterMarkIconInfoList(list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // These resets run whether or not anything was deleted, returning the screen to normal
        // mode; setData also triggers the redraw.
        deleteButton.setVisibility(View.GONE);
        selectedItems.clear();
        photoAdapter.setBtnMultiSelectState(false);
        photoAdapter.setData(category.materialList);
    }

    /**
     * One grid row: up to four consecutive stickers, built by processItemList.
     */
    class DiyOptionItem {
        public ArrayList<WaterMarkConfigInfo.WaterMarkIconInfo> items = new ArrayList<WaterMarkConfigInfo.WaterMarkIconInfo>();
    }

    /**
     * Adapts a flat sticker list to ListView rows of four. data holds the flat list, optionItems
     * holds the rows, and each getView call fills the four fixed slots of one row.
     */
    class CategoryPhotoAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<WaterMarkConfigInfo.WaterMarkIconInfo> data;
        SourceLibarayDiyAdapterListener itemListener;
        private ArrayList<DiyOptionItem> optionItems = new ArrayList<DiyOptionItem>();
        DisplayImageOptions displayOptions = null;
        private int itemSize;
        private int screenWidth;
        /**
         * True while the grid shows checkboxes; the activity reads it through getMultiSelectState
         * and sets it only through setBtnMultiSelectState.
         */
        private boolean multiSelectState = false;

        public CategoryPhotoAdapter(Context context) {
            this.context = context;

            displayOptions = DisplayImageOptionsHelper
                    .getRetrySorroyMediumDisplayImageOptions();

            screenWidth = DisplayHelper.getScreenWidth();
            // Each thumbnail is a square, a quarter of what is left after 15dp of spacing. On a
            // 1080px-wide screen where dipTopx(15) gives 45, that is (1080 - 45) / 4 = 258px, with
            // integer division dropping the remainder.
            itemSize = (screenWidth - DisplayHelper.dipTopx(15.0F)) / 4;
        }

        @Override
        public int getCount() {
            // The row count is the list size divided by four, rounded up: 9 stickers give 2 + 1 =
            // 3 rows, while 8 give exactly 2. It equals the number of rows processItemList builds,
            // which getItem relies on.
            if (data == null || data.size() == 0)
                return 0;
            else
                return data.size() / 4
                        + (data.size() % 4 == 0 ? 0 : 1);
        }

        @Override
        public DiyOptionItem getItem(int position) {
            // Valid only after processItemList has run for the current data; setData ensures this
            // whenever getCount can be nonzero.
            return optionItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public boolean getMultiSelectState() {
            return multiSelectState;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhotoItemHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.layout_sourcelibaraydiy_item, null);
                holder = new PhotoItemHolder();
                holder.photoView1 = (ImageView) convertView.findViewById(R.id.photo_list_item1_view);
                holder.checkBox1 = (CheckBox) convertView.findViewById(R.id.img_select_cb_1);
                holder.photoView2 = (ImageView) convertView.findViewById(R.id.photo_list_item2_view);
                holder.checkBox2 = (CheckBox) convertView.findViewById(R.id.img_select_cb_2);
                holder.photoView3 = (ImageView) convertView.findViewById(R.id.photo_list_item3_view);
                holder.checkBox3 = (CheckBox) convertView.findViewById(R.id.img_select_cb_3);
                holder.photoView4 = (ImageView) convertView.findViewById(R.id.photo_list_item4_view);
                holder.checkBox4 = (CheckBox) convertView.findViewById(R.id.img_select_cb_4);

                // All four photo views share this single LayoutParams object. They therefore get
                // the same square size, and any later change to it affects every slot.
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) holder.photoView1.getLayoutParams();
                layoutParams.width = itemSize;
                layoutParams.height = itemSize;
                holder.photoView1.setLayoutParams(layoutParams);
                holder.photoView2.setLayoutParams(layoutParams);
                holder.photoView3.setLayoutParams(layoutParams);
                holder.photoView4.setLayoutParams(layoutParams);
                convertView.setTag(holder);
            } else {
                // A recycled row keeps its holder, so the lookups and sizing above run only once
                // per row view.
                holder = (PhotoItemHolder) convertView.getTag();
            }

            // The row is captured as final so the click listeners below reach the right sticker.
            // Listeners are set again on every call because a recycled view still carries the
            // previous row's listeners.
            final DiyOptionItem item = getItem(position);
            /***************************** 第一栏照片 *****************************/
            if (item.items.size() >= 1) {
                // Checkboxes show only in multi-select mode; INVISIBLE rather than GONE keeps the
                // slot's layout space unchanged.
                if (multiSelectState) {
                    //多选状态
                    holder.checkBox1.setVisibility(View.VISIBLE);
                } else {
                    holder.checkBox1.setVisibility(View.INVISIBLE);
                }
                holder.photoView1.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage("file:///"
                        + WaterMarkHelper.getWaterMarkCategoryFilePath("diy")
                        + item.items.get(0).pic, holder.photoView1,
                        displayOptions);
                holder.photoView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.photoView1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemListener.onSBDiyItemClick(item.items.get(0));
                    }

                });
                holder.photoView1.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Log.e("tag","setOnLongClickListener");
                        itemListener.onSDDiyItemLongClick(item.items.get(0));
                        // Consumed, so lifting the finger does not also click (and unselect) the item.
                        return true;
                    }
                });
                // 设置照片项的选中状态
                if(item.items.get(0).isSelectToDelete){
                    // The checked state is always set explicitly, because a recycled row may still
                    // show the checkbox state of another sticker.
                    holder.checkBox1.setChecked(true);
                }else{
                    holder.checkBox1.setChecked(false);
                }
            } else {
                // Slots past the end of a short last row are hidden, for example the last three
                // slots of row 3 when there are 9 stickers.
                holder.photoView1.setVisibility(View.INVISIBLE);
                holder.checkBox1.setVisibility(View.INVISIBLE);
            }

            /***************************** 第二栏照片 *****************************/
            if (item.items.size() >= 2) {
                // The second to fourth slots repeat the first slot's logic with indices 1, 2 and
                // 3.
                if (multiSelectState) {
                    holder.checkBox2.setVisibility(View.VISIBLE);
                } else {
                    holder.checkBox2.setVisibility(View.INVISIBLE);
                }
                holder.photoView2.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage("file:///"
                        + WaterMarkHelper.getWaterMarkCategoryFilePath("diy")
                        + item.items.get(1).pic, holder.photoView2,
                        displayOptions);
                holder.photoView2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.photoView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemListener.onSBDiyItemClick(item.items.get(1));
                    }
                });
                holder.photoView2.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        itemListener.onSDDiyItemLongClick(item.items.get(1));
                        return true;
                    }
                });
                if(item.items.get(1).isSelectToDelete){
                    holder.checkBox2.setChecked(true);
                }else{
                    holder.checkBox2.setChecked(false);
                }
            } else {
                holder.photoView2.setVisibility(View.INVISIBLE);
                holder.checkBox2.setVisibility(View.INVISIBLE);
            }

            /***************************** 第三栏照片 *****************************/
            if (item.items.size() >= 3) {
                if (multiSelectState) {
                    holder.checkBox3.setVisibility(View.VISIBLE);
                } else {
                    holder.checkBox3.setVisibility(View.INVISIBLE);
                }
                holder.photoView3.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage("file:///"
                        + WaterMarkHelper.getWaterMarkCategoryFilePath("diy")
                        + item.items.get(2).pic, holder.photoView3,
                        displayOptions);
                holder.photoView3.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.photoView3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemListener.onSBDiyItemClick(item.items.get(2));
                    }
                });
                holder.photoView3.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        itemListener.onSDDiyItemLongClick(item.items.get(2));
                        return true;
                    }
                });
                if(item.items.get(2).isSelectToDelete){
                    holder.checkBox3.setChecked(true);
                }else{
                    holder.checkBox3.setChecked(false);
                }
            } else {
                holder.photoView3.setVisibility(View.INVISIBLE);
                holder.checkBox3.setVisibility(View.INVISIBLE);
            }

            /***************************** 第四栏照片 *****************************/
            if (item.items.size() >= 4) {
                if (multiSelectState) {
                    holder.checkBox4.setVisibility(View.VISIBLE);
                } else {
                    holder.checkBox4.setVisibility(View.INVISIBLE);
                }
                holder.photoView4.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage("file:///"
                        + WaterMarkHelper.getWaterMarkCategoryFilePath("diy")
                        + item.items.get(3).pic, holder.photoView4,
                        displayOptions);
                holder.photoView4.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.photoView4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemListener.onSBDiyItemClick(item.items.get(3));
                    }
                });
                holder.photoView4.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        itemListener.onSDDiyItemLongClick(item.items.get(3));
                        return true;
                    }
                });
                if(item.items.get(3).isSelectToDelete){
                    holder.checkBox4.setChecked(true);
                }else{
                    holder.checkBox4.setChecked(false);
                }
            } else {
                holder.photoView4.setVisibility(View.INVISIBLE);
                holder.checkBox4.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        /**
         * Caches the four image and checkbox pairs of one row view so recycled rows skip the
         * findViewById lookups.
         */
        class PhotoItemHolder {
            public ImageView photoView1;
            public CheckBox checkBox1;
            public ImageView photoView2;
            public CheckBox checkBox2;
            public ImageView photoView3;
            public CheckBox checkBox3;
            public ImageView photoView4;
            public CheckBox checkBox4;

        }

        /**
         * Rebuilds optionItems from data, with row i taking indices 4i to 4i+3 and stopping at the
         * list end. With 9 stickers, row 0 takes 0 to 3, row 1 takes 4 to 7 and row 2 takes only
         * 8. Index 4i always exists because i stays below the rounded-up row count.
         */
        void processItemList() {
            // Clearing first stops repeated setData calls from appending rows onto the old ones.
            optionItems.clear();
            int listSize = data.size() / 4
                    + (data.size() % 4 == 0 ? 0 : 1);

            for (int i = 0; i < listSize; i++) {
                DiyOptionItem item = new DiyOptionItem();
                item.items.add(data.get(i * 4));
                if (data.size() > i * 4 + 1) {
                    item.items.add(data.get(i * 4 + 1));
                }

                if (data.size() > i * 4 + 2) {
                    item.items.add(data.get(i * 4 + 2));
                }

                if (data.size() > i * 4 + 3) {
                    item.items.add(data.get(i * 4 + 3));
                }
                optionItems.add(item);
            }
        }


        public void setData(ArrayList<WaterMarkConfigInfo.WaterMarkIconInfo> data) {
            this.data = data;
            // With an empty list, optionItems keeps its old rows. getCount then returns 0, so
            // getItem is never asked for any of them.
            if (data.size() > 0)
                processItemList();
            notifyDataSetChanged();
        }

        public void setItemListener(SourceLibarayDiyAdapterListener listener) {
            this.itemListener = listener;
        }

        /**
         * Stores the flag only; callers follow up with notifyDataSetChanged or setData to redraw.
         */
        public void setBtnMultiSelectState(boolean multiSelectState) {
            this.multiSelectState = multiSelectState;
        }
    }
}
