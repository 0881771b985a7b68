package com.syvitix.androidgvnu.mediapicker.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A 2D RGBA texture of the GL thread's context: empty of a size, or filled from a bitmap.
 */
public class GLTexture extends GLES20 {
	int gl_texture;
	int width, height;

	public void loadWithSize(int w, int h) {
		load(w, h, null);
	}

	public void loadWithImage(Bitmap bitmap) {
		load(bitmap.getWidth(), bitmap.getHeight(), bitmapAsByteBuffer(bitmap));
	}

	private void load(int w, int h, ByteBuffer pixels) {
		width = w;
		height = h;
		int[] texture = new int[1];
		glGenTextures(1, texture, 0);
		gl_texture = texture[0];
		glBindTexture(GL_TEXTURE_2D, gl_texture);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
		glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
		ResourceLoader.checkGlError("GLTexture.load " + w + "x" + h);
	}

	public int texture() {
		return gl_texture;
	}

	public void unload() {
		if (gl_texture != 0) {
			glDeleteTextures(1, new int[]{gl_texture}, 0);
			gl_texture = 0;
		}
	}

	/**
	 * The pixels of the bound framebuffer, the texture's size.
	 */
	public Bitmap readImage() {
		ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
		glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
		ResourceLoader.checkGlError("glReadPixels");
		pixels.position(0);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(pixels);
		return bitmap;
	}

	/**
	 * The bitmap's pixels as RGBA bytes, for glTexImage2D.
	 */
	public static ByteBuffer bitmapAsByteBuffer(Bitmap bitmap) {
		Bitmap rgba = bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
		ByteBuffer buffer = ByteBuffer.allocateDirect(rgba.getRowBytes() * rgba.getHeight()).order(ByteOrder.nativeOrder());
		rgba.copyPixelsToBuffer(buffer);
		buffer.position(0);
		return buffer;
	}
}
