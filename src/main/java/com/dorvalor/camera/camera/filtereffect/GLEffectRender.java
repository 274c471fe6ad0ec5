/*
 * Draws a bitmap through one android.media.effect filter onto the GL surface it is rendered into.
 * onSurfaceChanged records the surface size. Each onDrawFrame uploads the bitmap into texture 0
 * when the initialized flag is false, applies a freshly created effect from texture 0 into texture
 * 1, then draws whichever texture holds the result as a full-surface quad. The effect context,
 * shader program, vertex buffers and both texture names are made once, on the first frame with a
 * bitmap, and reused afterwards. The setters may be called between frames and take effect on the
 * next draw.
 */
package com.dorvalor.camera.camera.filtereffect;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.effect.Effect;
import android.media.effect.EffectContext;
import android.media.effect.EffectFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders the origin bitmap through one android.media.effect effect (the filter ids of
 * R.array.filter_effect) into the current GL surface, for instance a PixelBuffer. The bitmap's
 * top row ends up at the bottom of the surface, so that glReadPixels returns the rows in bitmap
 * order. The effect strength (1 to 100, 0 for the filter's default of 20) sets the effect's
 * parameter where it has one.
 */
public class GLEffectRender implements GLSurfaceView.Renderer {
	/** The id of the "no filter" entry: the picture is drawn as it is. */
	public static final String noEffect = "none";

	/**
	 * Used when strength is 0 or below, giving a level of 0.2.
	 */
	private static final int DEFAULT_STRENGTH = 20;

	private static final String VERTEX_SHADER = "attribute vec4 a_position;\n"
			+ "attribute vec2 a_texcoord;\n"
			+ "varying vec2 v_texcoord;\n"
			+ "void main() {\n"
			+ "  gl_Position = a_position;\n"
			+ "  v_texcoord = a_texcoord;\n"
			+ "}\n";

	private static final String FRAGMENT_SHADER = "precision mediump float;\n"
			+ "uniform sampler2D tex_sampler;\n"
			+ "varying vec2 v_texcoord;\n"
			+ "void main() {\n"
			+ "  gl_FragColor = texture2D(tex_sampler, v_texcoord);\n"
			+ "}\n";

	/**
	 * Clip-space corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
	 * Together with TEXCOORDS, this puts texture coordinate (0,0) at the bottom-left of the
	 * surface.
	 */
	private static final float[] POSITIONS = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };
	private static final float[] TEXCOORDS = { 0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f };

	private Bitmap originBitmap;
	private String currentEffect = noEffect;
	private int strength = 0;

	private int viewWidth, viewHeight;
	private boolean initialized = false;
	/**
	 * Index 0 holds the uploaded bitmap and index 1 holds the effect's output.
	 */
	private int[] textures = new int[2];
	private int program;
	private EffectContext effectContext;
	private FloatBuffer positionBuffer, texcoordBuffer;

	public GLEffectRender() {
	}

	public void setOriginBitmap(Bitmap bitmap) {
		this.originBitmap = bitmap;
		// Forces the next frame to upload the new bitmap into texture 0, while the GL objects made
		// earlier are kept.
		initialized = false;
	}

	public void setCurrentEffect(String effectId) {
		this.currentEffect = effectId;
	}

	/**
	 * 1 to 100; 0 uses the default strength.
	 */
	public void setEffectStrength(int strength) {
		this.strength = strength;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		viewWidth = width;
		viewHeight = height;
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Without a bitmap nothing is drawn, not even the clear.
		if (originBitmap == null) {
			return;
		}
		if (!initialized) {
			// These objects need a current GL context, so they are made here on the GL thread
			// rather than in the constructor, and only once.
			if (effectContext == null) {
				effectContext = EffectContext.createWithCurrentGlContext();
				program = createProgram();
				positionBuffer = floatBuffer(POSITIONS);
				texcoordBuffer = floatBuffer(TEXCOORDS);
				GLES20.glGenTextures(2, textures, 0);
			}
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
			// Sizes texture 0 to the bitmap itself, which is the size that effect.apply is given
			// for its input.
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, originBitmap, 0);
			setTextureParameters();
			initialized = true;
		}

		// Stays on the unfiltered texture when createEffect returns null, as it does for "none"
		// and any unknown id.
		int shown = textures[0];
		Effect effect = createEffect();
		if (effect != null) {
			// The effect is created and released on every frame, so a changed effect id or
			// strength shows on the next draw.
			effect.apply(textures[0], originBitmap.getWidth(), originBitmap.getHeight(), textures[1]);
			effect.release();
			shown = textures[1];
		}
		drawTexture(shown);
	}

	private float level() {
		// Clamps strength to 100 and scales it to 0..1. For example, 0 gives 0.2, 50 gives 0.5 and
		// 150 gives 1.0.
		return (strength <= 0 ? DEFAULT_STRENGTH : Math.min(strength, 100)) / 100f;
	}

	private Effect createEffect() {
		EffectFactory factory = effectContext.getFactory();
		float level = level();
		Effect effect = null;
		if ("brightness".equals(currentEffect)) {
			effect = factory.createEffect(EffectFactory.EFFECT_BRIGHTNESS);
			// Ranges from 1.01 (strength 1) to 2.0 (strength 100 or more); strength 50 gives 1.5.
			effect.setParameter("brightness", 1f + level);
		} else if ("crossprocess".equals(currentEffect)) {
			effect = factory.createEffect(EffectFactory.EFFECT_CROSSPROCESS);
		} else if ("filllight".equals(currentEffect)) {
			effect = factory.createEffect(EffectFactory.EFFECT_FILLLIGHT);
			effect.setParameter("strength", level);
		} else if ("saturate".equals(currentEffect)) {
			effect = factory.createEffect(EffectFactory.EFFECT_SATURATE);
			effect.setParameter("scale", level);
		} else if ("sepia".equals(currentEffect)) {
			effect = factory.createEffect(EffectFactory.EFFECT_SEPIA);
		} else if ("temperature".equals(currentEffect)) {
			effect = factory.createEffect(EffectFactory.EFFECT_TEMPERATURE);
			// Maps the level onto 0.5 to 1.0; for example, strength 50 gives 0.75.
			effect.setParameter("scale", 0.5f + level / 2f);
		} else if ("tint".equals(currentEffect)) {
			effect = factory.createEffect(EffectFactory.EFFECT_TINT);
			// The tint colour is fixed, so strength changes nothing for tint, crossprocess or
			// sepia.
			effect.setParameter("tint", Color.MAGENTA);
		} else if ("vignette".equals(currentEffect)) {
			effect = factory.createEffect(EffectFactory.EFFECT_VIGNETTE);
			effect.setParameter("scale", level);
		}
		return effect;
	}

	private void drawTexture(int texture) {
		// Set again on every draw instead of relying on onSurfaceChanged, since effect.apply does
		// its own GL work on this context just before.
		GLES20.glViewport(0, 0, viewWidth, viewHeight);
		GLES20.glClearColor(0f, 0f, 0f, 0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glUseProgram(program);
		// With blending off, the texture's alpha is written as it is over the transparent clear
		// colour.
		GLES20.glDisable(GLES20.GL_BLEND);

		int positionHandle = GLES20.glGetAttribLocation(program, "a_position");
		int texcoordHandle = GLES20.glGetAttribLocation(program, "a_texcoord");
		int samplerHandle = GLES20.glGetUniformLocation(program, "tex_sampler");

		GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, positionBuffer);
		GLES20.glEnableVertexAttribArray(positionHandle);
		GLES20.glVertexAttribPointer(texcoordHandle, 2, GLES20.GL_FLOAT, false, 0, texcoordBuffer);
		GLES20.glEnableVertexAttribArray(texcoordHandle);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glUniform1i(samplerHandle, 0);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	private static void setTextureParameters() {
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	}

	private static FloatBuffer floatBuffer(float[] values) {
		// Uses four bytes per float, in native byte order and direct memory, which
		// glVertexAttribPointer needs for a client-side buffer.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Rewinds after put so that GL reads from the first value.
		buffer.put(values).position(0);
		return buffer;
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		// On a failed compile, the shader is deleted and a RuntimeException carrying the compile
		// log is thrown; createProgram does the same for a failed link.
		if (compiled[0] == 0) {
			String log = GLES20.glGetShaderInfoLog(shader);
			GLES20.glDeleteShader(shader);
			throw new RuntimeException("shader does not compile: " + log);
		}
		return shader;
	}

	private static int createProgram() {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		int[] linked = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
		if (linked[0] != GLES20.GL_TRUE) {
			String log = GLES20.glGetProgramInfoLog(program);
			GLES20.glDeleteProgram(program);
			throw new RuntimeException("program does not link: " + log);
		}
		return program;
	}
}
