package com.dorvalor.camera.camera.utils;

import android.hardware.Camera;

/**
 * What a CameraView asks of its owner: which camera to open, the sizes and parameters to use, and
 * what to do with a taken picture. Autofocus results arrive through Camera.AutoFocusCallback.
 */
public interface CameraHost extends Camera.AutoFocusCallback {

	enum FailureReason {
		/** The device reports no camera facing the wanted way. */
		NO_CAMERAS_REPORTED,
		/** The camera could not be opened, e.g. another app holds it. */
		UNKNOWN
	}

	/** Last chance to change the preview parameters before they are set on the camera. */
	Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters);

	/** The preview runs, so autofocus may be asked for. */
	void autoFocusAvailable();

	/** The preview stops, so autofocus may not be asked for. */
	void autoFocusUnavailable();

	/** The id of the camera to open, or -1 when there is none. */
	int getCameraId();

	/**
	 * The preview size for a view of width x height, with width and height already turned to the
	 * camera's own orientation.
	 */
	Camera.Size getPreviewSize(int displayOrientation, int width, int height, Camera.Parameters parameters);

	Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters);

	/** Whether front-camera pictures are flipped to look like the preview. */
	boolean mirrorFFC();

	void onCameraFail(FailureReason reason);

	/** Called off the main thread with the picture's JPEG bytes. */
	void saveImage(PictureTransaction xact, byte[] image);

	/** true: the preview fills the view and is cropped; false: it fits inside the view. */
	boolean useFullBleedPreview();

	/** true: the preview stays stopped after a picture. */
	boolean useSingleShotMode();
}
