/*
 * Records the velocities of the latest fling, zero before any, for callers to read later; onFling
 * returns true to mark the fling as handled.
 */
package com.dorvalor.camera.view.imageview;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class FlingListener extends GestureDetector.SimpleOnGestureListener {
	private float velocityX;
	private float velocityY;

	public float getVelocityX() {
		return velocityX;
	}

	public float getVelocityY() {
		return velocityY;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		this.velocityX = velocityX;
		this.velocityY = velocityY;

		return true;
	}
}
