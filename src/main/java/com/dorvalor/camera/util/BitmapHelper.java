package com.dorvalor.camera.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;

import com.dorvalor.camera.application.MainApplication;

/**
 * Loading bitmaps from files (with a memory cache keyed by path), cropping, rotating and flipping.
 */
public class BitmapHelper {

	/** Width in pixels of the screen the artwork was drawn for (an xhdpi screen). */
	private static final int DESIGN_WIDTH = 720;

	private static BitmapHelper instance;

	private final LruCache<String, Bitmap> memoryCache;

	private BitmapHelper() {
		// An eighth of the heap, counted in kilobytes.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
	}

	public static synchronized BitmapHelper getInstance() {
		if (instance == null) {
			instance = new BitmapHelper();
		}
		return instance;
	}

	/** The picture at path, from the memory cache when it was loaded before; null if unreadable. */
	public Bitmap loadBitmap(String path) {
		if (path == null) {
			return null;
		}
		Bitmap bitmap = memoryCache.get(path);
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = BitmapFactory.decodeFile(path);
			if (bitmap != null) {
				memoryCache.put(path, bitmap);
			}
		}
		return bitmap;
	}

	/** Forgets the cached picture of path, so the next loadBitmap reads the file again. */
	public void removeBitmapFromMemoryCache(String path) {
		if (path != null) {
			memoryCache.remove(path);
		}
	}

	/** The picture at path, decoded afresh; null if unreadable. */
	public Bitmap getBitmapFromPath(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * The picture at path decoded at a reduced size (power-of-two sampling) that is still at least
	 * width x height where the picture allows it.
	 */
	public Bitmap getBitmapFromPathWithSize(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, width, height);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/** The picture at path scaled and cropped around its centre to exactly width x height. */
	public Bitmap getCenterCropBitmap(String path, int width, int height) {
		Bitmap source = getBitmapFromPathWithSize(path, width, height);
		if (source == null) {
			return null;
		}
		Bitmap result = getCenterCropBitmap(source, width, height);
		if (result != source) {
			source.recycle();
		}
		return result;
	}

	/** source scaled and cropped around its centre to exactly width x height. */
	public Bitmap getCenterCropBitmap(Bitmap source, int width, int height) {
		if (source == null) {
			return null;
		}
		int srcWidth = source.getWidth();
		int srcHeight = source.getHeight();
		if (srcWidth == width && srcHeight == height) {
			return source;
		}
		float scale = Math.max((float) width / srcWidth, (float) height / srcHeight);
		// The part of the source that, scaled, covers the target.
		int cropWidth = Math.min(srcWidth, Math.round(width / scale));
		int cropHeight = Math.min(srcHeight, Math.round(height / scale));
		int x = (srcWidth - cropWidth) / 2;
		int y = (srcHeight - cropHeight) / 2;
		Bitmap cropped = Bitmap.createBitmap(source, x, y, Math.max(1, cropWidth), Math.max(1, cropHeight));
		Bitmap scaled = Bitmap.createScaledBitmap(cropped, width, height, true);
		if (cropped != source && cropped != scaled) {
			cropped.recycle();
		}
		return scaled;
	}

	private static int calculateInSampleSize(int srcWidth, int srcHeight, int reqWidth, int reqHeight) {
		int sampleSize = 1;
		if (srcWidth <= 0 || srcHeight <= 0 || reqWidth <= 0 || reqHeight <= 0) {
			return sampleSize;
		}
		while (srcWidth / (sampleSize * 2) >= reqWidth && srcHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	/**
	 * Target density that makes a drawable drawn for the 720 px wide xhdpi design span
	 * screenWidth. The drawable is already scaled by the device's densityDpi when loaded, so the
	 * ratio below is relative to it: densityDpi * screenWidth / (720 * densityDpi / 320).
	 */
	public static int getDrawableTargetDensity(int screenWidth, int densityDpi) {
		float designWidthOnDevice = DESIGN_WIDTH * (float) densityDpi / DisplayMetrics.DENSITY_XHIGH;
		return Math.round(densityDpi * screenWidth / designWidthOnDevice);
	}

	public static Drawable bitmapToDrawable(Bitmap bitmap) {
		return new BitmapDrawable(MainApplication.getInstance().getResources(), bitmap);
	}

	/**
	 * Feathers a sticker: the alpha channel is softened so that the picture fades out towards the
	 * edges of its visible shape. Returns a new bitmap.
	 */
	public static Bitmap imageProcess(Bitmap source) {
		int width = source.getWidth();
		int height = source.getHeight();
		int[] pixels = new int[width * height];
		source.getPixels(pixels, 0, width, 0, 0, width, height);

		int radius = Math.max(2, Math.min(width, height) / 30);
		int[] alpha = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			alpha[i] = Color.alpha(pixels[i]);
		}
		int[] blurred = boxBlur(alpha, width, height, radius);

		for (int i = 0; i < pixels.length; i++) {
			int a = Math.min(alpha[i], blurred[i]);
			int p = pixels[i];
			pixels[i] = Color.argb(a, Color.red(p), Color.green(p), Color.blue(p));
		}
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, width, 0, 0, width, height);
		return result;
	}

	/** Mean over a (2r+1) square around each value; outside the picture counts as transparent. */
	private static int[] boxBlur(int[] values, int width, int height, int radius) {
		int[] horizontal = blurLines(values, height, width, width, 1, radius);
		return blurLines(horizontal, width, height, 1, width, radius);
	}

	/**
	 * Mean over 2r+1 values along each of count lines of length values (line i starts at
	 * i * lineStep, its values step apart); outside the line counts as 0.
	 */
	private static int[] blurLines(int[] values, int count, int length, int lineStep, int step, int radius) {
		int[] result = new int[values.length];
		for (int line = 0; line < count; line++) {
			int start = line * lineStep;
			int sum = 0;
			for (int i = -radius; i <= radius; i++) {
				if (i >= 0 && i < length) {
					sum += values[start + i * step];
				}
			}
			for (int i = 0; i < length; i++) {
				result[start + i * step] = sum / (2 * radius + 1);
				int out = i - radius;
				int in = i + radius + 1;
				if (out >= 0) {
					sum -= values[start + out * step];
				}
				if (in < length) {
					sum += values[start + in * step];
				}
			}
		}
		return result;
	}

	/**
	 * Mirrors the picture: left-right when horizontal, otherwise upside down. This is the camera's
	 * 180 degree turn about the Y (or X) axis seen head-on, which is a plain mirror, so it is done
	 * with a scale matrix; the camera is left as it was.
	 */
	public static Bitmap roatePicture(boolean horizontal, Bitmap bitmap, Camera camera) {
		Matrix matrix = new Matrix();
		if (horizontal) {
			matrix.setScale(-1, 1);
		} else {
			matrix.setScale(1, -1);
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** The picture turned by degrees (clockwise). */
	public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
