/*
 * Forwards a click on one watermark entry to the activity's onWatermarkClicked. It passes the
 * clicked view along with the category and text view that were captured when the listener was
 * built.
 */
package com.dorvalor.camera;

import android.view.View;

import com.dorvalor.camera.entity.WaterMarkConfigInfo;
import com.dorvalor.camera.view.editor.MyTextView;

class PhotoEditorTestActivity$4
  implements View.OnClickListener
{
  final PhotoEditorTestActivity activity;
  final WaterMarkConfigInfo.WaterMarkCategoryInfo category;
  final MyTextView textView;

  PhotoEditorTestActivity$4(PhotoEditorTestActivity activity, WaterMarkConfigInfo.WaterMarkCategoryInfo category, MyTextView textView)
  {
    this.activity = activity;
    this.category = category;
    this.textView = textView;
  }

  @Override
  public void onClick(View view)
  {
    this.activity.onWatermarkClicked(view, this.category, this.textView);
  }
}
