package com.dorvalor.camera.camera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.dorvalor.camera.R;

/**
 * Lies over the camera preview and shows the focus frame (camera_focus) in its centre while a
 * focus runs.
 */
public class DrawingFocusView extends View {

	private final Drawable focusDrawable;
	private boolean focusing = false;

	public DrawingFocusView(Context context) {
		super(context);
		focusDrawable = context.getResources().getDrawable(R.drawable.camera_focus);
	}

	public void setFocusing(boolean focusing) {
		this.focusing = focusing;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!focusing) {
			return;
		}
		// The frame is a fifth of the shorter side, e.g. 216 px on a 1080 px wide preview.
		int size = Math.min(getWidth(), getHeight()) / 5;
		int left = (getWidth() - size) / 2;
		int top = (getHeight() - size) / 2;
		focusDrawable.setBounds(left, top, left + size, top + size);
		focusDrawable.draw(canvas);
	}
}
