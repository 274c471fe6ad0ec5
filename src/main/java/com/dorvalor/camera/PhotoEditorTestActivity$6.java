/*
 * Handles a click on a text sample: loads the sample's mask image from the text files directory
 * and adds a text watermark built from the sample and that mask.
 */
package com.dorvalor.camera;

import android.graphics.Bitmap;
import android.view.View;

import com.dorvalor.camera.entity.TextSampleItem;
import com.dorvalor.camera.util.BitmapHelper;
import com.dorvalor.camera.util.TextHelper;

class PhotoEditorTestActivity$6
  implements View.OnClickListener
{
  final PhotoEditorTestActivity activity;
  final TextSampleItem sampleItem;

  PhotoEditorTestActivity$6(PhotoEditorTestActivity activity, TextSampleItem sampleItem)
  {
    this.activity = activity;
    this.sampleItem = sampleItem;
  }

  @Override
  public void onClick(View view)
  {
    // The sample's mask_image name is appended directly to the directory path, with no separator
    // inserted between them.
    String path = TextHelper.getTextFilePath() + this.sampleItem.mask_image;
    Bitmap mask = BitmapHelper.getInstance().loadBitmap(path);
    this.activity.addTextWaterMarkView(this.sampleItem, mask);
  }
}
