/*
 * Removes a watermark view while the activity still lists it, and hides the watermark editing
 * layout once the last watermark is gone during the mark action.
 */
package com.dorvalor.camera;

import com.dorvalor.camera.view.editor.WaterMarkView;

class PhotoEditorTestActivity$9
  implements WaterMarkView.OnRemoveWaterListener
{
  final PhotoEditorTestActivity activity;

  PhotoEditorTestActivity$9(PhotoEditorTestActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onRemoveClick(WaterMarkView view)
  {
    if (this.activity.waterMarkViews.contains(view))
    {
      this.activity.removeWaterView(view);
      // The size is checked after removal, so 0 means this view was the last one; visibility 4 is
      // INVISIBLE, so the layout keeps its space.
      if ((this.activity.currentEditAction == PhotoEditorTestActivity.EditAction.ACTION_Mark) && (this.activity.waterMarkViews.size() == 0))
        this.activity.editWatermarkLayout.setVisibility(4);
    }
  }
}
