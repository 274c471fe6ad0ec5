package com.dorvalor.camera.view.imageview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView driven by the Animator thread: redraw asks for a new frame from any thread, and
 * waitForDraw lets the animator wait until that frame has been drawn.
 */
public class GestureImageView extends ImageView {
	private final Object drawLock = new Object();
	private boolean drawn = false;

	public GestureImageView(Context context) {
		super(context);
	}

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Requests a redraw; safe to call off the UI thread.
	 */
	public void redraw() {
		synchronized (drawLock) {
			drawn = false;
		}
		postInvalidate();
	}

	/**
	 * Waits at most timeout milliseconds for the frame requested by redraw. Returns whether it
	 * has been drawn.
	 */
	public boolean waitForDraw(long timeout) throws InterruptedException {
		synchronized (drawLock) {
			if (!drawn) {
				drawLock.wait(timeout);
			}
			return drawn;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		synchronized (drawLock) {
			drawn = true;
			drawLock.notifyAll();
		}
	}
}
