/*
 * Shows a camera preview with a focus indicator, an optional movable watermark sticker and a black
 * shutter flash, and turns each capture into a bitmap. onCreate installs the inner camera host,
 * and onCreateView places the preview, focus view and shutter mask in a PasterViewGroup. Before a
 * capture, takeSimplePicture(List) copies the sticker's position and size into fields. When the
 * camera delivers JPEG bytes, the host's saveImage decodes and shrinks them, draws the sticker at
 * the copied position, optionally saves the result and hands the bitmap to the
 * TakePictureListener. The chosen flash mode is stored as a string and attached to each
 * PictureTransaction.
 */
package com.dorvalor.camera.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dorvalor.camera.R;
import com.dorvalor.camera.camera.utils.CameraFragment;
import com.dorvalor.camera.camera.utils.CameraHost;
import com.dorvalor.camera.camera.utils.CameraView;
import com.dorvalor.camera.camera.utils.PictureTransaction;
import com.dorvalor.camera.camera.utils.SimpleCameraHost;
import com.dorvalor.camera.camera.view.DrawingFocusView;
import com.dorvalor.camera.entity.WaterMarkConfigInfo;
import com.dorvalor.camera.util.BitmapHelper;
import com.dorvalor.camera.util.DisplayHelper;
import com.dorvalor.camera.util.WaterMarkHelper;
import com.dorvalor.camera.view.editor.NormalWaterMarkView;
import com.dorvalor.camera.view.editor.PasterViewGroup;
import com.dorvalor.camera.view.editor.WaterMarkView;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class PCameraFragment extends CameraFragment {
	/**
	 * Flash choices offered to callers; setflashMode maps each one to a Camera.Parameters flash
	 * string.
	 */
	public enum flashModeCode {
		on, off, auto
	}

	/**
	 * saved receives the final bitmap after a capture; focusChanged gets true when autofocus
	 * starts and false when it ends.
	 */
	public interface TakePictureListener {
		void saved(Bitmap bitmap);

		void focusChanged(boolean isbegin);
	}

	/**
	 * Must be implemented by the hosting activity: getContract casts getActivity() to it, so any
	 * other activity makes that cast throw ClassCastException.
	 */
	interface Contract {
		boolean isSingleShotMode();

		void setSingleShotMode(boolean mode);
	}

	private DrawingFocusView focusView;
	private CameraView cameraView;
	PasterViewGroup pasterContainer;

	private MenuItem singleShotItem = null;
	private MenuItem faceDetectItem = null;
	private MenuItem flashItem = null;
	private boolean singleShotProcessing = false;
	TakePictureListener pictureListener;
	View shutterMask;
	/**
	 * Elapsed-realtime milliseconds of the last recorded face detection; updated at most once
	 * every 10 seconds.
	 */
	private long lastFaceTime = 0;
	String flashMode = Camera.Parameters.FLASH_MODE_OFF;
	flashModeCode flashCode = flashModeCode.off;
	private NormalWaterMarkView waterMark;
	private List<WaterMarkView> waterMarkViews;
	/**
	 * Sticker geometry copied when the shutter is pressed and read later when saveImage builds the
	 * final image, instead of querying the view at that point.
	 */
	private int viewWidth, viewHeight, controlWidth, controlHeight;
	private boolean saveLocalPhoto = true;
	PointF centerPoint = new PointF();

	void addWaterView(WaterMarkView waterMark) {
		pasterContainer.addView(waterMark);
	}

	Contract getContract() {
		return ((PCameraFragment.Contract) getActivity());
	}

	public flashModeCode getCurrentModeCode() {
		return flashCode;
	}

	boolean isSingleShotProcessing() {
		return (singleShotProcessing);
	}

	/**
	 * The front-camera flag is stored in the arguments Bundle, which the platform restores with
	 * the fragment; useFrontFacingCamera reads it back under the same key.
	 */
	public static PCameraFragment newInstance(boolean useFFC) {
		PCameraFragment f = new PCameraFragment();
		Bundle args = new Bundle();
		args.putBoolean("com.dorvalor.camera.PCameraFragment.USE_FFC", useFFC);
		f.setArguments(args);
		return (f);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		// The inner DemoCameraHost is wrapped by the builder so that a full-bleed preview is
		// requested.
		setHost(new SimpleCameraHost.Builder(new DemoCameraHost(getActivity())).useFullBleedPreview(true).build());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {// 创建这个 Fragment的视图，自动加载层次文件
		focusView = new DrawingFocusView(getActivity());
		// A new view (the camera switched back to this one) starts without the old view's sticker.
		waterMark = null;
		// The superclass creates the CameraView; the focus view is handed to it and then added to
		// the same container.
		cameraView = (CameraView) super.onCreateView(inflater, parent, savedInstanceState);
		cameraView.setDrawingView(focusView);
		cameraView.setOnCameraFocusChangeListener(new CameraView.onCameraFocusChangeListener() {

			@Override
			public void onFocusStart() {
				if (pictureListener != null)
					pictureListener.focusChanged(true);
			}

			@Override
			public void onFocusEnd() {
				if (pictureListener != null)
					pictureListener.focusChanged(false);
			}
		});
		View view = inflater.inflate(R.layout.fragment, parent, false);// 把层次文件加载进来

		pasterContainer = (PasterViewGroup) view.findViewById(R.id.camera);
		// Children are added in the order preview, focus view, shutter mask; stickers from
		// addWaterView are added after these.
		pasterContainer.addView(cameraView);
		pasterContainer.addView(focusView);

		shutterMask = new View(getActivity());
		shutterMask.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		shutterMask.setVisibility(View.GONE);
		shutterMask.setBackgroundColor(Color.BLACK);

		pasterContainer.addView(shutterMask);

		return (view);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	/**
	 * Also clears the field, so setWaterMarkInfo and saveImage then see no current sticker.
	 */
	void removeWaterView(WaterMarkView waterMark) {
		pasterContainer.removeView(waterMark);
		this.waterMark = null;
	}

	public void setPhotoSaveListener(TakePictureListener pictureListener) {
		this.pictureListener = pictureListener;
	}

	public void setSaveLocalPhotoState(boolean state) {
		this.saveLocalPhoto = state;
	}

	/**
	 * Loads the icon from its parent category's folder, then replaces any current sticker, so this
	 * method keeps at most one tracked; the new sticker's remove button calls removeWaterView.
	 */
	public void setWaterMarkInfo(final WaterMarkConfigInfo.WaterMarkIconInfo info) {
		String iconName = info.pic;
		String fullcellSavePath = WaterMarkHelper.getWaterMarkCategoryFilePath(info.parentID) + iconName;
		// 获取分类文件夹下的文件
		Bitmap bitmap = BitmapHelper.getInstance().loadBitmap(fullcellSavePath);
		if (waterMark != null)
			removeWaterView(waterMark);
		waterMark = new NormalWaterMarkView(getActivity(), bitmap, true);
		waterMark.setOnRemoveWaterListener(new WaterMarkView.OnRemoveWaterListener() {
			@Override
			public void onRemoveClick(WaterMarkView waterMarkView) {
				removeWaterView(waterMarkView);
			}
		});
		addWaterView(waterMark);
	}

	public void setflashMode(flashModeCode flashCode) {
		// Any value other than on or auto, including null, selects FLASH_MODE_OFF, while flashCode
		// is stored exactly as passed.
		if (flashCode == flashModeCode.on) {
			this.flashMode = Camera.Parameters.FLASH_MODE_ON;
		} else if (flashCode == flashModeCode.auto) {// 自动
			this.flashMode = Camera.Parameters.FLASH_MODE_AUTO;
		} else {
			this.flashMode = Camera.Parameters.FLASH_MODE_OFF;
		}
		this.flashCode = flashCode;
	}

	public void takeSimplePicture() {
		// In single-shot mode the shot is marked as processing and the flash menu item is
		// disabled.
		if (singleShotItem != null && singleShotItem.isChecked()) {
			singleShotProcessing = true;
			flashItem.setEnabled(false);
		}
		PictureTransaction xact = new PictureTransaction(getHost_2());
		if (flashMode != null)
			xact.flashMode(flashMode);
		takePicture(xact);
	}

	/**
	 * Freezes the sticker by applying its transform and leaving edit state, then copies its centre
	 * and sizes, because saveImage reads these fields rather than the view. The black mask is
	 * shown for 200 ms as a shutter flash.
	 */
	public void takeSimplePicture(List<WaterMarkView> list) {
		this.waterMarkViews = list;
		if (waterMark != null) {
			waterMark.transformDraw();
			waterMark.setEditState(false);

			centerPoint = waterMark.getCenterPoint();

			viewWidth = waterMark.getViewWidth();
			viewHeight = waterMark.getViewHeight();

			controlWidth = waterMark.getControlDrawableWidth();
			controlHeight = waterMark.getControlDrawableHeight();
		}
		shutterMask.setVisibility(View.VISIBLE);
		this.shutterMask.postDelayed(new Runnable() {
			@Override
			public void run() {
				shutterMask.setVisibility(View.GONE);

			}
		}, 200);
		takeSimplePicture();
	}

	/**
	 * Camera callbacks for this fragment: notes whether face detection is supported, toggles the
	 * face menu item with autofocus, and builds the saved image.
	 */
	class DemoCameraHost extends SimpleCameraHost implements Camera.FaceDetectionListener {
		boolean supportsFaces = false;

		public DemoCameraHost(Context _ctxt) {
			super(_ctxt);
		}

		@SuppressWarnings("deprecation")
		@Override
		public Camera.Parameters adjustPreviewParameters(Camera.Parameters _parameters) {
			// A maximum of zero detectable faces means the hardware offers no face detection.
			if (_parameters.getMaxNumDetectedFaces() > 0) {
				supportsFaces = true;
			}
			return super.adjustPreviewParameters(_parameters);
		}

		@Override
		public void autoFocusAvailable() {// 自动对焦可用
			// The face item is enabled whenever autofocus becomes available; detection starts only
			// if the hardware reported face support.
			if (faceDetectItem != null) {
				faceDetectItem.setEnabled(true);

				if (supportsFaces) {
					startFaceDetection();
				}
			}
		}

		@Override
		public void autoFocusUnavailable() {// 自动对焦不可用
			// Detection is stopped first; the item is disabled only on face-capable hardware.
			if (faceDetectItem != null) {
				stopFaceDetection();

				if (supportsFaces) {
					faceDetectItem.setEnabled(false);
				}
			}
		}

		@Override
		public boolean mirrorFFC() {
			return (false);
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			super.onAutoFocus(success, camera);
		}

		@Override
		public void onCameraFail(CameraHost.FailureReason reason) {
			super.onCameraFail(reason);
			Toast.makeText(getActivity(), "Sorry, but you cannot use the camera now!", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onFaceDetection(Camera.Face[] faces, Camera camera) {
			if (faces.length > 0) {
				long now = SystemClock.elapsedRealtime();

				// With lastFaceTime 0 and a face at now 12000, the time becomes 12000; a face at
				// 15000 is ignored, and only one after 22000 updates it again.
				if (now > lastFaceTime + 10000) {
					lastFaceTime = now;
				}
			}
		}

		public byte[] Bitmap2Bytes(Bitmap bm) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			return baos.toByteArray();
		}

		public Bitmap Bytes2Bimap(byte[] b) {
			// An empty array gives null instead of being decoded.
			if (b.length != 0) {
				return BitmapFactory.decodeByteArray(b, 0, b.length);
			} else {
				return null;
			}
		}

		/**
		 * Scales so the longer side fits the screen height without ever enlarging: 4000x3000 on a
		 * 1920-pixel-tall screen gives 1920/4000 = 0.48, so 1920x1440; a 1000x800 image gives
		 * 1.92, capped to 1, so its size stays.
		 */
		private Bitmap bitmapZoom(Bitmap bitmap) {
			Matrix matrix = new Matrix();
			float scale = 1;
			int max = bitmap.getHeight() > bitmap.getWidth() ? bitmap.getHeight() : bitmap.getWidth();
			scale = (float) DisplayHelper.getScreenHeight() / max;
			scale = scale > 1 ? 1 : scale;
			matrix.postScale(scale, scale);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			return bitmap;
		}

		@Override
		public void saveImage(final PictureTransaction xact, final byte[] image) {
			// Composition runs only when takeSimplePicture(List) supplied a list; otherwise the
			// scaled photo is used as is.
			Bitmap bitmap = bitmapZoom(Bytes2Bimap(image));
			Bitmap copyBitmap = null;
			if (waterMarkViews != null) {
				// 底图和水印相加
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				copyBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas mCanvas = new Canvas(copyBitmap);
				if (useFrontFacingCamera()) {
					// 再次左右翻转前置摄像头的照片
					Matrix mirrorMatrix = new Matrix();
					// A -1 x scale mirrors across the vertical axis; createBitmap moves the result
					// back to the origin, so width and height stay the same.
					mirrorMatrix.postScale(-1, 1);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, mirrorMatrix, true);
				}
				mCanvas.drawBitmap(bitmap, 0, 0, null);
				Paint photoPaint = new Paint();
				photoPaint.setAntiAlias(true);
				photoPaint.setFilterBitmap(true);

				if (waterMark != null) {
					// The drawing cache supplies the sticker's rendered pixels and is switched off
					// again after drawing.
					waterMark.setDrawingCacheEnabled(true);
					Drawable drawable = BitmapHelper.bitmapToDrawable(waterMark.getDrawingCache());

					// The left edge extends by half of the view width plus two control widths, but
					// the right only by half the view width. With centre (500,400), view 200x100
					// and controls 40x40: left 500-140=360, top 400-70=330, right 600, bottom 470.
					drawable.setBounds((int) (centerPoint.x - (viewWidth + controlWidth * 2) / 2),
							(int) (centerPoint.y - (viewHeight + controlHeight) / 2),
							(int) (centerPoint.x + viewWidth / 2),
							(int) (centerPoint.y + (viewHeight + controlHeight) / 2));

					drawable.draw(mCanvas);
					mCanvas.save(Canvas.ALL_SAVE_FLAG);
					mCanvas.restore();
					waterMark.setDrawingCacheEnabled(false);
				}

			}
			// The saved file and the listener get the same bitmap: the composed one if it exists,
			// otherwise the scaled photo.
			if (saveLocalPhoto)
				super.saveImage(xact, Bitmap2Bytes(copyBitmap == null ? bitmap : copyBitmap));
			if (pictureListener != null)
				pictureListener.saved(copyBitmap != null ? copyBitmap : bitmap);
		}

		@Override
		public boolean useFrontFacingCamera() {
			// With no arguments the back camera is used.
			return (getArguments() == null ? false : getArguments().getBoolean("com.dorvalor.camera.PCameraFragment.USE_FFC"));
		}

		@Override
		public boolean useSingleShotMode() {
			// Single-shot mode follows the menu item's checked state and is off when there is no
			// item.
			return (singleShotItem == null ? false : singleShotItem.isChecked());
		}
	}
}
