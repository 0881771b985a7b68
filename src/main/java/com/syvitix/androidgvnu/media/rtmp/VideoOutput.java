/*
 * Renders decoded video with OpenGL ES 2.0 by forwarding each GLSurfaceView callback to native
 * code on the view's GL thread.
 */
package com.syvitix.androidgvnu.media.rtmp;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoOutput implements GLSurfaceView.Renderer {
	public VideoOutput(GLSurfaceView surface)
	{
		// The ES version must be set before setRenderer; GLSurfaceView throws otherwise.
		surface.setEGLContextClientVersion(2);
		surface.setRenderer(this);
	}
	@Override
	public void onDrawFrame(GL10 arg0) {
		nativeDraw();
	}

	@Override
	public void onSurfaceChanged(GL10 arg0, int w, int h) {
		nativeSetViewport(w, h);
	}

	@Override
	public void onSurfaceCreated(GL10 arg0, EGLConfig arg1) {
		nativeInit();
	}
	
	public void setFrameOrientation(int o)
	{
		// Only right-angle rotations are accepted; any other value throws before reaching native
		// code.
		if(o!=0 && o!=90 && o!=180 && o!=270)
		{
			throw new IllegalArgumentException("WTF is orientation "+o);
		}
		nativeSetRotation(o);
	}

    static {
        System.loadLibrary("ffmpeg");
        System.loadLibrary("rtmpcodecs");
    }
	private native void nativeInit();
	private native void nativeDraw();
	private native void nativeSetViewport(int w, int h);
	private native void nativeSetRotation(int o);
}
