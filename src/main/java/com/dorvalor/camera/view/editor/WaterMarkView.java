package com.dorvalor.camera.view.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.dorvalor.camera.R;
import com.dorvalor.camera.eventbus.BasePostEvent;
import com.dorvalor.camera.eventbus.EventBus;

import java.io.Serializable;

/**
 * A sticker on a PasterViewGroup: one bitmap drawn around a centre point (in the parent's
 * coordinates) with a scale, a rotation and an alpha. The view is as big as the rotated bitmap's
 * bounding box plus room for the two corner icons; PasterViewGroup places it around its centre.
 * <p>
 * While in edit state it shows a frame, a remove icon on the top-left corner (calls the
 * OnRemoveWaterListener) and a control icon on the bottom-right corner (drag it to scale and
 * rotate). Dragging the bitmap moves the sticker. Touching a sticker posts event 20 with itself
 * as "selectWaterMarkView" and then puts it in edit state; tapping a sticker that was already in
 * edit state posts event 34 the same way. A touch outside the bitmap is left to the views below
 * and ends the edit (cancelMarkEdit).
 * <p>
 * Edit states (setImageCurrentEditState): 1 move/scale, 2 wipe (touches erase the bitmap,
 * stroke width from setErasePaintStrokeWidth), 3 alpha (the seek bar sets seImageBitmapAlpha),
 * 4 flip (mirrors the bitmap and posts event 35), 6 background paint (the sticker lets every
 * touch through to the picture below).
 */
public abstract class WaterMarkView extends View implements Serializable {
	private static final long serialVersionUID = 1L;

	private Bitmap imageBitmap;
	/** True once imageBitmap is this view's own copy, which wiping may draw on. */
	private boolean ownBitmap = false;
	private boolean cropEnable;

	private final PointF centerPoint = new PointF();
	private boolean centerPlaced = false;
	private float imageScale = 1.0f;
	private float degree = 0;
	private int imageAlpha = 255;

	private boolean editable = true;
	private int imageEditState = 1;
	private int eraseStrokeWidth = 20;

	private Drawable controlDrawable;
	private Drawable removeDrawable;
	private Paint framePaint;
	private Paint imagePaint;
	private Paint erasePaint;

	private OnRemoveWaterListener removeListener;

	// touch
	private static final int TOUCH_NONE = 0, TOUCH_MOVE = 1, TOUCH_CONTROL = 2, TOUCH_REMOVE = 3, TOUCH_ERASE = 4;
	private int touchMode = TOUCH_NONE;
	private boolean wasEditable;
	private boolean moved;
	private float downParentX, downParentY;
	private float lastParentX, lastParentY;
	private float startScale, startDegree, startDistance, startAngle;
	private Path erasePath;
	private float lastBitmapX, lastBitmapY;
	private int touchSlop;

	public interface OnRemoveWaterListener {
		void onRemoveClick(WaterMarkView view);
	}

	public WaterMarkView(Context context, Bitmap bitmap, boolean cropEnable) {
		super(context);
		this.cropEnable = cropEnable;
		this.imageBitmap = bitmap;
		controlDrawable = context.getResources().getDrawable(R.drawable.img_watermark_control);
		removeDrawable = context.getResources().getDrawable(R.drawable.img_watermark_remove);
		framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(Color.WHITE);
		framePaint.setStrokeWidth(2);
		imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		erasePaint.setStyle(Paint.Style.STROKE);
		erasePaint.setStrokeJoin(Paint.Join.ROUND);
		erasePaint.setStrokeCap(Paint.Cap.ROUND);
		erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setBitSizeScale(1.0f);
	}

	/**
	 * Called when the sticker is tapped; the point is in this view's coordinates.
	 */
	abstract void WaterMarkClicked(float eventX, float eventY);

	/**
	 * Sets the scale the bitmap is shown at.
	 */
	protected void setBitSizeScale(float sizeScale) {
		imageScale = sizeScale;
		transformDraw();
	}

	public float getImageScale() {
		return imageScale;
	}

