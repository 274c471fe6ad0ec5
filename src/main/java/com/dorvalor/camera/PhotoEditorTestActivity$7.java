/*
 * Runnable that calls updateResourceDownOver on the activity when run.
 */
package com.dorvalor.camera;

class PhotoEditorTestActivity$7
  implements Runnable
{
  final PhotoEditorTestActivity activity;

  PhotoEditorTestActivity$7(PhotoEditorTestActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    this.activity.updateResourceDownOver();
  }
}
