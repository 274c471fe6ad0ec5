/*
 * Backs a sticky-header grid of local photos, grouping items by section under day and month
 * headers and letting the user tick up to maxSelectSum photos. Selection lives in selectMap, keyed
 * by position as a string; the constructor and setData rebuild it with every entry false, so a new
 * list clears all ticks. getView sizes each cell to a third of the window width less spacing,
 * loads the file through ImageLoader and restores the checkbox from selectMap. itemClick then
 * attaches a toggle handler that enforces the limit and reports the new count to the
 * OnSelectSumListener, which must be set before the first click. getSelectImgs turns the ticked
 * positions back into file paths.
 */
package com.dorvalor.camera.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.camera.R;
import com.dorvalor.camera.adapter.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.dorvalor.camera.entity.PhotoGridItem;
import com.dorvalor.camera.util.DateUtil;
import com.dorvalor.camera.util.DisplayImageOptionsHelper;
import com.dorvalor.camera.util.StringHelper;
import com.dorvalor.camera.view.collage.GridImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StickyGridAdapter extends BaseAdapter implements
		StickyGridHeadersSimpleAdapter {
	public static class HeaderViewHolder {
		public TextView dayView;
		public TextView monthView;
	}

	public static class ViewHolder {
		public GridImageView gridImage;
		public CheckBox selectBox;
	}

	/**
	 * Must be set through setOnSelectSumListener before any cell is clicked; every accepted toggle
	 * calls it without a null check.
	 */
	OnSelectSumListener selectSumListener;
	/**
	 * Overwritten with each GridImageView's measured size by the listener attached in getView.
	 */
	Point measuredSize = new Point(0, 0);
	Context context;
	DisplayImageOptions noPhotoOptions;
	private List<PhotoGridItem> items;
	private LayoutInflater inflater;
	private GridView gridView;

	private int imgWidth;
	/**
	 * Defaults to four; setImgSum changes it, and only later ticks are checked against the new
	 * value.
	 */
	int maxSelectSum = 4;

	/**
	 * Maps String.valueOf(position) to whether that photo is ticked, with one entry per item; a
	 * position outside 0 to size-1 yields null, and unboxing that throws.
	 */
	HashMap<String, Boolean> selectMap;

	public StickyGridAdapter(Context context, List<PhotoGridItem> items,
			GridView gridView) {
		this.noPhotoOptions = DisplayImageOptionsHelper
				.getDefaultNoPhotoImageOptions();
		this.items = items;
		inflater = LayoutInflater.from(context);
		this.gridView = gridView;
		this.context = context;
		// Runs before any getView, so every position already has a false entry to read.
		initHashMap(items.size());

		WindowManager window = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// The window width is read once here and fixes the cell size for the adapter's lifetime.
		int windowWidth = window.getDefaultDisplay().getWidth();
		countImgWidth(windowWidth);
	}

	private void countImgWidth(int windowWidth) {
		int spaceWidth = (int) context.getResources().getDimension(
				R.dimen.horizontalSpacing);
		// Three columns separated by two spacing gaps: with a 1080-pixel window and a 12-pixel
		// horizontalSpacing, imgWidth is (1080 - 24) / 3 = 352.
		imgWidth = (windowWidth - spaceWidth * 2) / 3;
	}

	private void initHashMap(int length) {
		selectMap = new HashMap<String, Boolean>();
		for (int i = 0; i < length; i++) {
			selectMap.put(String.valueOf(i), false);
		}
	}

	private void itemClick(View v, final CheckBox box, final int position) {
		// Replaces any earlier click handler on a recycled view, so the closure's box and position
		// always belong to the current row.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Unticking is always allowed; ticking is refused with a toast once getSelectSum
				// reaches maxSelectSum, and that early return skips the sum callback. With the
				// default limit of 4, a fifth tick shows the toast and leaves the box clear.
				if (box.isChecked()) {
					box.setChecked(false);
					selectMap.put(String.valueOf(position), false);
				} else {
					if (getSelectSum() >= maxSelectSum) {
						Toast.makeText(context, "最多只能选择" + maxSelectSum + "张",
								Toast.LENGTH_SHORT).show();
						return;
					} else {
						box.setChecked(true);
						selectMap.put(String.valueOf(position), true);
					}
				}
				// Reports the count after the change, recounted from selectMap.
				selectSumListener.getSum(getSelectSum());
			}
		});
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public long getHeaderId(int position) {
		// The section value serves as the header id, so items with equal sections share one
		// header.
		return this.items.get(position).getSection();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.header, parent, false);
			holder.dayView = (TextView) convertView
					.findViewById(R.id.day_tv);
			holder.monthView = (TextView) convertView
					.findViewById(R.id.month_tv);

			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		// Month and day come from parsing the item's time string through DateUtil; a time that
		// StringHelper.isEmpty accepts leaves both text views unchanged, so a recycled header
		// keeps its old text.
		String createdtime = this.items.get(position).getTime();

		if (!StringHelper.isEmpty(createdtime)) {
			int month = DateUtil.getMonth(DateUtil.getDate(createdtime));
			int day = DateUtil.getDay(DateUtil.getDate(createdtime));
			holder.monthView.setText(month + "月");
			holder.dayView.setText(day + "");
		}
		return convertView;
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Walks positions in order, so paths come back in grid order, not in the order they were
	 * ticked; each map value is unboxed, so selectMap needs an entry for every index, as the
	 * constructor and setData create.
	 */
	public ArrayList<String> getSelectImgs() {
		ArrayList<String> links = new ArrayList<String>();
		for (int i = 0; i < items.size(); i++) {
			boolean isSelected = selectMap.get(String.valueOf(i));
			if (isSelected)
				links.add(items.get(i).getPath());
		}
		return links;
	}

	public int getSelectSum() {
		int sum = 0;
		// Counts the true values across the whole map, once per click and once more for the
		// callback.
		for (String key : selectMap.keySet()) {
			sum = selectMap.get(key) ? sum + 1 : sum;
		}
		return sum;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.grid_item, parent, false);
			holder.gridImage = (GridImageView) convertView
					.findViewById(R.id.grid_item);
			holder.selectBox = (CheckBox) convertView
					.findViewById(R.id.img_select_cb);
			ViewGroup.LayoutParams param = holder.gridImage.getLayoutParams();
			param.height = imgWidth;
			param.width = imgWidth;
			holder.gridImage.setLayoutParams(param);

			convertView.setTag(holder);
			holder.gridImage
					.setOnMeasureListener(new GridImageView.OnMeasureListener() {
						@Override
						public void onMeasureSize(int width, int height) {
							measuredSize.set(width, height);
						}
					});
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String imgPath = this.items.get(position).getPath();
		holder.gridImage.setTag(imgPath);
		ImageLoader.getInstance().displayImage("file:///" + imgPath,
				holder.gridImage, noPhotoOptions);

		// Both branches are needed because a recycled checkbox still carries the previous row's
		// state.
		if (selectMap.get(String.valueOf(position))) {
			holder.selectBox.setChecked(true);
		} else {
			holder.selectBox.setChecked(false);
		}
		// The toggle handler goes on the image, so tapping the picture ticks or unticks the box.
		itemClick(holder.gridImage, holder.selectBox, position);
		return convertView;
	}

	/**
	 * Updates grid data and refresh grid items.
	 * 
	 * @param items
	 */
	public void setData(List<PhotoGridItem> items) {
		this.items = items;
		// Rebuilding the map clears every tick and sizes it to the new list; the sum listener is
		// not told about the reset.
		initHashMap(items.size());
		this.notifyDataSetChanged();
	}

	public void setImgSum(int sum) {
		this.maxSelectSum = sum;
	}

	public void setOnSelectSumListener(OnSelectSumListener listener) {
		this.selectSumListener = listener;
	}

	public interface OnSelectSumListener {
		/**
		 * Receives the number of ticked photos after each accepted toggle.
		 */
		public void getSum(int sum);
	}
}
