/*
 * Wraps a framebuffer whose colour output goes to a GLTexture, created either empty at a given
 * size or from a Bitmap. Both load methods first unload any previous framebuffer and texture.
 * loadWithImage also activates the target, but after loadWithSize you must call activate before
 * drawing into it. activate binds the framebuffer, attaches the texture as colour attachment 0 and
 * sets the viewport to the target size.
 */
package com.syvitix.androidgvnu.mediapicker.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.syvitix.androidgvnu.mediapicker.utils.Loggable;

public class GLTarget extends GLES20 {
	public GLTexture texture() { return targetTexture; }
	GLTexture targetTexture;
	int width, height;
	
	public void clear() {
	}

	int[] gl_framebuffer = new int[1];
	
	/**
	 * Logs the framebuffer id and the status value, then returns true.
	 */
	public boolean check() {
		int c = glCheckFramebufferStatus(gl_framebuffer[0]);
		Loggable.GLError("======== FRAMEBUFFER %d STATUS %d", gl_framebuffer[0], c);
		return true;
	}

	public void unload() {
		if (gl_framebuffer[0] != 0) {
			glDeleteFramebuffers(1, gl_framebuffer, 0);
			// A fresh array makes gl_framebuffer[0] read 0 again.
			gl_framebuffer = new int[1];
		}
		if (targetTexture != null)
			targetTexture.unload();
	}


	/** Initialize framebuffer with particular size */
	public void loadWithSize(int w, int h) {
		// Frees any earlier framebuffer and texture so that reloading does not leak them.
		unload();
		width = w;
		height = h;

		targetTexture = new GLTexture();
		targetTexture.loadWithSize(w, h);

		glGenFramebuffers( 1, gl_framebuffer, 0 );
	}

	public boolean loadWithImage(Bitmap img) {
		unload();
		width = img.getWidth();
		height = img.getHeight();

		Loggable.GLError("Width: %d, Height: %d", width, height);
		glGenFramebuffers( 1, gl_framebuffer, 0 );
		
		targetTexture = new GLTexture();
		targetTexture.loadWithImage(img);
		
		// Attaches the new texture and sets the viewport right away, leaving this framebuffer
		// bound.
		activate();

		return true;
	}

	/**
	 * Draws after this call go into targetTexture until another framebuffer is bound;
	 * targetTexture must already be loaded.
	 */
	public void activate() {
		glBindFramebuffer(GL_FRAMEBUFFER, gl_framebuffer[0]);
		glFramebufferTexture2D( GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, targetTexture.texture(), 0 );

		// set the viewport as per the texture size
		glViewport(0,0, width, height);
	}
}
