/*
 * Receives the render of the filter chosen in the filter strip and shows it, storing the bitmap as
 * both the filtered and the edited image.
 */
package com.dorvalor.camera;

import android.graphics.Bitmap;

import com.dorvalor.camera.camera.filtereffect.EffectImageTask;

class PhotoEditorTestActivity$12$1
  implements EffectImageTask.FilterEffectListener
{
  final PhotoEditorTestActivity$12 clickListener;

  PhotoEditorTestActivity$12$1(PhotoEditorTestActivity$12 clickListener)
  {
    this.clickListener = clickListener;
  }

  @Override
  public void rendered(Bitmap bitmap)
  {
    if (bitmap != null)
    {
      this.clickListener.activity.photoView.setImageBitmap(bitmap);
      this.clickListener.activity.filteredBitmap = bitmap;
      this.clickListener.activity.editedBitmap = bitmap;
      // Hides the processing indicator that the click handler showed before starting the render; a
      // null bitmap skips this, so the indicator is not hidden here.
      this.clickListener.activity.showResDownloadToast(false);
    }
  }
}
