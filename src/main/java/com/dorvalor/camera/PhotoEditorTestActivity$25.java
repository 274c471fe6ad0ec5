/*
 * OK button of the text-watermark dialog: it copies the typed text onto the activity's current
 * text watermark and closes the dialog.
 */
package com.dorvalor.camera;

import android.view.View;

class PhotoEditorTestActivity$25
  implements View.OnClickListener
{
  final PhotoEditorTestActivity activity;

  PhotoEditorTestActivity$25(PhotoEditorTestActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(View view)
  {
    String text = this.activity.textWatermarkEdit.getText().toString();
    // This requires a current text watermark to be set before the button is clicked.
    this.activity.currentTextWaterMark.setText(text);
    this.activity.textWatermarkDialog.dismiss();
  }
}
