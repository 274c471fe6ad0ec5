/*
 * Category bar for watermark scenes. setWaterMarkConfigInfo fills categoryBarLayout with one text
 * label per entry of configInfo.content, and tags each label with its index as a string. A click
 * turns that tag back into an int, reports it to the MenuViewClickListener, and then highlights
 * the label at that index by recoloring every child.
 */
package com.dorvalor.camera.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.fb.util.Log;
import com.dorvalor.camera.R;
import com.dorvalor.camera.entity.WaterMarkConfigInfo;

public class WaterMarkSceneMenuView extends LinearLayout implements View.OnClickListener {

	/**
	 * Receives the generated labels; setTextClickColor casts each of its children to TextView.
	 */
	private LinearLayout categoryBarLayout;
	private Context context;
	private WaterMarkConfigInfo configInfo;
	private int selectedIndex = 0;
	public WaterMarkSceneMenuView (Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	
	private void init() {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.layout_water_mark_scene_menu, this);
		categoryBarLayout = (LinearLayout) findViewById(R.id.scene_menu_bar_ll);
		categoryBarLayout = (LinearLayout) findViewById(R.id.scene_menu_bar_scroll_bar_ll);
	}
	
	/**
	 * The label is inflated with no parent, so its layout params are set here: width wraps the
	 * text and height fills the bar. White text matches the unselected style.
	 */
	public TextView getCategoryTextView(String name) {
		TextView mView = null;
		LayoutInflater inflate = LayoutInflater.from(context);
		View view = inflate.inflate(R.layout.camera_textview, null);
		mView = (TextView) view.findViewById(R.id.textview_camera);
		mView.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT
				)
		);
		mView.setTextColor(context.getResources().getColor(R.color.text_color_white));
		mView.setText(name);
		return mView;
	}
	
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
		default:
			// With no listener registered, clicks do nothing and the highlight does not move.
			if(menuClickListener != null) {
				// A tag of "2" set in setWaterMarkConfigInfo gives index 2.
				int index = Integer.valueOf((String) v.getTag());
				// The listener runs before setSelectedIndex, so getSelectedIndex called inside it
				// still returns the previous selection.
				menuClickListener.onMenuClick(index);
				this.setSelectedIndex(index);
			}
			break;
		}
	}

	
	private MenuViewClickListener menuClickListener;
	public void setMenuViewClickListener(MenuViewClickListener listener) {
		menuClickListener = listener;
	}
		
	
	public interface MenuViewClickListener {
		// 参数是所选模板的在configInfo.content的位置
		public void onMenuClick(int category);
	}
	
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		setTextClickColor(this.selectedIndex);
	}
	
	/**
	 * The child at selectedIndex gets titlebar_bg as its text color on a text_color_title
	 * background; all others get white text on a transparent background. An index outside
	 * 0..count-1, such as -1, leaves every label unselected.
	 */
	public void setTextClickColor(int selectedIndex) {
		int count = categoryBarLayout.getChildCount();
		for(int i=0; i<count; i++) {
			TextView textview = (TextView) categoryBarLayout.getChildAt(i);
			if(i == selectedIndex) {
				int backgroundColor = context.getResources().getColor(R.color.titlebar_bg);
				textview.setBackgroundColor(context.getResources().getColor(R.color.text_color_title));
				textview.setTextColor(backgroundColor);
			} else {
				textview.setTextColor(context.getResources().getColor(R.color.text_color_white));
				textview.setBackgroundColor(context.getResources().getColor(R.color.transparent));
			}
		}
	}
	
	/**
	 * Rebuilds the bar from scratch and leaves it empty for a null config. selectedIndex is kept,
	 * but the new labels show as unselected until setSelectedIndex runs.
	 */
	public void setWaterMarkConfigInfo(WaterMarkConfigInfo configInfo) {
		this.configInfo = configInfo;
		Log.e("tag",(this.configInfo == null) + "==========");
		categoryBarLayout.removeAllViews();
		if(this.configInfo != null) {
			for(int i = 0 ; i< this.configInfo.content.size(); i++) {
				TextView text = getCategoryTextView(this.configInfo.content.get(i).name);
				text.setTag(String.valueOf(i));
				text.setOnClickListener(this);
				categoryBarLayout.addView(text);
			}
		}
	}
}
