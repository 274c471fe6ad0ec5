/*
 * Removes a watermark view when its remove control is clicked and the activity still lists it,
 * then sets the current watermark to null.
 */
package com.dorvalor.camera;

import com.dorvalor.camera.view.editor.WaterMarkView;

class PhotoEditorTestActivity$17
  implements WaterMarkView.OnRemoveWaterListener
{
  final PhotoEditorTestActivity activity;

  PhotoEditorTestActivity$17(PhotoEditorTestActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onRemoveClick(WaterMarkView view)
  {
    if (this.activity.waterMarkViews.contains(view))
    {
      this.activity.removeWaterView(view);
      // This is skipped when the view was already gone from the list.
      this.activity.currentWaterMark = null;
    }
  }
}
