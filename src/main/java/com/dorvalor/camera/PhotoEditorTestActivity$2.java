/*
 * Handles the delete entry of the tag popup: deletes the tag currently chosen in the tag view,
 * then closes the popup.
 */
package com.dorvalor.camera;

import android.view.View;

import com.dorvalor.camera.view.editor.MyTagView;

class PhotoEditorTestActivity$2
  implements View.OnClickListener
{
  final PhotoEditorTestActivity activity;
  final MyTagView.ViewHolder holder;

  PhotoEditorTestActivity$2(PhotoEditorTestActivity activity, MyTagView.ViewHolder holder)
  {
    this.activity = activity;
    this.holder = holder;
  }

  @Override
  public void onClick(View view)
  {
    // Indexes 0, 1 and 2 all delete the same chosen tag; any other index deletes nothing, but the
    // popup is still closed below.
    switch (this.holder.index)
    {
    default:
      break;
    case 0:
      this.activity.tagView.deleteOneTag(this.activity.tagView.getBeOptionTagIndex());
      break;
    case 1:
      this.activity.tagView.deleteOneTag(this.activity.tagView.getBeOptionTagIndex());
      break;
    case 2:
      this.activity.tagView.deleteOneTag(this.activity.tagView.getBeOptionTagIndex());
      break;
    }
    this.activity.tagPopupWindow.dismiss();
  }
}
