package com.dorvalor.camera.camera.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A CameraHost with plain choices: the rear camera, the preview size nearest the view's shape, the
 * largest picture size, and pictures written as JPEG files to the public DCIM folder and handed to
 * the media scanner. Subclasses override what they need.
 */
public class SimpleCameraHost implements CameraHost {

	private static final String TAG = "SimpleCameraHost";

	private final Context context;
	private boolean useFullBleedPreview = true;
	private MediaActionSound focusSound;

	public SimpleCameraHost(Context context) {
		this.context = context.getApplicationContext();
	}

	@Override
	public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters) {
		return parameters;
	}

	@Override
	public void autoFocusAvailable() {
	}

	@Override
	public void autoFocusUnavailable() {
	}

	/** The first camera facing the way useFrontFacingCamera asks for, or -1. */
	@Override
	public int getCameraId() {
		int wanted = useFrontFacingCamera() ? Camera.CameraInfo.CAMERA_FACING_FRONT
				: Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();
		int count = Camera.getNumberOfCameras();
		for (int i = 0; i < count; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == wanted) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The supported size whose shape is nearest width:height; of equally near ones, the larger.
	 */
	@Override
	public Camera.Size getPreviewSize(int displayOrientation, int width, int height,
			Camera.Parameters parameters) {
		double targetRatio = (double) width / height;
		Camera.Size best = null;
		double bestDiff = Double.MAX_VALUE;
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if (sizes == null) {
			return parameters.getPreviewSize();
		}
		for (Camera.Size size : sizes) {
			double diff = Math.abs((double) size.width / size.height - targetRatio);
			if (best == null || diff < bestDiff - 0.001
					|| (Math.abs(diff - bestDiff) <= 0.001 && size.width * size.height > best.width * best.height)) {
				best = size;
				bestDiff = diff;
			}
		}
		return best;
	}

	/** The largest supported picture size. */
	@Override
	public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters) {
		Camera.Size largest = null;
		List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
		if (sizes == null) {
			return parameters.getPictureSize();
		}
		for (Camera.Size size : sizes) {
			if (largest == null || size.width * size.height > largest.width * largest.height) {
				largest = size;
			}
		}
		return largest;
	}

	@Override
	public boolean mirrorFFC() {
		return false;
	}

	/** Plays the camera's focus sound when the focus succeeded. */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if (success) {
			if (focusSound == null) {
				focusSound = new MediaActionSound();
			}
			focusSound.play(MediaActionSound.FOCUS_COMPLETE);
		}
	}

	@Override
	public void onCameraFail(FailureReason reason) {
		Log.e(TAG, "Camera access failed: " + reason);
	}

	/**
	 * Writes the JPEG bytes to a new file under DCIM and asks the media scanner to add it to the
	 * device's photos.
	 */
	@Override
	public void saveImage(PictureTransaction xact, byte[] image) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		dir.mkdirs();
		String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
		File photo = new File(dir, name);
		try {
			FileOutputStream out = new FileOutputStream(photo);
			try {
				out.write(image);
				out.getFD().sync();
			} finally {
				out.close();
			}
			MediaScannerConnection.scanFile(context, new String[] { photo.getPath() },
					new String[] { "image/jpeg" }, null);
		} catch (IOException e) {
			Log.e(TAG, "Could not save the picture to " + photo, e);
		}
	}

	public boolean useFrontFacingCamera() {
		return false;
	}

	@Override
	public boolean useFullBleedPreview() {
		return useFullBleedPreview;
	}

	@Override
	public boolean useSingleShotMode() {
		return false;
	}

	/** Sets a host's options, then hands the host back. */
	public static class Builder {

		private final SimpleCameraHost host;

		public Builder(SimpleCameraHost host) {
			this.host = host;
		}

		public Builder useFullBleedPreview(boolean useFullBleedPreview) {
			host.useFullBleedPreview = useFullBleedPreview;
			return this;
		}

		public SimpleCameraHost build() {
			return host;
		}
	}
}
