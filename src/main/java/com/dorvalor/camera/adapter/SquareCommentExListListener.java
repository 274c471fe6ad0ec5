/*
 * Callbacks that SquareCommentEXListAdapter fires for taps and long presses on comment rows, each
 * with the CommentData of the row.
 */
package com.dorvalor.camera.adapter;

import android.view.View;

import com.dorvalor.camera.entity.CommentData;

public interface SquareCommentExListListener {
	
	public void onUserIconClick(CommentData data);
	public boolean onCommentLongClick(View v, CommentData data);
	public void onCommentClick(CommentData data);
	public void onLikeButtonClick(CommentData data, View v);
	public void onClickHasMoreComment(int groupPosition, CommentData data);

}
