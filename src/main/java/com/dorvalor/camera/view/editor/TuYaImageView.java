/*
 * Lets the user darken pencil strokes onto, or erase transparent strokes from, a copy of the shown
 * bitmap, with undo and redo. setImageBitmap stores the source and empties the stroke lists, and
 * setDisplayWidthAndHeight gives the area used to center it. The first setCurrentEditState with
 * mode 2 or 3 then builds the offscreen bitmap and paint, so these calls must come in that order
 * before touches or setErasePaintStrokeWidth. Each touch stroke becomes a Path drawn straight onto
 * the offscreen canvas and saved with a copy of its paint, and onDraw paints that bitmap over the
 * image outside mode 1. Undo rebuilds the bitmap from the source and replays the kept strokes,
 * while redo draws one stroke back on top.
 */
package com.dorvalor.camera.view.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

public class TuYaImageView extends ImageView {
	/**
	 * Offsets that center the source bitmap in the display area; they are negative when the bitmap
	 * is larger than the area.
	 */
	private int offsetLeft;
	private int offsetTop;

	private int displayWidth;
	private int displayHeight;
	
	private PointF centerPoint;

	private Path strokePath = null;
	private Paint erasePaint = null;

	private Paint bitmapPaint = null;

	private Canvas drawCanvas = null;

	private DrawPath currentPath;

	/**
	 * Strokes in drawing order; undo moves the last one to undonePaths and redo moves it back, so
	 * both lists work as stacks at their ends.
	 */
	private ArrayList<DrawPath> completedPaths;
	private ArrayList<DrawPath> undonePaths;

	/**
	 * Offscreen bitmap behind drawCanvas; undo replaces it with a new one.
	 */
	private Bitmap editedBitmap = null;

	/**
	 * Set from editedBitmap in onDraw, so getTuYaBitmap returns null until the view has drawn once
	 * in mode 2 or 3.
	 */
	private Bitmap resultBitmap;

	private int eraseStrokeWidth = 20;

	// 1: plain image view, 2: pencil (darken), 3: eraser (clear)
	public int currentEditState = 1;

	/**
	 * Last accepted touch point, used as the control point of the next curve segment.
	 */
	private float lastX;
	private float lastY;

	Bitmap sourceBitmap;

	private PointF proofedPoint;

	public TuYaImageView(Context paramContext) {
		super(paramContext);
		centerPoint = new PointF();
	}

