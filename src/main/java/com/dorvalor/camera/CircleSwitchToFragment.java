/*
 * Contract for the jump action; CircleSwitchActivity implements doOnClick to start MainActivity.
 */
package com.dorvalor.camera;

public interface CircleSwitchToFragment {
	public void doOnClick();
}
