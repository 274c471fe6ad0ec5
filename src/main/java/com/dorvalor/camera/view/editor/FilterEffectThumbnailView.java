/*
 * Shows a filter preview thumbnail. onDraw copies the ImageView's bitmap through getRoundBitmap,
 * then stretches the copy over the whole view with a brightness color filter that darkens it while
 * setPhotoSelected(true) is in effect. Without a drawable, normal ImageView drawing runs instead.
 */
package com.dorvalor.camera.view.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FilterEffectThumbnailView extends ImageView {
	private Paint maskPaint;
	private float scale = 1.0f;
	private boolean photoSelected;

	public float cornerRadius = 20.0f;

	public FilterEffectThumbnailView(Context context) {
		super(context);
		photoSelected = false;
		init();
	}

	public FilterEffectThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		photoSelected = false;
		init();
	}

	/**
	 * Builds a matrix that adds the same offset to red, green and blue and leaves alpha alone.
	 * With -80, a channel of 200 becomes 120 and anything under 80 clamps to 0, while 0 leaves the
	 * colors unchanged.
	 */
	private ColorMatrixColorFilter getChangeLight(int brightness) {
		ColorMatrix cMatrix = new ColorMatrix();
		cMatrix.set(new float[] { 1, 0, 0, 0, brightness, 0, 1, 0, 0,
				brightness, 0, 0, 1, 0, brightness, 0, 0, 0, 1, 0 });
		return new ColorMatrixColorFilter(cMatrix);
	}

	/**
	 * Masks the bitmap with an anti-aliased rounded rectangle: the rectangle is painted first,
	 * then SRC_IN keeps bitmap pixels only where it is opaque. Output size is the bitmap size
	 * times scale, so with scale 1 and radius 0, as onDraw passes, the result is a full copy.
	 */
	private Bitmap getRoundBitmap(Bitmap drawableBitmap, int radius) {
		maskPaint.reset();

		Bitmap output = Bitmap.createBitmap(
				(int) (drawableBitmap.getWidth() * scale),
				(int) (drawableBitmap.getHeight() * scale), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Rect rect = new Rect(0, 0, (int) (drawableBitmap.getWidth() * scale),
				(int) (drawableBitmap.getHeight() * scale));
		final RectF rectF = new RectF(rect);

		final Paint paint = new Paint();
		paint.setAntiAlias(true);

		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, radius, radius, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(drawableBitmap, rect, rect, paint);
		paint.setXfermode(null);

		return output;
	}

	public void init() {
		maskPaint = new Paint();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable d = getDrawable();
		if (d != null) {
			// The drawable must be a BitmapDrawable for this cast to succeed.
			Bitmap b = getRoundBitmap(((BitmapDrawable) d).getBitmap(), 0);

			Rect r0 = new Rect(0, 0, b.getWidth(), b.getHeight());
			Rect r1 = new Rect(0, 0, getWidth(), getHeight());

			maskPaint.reset();

			if (photoSelected) {
				maskPaint.setColorFilter(getChangeLight(-80));
			} else {
				maskPaint.setColorFilter(getChangeLight(0));
			}
			canvas.drawBitmap(b, r0, r1, maskPaint);
		} else {
			super.onDraw(canvas); // let the superclass draw the ImageView as
									// normal
		}
	}

	public void setPhotoSelected(boolean photoSelected) {
		this.photoSelected = photoSelected;
		invalidate();
	}

}
