/*
 * Text view that can draw a red dot in its top-right corner, switched on and off by
 * setShowRedPoint, and that carries a public index for callers.
 */
package com.dorvalor.camera.view.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView {
	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyTextView(Context context) {
		super(context);
		init();
	}

	public int index;
	private Paint dotPaint;
	private boolean showRedPoint = false;

	private void init() {
		dotPaint = new Paint();
		dotPaint.setColor(Color.RED);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (showRedPoint) {
			// An 8 px dot centered 10 px from the right and top edges, leaving a 2 px margin: at
			// width 100 the center is (90, 10).
			int radis = 8;
			canvas.drawCircle(getWidth() - radis - 2, radis + 2, radis, dotPaint);
		}
	}

	public int getIndex() {
		return index;
	}

	public void setShowRedPoint(boolean showRedPoint) {
		this.showRedPoint = showRedPoint;
		// Redraws at once, so the dot appears or vanishes immediately.
		invalidate();
	}

}