	public TuYaImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		centerPoint = new PointF();
	}

	public TuYaImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		centerPoint = new PointF();
	}
	
	
	/**
	 * For a 1080x1920 area and a 1000x1500 bitmap, offsetLeft is 40 and offsetTop is 210. Needs
	 * setImageBitmap and setDisplayWidthAndHeight first; with no display size set, both offsets
	 * come out negative.
	 */
	private void computePointLeftAndTop() {
		offsetLeft = (displayWidth - sourceBitmap.getWidth()) / 2;
		offsetTop = (displayHeight - sourceBitmap.getHeight()) / 2;
	}

	/**
	 * Clamps a point into a fresh proofedPoint: with offsetLeft 40 and width 1000, x 10 gives 40,
	 * x 1200 gives 996 and x 500 stays 500; y works the same way with offsetTop and height.
	 */
	private void proofLeft(float x, float y) {

		proofedPoint = new PointF();
		if (x - offsetLeft < 0) {
			proofedPoint.x = offsetLeft;
		} else {
			if (x > sourceBitmap.getWidth()) {
				proofedPoint.x = sourceBitmap.getWidth() - 4;
			} else {
				proofedPoint.x = x;
			}
		}

		if (y - offsetTop < 0) {
			proofedPoint.y = offsetTop;
		} else {
			if (y > sourceBitmap.getHeight()) {
				proofedPoint.y = sourceBitmap.getHeight() - 4;
			} else {
				proofedPoint.y = y;
			}
		}

		Log.e("tag", offsetLeft + "===proofLeft===" + offsetTop);
		Log.e("tag", sourceBitmap.getWidth() + "===proofLeft===" + sourceBitmap.getHeight());
		Log.e("tag", proofedPoint.x + "===proofLeft===" + proofedPoint.y);
	}
	
	public PointF getCenterPoint() {
		return centerPoint;
	}
	
	public Bitmap getTuYaBitmap() {
		return resultBitmap;
	}

	/**
	 * The flag only picks the starting transfer mode; onTouchEvent sets the mode again at every
	 * touch-down.
	 */
	public void initPaint(boolean isPencilEditState) {

		erasePaint = new Paint();// 设置画笔
		erasePaint.setAlpha(0);
		if (isPencilEditState) {
			erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
		} else {
			erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));// 清空画布DST
		}
		erasePaint.setAntiAlias(true);
		erasePaint.setColor(Color.BLACK);
		erasePaint.setDither(true);
		erasePaint.setStyle(Paint.Style.STROKE); // 设置非填充
		erasePaint.setStrokeJoin(Paint.Join.ROUND); // 转角圆滑
		erasePaint.setStrokeCap(Paint.Cap.ROUND); // 圆滑
		erasePaint.setStrokeWidth(eraseStrokeWidth); // 笔宽

		strokePath = new Path();

		// Sized to the bitmap plus any positive offset, so offsets 40 and 210 with a 1000x1500
		// source give 1040x1710, room for the translated copy drawn below.
		editedBitmap = Bitmap.createBitmap(sourceBitmap.getWidth() + Math.max(offsetLeft, 0),
				sourceBitmap.getHeight() + Math.max(offsetTop, 0), Config.ARGB_8888);
		drawCanvas = new Canvas();
		drawCanvas.setBitmap(editedBitmap);

		Matrix matrix = new Matrix();
		matrix.postTranslate(offsetLeft, offsetTop);
		drawCanvas.drawBitmap(sourceBitmap, matrix, bitmapPaint);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Drawn at the view origin, matching the raw view coordinates the touch handler draws at.
		if (currentEditState != 1) {
			if (editedBitmap != null) {
				canvas.drawBitmap(editedBitmap, 0, 0, bitmapPaint);
				resultBitmap = editedBitmap;
			}
		}

	}
	
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		ViewGroup con = (ViewGroup) getParent();
		// Takes the parent's center only while x is still 0, so a parent not yet laid out (size 0)
		// is retried on a later measure, and a center once set is kept.
		if (con != null && centerPoint.x == 0) {
			int width = con.getWidth();
			int height = con.getHeight();
			centerPoint.set(width / 2, height / 2);
		} else {
			centerPoint = getCenterPoint();
		}
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (currentEditState == 2 || currentEditState == 3) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The mode is set on erasePaint per stroke, and each DrawPath keeps its own copy
				// of it. A later stroke width change does not apply to old strokes when they are
				// replayed.
				if (currentEditState == 2) {
					erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
				} else {
					if (currentEditState == 3) {
						erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));// 清空画布
					}
				}

				// A new Path per stroke, because the finished one stays referenced from
				// completedPaths for replay.
				strokePath = new Path();
				currentPath = new DrawPath();
				currentPath.path = strokePath;
				currentPath.paint = new Paint(erasePaint);
				currentPath.editState = currentEditState;
				
				Log.e("tag", "currentEditState=======" + currentEditState);

				strokePath.reset();

				strokePath.moveTo(event.getX(), event.getY());
				lastX = event.getX();
				lastY = event.getY();
				
				Log.e("tag", lastX + "======currentEditState=======" + lastY);
				drawCanvas.drawPath(strokePath, erasePaint);
				invalidate();
				break;

			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(event.getX() - lastX);
				float dy = Math.abs(event.getY() - lastY);
				// Moves under 4 pixels on both axes are skipped. Each accepted point adds a curve
				// through the last point to the midpoint: last (100,100) and event (110,100) give
				// a curve ending at (105,100).
				if (dx >= 4 || dy >= 4) {

					strokePath.quadTo(lastX, lastY, (event.getX() + lastX) / 2, (event.getY() + lastY) / 2);
					lastX = event.getX();
					lastY = event.getY();
					// The whole path so far is drawn onto the canvas again at each accepted step.
					drawCanvas.drawPath(strokePath, erasePaint);
				}
				invalidate();
				break;

			case MotionEvent.ACTION_UP:
				// Ends the stroke at the last accepted point, since each curve segment stops at a
				// midpoint.
				strokePath.lineTo(lastX, lastY);
				drawCanvas.drawPath(strokePath, erasePaint);
				completedPaths.add(currentPath);

				strokePath = null;

				invalidate();
				break;
			}
		}

		// True in every mode, so the view consumes all touches; accepting ACTION_DOWN keeps move
		// and up events coming.
		return true;
	}

	public void redo() {
		if (undonePaths.size() > 0) {
			DrawPath drawPath = undonePaths.get(undonePaths.size() - 1);
			completedPaths.add(drawPath);

			if (drawPath.editState == 2) {
				erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
			} else {
				if (drawPath.editState == 3) {
					erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				}
			}
			// Uses the stroke's stored paint, so the xfermode just set on erasePaint does not
			// change this replay; the stroke is drawn on top without a rebuild.
			drawCanvas.drawPath(drawPath.path, drawPath.paint);
			undonePaths.remove(undonePaths.size() - 1);
			invalidate();
		}
	}

	public void resetAllState() {
	}

	public void setCurrentEditState(int state) {
		Log.e("tag", "state============" + state);

		// Paint and offscreen bitmap are built once, and later calls only change the mode. A first
		// call with 1 builds nothing, so a later call with 2 or 3 still does.
		if (erasePaint == null) {
			Log.e("tag", "mErasePaint==null");
			computePointLeftAndTop();
			if (state == 2) {
				initPaint(true);
			} else {
				if (state == 3) {
					initPaint(false);
				}
			}
		}
		currentEditState = state;
	}
	
	public void setDisplayWidthAndHeight(int width,int height) {
		displayWidth = width;
		displayHeight = height;
	}

	/**
	 * Needs erasePaint, so it must follow setCurrentEditState with 2 or 3; the width reaches each
	 * new stroke through the paint copy taken at touch-down.
	 */
	public void setErasePaintStrokeWidth(int size) {
		eraseStrokeWidth = size;
		erasePaint.setStrokeWidth(eraseStrokeWidth);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);

		sourceBitmap = bm;
		// New lists drop every stroke of the previous image.
		completedPaths = new ArrayList<DrawPath>();
		undonePaths = new ArrayList<DrawPath>();
	}

	public void undo() {
		Log.e("TAG", completedPaths.size() + "--------------");
		if (completedPaths != null && completedPaths.size() > 0) {

			DrawPath drawPath = completedPaths.get(completedPaths.size() - 1);
			undonePaths.add(drawPath);

			completedPaths.remove(completedPaths.size() - 1);
			Log.e("TAG", completedPaths.size() + "--------------");
			// A stroke cannot be lifted off a bitmap, and eraser strokes wipe earlier pencil ones,
			// so undo rebuilds from the source and replays the remaining strokes in their original
			// order.
			editedBitmap = Bitmap.createBitmap(sourceBitmap.getWidth() + Math.max(offsetLeft, 0),
					sourceBitmap.getHeight() + Math.max(offsetTop, 0), Config.ARGB_8888);
			drawCanvas.save();
			drawCanvas.restore();

			drawCanvas = new Canvas();
			drawCanvas.setBitmap(editedBitmap);

			Matrix matrix = new Matrix();
			matrix.postTranslate(offsetLeft, offsetTop);
			drawCanvas.drawBitmap(sourceBitmap, matrix, bitmapPaint);

			for (DrawPath path : completedPaths) {
				if (path.editState == 2) {
					erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
				} else {
					if (path.editState == 3) {
						erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
					}
				}
				// Each stroke replays with its own saved paint, keeping its mode and width.
				drawCanvas.drawPath(path.path, path.paint);
			}
			invalidate();
		}
	}

	/**
	 * paint is a copy of erasePaint taken at touch-down; editState also records the mode.
	 */
	class DrawPath {
		Path path;
		Paint paint;
		private int editState;
	}

}
