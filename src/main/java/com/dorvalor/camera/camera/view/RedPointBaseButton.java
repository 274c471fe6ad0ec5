package com.dorvalor.camera.camera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button with a red point in its centre, as the shutter's mark. The point is dimmed while the
 * button is disabled.
 */
public class RedPointBaseButton extends Button {

	private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RedPointBaseButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		pointPaint.setColor(Color.RED);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A quarter of the shorter side as radius, e.g. 30 px on a 120 px button.
		pointPaint.setAlpha(isEnabled() ? 255 : 96);
		float radius = Math.min(getWidth(), getHeight()) / 4f;
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, pointPaint);
	}
}
