package com.dorvalor.camera.camera.utils;

/**
 * One picture request: the host that gets the picture and the flash mode to take it with (null
 * keeps the camera's current mode).
 */
public class PictureTransaction {

	final CameraHost host;
	String flashMode = null;

	public PictureTransaction(CameraHost host) {
		this.host = host;
	}

	/** One of Camera.Parameters.FLASH_MODE_*. */
	public PictureTransaction flashMode(String flashMode) {
		this.flashMode = flashMode;
		return this;
	}
}
