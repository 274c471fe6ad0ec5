/*
 * Renders a sample's text into a box drawn over a copy of a bitmap, for use as a watermark. The
 * constructor parses the sample's point JSON into textElements. It then builds a WaterText from
 * the first two points, taken as the box's top-left and bottom-right, and calls reDraw. reDraw
 * starts from the untouched source bitmap each time, so setText replaces the earlier text instead
 * of painting over it.
 */
package com.dorvalor.camera.view.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;

import com.dorvalor.camera.entity.TextSampleItem;

import java.io.Serializable;

import org.json.JSONArray;

public class MyTextWaterMarkView extends WaterMarkView implements
		View.OnClickListener {
	private Bitmap btm_drawable;
	public TextSampleItem textSampleItem;
	public WaterText waterText;

	public MyTextWaterMarkView(Context context, Bitmap drawable,
			boolean cropEnable, TextSampleItem textSampleItem) {
		super(context, drawable, cropEnable);
		this.btm_drawable = drawable;
		this.textSampleItem = textSampleItem;
		initPointArray();
	}
    
	public MyTextWaterMarkView(Context context, Bitmap drawable,
			TextSampleItem textSampleItem) {
		super(context, drawable, true);
		this.btm_drawable = drawable;
		this.textSampleItem = textSampleItem;
		initPointArray();
	}

	private void initPointArray() {
		// Parse errors are printed and ignored. initWaterText then uses whatever textElements
		// already holds, and it needs at least two entries.
		try {
			JSONArray array = new JSONArray(textSampleItem.textPointElements);
			textSampleItem.textElements = TextSampleItem
					.parseTextPointList(array);
		} catch (Exception e) {
			e.printStackTrace();
		}
		initWaterText();
		reDraw();
	}

	private void initWaterText() {
		String text = textSampleItem.textDefault;
		float left = textSampleItem.textElements.get(0).point_x;
		float top = textSampleItem.textElements.get(0).point_y;
		float right = textSampleItem.textElements.get(1).point_x;
		float bottom = textSampleItem.textElements.get(1).point_y;
		waterText = new WaterText(text, left, top, right, bottom);

		this.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	void WaterMarkClicked(float eventX, float eventY) {
		Log.e("tag",
				"WaterMarkClickedWaterMarkClickedWaterMarkClickedWaterMarkClickedWaterMarkClickedWaterMarkClickedWaterMarkClicked");
	}

	public void reDraw() {
		// A fresh bitmap with the source's size and config, so the source itself is not drawn on.
		Bitmap bitmap = Bitmap.createBitmap(btm_drawable.getWidth(),
				btm_drawable.getHeight(), btm_drawable.getConfig());
		Canvas canvas = new Canvas(bitmap);
		canvas.save();
		canvas.drawBitmap(btm_drawable, 0, 0, null);
		float displayWidth = waterText.right - waterText.left;
		float displayHeight = waterText.bottom - waterText.top;
		int toDisplayTextCount = waterText.text.length();
		// Picks a size so that the characters fill the box, each taken as a cell that is size wide
		// and 1.3666 times size tall. A 300 by 100 box with 10 characters gives sqrt(30000 /
		// 1.3666 / 10), about 46.9.
		float diaplayTextSize = (float) Math.sqrt((1.0f * displayWidth
				* displayHeight / 1.3666 / toDisplayTextCount));
		Log.e("tag", displayWidth + "=======displayWidth");
		Log.e("tag", displayHeight + "=======displayHeight");
		Log.e("tag", toDisplayTextCount + "=======toDisplayTextCount");
		Log.e("tag", diaplayTextSize + "=======diaplayTextSize");
		TextPaint textPaint = new TextPaint();
		textPaint.setColor(Color.parseColor(waterText.textColor));
		// Capping at the box width keeps at least one character per line when the box width is
		// positive, so the division below has a nonzero divisor.
		if (diaplayTextSize > displayWidth) {
			diaplayTextSize = displayWidth;
		}
		Log.e("tag", diaplayTextSize + "=======diaplayTextSize");
		int singleLineTextCount = (int) (displayWidth / diaplayTextSize);
		Log.e("tag", singleLineTextCount + "=======singleLineTextCount");
		// Characters divided by characters per line, rounded up: 300 / 46.9 gives 6 per line, so
		// 10 characters need 2 lines.
		int neddLineCount = toDisplayTextCount % singleLineTextCount > 0 ? toDisplayTextCount
				/ singleLineTextCount + 1 : toDisplayTextCount
				/ singleLineTextCount;
		Log.e("tag", neddLineCount + "=======neddLineCount");
		Log.e("tag", neddLineCount * 1.3666f * diaplayTextSize
				+ "=======neddLineCount*1.3666f*diaplayTextSize");
		// Only one shrink step is taken. In the example, 2 lines times 1.3666 times 46.9, about
		// 128, exceed the height of 100, so the size drops to about 42.6 with no further check.
		if (neddLineCount * 1.3666f * diaplayTextSize > displayHeight) {
			diaplayTextSize = diaplayTextSize / 1.1f;
		}
		Log.e("tag", diaplayTextSize + "=======diaplayTextSize");
		textPaint.setTextSize(diaplayTextSize);

		// Wraps the text to the box width, centered, with normal line spacing.
		StaticLayout staticLayout = new StaticLayout(waterText.text, textPaint,
				(int) (waterText.right - waterText.left),
				Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
		canvas.save();
		// Moves the origin to the box's top-left so the layout draws inside the box.
		canvas.translate(waterText.left, waterText.top);
		Log.e("tag", waterText.left + "=======diaplayTextSize=====" + waterText.top);
		staticLayout.draw(canvas);
		canvas.restore();
		setImageBitamp(bitmap);
		invalidate();
	}

	/**
	 * Replaces the text and re-renders it from the source bitmap.
	 */
	public void setText(String text) {
		Log.e("tag", "getImageScale()====" + getImageScale());
		waterText.text = text;
		reDraw();
	}

	public class WaterText implements Serializable {
		private static final long serialVersionUID = 1L;
		public String text;
		public String textColor;
		public float textSize;
		public float left;
		public float top;
		public float right;
		public float bottom;
		public String textAlign = "CENTER";

		public WaterText(String text, float left, float top, float right,
				float bottom) {
			// Defaults to white text and a size of 30; reDraw computes its own size and does not
			// read textSize.
			this(text, "#ffffff", 30, left, top, right, bottom);
		}

		public WaterText(String text, String textColor, float textSize,
				float left, float top, float right, float bottom) {
			this.text = text;
			this.textColor = textColor;
			this.textSize = textSize;
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
	}

	public class WaterTextAlign {
	}

}
