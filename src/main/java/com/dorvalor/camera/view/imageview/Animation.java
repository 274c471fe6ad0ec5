/*
 * Contract for one animation step; returning false tells Animator to stop.
 */
package com.dorvalor.camera.view.imageview;

public interface Animation {
	public boolean update(GestureImageView imageView, long elapsed);
}
