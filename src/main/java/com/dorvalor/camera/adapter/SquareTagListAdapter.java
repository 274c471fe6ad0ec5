/*
 * Feeds a list view with TagEntity rows, each a picture sized to half the screen width with the
 * tag name formatted into a text line below it. getView reuses rows through a PhotoItemHolder kept
 * in the view tag and builds a one-color placeholder from the entity's backgroundColor. It resizes
 * the picture box from the stored picture size and loads the image through the shared ImageLoader.
 * Picture clicks go to the OnTagItemClickListener given to setSquareTagListItemListener, which
 * must be set before any click. setData swaps the list and refreshes.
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
import com.dorvalor.camera.entity.TagEntity;
import com.dorvalor.camera.util.BitmapHelper;
import com.dorvalor.camera.util.DisplayHelper;
import com.dorvalor.camera.util.DisplayImageOptionsHelper;

import java.util.ArrayList;

public class SquareTagListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<TagEntity> data;
	private DisplayImageOptions userIconOptions = null;
	/**
	 * Null until setSquareTagListItemListener runs; the picture click handler calls it without a
	 * null check.
	 */
	OnTagItemClickListener itemListener = null;

	public SquareTagListAdapter(Context context) {
		this.context = context;
		this.userIconOptions = DisplayImageOptionsHelper
				.getDefaultUserIconDisplayImageOptions();
		data = new ArrayList<TagEntity>();
	}

	@Override
	public int getCount() {
		return data != null ? data.size() : 0;
	}

	public ArrayList<TagEntity> getData() {
		return data;
	}

	@Override
	public TagEntity getItem(int position) {
		return this.data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.e("tag", "position====" + position);
		final PhotoItemHolder holder;
		final TagEntity entity = data.get(position);
		// Child views are looked up only when a row is first inflated; recycled rows reuse the
		// holder saved in their tag.
		if (convertView == null) {
			Log.e("tag", "convertView == null====" + position);
			convertView = LayoutInflater.from(context).inflate(
					R.layout.layout_square_taglist_item, null);
			holder = new PhotoItemHolder();
			holder.topLine = (RelativeLayout) convertView
					.findViewById(R.id.relative_topline);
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
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		Log.e("SquareListAdapter", "data.backgroundColor====" + entity.backgroundColor);
		// The color is parsed only when backgroundColor is non-null and longer than six
		// characters; otherwise the paint keeps its default color and the placeholder is filled
		// with that. For example "#FF0000", seven characters, passes, while a null or
		// six-character string is skipped.
		if(entity.backgroundColor != null && entity.backgroundColor.length() >6){
			paint.setColor(Color.parseColor(entity.backgroundColor));
		}
		canvas.drawPaint(paint);

		Drawable drawable = BitmapHelper.bitmapToDrawable(bitmap);

		// *********************底色图片*************************

		int imgWidth = (DisplayHelper.getScreenWidth() - DisplayHelper.dipTopx(24)) / 2;

		// The height keeps the picture's aspect ratio at imgWidth wide, capped at two thirds of
		// the screen height: with imgWidth 504, a 400x300 picture gives 504*300/400 = 378.
		// picWidth must be nonzero or the integer division throws.
		LinearLayout.LayoutParams linePar = (LinearLayout.LayoutParams) holder.topLine.getLayoutParams();
		linePar.height = Math.min(imgWidth * entity.picHight / entity.picWidth, DisplayHelper.getScreenHeight() * 2 / 3);
		holder.topLine.setLayoutParams(linePar);

		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.picView.getLayoutParams();
		param.width = imgWidth;
		param.height = Math.min(imgWidth * entity.picHight / entity.picWidth, DisplayHelper.getScreenHeight() * 2 / 3);
		holder.picView.setLayoutParams(param);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.userInfoBar.getLayoutParams();
		// Same value as imgWidth, so the info bar lines up with the picture.
		params.width = (DisplayHelper.getScreenWidth() - DisplayHelper.dipTopx(24)) / 2;
		holder.userInfoBar.setLayoutParams(params);
		
		// Built per row because each placeholder drawable carries its own entity's color.
		DisplayImageOptions options = DisplayImageOptionsHelper
				.getDefaultImageOptionsWithDrawable(drawable);
		ImageLoader.getInstance().displayImage(entity.pic, holder.picView, options);

		// Reattached on every call so a recycled view reports the entity now shown, not the one it
		// held before.
		holder.picView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemListener.onItemClick(entity);
			}
		});
		
		// These calls are made only for the same backgroundColor strings as the placeholder above.
		if (entity.backgroundColor != null && entity.backgroundColor.length() > 6) {
			// When the check fails these calls are skipped, so a recycled row keeps whatever
			// background its views last had.
			holder.picView.setBackgroundColor(Color.parseColor(entity.backgroundColor));
			holder.userInfoBar.setBackgroundColor(Color.parseColor(entity.backgroundColor));
		}
		// Inserts the entity's name into the text_display_tagname format string resource.
		holder.nickNameView.setText(context.getString(R.string.text_display_tagname, entity.name));
	
		return convertView;
	}

	/**
	 * Keeps the caller's list reference rather than copying it.
	 */
	public void setData(ArrayList<TagEntity> data) {
		this.data = data;
		this.notifyDataSetChanged();
	}

	public void setSquareTagListItemListener(OnTagItemClickListener listener) {
		this.itemListener = listener;
	}

	static class PhotoItemHolder {
		private RelativeLayout topLine;
		private TextView nickNameView;
		private ImageView picView;
		private RelativeLayout userInfoBar;
	}
	
	/**
	 * Receives the TagEntity of the row whose picture was clicked.
	 */
	public static interface OnTagItemClickListener{
		void onItemClick(TagEntity entity);
	}
}