	public void setOnRemoveWaterListener(OnRemoveWaterListener listener) {
		this.removeListener = listener;
	}

	/**
	 * Ends the edit state; called when a touch lands outside the sticker while it is edited.
	 */
	public void cancelMarkEdit() {
		setEditState(false);
	}

	public void setEditState(boolean editable) {
		this.editable = editable;
		invalidate();
	}

	public boolean isEditable() {
		return editable;
	}

	/**
	 * The sticker's centre in its parent's coordinates.
	 */
	public PointF getCenterPoint() {
		return centerPoint;
	}

	/** Width of the rotated, scaled bitmap's bounding box. */
	public int getViewWidth() {
		return Math.round(boundsWidth());
	}

	/** Height of the rotated, scaled bitmap's bounding box. */
	public int getViewHeight() {
		return Math.round(boundsHeight());
	}

	public int getControlDrawableWidth() {
		return controlDrawable.getIntrinsicWidth();
	}

	public int getControlDrawableHeight() {
		return controlDrawable.getIntrinsicHeight();
	}

	/**
	 * Applies the current centre, scale and rotation: the view is measured and placed again and
	 * redrawn.
	 */
	public void transformDraw() {
		requestLayout();
		invalidate();
	}

	/**
	 * Shows a new bitmap in place of the current one; position, scale and rotation stay.
	 */
	public void setImageBitamp(Bitmap bitmap) {
		this.imageBitmap = bitmap;
		this.ownBitmap = false;
		transformDraw();
	}

	/**
	 * Goes back to the given bitmap (for example the one the sticker was made with) at full
	 * opacity, dropping wipes, flips and fading.
	 */
	public void resetImageBitmap(Bitmap bitmap) {
		imageAlpha = 255;
		setImageBitamp(bitmap);
	}

	public void setErasePaintStrokeWidth(int width) {
		this.eraseStrokeWidth = width;
	}

	/**
	 * Fades the sticker: progress 0 (of 100) is opaque, 100 fully transparent.
	 */
	public void seImageBitmapAlpha(int progress) {
		int alpha = 255 - progress * 255 / 100;
		imageAlpha = Math.max(0, Math.min(255, alpha));
		invalidate();
	}

	/**
	 * 1 move/scale, 2 wipe, 3 alpha, 4 flip (done at once, then event 35), 6 background paint.
	 */
	public void setImageCurrentEditState(int state) {
		imageEditState = state;
		if (state == 4) {
			flipImage();
			EventBus.getEventBus().post(new BasePostEvent(35, new Bundle()));
		}
		invalidate();
	}

