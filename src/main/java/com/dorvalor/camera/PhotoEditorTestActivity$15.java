/*
 * Dialog button that only closes the dialog it was given, leaving the activity open and unchanged.
 */
package com.dorvalor.camera;

import android.app.AlertDialog;
import android.view.View;

class PhotoEditorTestActivity$15
  implements View.OnClickListener
{
  final PhotoEditorTestActivity activity;
  final AlertDialog dialog;

  PhotoEditorTestActivity$15(PhotoEditorTestActivity activity, AlertDialog dialog)
  {
    this.activity = activity;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View view)
  {
    this.dialog.dismiss();
  }
}
