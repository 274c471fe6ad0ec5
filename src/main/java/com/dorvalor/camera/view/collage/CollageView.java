package com.dorvalor.camera.view.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorvalor.camera.eventbus.BasePostEvent;
import com.dorvalor.camera.eventbus.EventBus;

import java.util.ArrayList;

/**
 * A collage frame: the photos, each clipped to its four-cornered area and scaled to cover it,
 * under the frame (sample) image, plus optional text areas. The view is as big as the frame
 * image. Tapping a text area asks the TextInputClickListener for its text; the typed text comes
 * back as an EventBus.ACTION_PART_TEXT_SUBMIT event ("new_text", "text_position") and is written
 * into that area.
 */
public class CollageView extends View {
	/** Text size at scale 1, in pixels. */
	private static final float BASE_TEXT_SIZE = 24f;

	private Bitmap sampleImage;
	private ArrayList<CollagePhotoSet> imageList = new ArrayList<CollagePhotoSet>();
	private ArrayList<Area> textPointList = new ArrayList<Area>();
	private TextInputClickListener textInputClickListener;
	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private int touchedTextIndex = -1;

	public interface TextInputClickListener {
		void onTextInputClick(int position, String iniText);
	}

	/**
	 * A four-cornered area in view coordinates, with the text written in it (for text areas).
	 */
	public class Area {
		float[] x;
		float[] y;
		String text = "";
		float textScale = 1f;

		public Area(float[] x, float[] y) {
			this.x = x;
			this.y = y;
		}

		Path path() {
			Path path = new Path();
			path.moveTo(x[0], y[0]);
			for (int i = 1; i < x.length; i++) {
				path.lineTo(x[i], y[i]);
			}
			path.close();
			return path;
		}

		RectF bounds() {
			RectF bounds = new RectF(x[0], y[0], x[0], y[0]);
			for (int i = 1; i < x.length; i++) {
				bounds.union(x[i], y[i]);
			}
			return bounds;
		}

		/** Even-odd ray casting. */
		boolean contains(float px, float py) {
			boolean inside = false;
			for (int i = 0, j = x.length - 1; i < x.length; j = i++) {
				if ((y[i] > py) != (y[j] > py) && px < (x[j] - x[i]) * (py - y[i]) / (y[j] - y[i]) + x[i]) {
					inside = !inside;
				}
			}
			return inside;
		}
	}

	/**
	 * A photo and the area it fills.
	 */
	public class CollagePhotoSet {
		Bitmap bitmap;
		Area area;

		public CollagePhotoSet(Bitmap bitmap, Area area) {
			this.bitmap = bitmap;
			this.area = area;
		}
	}

	public CollageView(Context context) {
		super(context);
	}

	public CollageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CollageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** The x coordinates multiplied by scale, as a new array. */
	public float[] getScalePloyX(float[] x, float scale) {
		float[] scaled = new float[x.length];
		for (int i = 0; i < x.length; i++) {
			scaled[i] = x[i] * scale;
		}
		return scaled;
	}

	/** The y coordinates multiplied by scale, as a new array. */
	public float[] getScalePloyY(float[] y, float scale) {
		return getScalePloyX(y, scale);
	}

	/** The frame image, drawn over the photos; it also gives the view its size. */
	public void setSampleImage(Bitmap bitmap) {
		this.sampleImage = bitmap;
		requestLayout();
		invalidate();
	}

	public void setImageList(ArrayList<CollagePhotoSet> list) {
		this.imageList = list != null ? list : new ArrayList<CollagePhotoSet>();
		invalidate();
	}

	/** The text areas, all empty; null for a frame without text. */
	public void setTextPointList(ArrayList<Area> list) {
		this.textPointList = list != null ? list : new ArrayList<Area>();
		invalidate();
	}

	public void setTextInputClickListener(TextInputClickListener listener) {
		this.textInputClickListener = listener;
	}

	/**
	 * Writes text into the text area at index; its size is the base size times scale.
	 */
	public void setDisplayTextByIndex(int index, String text, float scale) {
		if (index < 0 || index >= textPointList.size()) {
			return;
		}
		Area area = textPointList.get(index);
		area.text = text == null ? "" : text;
		area.textScale = scale;
		invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		EventBus.getEventBus().register(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		EventBus.getEventBus().unregister(this);
		super.onDetachedFromWindow();
	}

	public void onEvent(BasePostEvent event) {
		if (event.type == EventBus.ACTION_PART_TEXT_SUBMIT && event.bundle != null) {
			Bundle bundle = event.bundle;
			// Frames are laid out at half the screen density, and so is their text.
			setDisplayTextByIndex(bundle.getInt("text_position", -1), bundle.getString("new_text"),
					getResources().getDisplayMetrics().density / 2f);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (sampleImage != null) {
			setMeasuredDimension(sampleImage.getWidth(), sampleImage.getHeight());
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (CollagePhotoSet set : imageList) {
			if (set.bitmap == null || set.area == null) {
				continue;
			}
			RectF bounds = set.area.bounds();
			float scale = Math.max(bounds.width() / set.bitmap.getWidth(), bounds.height() / set.bitmap.getHeight());
			float width = set.bitmap.getWidth() * scale;
			float height = set.bitmap.getHeight() * scale;
			RectF target = new RectF(bounds.centerX() - width / 2, bounds.centerY() - height / 2,
					bounds.centerX() + width / 2, bounds.centerY() + height / 2);
			canvas.save();
			canvas.clipPath(set.area.path());
			canvas.drawBitmap(set.bitmap, null, target, bitmapPaint);
			canvas.restore();
		}

		if (sampleImage != null) {
			canvas.drawBitmap(sampleImage, 0, 0, bitmapPaint);
		}

		for (Area area : textPointList) {
			if (TextUtils.isEmpty(area.text)) {
				continue;
			}
			RectF bounds = area.bounds();
			textPaint.setColor(Color.BLACK);
			textPaint.setTextSize(BASE_TEXT_SIZE * area.textScale);
			StaticLayout layout = new StaticLayout(area.text, textPaint, Math.max(1, (int) bounds.width()),
					Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
			canvas.save();
			canvas.clipRect(bounds);
			canvas.translate(bounds.left, bounds.centerY() - layout.getHeight() / 2f);
			layout.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchedTextIndex = textAreaAt(event.getX(), event.getY());
			return touchedTextIndex >= 0 && textInputClickListener != null;
		case MotionEvent.ACTION_UP:
			int index = textAreaAt(event.getX(), event.getY());
			if (index >= 0 && index == touchedTextIndex && textInputClickListener != null) {
				textInputClickListener.onTextInputClick(index, textPointList.get(index).text);
			}
			touchedTextIndex = -1;
			return true;
		default:
			return true;
		}
	}

	private int textAreaAt(float x, float y) {
		for (int i = 0; i < textPointList.size(); i++) {
			if (textPointList.get(i).contains(x, y)) {
				return i;
			}
		}
		return -1;
	}
}
