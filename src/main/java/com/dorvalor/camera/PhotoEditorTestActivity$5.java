/*
 * Handles a click on a collage sample. The view's tag is the sample item, and its position in the
 * activity's sample list picks the layout passed to initCollageView.
 */
package com.dorvalor.camera;

import android.view.View;

import com.dorvalor.camera.entity.CollageSampleItem;

class PhotoEditorTestActivity$5
  implements View.OnClickListener
{
  final PhotoEditorTestActivity activity;

  PhotoEditorTestActivity$5(PhotoEditorTestActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View view)
  {
    CollageSampleItem sampleItem = (CollageSampleItem)view.getTag();
    // indexOf returns -1 if the tag is not in the list, and that -1 is passed on unchanged.
    int index = this.activity.collageSampleItems.indexOf(sampleItem);
    this.activity.initCollageView(index);
  }
}
