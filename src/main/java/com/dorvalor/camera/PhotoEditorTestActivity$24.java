/*
 * Dismiss listener for the text-watermark dialog; it sets the window's soft input mode to 3,
 * SOFT_INPUT_STATE_ALWAYS_HIDDEN, to keep the keyboard hidden.
 */
package com.dorvalor.camera;

import android.content.DialogInterface;

class PhotoEditorTestActivity$24
  implements DialogInterface.OnDismissListener
{
  final PhotoEditorTestActivity activity;

  PhotoEditorTestActivity$24(PhotoEditorTestActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onDismiss(DialogInterface dialog)
  {
    this.activity.textWatermarkDialog.getWindow().setSoftInputMode(3);
  }
}
