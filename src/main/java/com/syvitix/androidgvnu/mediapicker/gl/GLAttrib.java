/*
 * A plain holder whose package-private fields are read directly by other GL code in this package.
 */
package com.syvitix.androidgvnu.mediapicker.gl;

/**
 * A vertex attribute of a program: the location it is bound to and its name in the shader.
 */
public class GLAttrib {
	int location;
	String name;

	public GLAttrib(int location, String name) {
		this.location = location;
		this.name = name;
	}
}
