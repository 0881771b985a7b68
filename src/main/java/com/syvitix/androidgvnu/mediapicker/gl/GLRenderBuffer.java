/*
 * Draws off screen. The constructor sets up EGL and makes a pbuffer current on the calling thread,
 * so every later call has to come from that same thread. setRenderer runs the renderer's create
 * and resize steps at once, updateSurface rebuilds the pbuffer at a new size, and drawFrame draws
 * one frame and then runs the caller's action. Every GL step depends on ready, which is true only
 * when the surface was made current, so a failure anywhere leaves the renderer uncalled.
 */
package com.syvitix.androidgvnu.mediapicker.gl;

import android.opengl.GLSurfaceView;

import com.syvitix.androidgvnu.mediapicker.utils.Loggable;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * An offscreen EGL pbuffer with an OpenGL ES 2.0 context, current on the thread that made it, and
 * the renderer that draws into it. Where EGL can't start, drawFrame still runs its action, which
 * then finds filters unsupported.
 */
class GLRenderBuffer {
	/**
	 * EGL values for requesting a GLES 2.0 context and config, which EGL10 does not declare.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static final int EGL_OPENGL_ES2_BIT = 4;

	int width, height;
	private EGL10 egl;
	private EGLDisplay display;
	private EGLConfig config;
	private EGLContext context;
	private EGLSurface surface;
	private GLSurfaceView.Renderer renderer;
	private boolean ready;

	GLRenderBuffer(int width, int height) {
		this.width = width;
		this.height = height;
		try {
			egl = (EGL10) EGLContext.getEGL();
			display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			if (display == null || display == EGL10.EGL_NO_DISPLAY || !egl.eglInitialize(display, new int[2])) {
				Loggable.GLError("Cannot initialize EGL");
				return;
			}
			EGLConfig[] configs = new EGLConfig[1];
			int[] count = new int[1];
			// Asks for an 8-bit RGBA pbuffer config that can render GLES 2.0.
			int[] attributes = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
					EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
			if (!egl.eglChooseConfig(display, attributes, configs, 1, count) || count[0] == 0) {
				Loggable.GLError("No EGL config");
				return;
			}
			config = configs[0];
			context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
			if (context == null || context == EGL10.EGL_NO_CONTEXT) {
				Loggable.GLError("Cannot create EGL context");
				return;
			}
			// ready is true only if the pbuffer was created and made current.
			ready = createSurface();
		} catch (Throwable x) {
			Loggable.GLError("Cannot start EGL", x);
		}
	}

	private boolean createSurface() {
		surface = egl.eglCreatePbufferSurface(display, config, new int[]{EGL10.EGL_WIDTH, width, EGL10.EGL_HEIGHT, height, EGL10.EGL_NONE});
		if (surface == null || surface == EGL10.EGL_NO_SURFACE || !egl.eglMakeCurrent(display, surface, surface, context)) {
			Loggable.GLError("Cannot make EGL surface %dx%d current", width, height);
			return false;
		}
		return true;
	}

	private GL10 gl() {
		return (GL10) context.getGL();
	}

	void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
		// A renderer set while EGL is not ready is stored but never gets its surface callbacks.
		if (ready) {
			renderer.onSurfaceCreated(gl(), config);
			renderer.onSurfaceChanged(gl(), width, height);
		}
	}

	void updateSurface(int width, int height) {
		this.width = width;
		this.height = height;
		if (ready) {
			// The context is unbound before the old surface is destroyed, then a new surface is
			// made current at the new size. If that fails, ready turns false.
			egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(display, surface);
			ready = createSurface();
			if (ready && renderer != null)
				renderer.onSurfaceChanged(gl(), width, height);
		}
	}

	/**
	 * Draws the renderer's frame, then runs the action on this thread.
	 */
	void drawFrame(Runnable action) {
		if (ready && renderer != null)
			renderer.onDrawFrame(gl());
		// The action runs even when no frame was drawn.
		action.run();
	}
}
