/*
 * Handles a click on one entry of the tag popup. It closes the popup, then uses the holder's index
 * to open a picker screen for a recommended product, a recommended tag or a location, passing the
 * tag's current text as "editTagName".
 */
package com.dorvalor.camera;

import android.content.Intent;
import android.view.View;

import com.dorvalor.camera.util.ActivityHelper;
import com.dorvalor.camera.view.editor.MyTagView;

class PhotoEditorTestActivity$1
  implements View.OnClickListener
{
  final PhotoEditorTestActivity activity;
  final MyTagView.ViewHolder holder;

  PhotoEditorTestActivity$1(PhotoEditorTestActivity activity, MyTagView.ViewHolder holder)
  {
    this.activity = activity;
    this.holder = holder;
  }

  @Override
  public void onClick(View view)
  {
    // The popup closes before the switch, so even an unknown index leaves it dismissed.
    this.activity.tagPopupWindow.dismiss();
    switch (this.holder.index)
    {
    default:
      return;
    case 0:
      Intent productIntent = new Intent();
      productIntent.setClass(this.activity, PhotoEditorAddTagRecommendProductActivity.class);
      productIntent.putExtra("editTagName", this.holder.textView.getText().toString());
      // Each picker gets its own request code (product 2, tag 1, location 3), so a returned result
      // can be matched to the screen that sent it.
      ActivityHelper.startActivityForResult(this.activity, productIntent, 2);
      return;
    case 1:
      Intent tagIntent = new Intent();
      tagIntent.setClass(this.activity, PhotoEditorAddTagRecommendTagActivity.class);
      tagIntent.putExtra("editTagName", this.holder.textView.getText().toString());
      ActivityHelper.startActivityForResult(this.activity, tagIntent, 1);
      return;
    // Index 2 has no statements and falls out of the switch into the location branch below; every
    // other index has already returned by then.
    case 2:
    }
    Intent locationIntent = new Intent();
    locationIntent.setClass(this.activity, PhotoEditorAddTagLocationActivity.class);
    locationIntent.putExtra("editTagName", this.holder.textView.getText().toString());
    ActivityHelper.startActivityForResult(this.activity, locationIntent, 3);
  }
}
