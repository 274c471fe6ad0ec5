/*
 * Confirms leaving the editor: closes the dialog, finishes the activity and plays a slide-right
 * transition.
 */
package com.dorvalor.camera;

import android.app.AlertDialog;
import android.view.View;

class PhotoEditorTestActivity$14
  implements View.OnClickListener
{
  final PhotoEditorTestActivity activity;
  final AlertDialog dialog;

  PhotoEditorTestActivity$14(PhotoEditorTestActivity activity, AlertDialog dialog)
  {
    this.activity = activity;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View view)
  {
    this.dialog.dismiss();
    this.activity.finish();
    // This runs right after finish() so the animation applies to the activity's closing
    // transition.
    this.activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
  }
}
