package com.dorvalor.camera.camera.filtereffect;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

/**
 * Renders one filter on a bitmap off the UI thread (GLEffectRender into a PixelBuffer the size of
 * the bitmap) and hands the result to the handler as a Message with what 1 and the Bitmap as obj.
 * The "none" filter hands back the bitmap itself. Where no OpenGL ES runs (no GL driver, as under
 * Robolectric) rendering fails and the task falls back to handing back the input bitmap.
 */
public class EffectImageTask extends AsyncTask<Integer, Integer, Bitmap> {
	private final Bitmap source;
	private final String effectId;
	private final int strength;
	private final Handler handler;

	/**
	 * strength 1 to 100; 0 uses the filter's default.
	 */
	public EffectImageTask(Bitmap source, String effectId, int strength, Handler handler) {
		this.source = source;
		this.effectId = effectId;
		this.strength = strength;
		this.handler = handler;
	}

	@Override
	protected Bitmap doInBackground(Integer... params) {
		if (source == null || effectId == null || GLEffectRender.noEffect.equals(effectId)) {
			return source;
		}
		PixelBuffer buffer = null;
		try {
			GLEffectRender render = new GLEffectRender();
			render.setOriginBitmap(source);
			render.setCurrentEffect(effectId);
			render.setEffectStrength(strength);
			buffer = new PixelBuffer(source.getWidth(), source.getHeight());
			buffer.setRenderer(render);
			Bitmap result = buffer.getBitmap();
			return result != null ? result : source;
		} catch (Throwable t) {
			// No GL here: the picture stays as it was.
			return source;
		} finally {
			if (buffer != null) {
				try {
					buffer.destroy();
				} catch (Throwable ignored) {
				}
			}
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		Message message = handler.obtainMessage(bitmap != null ? 1 : 0, bitmap);
		handler.sendMessage(message);
	}
}
