/*
 * Receives a finished filter render and adds a thumbnail entry for the captured filter name to the
 * activity's filter list.
 */
package com.dorvalor.camera;

import android.graphics.Bitmap;

import com.dorvalor.camera.camera.filtereffect.EffectImageTask;

class PhotoEditorTestActivity$11
  implements EffectImageTask.FilterEffectListener
{
  final PhotoEditorTestActivity activity;
  final String filterName;

  PhotoEditorTestActivity$11(PhotoEditorTestActivity activity, String filterName)
  {
    this.activity = activity;
    this.filterName = filterName;
  }

  @Override
  public void rendered(Bitmap bitmap)
  {
    // A null result is dropped, so that filter gets no thumbnail entry.
    if (bitmap != null)
      this.activity.AddFilterView(this.activity.filterViews, this.filterName, bitmap);
  }
}
