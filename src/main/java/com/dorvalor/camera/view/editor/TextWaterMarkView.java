package com.dorvalor.camera.view.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A sticker that writes up to three lines over its base bitmap, one per text type:
 * SELECT_FESTIVAL_NAME (the festival's name), SELECT_FESTIVAL_DATE (days to go) and EDIT_TEXT
 * (text typed by the user). The lines are centred, one under the other, in the order the types are
 * first set.
 */
public class TextWaterMarkView extends WaterMarkView {
	private static final long serialVersionUID = 1L;

	private Bitmap baseBitmap;
	private final Map<String, String> texts = new LinkedHashMap<String, String>();

	public TextWaterMarkView(Context context, Bitmap baseBitmap) {
		super(context, baseBitmap, true);
		this.baseBitmap = baseBitmap;
	}

	@Override
	void WaterMarkClicked(float eventX, float eventY) {
	}

	/**
	 * Sets the line of the given type and redraws the sticker.
	 */
	public void setWaterTextByType(String type, String text) {
		texts.put(type, text);
		reDraw();
	}

	private void reDraw() {
		Bitmap bitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		int lines = 0;
		for (String text : texts.values()) {
			if (!TextUtils.isEmpty(text)) {
				lines++;
			}
		}
		if (lines > 0) {
			// Each line gets an equal band of the height; the text is 60% of the band, smaller
			// when the line would be wider than 90% of the bitmap.
			float band = bitmap.getHeight() / (float) lines;
			float y = band * 0.8f;
			for (String text : texts.values()) {
				if (TextUtils.isEmpty(text)) {
					continue;
				}
				paint.setTextSize(band * 0.6f);
				float textWidth = paint.measureText(text);
				if (textWidth > bitmap.getWidth() * 0.9f) {
					paint.setTextSize(band * 0.6f * bitmap.getWidth() * 0.9f / textWidth);
				}
				canvas.drawText(text, bitmap.getWidth() / 2f, y, paint);
				y += band;
			}
		}
		setImageBitamp(bitmap);
	}
}
