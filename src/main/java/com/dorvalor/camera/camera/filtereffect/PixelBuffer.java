package com.dorvalor.camera.camera.filtereffect;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * An off-screen OpenGL ES 2.0 surface of a given size (an EGL pbuffer) that a
 * GLSurfaceView.Renderer draws into, read back as a Bitmap. Everything runs on the thread that
 * created the buffer. Where EGL cannot be had (no GL driver, e.g. under Robolectric) the
 * constructor throws a RuntimeException.
 */
public class PixelBuffer {
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static final int EGL_OPENGL_ES2_BIT = 4;

	private final int width;
	private final int height;
	private GLSurfaceView.Renderer renderer;

	private EGL10 egl;
	private EGLDisplay eglDisplay;
	private EGLConfig eglConfig;
	private EGLContext eglContext;
	private EGLSurface eglSurface;
	private GL10 gl;

	public PixelBuffer(int width, int height) {
		this.width = width;
		this.height = height;
		try {
			egl = (EGL10) EGLContext.getEGL();
			eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			egl.eglInitialize(eglDisplay, new int[2]);

			int[] configAttribs = new int[] { EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
					EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
					EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
			EGLConfig[] configs = new EGLConfig[1];
			int[] configCount = new int[1];
			if (!egl.eglChooseConfig(eglDisplay, configAttribs, configs, 1, configCount) || configCount[0] == 0) {
				throw new RuntimeException("no EGL config for an RGBA8888 ES2 pbuffer");
			}
			eglConfig = configs[0];

			eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT,
					new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE });
			eglSurface = egl.eglCreatePbufferSurface(eglDisplay, eglConfig,
					new int[] { EGL10.EGL_WIDTH, width, EGL10.EGL_HEIGHT, height, EGL10.EGL_NONE });
			if (eglContext == EGL10.EGL_NO_CONTEXT || eglSurface == EGL10.EGL_NO_SURFACE) {
				throw new RuntimeException("cannot create the EGL pbuffer, error " + egl.eglGetError());
			}
			egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
			gl = (GL10) eglContext.getGL();
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable t) {
			// The EGL classes are native; without a GL driver they fail with an Error.
			throw new RuntimeException("EGL is not available", t);
		}
	}

	/**
	 * Attaches the renderer and tells it the surface exists and its size.
	 */
	public void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
		renderer.onSurfaceCreated(gl, eglConfig);
		renderer.onSurfaceChanged(gl, width, height);
	}

	/**
	 * Lets the renderer draw one frame and returns it. Row 0 of the result is the first row the
	 * renderer put at the bottom of the surface (GL's origin), as GLEffectRender expects.
	 */
	public Bitmap getBitmap() {
		if (renderer == null) {
			return null;
		}
		renderer.onDrawFrame(gl);
		ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
		GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
		pixels.rewind();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(pixels);
		return bitmap;
	}

	public void destroy() {
		egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		egl.eglDestroySurface(eglDisplay, eglSurface);
		egl.eglDestroyContext(eglDisplay, eglContext);
	}
}
