/*
 * Declares one accessor through which an implementer hands out its CameraHost.
 */
package com.dorvalor.camera.camera.utils;

public interface CameraHostProvider {
	CameraHost getCameraHost();
}
