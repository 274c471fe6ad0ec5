/*
 * OK button of the text dialog for a collage. It writes the typed text into the collage text slot
 * at the captured index, passing the activity's density, then closes the dialog.
 */
package com.dorvalor.camera;

import android.view.View;

class PhotoEditorTestActivity$22
  implements View.OnClickListener
{
  final PhotoEditorTestActivity activity;
  final int index;

  PhotoEditorTestActivity$22(PhotoEditorTestActivity activity, int index)
  {
    this.activity = activity;
    this.index = index;
  }

  @Override
  public void onClick(View view)
  {
    String text = this.activity.textWatermarkEdit.getText().toString();
    this.activity.collageView.setDisplayTextByIndex(this.index, text, this.activity.density);
    this.activity.textWatermarkDialog.dismiss();
  }
}
