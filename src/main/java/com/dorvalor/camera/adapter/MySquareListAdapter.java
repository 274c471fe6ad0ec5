/*
 * Groups a flat list of SquareData into rows of three and shows each row as three square image
 * cells. setData stores the list, processData packs it into MySquareListItemInfo rows, and
 * notifyDataSetChanged makes the list ask getCount and getView again. getView reuses row views
 * through PhotoItemHolder, sizes cells from the screen width read in the constructor, loads
 * pictures through the shared ImageLoader, and passes taps to the listener given to
 * setSquareListItemClickListener.
 */
package com.dorvalor.camera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.common.message.Log;
import com.dorvalor.camera.R;
import com.dorvalor.camera.entity.SquareData;
import com.dorvalor.camera.util.DisplayHelper;
import com.dorvalor.camera.util.DisplayImageOptionsHelper;

import java.util.ArrayList;

public class MySquareListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<SquareData> squareDataList;
    DisplayImageOptions displayOptions = null;
    /**
     * Static, so all instances share it; each constructor call overwrites it.
     */
    private static int screenWidth;
    private ArrayList<MySquareListItemInfo> itemInfoList;
    /**
     * Also static and recomputed by every constructor; every cell built afterwards uses the latest
     * value.
     */
    private static int cellSize;
    SquarePhotoListItemListener squareListItemListener;

    public MySquareListAdapter(Context context) {
        this.context = context;
        this.displayOptions = DisplayImageOptionsHelper.getRetrySorroyMediumDisplayImageOptions();
        screenWidth = DisplayHelper.getScreenWidth();
        // Three cells fit across the screen once DisplayHelper.dipTopx(10) is taken off; for
        // example a 1080 px screen where that call gives 30 yields (1080 - 30) / 3 = 350 px, and
        // integer division drops any remainder.
        cellSize = (screenWidth - DisplayHelper.dipTopx(10)) / 3;
    }

    @Override
    public int getCount() {
        // itemInfoList stays null until the first setData, so the list shows no rows before then.
        if (itemInfoList != null) {
            Log.e("MySquareActivity", "getCount() -  " + itemInfoList.size());
            return itemInfoList.size();
        }
        return 0;
    }

    @Override
    public MySquareListItemInfo getItem(int position) {
        // The position counts rows of three, not single photos.
        return itemInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PhotoItemHolder holder;
        // Inflation, the view lookups and the cell sizing happen only for a new row view; recycled
        // views keep their holder and size, since cellSize is fixed after construction.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.layout_photo_date_category2_item, null);
            holder = new PhotoItemHolder();
            holder.imageView1 = (ImageView) convertView
                    .findViewById(R.id.photo_list_item1_view);
            holder.checkBox1 = (CheckBox) convertView
                    .findViewById(R.id.img_select_cb_1);
            holder.imageView2 = (ImageView) convertView
                    .findViewById(R.id.photo_list_item2_view);
            holder.checkBox2 = (CheckBox) convertView
                    .findViewById(R.id.img_select_cb_2);
            holder.imageView3 = (ImageView) convertView
                    .findViewById(R.id.photo_list_item3_view);
            holder.checkBox3 = (CheckBox) convertView
                    .findViewById(R.id.img_select_cb_3);
            // One params object, taken from the first image view and cast to
            // RelativeLayout.LayoutParams, is given to all three image views so each becomes
            // cellSize by cellSize.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imageView1
                    .getLayoutParams();

            params.width = cellSize;
            params.height = cellSize;
            holder.imageView1.setLayoutParams(params);
            holder.imageView2.setLayoutParams(params);
            holder.imageView3.setLayoutParams(params);
            convertView.setTag(holder);
        } else {
            holder = (PhotoItemHolder) convertView.getTag();
        }
        final MySquareListItemInfo item = getItem(position);
        // The check boxes are hidden on every bind, recycled or new.
        holder.checkBox1.setVisibility(View.INVISIBLE);
        holder.checkBox2.setVisibility(View.INVISIBLE);
        holder.checkBox3.setVisibility(View.INVISIBLE);

        // Only the last row can have empty slots; an empty slot is made INVISIBLE rather than GONE
        // so it keeps its space and the other cells stay in their columns, and the else branch
        // also clears an image a recycled view showed before.
        if (item.getPhotoInfo1() != null) {
            holder.imageView1.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(item.getPhotoInfo1().pic,
                    holder.imageView1, displayOptions);
            holder.imageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The view's tag carries the SquareData shown in it.
            holder.imageView1.setTag(item.getPhotoInfo1());
            // A new listener is set on each bind so a recycled view reports the item now bound to
            // it; the listener field is read at tap time.
            holder.imageView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    squareListItemListener.onPhotoListItemClick(item.getPhotoInfo1());
                }
            });
        }
        else
        {
            holder.imageView1.setVisibility(View.INVISIBLE);
        }
        if (item.getPhotoInfo2() != null) {
            holder.imageView2.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(item.getPhotoInfo2().pic,
                    holder.imageView2, displayOptions);
            holder.imageView2.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.imageView2.setTag(item.getPhotoInfo2());
            holder.imageView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    squareListItemListener.onPhotoListItemClick(item.getPhotoInfo2());
                }
            });
        }
        else
        {
            holder.imageView2.setVisibility(View.INVISIBLE);
        }
        if (item.getPhotoInfo3() != null) {
            holder.imageView3.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(item.getPhotoInfo3().pic,
                    holder.imageView3, displayOptions);
            holder.imageView3.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.imageView3.setTag(item.getPhotoInfo3());
            holder.imageView3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    squareListItemListener.onPhotoListItemClick(item.getPhotoInfo3());
                }
            });
        }
        else
        {
            holder.imageView3.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Rebuilds itemInfoList from scratch: i % 3 picks the slot and each multiple of three starts a
     * new row. For 7 entries, indices 0-2, 3-5 and 6 give 3 rows, the last with only photoInfo1
     * set; an empty list gives no rows.
     */
    void processData() {
        itemInfoList = new ArrayList<MySquareListItemInfo>();
        MySquareListItemInfo item = null;
        int dataCount = squareDataList.size();
        for (int i = 0; i < dataCount; i++) {
            int indexState = i % 3;
            if (indexState == 0) {
                item = new MySquareListItemInfo();
                itemInfoList.add(item);
            }
            switch (indexState) {
                case 0:
                    item.setPhotoInfo1(squareDataList.get(i));
                    break;
                case 1:
                    item.setPhotoInfo2(squareDataList.get(i));
                    break;
                case 2:
                    item.setPhotoInfo3(squareDataList.get(i));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Caches the three image views and three check boxes of one row view, stored as its tag.
     */
    class PhotoItemHolder {
        public ImageView imageView1;
        public CheckBox checkBox1;
        public ImageView imageView2;
        public CheckBox checkBox2;
        public ImageView imageView3;
        public CheckBox checkBox3;
    }

    /**
     * Rows must be rebuilt before notifyDataSetChanged so that getCount and getView read the new
     * rows.
     */
    public void setData(ArrayList<SquareData> squareDataList) {
        this.squareDataList = squareDataList;
        processData();
        notifyDataSetChanged();
    }

    public void setSquareListItemClickListener(SquarePhotoListItemListener listener)
    {
        this.squareListItemListener = listener;
    }
}
