/*
 * Keeps one process-wide renderer that owns a dispatch-queue thread and a GLRenderBuffer created
 * on that thread. instance creates the renderer on the first call and afterwards only resizes the
 * buffer. Every use of the buffer is posted to the queue, so GL calls run on that one thread.
 * invoke posts work without waiting, invoke_sync blocks the caller on a semaphore until the work
 * has run, and the two-argument forms run an action inside buffer.drawFrame.
 */
package com.syvitix.androidgvnu.mediapicker.gl;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.syvitix.androidgvnu.mediapicker.utils.DispatchQueue;
import com.syvitix.androidgvnu.mediapicker.utils.Loggable;

import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer {
	private static GLRenderer instance;
	private DispatchQueue queue = new DispatchQueue("ImagePickerGLThread");
	
	private GLRenderBuffer buffer;

	/**
	 * Synchronized so that concurrent first calls create only one renderer; later calls pass the
	 * new size to updateSurface instead.
	 */
	synchronized static GLRenderer instance (int width, int height) {
		if (null == instance) {
			instance = new GLRenderer(width, height);
		} else {
			instance.updateSurface(width, height);
		}
		return instance;
	}
	
	/**
	 * The queue is started before posting so the buffer is built on the GL thread; the buffer
	 * field is only touched by runnables on that queue.
	 */
	private GLRenderer(final int width, final int height) {
		queue.start();
		invoke(new Runnable() {
			@Override
			public void run() {
				buffer = new GLRenderBuffer(width, height);
				buffer.setRenderer(new Renderer());	
			}
		});
	}
	
	private void updateSurface(final int width, final int height) {
		invoke(new Runnable() {
			@Override
			public void run() {
				// Skips the resize when the buffer already has this size.
				if (buffer.width != width || buffer.height != height) {
					buffer.updateSurface(width, height);
				}
			}
		});
	}
	
	/**
	 * Clears each frame to grey and sets the viewport to the surface size.
	 */
	static class Renderer implements GLSurfaceView.Renderer {

		@Override
		public void onSurfaceCreated(GL10 unused, EGLConfig config) {
			GLES20.glClearColor(0.5f, 0.5f, 0.5f, 0.5f);
		}

		@Override
		public void onDrawFrame(GL10 unused) {
			// Draw background color
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		}

		@Override
		public void onSurfaceChanged(GL10 unused, int width, int height) {
			GLES20.glViewport(0, 0, width, height);
		}
	}

	void invoke(Runnable runnable) {
		queue.postRunnable(runnable, 0);
	}

	void invoke_async(final Runnable action, boolean queued) {
		invoke(new Runnable() {
			@Override
			public void run() {
				buffer.drawFrame(action);
			}
		});
	}

	void invoke_sync(Runnable runnable) {
		// Running inline on the queue thread avoids blocking that thread on work it would itself
		// have to run.
		if (Thread.currentThread() == queue) {
			runnable.run();
		} else {
			// Starts with no permits, so acquire waits until the posted runnable has run r and
			// released a permit.
			final Semaphore lock = new Semaphore(0);
			final Runnable r = runnable;
			invoke(new Runnable() {
				@Override
				public void run() {
					r.run();
					lock.release();
				}
			});
			
			try {
				Loggable.ThreadBlock("GLRenderer, near 113");
				lock.acquire();
			} catch (Throwable e){
				Loggable.GLWarn("Cannot block %s for GLRenderer.invoke_sync, something bad may happen", e, Thread.currentThread().getName());
			}
		}
	}
	
	void invoke_sync(final Runnable action, boolean queued) {
		invoke_sync(new Runnable() {
			@Override
			public void run() {
				System.currentTimeMillis();
				buffer.drawFrame(action);
			}
		});
	}
}
