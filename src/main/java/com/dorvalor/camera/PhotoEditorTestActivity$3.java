/*
 * Pre-draw listener that fits the photo to its container. The first time the container has a
 * nonzero measured size, it scales the original bitmap to fit inside, keeps the scale in
 * scaleRatio and shows the result. Zero container fields mean the fit is not yet done; once they
 * are set, later passes skip the work.
 */
package com.dorvalor.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;
import android.view.ViewTreeObserver;

class PhotoEditorTestActivity$3
  implements ViewTreeObserver.OnPreDrawListener
{
  final PhotoEditorTestActivity activity;

  PhotoEditorTestActivity$3(PhotoEditorTestActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public boolean onPreDraw()
  {
    // Once the container has been measured, scale the photo to fit inside it
    if ((this.activity.containerWidth == 0) && (this.activity.containerHeight == 0))
    {
      this.activity.containerWidth = this.activity.photoContainer.getMeasuredWidth();
      this.activity.containerHeight = this.activity.photoContainer.getMeasuredHeight();
      // If either side is still unmeasured, both fields go back to 0 so the next pre-draw pass
      // retries instead of keeping half a size.
      if ((this.activity.containerWidth == 0) || (this.activity.containerHeight == 0))
      {
        this.activity.containerWidth = 0;
        this.activity.containerHeight = 0;
        return true;
      }
      float widthScale = (float) this.activity.containerWidth / this.activity.originalBitmap.getWidth();
      float heightScale = (float) this.activity.containerHeight / this.activity.originalBitmap.getHeight();
      // The smaller ratio keeps the whole photo inside the container. For example, a 1080x1440
      // container and a 2000x3000 bitmap give ratios of 0.54 and 0.48, so a scale of 0.48 yields
      // 960x1440.
      float scale = Math.min(widthScale, heightScale);
      this.activity.scaleRatio = scale;
      Matrix matrix = new Matrix();
      matrix.postScale(scale, scale);
      // The original bitmap field is replaced by the scaled copy, so later filter renders start
      // from the fitted size.
      this.activity.originalBitmap = Bitmap.createBitmap(this.activity.originalBitmap, 0, 0, this.activity.originalBitmap.getWidth(), this.activity.originalBitmap.getHeight(), matrix, true);
      this.activity.photoView.setImageBitmap(this.activity.originalBitmap);
      Log.e(this.activity.logTag, widthScale + "==计算比例==" + heightScale + "=======" + scale);
      Log.e(this.activity.logTag, this.activity.originalBitmap.getWidth() + "====" + this.activity.originalBitmap.getHeight());
    }
    // Returning true lets the current draw go ahead on every pass.
    return true;
  }
}
