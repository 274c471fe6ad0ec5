/*
 * Callbacks from FlingAnimation: one move per step, then completion once.
 */
package com.dorvalor.camera.view.imageview;

public interface FlingAnimationListener {
	public void onMove(float displacementX, float displacementY);
	public void onComplete();
}
