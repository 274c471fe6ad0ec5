/*
 * Runnable carrying a download progress value; when run, it calls updateResourceDownOver only for
 * exactly 100, and any other value does nothing.
 */
package com.dorvalor.camera;

class PhotoEditorTestActivity$8
  implements Runnable
{
  final PhotoEditorTestActivity activity;
  final int progress;

  PhotoEditorTestActivity$8(PhotoEditorTestActivity activity, int progress)
  {
    this.activity = activity;
    this.progress = progress;
  }

  @Override
  public void run()
  {
    if (this.progress == 100)
      this.activity.updateResourceDownOver();
  }
}
