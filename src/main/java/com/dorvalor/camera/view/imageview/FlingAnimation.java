/*
 * Moves a fling one step per update: each displacement is velocity per second times the elapsed
 * seconds, reported through the listener, after which both velocities shrink by factor.
 */
package com.dorvalor.camera.view.imageview;

public class FlingAnimation implements Animation {
	public void setFactor(float factor) {
		this.factor = factor;
	}

	public void setListener(FlingAnimationListener listener) {
		this.listener = listener;
	}

	public void setVelocityX(float velocityX) {
		this.velocityX = velocityX;
	}

	public void setVelocityY(float velocityY) {
		this.velocityY = velocityY;
	}

	private float factor = 0.85f;
	private float threshold = 10f;
	private FlingAnimationListener listener;
	private float velocityX;
	private float velocityY;

	@Override
	public boolean update(GestureImageView imageView, long elapsed) {
		float displacementX, displacementY;

		float dt = elapsed / 1000f;
		displacementX = velocityX * dt;
		displacementY = velocityY * dt;

		// Decay is per call, not per time: at factor 0.85, 1000 becomes 850, so a step 16 ms later
		// moves 13.6.
		velocityX = velocityX * factor;
		velocityY = velocityY * factor;

		// Stops once either velocity falls to 10 or below, and onComplete fires on that last step.
		boolean result = Math.abs(velocityX) > threshold
				&& Math.abs(velocityY) > threshold;

		if (listener != null) {
			listener.onMove(displacementX, displacementY);

			if (!result) {
				listener.onComplete();
			}
		}

		return result;
	}
}
