/*
 * Feeds a list view with SquareData rows, each showing a picture, an up count, a user icon and a
 * nickname, tinted with the row's background color. getView reuses recycled rows through a
 * PhotoItemHolder stored as the view tag. It sizes the picture area from the item's stored picture
 * dimensions and loads both images through the shared ImageLoader. Clicks on the picture, icon,
 * nickname and up count go to the SquareListItemListener, which setSquareListItemListener must
 * supply before any row is clicked. setData swaps in a new list and refreshes the view.
 */
package com.dorvalor.camera.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvalor.camera.R;
import com.dorvalor.camera.entity.SquareData;
import com.dorvalor.camera.util.BitmapHelper;
import com.dorvalor.camera.util.DisplayHelper;
import com.dorvalor.camera.util.DisplayImageOptionsHelper;

import java.util.ArrayList;

public class SquareListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Starts as an empty list so getCount is zero before setData; setData can make it null, which
	 * getCount also treats as zero rows.
	 */
	private ArrayList<SquareData> data;
	/**
	 * Fetched once in the constructor and reused for every row's user icon.
	 */
	private DisplayImageOptions userIconOptions = null;
	/**
	 * Null until setSquareListItemListener runs; every click handler built in getView calls it
	 * without a null check.
	 */
	SquareListItemListener itemListener = null;

	public SquareListAdapter(Context context) {
		this.context = context;
		this.userIconOptions = DisplayImageOptionsHelper
				.getDefaultUserIconDisplayImageOptions();
		data = new ArrayList<SquareData>();
	}

	@Override
	public int getCount() {
		return data != null ? data.size() : 0;
	}

	public ArrayList<SquareData> getData() {
		return data;
	}

	@Override
	public SquareData getItem(int position) {
		return this.data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so the same id can name a different item after setData.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.e("tag", "position====" + position);
		final PhotoItemHolder holder;
		final SquareData item = data.get(position);
		// Only a fresh inflation looks up the child views; recycled rows get them back from the
		// holder in the tag, so setTag must run before the view is returned.
		if (convertView == null) {
			Log.e("tag", "convertView == null====" + position);
			convertView = LayoutInflater.from(context).inflate(
					R.layout.layout_square_list_item, null);
			holder = new PhotoItemHolder();
			holder.topLine = (RelativeLayout) convertView
					.findViewById(R.id.relative_topline);
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.img_icon);
			holder.upCountView = (TextView) convertView
					.findViewById(R.id.text_square_upnum);
			holder.nickNameView = (TextView) convertView
					.findViewById(R.id.tv_nick_name);
			holder.picView = (ImageView) convertView
					.findViewById(R.id.img_square_pic);
			holder.userInfoBar = (RelativeLayout) convertView
					.findViewById(R.id.user_info_bar);
			convertView.setTag(holder);
		} else {
			holder = (PhotoItemHolder) convertView.getTag();
		}

		// *********************底色图片*************************
		Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		// A 20x20 bitmap filled with the item's background color becomes the placeholder drawable
		// shown in the picture view while the real image loads.
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		// Color.parseColor throws IllegalArgumentException for a string it does not recognise, so
		// backgroundColor must be a valid color string here and on the two later calls.
		paint.setColor(Color.parseColor(item.backgroundColor));
		canvas.drawPaint(paint);

		Drawable drawable = BitmapHelper.bitmapToDrawable(bitmap);

		// *********************底色图片*************************

		int imgWidth = (DisplayHelper.getScreenWidth() - DisplayHelper.dipTopx(24)) / 2;

		// The picture is imgWidth wide, which is half of the screen width minus 24dp, and keeps
		// the item's aspect ratio, capped at two thirds of the screen height. For example, if
		// getScreenWidth returns 1080 and dipTopx(24) returns 72, imgWidth is 504; a 600x800
		// picture gives 504*800/600 = 672, under the 1280 cap of a 1920-pixel-tall screen.
		// Multiplying before dividing keeps integer precision, and picWidth must be nonzero or the
		// division throws.
		LinearLayout.LayoutParams linePar = (LinearLayout.LayoutParams) holder.topLine.getLayoutParams();
		linePar.height = Math.min(imgWidth * item.picHight / item.picWidth, DisplayHelper.getScreenHeight() * 2 / 3);
		holder.topLine.setLayoutParams(linePar);

		// Uses the same width and height formula as topLine, so the picture fills the area
		// reserved above it.
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.picView.getLayoutParams();
		param.width = imgWidth;
		param.height = Math.min(imgWidth * item.picHight / item.picWidth, DisplayHelper.getScreenHeight() * 2 / 3);
		holder.picView.setLayoutParams(param);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.userInfoBar.getLayoutParams();
		// Recomputes the same value as imgWidth, so the info bar is exactly as wide as the
		// picture.
		params.width = (DisplayHelper.getScreenWidth() - DisplayHelper.dipTopx(24)) / 2;
		holder.userInfoBar.setLayoutParams(params);
		
		// Built per row because the placeholder drawable carries each item's own color.
		DisplayImageOptions options = DisplayImageOptionsHelper
				.getDefaultImageOptionsWithDrawable(drawable);
		ImageLoader.getInstance().displayImage(item.pic, holder.picView,
				options);

		// Both branches are needed because a recycled count view may still carry the red
		// background from an earlier item.
		if (item.up) {
			holder.upCountView
					.setBackgroundResource(R.drawable.img_homepage_menu_red);
		} else {
			holder.upCountView
					.setBackgroundResource(R.drawable.img_homepage_menu);
		}
		// Appending an empty string turns upCount into a String, which keeps setText from taking
		// the int overload that reads its argument as a resource id.
		holder.upCountView.setText(item.upCount + "");
		holder.picView.setBackgroundColor(Color.parseColor(item.backgroundColor));
		holder.userInfoBar.setBackgroundColor(Color.parseColor(item.backgroundColor));
		ImageLoader.getInstance().displayImage(item.userPic, holder.iconView,
				userIconOptions);
		holder.nickNameView.setText(item.nickName);
		// Listeners are reattached on every call so a recycled view's handlers capture this row's
		// item and position rather than the previous row's; the count view is passed on so the
		// listener can reach this row's count.
		holder.picView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemListener.onPicClick(item, position, holder.upCountView);
				Log.e("tag", "position=====" + position);
			}
		});
		// The icon and the nickname below both report onUserIconClick with the same item.
		holder.iconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemListener.onUserIconClick(item);
			}
		});
		holder.nickNameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemListener.onUserIconClick(item);
			}
		});
		holder.upCountView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemListener.onSquareUpClick(item, position, holder.upCountView);
			}
		});

		return convertView;
	}

	/**
	 * Keeps the caller's list reference instead of copying it, so later edits to that list appear
	 * after the next notifyDataSetChanged.
	 */
	public void setData(ArrayList<SquareData> data) {
		this.data = data;
		this.notifyDataSetChanged();
	}

	public void setSquareListItemListener(SquareListItemListener listener) {
		this.itemListener = listener;
	}

	/**
	 * Stored as the row's tag so the findViewById lookups happen once per inflated row.
	 */
	static class PhotoItemHolder {
		private RelativeLayout topLine;
		private ImageView iconView;
		TextView upCountView;
		private TextView nickNameView;
		private ImageView picView;
		private RelativeLayout userInfoBar;
	}
}
