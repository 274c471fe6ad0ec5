// Replacement for com.edmodo.cropper.CropImageView of the served cropper 1.0.1: the app uses a
// modified cropper whose view also paints (public field `a`, an ImageTuYa that shows the picture
// and takes brush/eraser strokes), can hide its crop window (setCropOverlayViewDisplay) and cuts
// DIY shapes (setCurrentOptionMode 1 with setCurrentDiyOption 0 triangle, 1 square, 2 pentagon,
// 3 hexagon, 4 circle). The crop window, its edges and handles and the layout maths are the served
// cropper's own classes (CropOverlayView, Edge, ImageViewUtil); this class compiles over the served
// one of the same name.
package com.edmodo.cropper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dorvalor.camera.R;
import com.dorvalor.camera.view.editor.ImageTuYa;
import com.edmodo.cropper.cropwindow.CropOverlayView;
import com.edmodo.cropper.cropwindow.edge.Edge;
import com.edmodo.cropper.util.ImageViewUtil;

public class CropImageView extends FrameLayout {

	/** Shows the picture and paints on it (background mosaic, DIY selection). */
	public ImageTuYa a;

	private CropOverlayView cropOverlayView;
	private Bitmap bitmap;
	/** The size the picture was last handed to `a` for; 0 when it has to be handed on again. */
	private int shownWidth, shownHeight;

	private int aspectRatioX, aspectRatioY;
	private int optionMode = 0;
	private int diyOption = 0;
	private Paint shapePaint;

