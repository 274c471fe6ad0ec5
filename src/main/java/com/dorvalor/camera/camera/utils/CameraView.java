/*
 * CameraView keeps three flags that gate most calls: inPreview, isAutoFocusing and
 * isDetectingFaces. The camera must be opened by onResume before the preview surface reports
 * itself; the surface callbacks then run previewCreated, which attaches the camera, and
 * previewReset, which picks a size, applies the host's parameters and starts the preview.
 * onMeasure may pick a new size and restart a running preview, and onLayout fits the single child
 * to that size's shape. takePicture swaps in picture parameters, restores the preview ones in its
 * callback, and passes the bytes to SavePictureTask.
 */
package com.dorvalor.camera.camera.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.dorvalor.camera.camera.view.DrawingFocusView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Shows one camera's preview in a SurfaceView, focuses on request or on a tap, and takes pictures.
 * The camera is opened in onResume and released in onPause; the preview starts once the surface
 * exists. A taken picture is turned upright (OrientationUtil holds the device's turn), mirrored
 * when the host asks for it, and handed to the host's saveImage on a background thread.
 */
public class CameraView extends ViewGroup implements Camera.AutoFocusCallback {

	/** Told when a focus starts and when it ends. */
	public interface onCameraFocusChangeListener {
		/**
		 * Called from autoFocus just before the camera is asked to focus.
		 */
		void onFocusStart();

		/**
		 * Called when the camera's focus callback arrives, or when the preview stops while a focus
		 * is running.
		 */
		void onFocusEnd();
	}

	private static final String TAG = "CameraView";

	/**
	 * Its widget is added in onResume and removed in onPause, and its surface callbacks drive
	 * previewCreated, previewReset and previewDestroyed.
	 */
	private final PreviewStrategy previewStrategy;
	private CameraHost host;
	private Camera camera;
	/**
	 * Stays -1 until onResume asks the host; a negative id means no camera is opened.
	 */
	private int cameraId = -1;
	/**
	 * Filled in onResume; its facing and orientation decide the display orientation, the picture
	 * rotation and the mirroring.
	 */
	private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	/**
	 * Not cleared by previewDestroyed, so after a pause initPreview reuses it unless onMeasure
	 * picks another.
	 */
	private Camera.Size previewSize;
	/** The parameters in force before a picture (flattened), set back once it is taken. */
	private String previewParams;
	/**
	 * Set by setCameraDisplayOrientation; at 90 or 270 the preview's width and height swap on
	 * screen.
	 */
	private int displayOrientation = 0;
	private boolean inPreview = false;
	private boolean isAutoFocusing = false;
	private boolean isDetectingFaces = false;
	private DrawingFocusView drawingView;
	private onCameraFocusChangeListener focusChangeListener;

	public CameraView(Context context) {
		super(context);
		previewStrategy = new SurfacePreviewStrategy();
	}

	public void setHost(CameraHost host) {
		this.host = host;
	}

	/** The view that marks a running focus. */
	public void setDrawingView(DrawingFocusView drawingView) {
		this.drawingView = drawingView;
	}

	public void setOnCameraFocusChangeListener(onCameraFocusChangeListener listener) {
		this.focusChangeListener = listener;
	}

	public void onResume() {
		addView(previewStrategy.getWidget());
		// An already open camera is kept, so a second onResume without onPause does not reopen it.
		if (camera == null) {
			cameraId = host.getCameraId();
			// With no camera, the later surface callbacks all find camera null and do nothing.
			if (cameraId < 0) {
				host.onCameraFail(CameraHost.FailureReason.NO_CAMERAS_REPORTED);
				return;
			}
			try {
				camera = Camera.open(cameraId);
			} catch (RuntimeException e) {
				Log.e(TAG, "Could not open camera " + cameraId, e);
				host.onCameraFail(CameraHost.FailureReason.UNKNOWN);
				return;
			}
			// Must come before setCameraDisplayOrientation, which reads cameraInfo.
			Camera.getCameraInfo(cameraId, cameraInfo);
			setCameraDisplayOrientation();
			if (host instanceof Camera.FaceDetectionListener) {
				camera.setFaceDetectionListener((Camera.FaceDetectionListener) host);
			}
		}
	}

	public void onPause() {
		// Releases the camera before the widget goes, so the surfaceDestroyed that removal
		// triggers finds camera null and does nothing.
		previewDestroyed();
		removeView(previewStrategy.getWidget());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);

		if (width > 0 && height > 0 && camera != null) {
			// In portrait with displayOrientation 90, a 1080x1920 view asks the host for a size
			// fitting 1920x1080.
			Camera.Size newSize = choosePreviewSize(width, height);
			if (newSize != null && (previewSize == null || newSize.width != previewSize.width
					|| newSize.height != previewSize.height)) {
				// A running preview is stopped before initPreview sets the new size, since the
				// preview size may not change while the preview runs.
				if (inPreview) {
					previewStopped();
					previewSize = newSize;
					initPreview(width, height);
				} else {
					// Only remembered; the next initPreview applies it.
					previewSize = newSize;
				}
			}
		}
	}

	/**
	 * Lays the preview out in the preview's shape, centred: filling the view (and cropped) for a
	 * full-bleed host, else fitting inside it.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getChildCount() == 0) {
			return;
		}
		View child = getChildAt(0);
		int width = r - l;
		int height = b - t;
		int previewWidth = width;
		int previewHeight = height;
		if (previewSize != null) {
			// Example: previewSize 1920x1080 shown at 90 degrees gives previewWidth 1080 and
			// previewHeight 1920.
			if (displayOrientation == 90 || displayOrientation == 270) {
				previewWidth = previewSize.height;
				previewHeight = previewSize.width;
			} else {
				previewWidth = previewSize.width;
				previewHeight = previewSize.height;
			}
		}
		float scaleX = (float) width / previewWidth;
		float scaleY = (float) height / previewHeight;
		// Example: a 1080x1800 view with a 1080x1920 preview gives scaleX 1.0 and scaleY 0.9375.
		// Full bleed takes 1.0, so the child is 1080x1920 at top -60; fitting takes 0.9375, so the
		// child is 1013x1800 at left 33.
		float scale = host != null && host.useFullBleedPreview() ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
		int childWidth = Math.round(previewWidth * scale);
		int childHeight = Math.round(previewHeight * scale);
		// The child is measured with exact sizes so its layout below keeps the preview's shape.
		child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
		// Negative when the child is larger than the view, leaving equal parts past each edge.
		int left = (width - childWidth) / 2;
		int top = (height - childHeight) / 2;
		child.layout(left, top, left + childWidth, top + childHeight);
	}

	/** A tap on the preview focuses. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			autoFocus();
		}
		// Returning true for ACTION_DOWN as well is what makes the view receive the ACTION_UP.
		return true;
	}

	/** Focuses once; ignored while no preview runs or a focus is under way. */
	public void autoFocus() {
		if (camera == null || !inPreview || isAutoFocusing) {
			return;
		}
		// Set before focusing starts, so a second tap during the focus is ignored until focusEnded
		// clears it.
		isAutoFocusing = true;
		if (drawingView != null) {
			drawingView.setFocusing(true);
		}
		if (focusChangeListener != null) {
			focusChangeListener.onFocusStart();
		}
		camera.autoFocus(this);
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// Runs before the host is told, so the host may start a new focus from its own
		// onAutoFocus.
		focusEnded();
		host.onAutoFocus(success, camera);
	}

	/**
	 * Shared by the focus callback and previewStopped; clears the flag and both focus markers.
	 */
	private void focusEnded() {
		isAutoFocusing = false;
		if (drawingView != null) {
			drawingView.setFocusing(false);
		}
		if (focusChangeListener != null) {
			focusChangeListener.onFocusEnd();
		}
	}

	/**
	 * Takes a picture with the host's picture size and the transaction's flash mode (when the camera
	 * supports it). Ignored while no preview runs or a focus is under way.
	 */
	public void takePicture(final PictureTransaction xact) {
		if (camera == null || !inPreview || isAutoFocusing) {
			Log.w(TAG, "No picture: the preview is not running or a focus is under way");
			return;
		}
		// Kept as a string copy of the current parameters, so the callback can restore them after
		// the picture.
		previewParams = camera.getParameters().flatten();
		Camera.Parameters pictureParams = camera.getParameters();
		// The transaction's host is asked, not the view's own host.
		Camera.Size pictureSize = xact.host.getPictureSize(xact, pictureParams);
		if (pictureSize != null) {
			pictureParams.setPictureSize(pictureSize.width, pictureSize.height);
		}
		pictureParams.setPictureFormat(ImageFormat.JPEG);
		if (xact.flashMode != null) {
			List<String> flashModes = pictureParams.getSupportedFlashModes();
			// An unsupported or unlisted flash mode leaves the camera's current mode.
			if (flashModes != null && flashModes.contains(xact.flashMode)) {
				pictureParams.setFlashMode(xact.flashMode);
			}
		}
		camera.setParameters(pictureParams);

		// Worked out at the shutter, so a device turn before the picture arrives does not change
		// it.
		final int rotation = getPictureRotation();
		final boolean mirror = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && xact.host.mirrorFFC();
		// The camera stops its preview and its face detection for the picture.
		inPreview = false;
		isDetectingFaces = false;
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera pictureCamera) {
				// Skips restoring parameters when this camera was released, and maybe replaced,
				// after the shutter.
				if (camera == pictureCamera) {
					Camera.Parameters parameters = pictureCamera.getParameters();
					parameters.unflatten(previewParams);
					pictureCamera.setParameters(parameters);
				}
				if (data != null) {
					new SavePictureTask(xact, data, rotation, mirror).execute();
				}
				// The camera may have been released by onPause in the meantime.
				if (camera != null && !xact.host.useSingleShotMode()) {
					// In single-shot mode the preview stays stopped until a later surfaceChanged
					// restarts it through previewReset.
					startPreview();
				}
			}
		});
	}

	public void startFaceDetection() {
		// The flag keeps this from starting detection twice, which the camera rejects with an
		// exception.
		if (camera != null && inPreview && !isDetectingFaces
				&& camera.getParameters().getMaxNumDetectedFaces() > 0) {
			camera.startFaceDetection();
			isDetectingFaces = true;
		}
	}

	public void stopFaceDetection() {
		if (camera != null && isDetectingFaces) {
			camera.stopFaceDetection();
			isDetectingFaces = false;
		}
	}

	/** Turns a picture by the camera's mounting and the device's turn so that it is upright. */
	private int getPictureRotation() {
		int orientation = OrientationUtil.getOrientation();
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Example: a front camera mounted at 270 with the device at 90 gives 180; a back
			// camera at 90 with the device at 90 gives 180.
			return (cameraInfo.orientation - orientation + 360) % 360;
		}
		return (cameraInfo.orientation + orientation) % 360;
	}

	private void setCameraDisplayOrientation() {
		// Needs the view to have an Activity context; CameraFragment gives it its activity.
		int degrees = RoundUtil.getDisplayRotation((Activity) getContext());
		int result;
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// the front preview is shown mirrored
			result = (cameraInfo.orientation + degrees) % 360;
			// Example: a front camera at 270 with a display rotation of 0 gives 270, then 90.
			result = (360 - result) % 360;
		} else {
			// Example: a back camera at 90 gives 90 with the display at 0, and 0 with it at 90.
			result = (cameraInfo.orientation - degrees + 360) % 360;
		}
		displayOrientation = result;
		// This turns only the preview; pictures are turned separately with getPictureRotation.
		camera.setDisplayOrientation(result);
	}

	private Camera.Size choosePreviewSize(int width, int height) {
		if (displayOrientation == 90 || displayOrientation == 270) {
			// Width and height are swapped so the host gets them in the camera's orientation, as
			// its contract asks.
			return host.getPreviewSize(displayOrientation, height, width, camera.getParameters());
		}
		return host.getPreviewSize(displayOrientation, width, height, camera.getParameters());
	}

	private void initPreview(int width, int height) {
		if (camera == null) {
			return;
		}
		// A size already chosen by onMeasure is kept.
		if (previewSize == null) {
			previewSize = choosePreviewSize(width, height);
		}
		Camera.Parameters parameters = camera.getParameters();
		if (previewSize != null) {
			parameters.setPreviewSize(previewSize.width, previewSize.height);
		}
		// Whatever the host returns is what gets set.
		camera.setParameters(host.adjustPreviewParameters(parameters));
		startPreview();
		// Triggers onLayout to reshape the child for the new preview size.
		requestLayout();
	}

	private void startPreview() {
		camera.startPreview();
		inPreview = true;
		host.autoFocusAvailable();
	}

	private void previewStopped() {
		// The flag and markers are cleared here so the view and listener show the focus as ended.
		if (isAutoFocusing) {
			camera.cancelAutoFocus();
			focusEnded();
		}
		if (inPreview) {
			inPreview = false;
			isDetectingFaces = false;
			host.autoFocusUnavailable();
			camera.stopPreview();
		}
	}

	void previewCreated() {
		if (camera != null) {
			try {
				// Sets the surface as the camera's preview display; this must happen before
				// startPreview.
				previewStrategy.attach(camera);
			} catch (IOException e) {
				Log.e(TAG, "Could not show the preview", e);
				host.onCameraFail(CameraHost.FailureReason.UNKNOWN);
			}
		}
	}

	/**
	 * Runs on each surface size or format change with the surface's size, restarting the preview
	 * with fresh parameters.
	 */
	void previewReset(int width, int height) {
		if (camera != null) {
			previewStopped();
			initPreview(width, height);
		}
	}

	/**
	 * Reached from onPause and surfaceDestroyed; setting camera to null makes the second call a
	 * no-op and lets onResume reopen it.
	 */
	void previewDestroyed() {
		if (camera != null) {
			previewStopped();
			camera.release();
			camera = null;
		}
	}

	/** The preview's surface; its life drives the preview's. */
	private class SurfacePreviewStrategy implements PreviewStrategy, SurfaceHolder.Callback {

		private final SurfaceView surfaceView = new SurfaceView(getContext());

		SurfacePreviewStrategy() {
			surfaceView.getHolder().addCallback(this);
		}

		@Override
		public View getWidget() {
			return surfaceView;
		}

		@Override
		public void attach(Camera camera) throws IOException {
			camera.setPreviewDisplay(surfaceView.getHolder());
		}

		@Override
		public void attach(MediaRecorder recorder) {
			// Gives a MediaRecorder the same surface as its preview.
			recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			previewCreated();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			previewReset(width, height);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			previewDestroyed();
		}
	}

	/** Turns, mirrors and hands a picture to its host off the main thread. */
	private static class SavePictureTask extends AsyncTask<Void, Void, Void> {

		/**
		 * The task is a static class, so it keeps only the values taken at the shutter and no
		 * reference to the view.
		 */
		private final PictureTransaction xact;
		private final byte[] data;
		private final int rotation;
		private final boolean mirror;

		SavePictureTask(PictureTransaction xact, byte[] data, int rotation, boolean mirror) {
			this.xact = xact;
			this.data = data;
			this.rotation = rotation;
			this.mirror = mirror;
		}

		@Override
		protected Void doInBackground(Void... params) {
			byte[] image = data;
			// With no turn and no mirror, the camera's JPEG bytes are passed on unchanged.
			if (rotation != 0 || mirror) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				// If decoding fails, the original bytes are saved as they are.
				if (bitmap != null) {
					Matrix matrix = new Matrix();
					matrix.postRotate(rotation);
					if (mirror) {
						// Applied after the rotation, so the flip is along the turned picture's
						// horizontal axis; createBitmap moves the result back to the origin.
						matrix.postScale(-1, 1);
					}
					Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// Re-encoded at quality 100; metadata in the camera's JPEG is not carried over
					// by the decode.
					turned.compress(Bitmap.CompressFormat.JPEG, 100, out);
					image = out.toByteArray();
				}
			}
			// Runs on the task's background thread, as saveImage's contract says.
			xact.host.saveImage(xact, image);
			return null;
		}
	}
}
