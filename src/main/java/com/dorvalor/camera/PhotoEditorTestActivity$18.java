/*
 * Removes a clicked watermark view through the activity, but only while the activity's list still
 * contains it; otherwise the click is ignored.
 */
package com.dorvalor.camera;

import com.dorvalor.camera.view.editor.WaterMarkView;

class PhotoEditorTestActivity$18
  implements WaterMarkView.OnRemoveWaterListener
{
  final PhotoEditorTestActivity activity;

  PhotoEditorTestActivity$18(PhotoEditorTestActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onRemoveClick(WaterMarkView view)
  {
    if (this.activity.waterMarkViews.contains(view))
      this.activity.removeWaterView(view);
  }
}