	public CropImageView(Context context) {
		super(context);
		init(context, 1, false, 1, 1, 0);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CropImageView, 0, 0);
		int guidelines = ta.getInteger(R.styleable.CropImageView_guidelines, 1);
		boolean fixAspectRatio = ta.getBoolean(R.styleable.CropImageView_fixAspectRatio, false);
		int aspectRatioX = ta.getInteger(R.styleable.CropImageView_aspectRatioX, 1);
		int aspectRatioY = ta.getInteger(R.styleable.CropImageView_aspectRatioY, 1);
		int imageResource = ta.getResourceId(R.styleable.CropImageView_imageResource, 0);
		ta.recycle();
		init(context, guidelines, fixAspectRatio, aspectRatioX, aspectRatioY, imageResource);
	}

	private void init(Context context, int guidelines, boolean fixAspectRatio, int aspectRatioX, int aspectRatioY,
			int imageResource) {
		LayoutInflater.from(context).inflate(R.layout.crop_image_view, this, true);
		a = (ImageTuYa) findViewById(R.id.ImageView_image);
		cropOverlayView = (CropOverlayView) findViewById(R.id.CropOverlayView);
		// The overlay needs a bitmap rect before it is first sized.
		cropOverlayView.setBitmapRect(new Rect());
		cropOverlayView.setInitialAttributeValues(guidelines, fixAspectRatio, aspectRatioX, aspectRatioY);
		this.aspectRatioX = aspectRatioX;
		this.aspectRatioY = aspectRatioY;

		shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shapePaint.setStyle(Paint.Style.STROKE);
		shapePaint.setColor(Color.WHITE);
		shapePaint.setStrokeWidth(3);
		setWillNotDraw(false);

		if (imageResource != 0) {
			setImageBitmap(BitmapFactory.decodeResource(getResources(), imageResource));
		}
	}

	/**
	 * Shows the picture. It is handed to `a` fitted inside the view (only ever made smaller), so
	 * painting works on what is shown; getCroppedImage cuts from the full picture.
	 */
	public void setImageBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		shownWidth = 0;
		shownHeight = 0;
		if (getWidth() > 0 && getHeight() > 0) {
			showBitmap();
		} else {
			requestLayout();
		}
	}

	private Rect displayedRect() {
		return ImageViewUtil.getBitmapRectCenterInside(bitmap.getWidth(), bitmap.getHeight(), getWidth(), getHeight());
	}

	private void showBitmap() {
		shownWidth = getWidth();
		shownHeight = getHeight();
		if (bitmap == null) {
			cropOverlayView.setBitmapRect(new Rect());
			invalidate();
			return;
		}
		Rect rect = displayedRect();
		Bitmap shown = bitmap;
		if (rect.width() > 0 && rect.height() > 0
				&& (rect.width() != bitmap.getWidth() || rect.height() != bitmap.getHeight())) {
			shown = Bitmap.createScaledBitmap(bitmap, rect.width(), rect.height(), true);
		}
		a.setImageBitmap(shown);
		setOverlayRect(rect);
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (getWidth() > 0 && getHeight() > 0 && (shownWidth != getWidth() || shownHeight != getHeight())) {
			showBitmap();
		}
	}

	/**
	 * Shows or hides the crop window; shown again, it starts over on the whole picture.
	 */
	public void setCropOverlayViewDisplay(boolean display) {
		if (display) {
			if (bitmap != null && getWidth() > 0) {
				setOverlayRect(displayedRect());
			}
			cropOverlayView.setVisibility(View.VISIBLE);
		} else {
			cropOverlayView.setVisibility(View.GONE);
		}
		invalidate();
	}

	public void setFixedAspectRatio(boolean fixAspectRatio) {
		cropOverlayView.setFixedAspectRatio(fixAspectRatio);
	}

	public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
		this.aspectRatioX = aspectRatioX;
		this.aspectRatioY = aspectRatioY;
		cropOverlayView.setAspectRatioX(aspectRatioX);
		cropOverlayView.setAspectRatioY(aspectRatioY);
	}

	/**
	 * Hands the overlay the picture's rect, then the ratio again: a window set up on an empty rect
	 * (before layout) keeps a target ratio that its 40 px minimum spoiled.
	 */
	private void setOverlayRect(Rect rect) {
		cropOverlayView.setBitmapRect(rect);
		setAspectRatio(aspectRatioX, aspectRatioY);
	}

	/**
	 * 0 crops a rectangle, 1 cuts the DIY shape chosen by setCurrentDiyOption.
	 */
	public void setCurrentOptionMode(int mode) {
		this.optionMode = mode;
		invalidate();
	}

	/**
	 * The DIY shape: 0 triangle, 1 square, 2 pentagon, 3 hexagon, 4 circle.
	 */
	public void setCurrentDiyOption(int option) {
		this.diyOption = option;
		invalidate();
	}

	/**
	 * The part of the picture under the crop window, at the picture's full size. In DIY mode
	 * everything outside the chosen shape is transparent.
	 */
	public Bitmap getCroppedImage() {
		if (bitmap == null) {
			return null;
		}
		Rect displayed = displayedRect();
		if (displayed.width() <= 0 || displayed.height() <= 0) {
			return bitmap;
		}
		float scaleX = bitmap.getWidth() / (float) displayed.width();
		float scaleY = bitmap.getHeight() / (float) displayed.height();
		int x = clamp(Math.round((Edge.LEFT.getCoordinate() - displayed.left) * scaleX), 0, bitmap.getWidth() - 1);
		int y = clamp(Math.round((Edge.TOP.getCoordinate() - displayed.top) * scaleY), 0, bitmap.getHeight() - 1);
		int width = clamp(Math.round(Edge.getWidth() * scaleX), 1, bitmap.getWidth() - x);
		int height = clamp(Math.round(Edge.getHeight() * scaleY), 1, bitmap.getHeight() - y);
		Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, width, height);
		if (optionMode == 1) {
			cropped = cutShape(cropped);
		}
		return cropped;
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	private Bitmap cutShape(Bitmap source) {
		Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawPath(shapePath(new RectF(0, 0, source.getWidth(), source.getHeight())), paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, 0, 0, paint);
		return result;
	}

	/** The DIY shape fitted into the box. */
	private Path shapePath(RectF box) {
		Path path = new Path();
		switch (diyOption) {
		case 1:
			path.addRect(box, Path.Direction.CW);
			break;
		case 4:
			path.addOval(box, Path.Direction.CW);
			break;
		default:
			// 0, 2 and 3: a triangle, pentagon or hexagon with a corner at the top centre
			int corners = diyOption == 2 ? 5 : diyOption == 3 ? 6 : 3;
			for (int i = 0; i < corners; i++) {
				double angle = 2 * Math.PI * i / corners;
				float px = (float) (box.centerX() + box.width() / 2 * Math.sin(angle));
				float py = (float) (box.centerY() - box.height() / 2 * Math.cos(angle));
				if (i == 0) {
					path.moveTo(px, py);
				} else {
					path.lineTo(px, py);
				}
			}
			path.close();
			break;
		}
		return path;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean handled = super.dispatchTouchEvent(event);
		if (optionMode == 1) {
			// the crop window may have moved: redraw the shape outline with it
			invalidate();
		}
		return handled;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// In DIY mode the chosen shape is outlined inside the crop window.
		if (optionMode == 1 && cropOverlayView.getVisibility() == View.VISIBLE) {
			RectF box = new RectF(Edge.LEFT.getCoordinate(), Edge.TOP.getCoordinate(), Edge.RIGHT.getCoordinate(),
					Edge.BOTTOM.getCoordinate());
			canvas.drawPath(shapePath(box), shapePaint);
		}
	}
}
