/*
 * Handles a click on a filter thumbnail, whose view tag is the filter id. It logs the id as an
 * analytics event, stores it as the current filter and starts an asynchronous render from the
 * unfiltered original. Meanwhile it marks only the matching thumbnail in the previews list as
 * selected. The render result comes back through the nested callback, which updates the photo and
 * hides the processing indicator.
 */
package com.dorvalor.camera;

import android.view.View;

import com.dorvalor.camera.camera.filtereffect.EffectImageTask;
import com.dorvalor.camera.util.UmengAnalysisHelper;
import com.dorvalor.camera.view.editor.FilterEffectThumbnailView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

class PhotoEditorTestActivity$12
  implements View.OnClickListener
{
  final PhotoEditorTestActivity activity;
  final List previews;

  PhotoEditorTestActivity$12(PhotoEditorTestActivity activity, List previews)
  {
    this.activity = activity;
    this.previews = previews;
  }

  @Override
  public void onClick(View view)
  {
    HashMap<String, String> eventParams = new HashMap<>();
    eventParams.put((String)view.getTag(), (String)view.getTag());
    UmengAnalysisHelper.onEvent(this.activity.activity, "yqdcc_EDIT_filterchoise".toString(), eventParams);
    this.activity.currentFilterId = ((String)view.getTag());
    // The "None" filter hides the strength seek bar (8 is GONE), and any other filter shows it (0
    // is VISIBLE).
    if (this.activity.currentFilterId.equals("None"))
      this.activity.filterSeekBar.setVisibility(8);
    else
      this.activity.filterSeekBar.setVisibility(0);
    // The seek bar restarts at 0 for each newly chosen filter.
    this.activity.filterSeekBar.setProgress(0);
    this.activity.progressText.setText("正在处理图片...");
    this.activity.showResDownloadToast(true);
    // Rendering starts from the original bitmap, not the previously filtered one, so a new filter
    // replaces the last one instead of stacking on it.
    this.activity.editedBitmap = this.activity.originalBitmap;
    new EffectImageTask(this.activity.editedBitmap, this.activity.currentFilterId, 0, new PhotoEditorTestActivity$12$1(this)).execute(new Integer[0]);
    Iterator iterator = this.previews.iterator();
    while (iterator.hasNext())
    {
      View previewView = (View)iterator.next();
      String tag = (String)previewView.getTag();
      FilterEffectThumbnailView thumbnailView = (FilterEffectThumbnailView)previewView.findViewById(R.id.filter_preview);
      // Tags are compared as strings, so only thumbnails whose tag equals the clicked one are
      // selected, and all others are cleared.
      if (((String)previewView.getTag()).equals((String)view.getTag()))
        thumbnailView.setPhotoSelected(true);
      else
        thumbnailView.setPhotoSelected(false);
    }
  }
}
