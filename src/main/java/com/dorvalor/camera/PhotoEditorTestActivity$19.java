/*
 * Receives a finished filter render, shows it, stores it as both the filtered and the edited
 * image, and hides the processing indicator; a null bitmap leaves all of these untouched.
 */
package com.dorvalor.camera;

import android.graphics.Bitmap;

import com.dorvalor.camera.camera.filtereffect.EffectImageTask;

class PhotoEditorTestActivity$19
  implements EffectImageTask.FilterEffectListener
{
  final PhotoEditorTestActivity activity;

  PhotoEditorTestActivity$19(PhotoEditorTestActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void rendered(Bitmap bitmap)
  {
    if (bitmap != null)
    {
      this.activity.photoView.setImageBitmap(bitmap);
      this.activity.filteredBitmap = bitmap;
      this.activity.editedBitmap = bitmap;
      this.activity.showResDownloadToast(false);
    }
  }
}