	private void flipImage() {
		if (imageBitmap == null) {
			return;
		}
		Matrix mirror = new Matrix();
		mirror.postScale(-1, 1);
		imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), mirror, true);
		ownBitmap = false;
	}

	// ---- geometry -------------------------------------------------------------------------

	private float bitmapWidth() {
		return imageBitmap == null ? 0 : imageBitmap.getWidth();
	}

	private float bitmapHeight() {
		return imageBitmap == null ? 0 : imageBitmap.getHeight();
	}

	private float boundsWidth() {
		double rad = Math.toRadians(degree);
		return (float) (Math.abs(bitmapWidth() * Math.cos(rad)) + Math.abs(bitmapHeight() * Math.sin(rad))) * imageScale;
	}

	private float boundsHeight() {
		double rad = Math.toRadians(degree);
		return (float) (Math.abs(bitmapWidth() * Math.sin(rad)) + Math.abs(bitmapHeight() * Math.cos(rad))) * imageScale;
	}

	/**
	 * Bitmap to view coordinates: the bitmap's centre lands on the view's centre.
	 */
	private Matrix imageMatrix() {
		Matrix matrix = new Matrix();
		matrix.postTranslate(-bitmapWidth() / 2, -bitmapHeight() / 2);
		matrix.postScale(imageScale, imageScale);
		matrix.postRotate(degree);
		matrix.postTranslate(getMeasuredWidth() / 2f, getMeasuredHeight() / 2f);
		return matrix;
	}

	/** The four bitmap corners in view coordinates: top-left, top-right, bottom-right, bottom-left. */
	private float[] corners() {
		float[] pts = new float[] { 0, 0, bitmapWidth(), 0, bitmapWidth(), bitmapHeight(), 0, bitmapHeight() };
		imageMatrix().mapPoints(pts);
		return pts;
	}

	/** A view point in bitmap coordinates, or null when it lies outside the bitmap or on its edge. */
	private float[] toBitmap(float x, float y) {
		Matrix inverse = new Matrix();
		if (!imageMatrix().invert(inverse)) {
			return null;
		}
		float[] pt = new float[] { x, y };
		inverse.mapPoints(pt);
		if (pt[0] <= 0 || pt[1] <= 0 || pt[0] >= bitmapWidth() || pt[1] >= bitmapHeight()) {
			return null;
		}
		return pt;
	}

	private boolean hitIcon(Drawable icon, float iconX, float iconY, float x, float y) {
		float halfW = Math.max(icon.getIntrinsicWidth(), touchSlop) / 2f;
		float halfH = Math.max(icon.getIntrinsicHeight(), touchSlop) / 2f;
		return Math.abs(x - iconX) <= halfW && Math.abs(y - iconY) <= halfH;
	}

	/**
	 * Called by PasterViewGroup before it places the sticker: a sticker starts in the middle of
	 * the container.
	 */
	void placeInitialCenter(int parentWidth, int parentHeight) {
		if (!centerPlaced) {
			centerPoint.set(parentWidth / 2f, parentHeight / 2f);
			centerPlaced = true;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = Math.round(boundsWidth()) + getControlDrawableWidth();
		int height = Math.round(boundsHeight()) + getControlDrawableHeight();
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (imageBitmap == null) {
			return;
		}
		imagePaint.setAlpha(imageAlpha);
		canvas.drawBitmap(imageBitmap, imageMatrix(), imagePaint);

		if (editable && imageEditState != 6) {
			float[] pts = corners();
			Path frame = new Path();
			frame.moveTo(pts[0], pts[1]);
			frame.lineTo(pts[2], pts[3]);
			frame.lineTo(pts[4], pts[5]);
			frame.lineTo(pts[6], pts[7]);
			frame.close();
			canvas.drawPath(frame, framePaint);
			drawIcon(canvas, removeDrawable, pts[0], pts[1]);
			drawIcon(canvas, controlDrawable, pts[4], pts[5]);
		}
	}

	private void drawIcon(Canvas canvas, Drawable icon, float x, float y) {
		int halfW = icon.getIntrinsicWidth() / 2;
		int halfH = icon.getIntrinsicHeight() / 2;
		icon.setBounds((int) x - halfW, (int) y - halfH, (int) x + halfW, (int) y + halfH);
		icon.draw(canvas);
	}

	// ---- touch -----------------------------------------------------------------------------

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (imageEditState == 6 || imageBitmap == null) {
			// background paint: the picture below gets the touches
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		float parentX = getLeft() + x;
		float parentY = getTop() + y;

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			float[] pts = corners();
			// The bitmap goes first: the corner icons take only the touches off it, as their boxes
			// can cover the whole of a small sticker.
			float[] bitmapPoint = toBitmap(x, y);
			touchMode = TOUCH_NONE;
			if (editable && bitmapPoint == null && hitIcon(removeDrawable, pts[0], pts[1], x, y)) {
				touchMode = TOUCH_REMOVE;
			} else if (editable && bitmapPoint == null && hitIcon(controlDrawable, pts[4], pts[5], x, y)) {
				touchMode = TOUCH_CONTROL;
				startScale = imageScale;
				startDegree = degree;
				startDistance = distance(parentX, parentY);
				startAngle = angle(parentX, parentY);
			} else {
				if (bitmapPoint == null) {
					if (editable) {
						cancelMarkEdit();
					}
					return false;
				}
				wasEditable = editable;
				select();
				if (imageEditState == 2 && cropEnable) {
					touchMode = TOUCH_ERASE;
					startErase(bitmapPoint);
				} else {
					touchMode = TOUCH_MOVE;
				}
			}
			moved = false;
			downParentX = lastParentX = parentX;
			downParentY = lastParentY = parentY;
			return true;
		}
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(parentX - downParentX) > touchSlop || Math.abs(parentY - downParentY) > touchSlop) {
				moved = true;
			}
			if (touchMode == TOUCH_MOVE) {
				if (!moved) {
					// still a tap: the drag, once it starts, counts from the touch-down point
					return true;
				}
				centerPoint.offset(parentX - lastParentX, parentY - lastParentY);
				centerPlaced = true;
				transformDraw();
			} else if (touchMode == TOUCH_CONTROL) {
				float startLength = startDistance;
				if (startLength > 0) {
					imageScale = Math.max(0.1f, startScale * distance(parentX, parentY) / startLength);
				}
				degree = startDegree + angle(parentX, parentY) - startAngle;
				transformDraw();
			} else if (touchMode == TOUCH_ERASE) {
				continueErase(x, y);
			}
			lastParentX = parentX;
			lastParentY = parentY;
			return true;
		case MotionEvent.ACTION_UP:
			if (touchMode == TOUCH_REMOVE) {
				float[] pts = corners();
				if (hitIcon(removeDrawable, pts[0], pts[1], x, y) && removeListener != null) {
					removeListener.onRemoveClick(this);
				}
			} else if (touchMode == TOUCH_MOVE && !moved) {
				WaterMarkClicked(x, y);
				if (wasEditable) {
					postSelectEvent(34);
				}
			}
			touchMode = TOUCH_NONE;
			erasePath = null;
			return true;
		case MotionEvent.ACTION_CANCEL:
			touchMode = TOUCH_NONE;
			erasePath = null;
			return true;
		default:
			return true;
		}
	}

	/** Posts event 20 (the other stickers leave edit state) and takes the edit state. */
	private void select() {
		postSelectEvent(20);
		setEditState(true);
	}

	private void postSelectEvent(int type) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("selectWaterMarkView", this);
		EventBus.getEventBus().post(new BasePostEvent(type, bundle));
	}

	private float distance(float parentX, float parentY) {
		return (float) Math.hypot(parentX - centerPoint.x, parentY - centerPoint.y);
	}

	private float angle(float parentX, float parentY) {
		return (float) Math.toDegrees(Math.atan2(parentY - centerPoint.y, parentX - centerPoint.x));
	}

	private void startErase(float[] bitmapPoint) {
		// Wipes go to a copy, so the bitmap the sticker was made with stays whole for
		// resetImageBitmap.
		if (!ownBitmap || !imageBitmap.isMutable()) {
			imageBitmap = imageBitmap.copy(Bitmap.Config.ARGB_8888, true);
			ownBitmap = true;
		}
		erasePath = new Path();
		erasePath.moveTo(bitmapPoint[0], bitmapPoint[1]);
		lastBitmapX = bitmapPoint[0];
		lastBitmapY = bitmapPoint[1];
		erasePath.lineTo(bitmapPoint[0] + 0.1f, bitmapPoint[1]);
		drawErase();
	}

	private void continueErase(float x, float y) {
		if (erasePath == null) {
			return;
		}
		Matrix inverse = new Matrix();
		imageMatrix().invert(inverse);
		float[] pt = new float[] { x, y };
		inverse.mapPoints(pt);
		erasePath.quadTo(lastBitmapX, lastBitmapY, (pt[0] + lastBitmapX) / 2, (pt[1] + lastBitmapY) / 2);
		lastBitmapX = pt[0];
		lastBitmapY = pt[1];
		drawErase();
	}

	private void drawErase() {
		// The stroke width is given in screen pixels, so it is divided by the sticker's scale.
		erasePaint.setStrokeWidth(eraseStrokeWidth / Math.max(imageScale, 0.01f));
		new Canvas(imageBitmap).drawPath(erasePath, erasePaint);
		invalidate();
	}
}
