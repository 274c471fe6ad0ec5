package com.dorvalor.camera.adapter;

import android.widget.TextView;

import com.dorvalor.camera.entity.SquareData;

/**
 * In the first two callbacks, textView is the clicked row's up-count view, so it can be updated in
 * place.
 */
public interface SquareListItemListener {
	/**
	 * 点击广场列表图片项时触发
	 * 
	 * @param data
	 *            广场数据信息
	 */
	void onPicClick(SquareData data, int position, TextView textView);

	/**
	 * 点击图片壁壁上的点赞按钮时
	 * 
	 * @param data
	 *            广场数据信息
	 */
	void onSquareUpClick(SquareData data, int position, TextView textView);

	/**
	 * 点击用户头像（和昵称）时触发
	 * 
	 * @param data
	 *            广场数据信息
	 */
	void onUserIconClick(SquareData data);
}
