/*
 * Loads one filter's GLSL program and up to five extra filter textures, then draws a full-screen
 * quad that samples a caller-supplied input texture through that program. The constructor rejects
 * filters with more than GLTexturesMaximum textures. load builds the program and textures once,
 * renderForTexture draws with them, and unload frees them so that load can run again. The input
 * texture sits on texture unit 2 and filter texture i on unit 3+i; their sampler uniforms are
 * located once in load and set again on every render. GLProgram compiles and links the shaders,
 * and ResourceLoader supplies the sources, the bitmaps and the GL error checks.
 */
package com.syvitix.androidgvnu.mediapicker.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.syvitix.androidgvnu.mediapicker.providers.AssetsProvider;
import com.syvitix.androidgvnu.mediapicker.utils.Loggable;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class GLFilterContext extends GLES20 {
	public static final String AttributePosition        = "position";
	public static final String AttributeInputTextureCoordinate  = "inputTextureCoordinate";
	public static final int GLAttributePosition = 0;
	public static final int GLAttributeInputTextureCoordinate = 1;
	public static final int GLAttributeInputTextureCoordinate2 = 2;

	/**
	 * Sampler uniforms take a unit index rather than the enum value, so GL_TEXTURE2 gives 2.
	 */
	static int GLTextureUnitNumber(int unit) {
		return unit - GL_TEXTURE0;
	}

	public static final int GLFilterInputTextureUnit = GL_TEXTURE2;
	public static final int GLTexturesMaximum = 5;

	/**
	 * Entry i is the unit for filter texture i and pairs with GLUniformName[i]; both arrays hold
	 * five entries, matching GLTexturesMaximum.
	 */
	public static final int[] GLFilterTextureUnit = new int[] {
			GL_TEXTURE3, GL_TEXTURE4, GL_TEXTURE5, GL_TEXTURE6, GL_TEXTURE7 };

	public static final String[] GLUniformName = new String[] {
			"inputImageTexture2",
			"inputImageTexture3",
			"inputImageTexture4",
			"inputImageTexture5",
			"inputImageTexture6"
	};

    /**
     * Four clip-space corners in triangle-strip order (bottom-left, bottom-right, top-left,
     * top-right), which together cover the whole viewport.
     */
    private static final float[] PositionCoordinate = new float[] {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f,  1.0f,
            1.0f,  1.0f,
    };

    /**
     * Texture coordinates for the same four corners in the same order, mapping the quad onto the
     * full 0..1 texture range.
     */
    private static final float[] TextureCoordinate = new float[] {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    GLFilter filter;
	GLProgram program;
	/**
	 * Location of the "inputImageTexture" sampler, which is pointed at the input unit on each
	 * render.
	 */
	int gl_sl_u_input_texture;

	//filter textures
	int[] gl_texture = new int[5];
	//textures locations in shader
	int[] gl_sl_u_texture = new int[5];

	public GLFilterContext (GLFilter filter) {
		this.filter = filter;

		if (filter.textures.size() > GLTexturesMaximum)
			throw new IllegalArgumentException("Too many filter textures");
	}

	public void unload() {
		// For the "diana" filter only the reference is dropped; the program object itself is not
		// deleted here.
		if (program != null) {
            if (!filter.name.equals("diana")) {
			    program.unload();
            }
			program = null;
		}

		for (int i = 0; i < gl_texture.length; i++) {
			// Resetting each slot to 0 lets a second unload skip it and keeps renderForTexture
			// from binding a deleted id.
			if (gl_texture[i] != 0) {
				glDeleteTextures(1, new int[] {gl_texture[i]},0);
				gl_texture[i] = 0;
			}
		}
	}

	/** Method loads filter shader and textures */
	public GLFilterContext load() {
		// Runs only when no program is held, so repeated calls return this without reloading;
		// after unload it loads again.
		if (program == null) {
			try {
				Loggable.GLInfo("Loading shader " + filter.name);
                String vsh =  ResourceLoader.getCommonShader("filter.vsh");
                String fsh = ResourceLoader.getFilterShader(filter.name);

                List<GLAttrib> attrs = new ArrayList<GLAttrib>();
				attrs.add(new GLAttrib(GLAttributePosition, AttributePosition));
				attrs.add(new GLAttrib(GLAttributeInputTextureCoordinate, AttributeInputTextureCoordinate));

				program = new GLProgram();
				// Attribute locations are fixed here at bind time, and they match the indices that
				// renderForTexture feeds through glVertexAttribPointer.
				program.loadProgram("filter.vsh", filter.name, vsh, fsh, attrs);

					if (program.gl_program != 0) {
							gl_sl_u_input_texture = program.uniformLocation("inputImageTexture");
                            Loggable.GLInfo("gl_sl_u_input_texture = %d", gl_sl_u_input_texture);


                            if (filter.name.equals("diana")) {
                                float[] matrix = new float[]{
                                        0.3588f, 0.7044f, 0.1368f, 0f,
                                        0.2990f, 0.5870f, 0.1140f, 0f,
                                        0.2392f, 0.4696f, 0.0912f, 0f,
                                        0, 0, 0, 1f,
                                };

                                // Uniforms apply to the current program, and loadProgram
                                // leaves this program in use.
                                glUniform1f(program.uniformLocation("intensity"), 1f);
                                // With transpose set to false, GLES reads the 16 floats column by
                                // column.
                                glUniformMatrix4fv(program.uniformLocation("colorMatrix"), 1, false, matrix, 0);
                            }


							if (filter.textures.size() > 0)
								try {
									for (int i = 0; i < filter.textures.size(); i++) {
										int[] texture = new int[1];
                                        Bitmap bitmap = ResourceLoader.getFilterTexture(pathForTexture(filter.textures.get(i)));

										// Activating the unit first makes the bind below attach
										// the texture to unit 3+i, where it stays for rendering.
										glActiveTexture(GLFilterTextureUnit[i]);
										glGenTextures( 1, texture, 0);
										gl_texture[i] = texture[0];
										glBindTexture(GL_TEXTURE_2D, gl_texture[i]);
										glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
										glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
										// GLES 2.0 can only use a non-power-of-two texture with
										// clamp-to-edge wrapping and no mipmaps, and no mipmaps
										// are generated here.
										glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE );
										glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE );
										ResourceLoader.checkGlError("glParameteri");

                                        ByteBuffer buffer = GLTexture.bitmapAsByteBuffer(bitmap);

                                        int w = bitmap.getWidth(), h = bitmap.getHeight();
										glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, buffer);
										ResourceLoader.checkGlError(filter.name + ", glTexImage2d (" + i + ": " + filter.textures.get(i) + ") " + "width: " + w + ", height: " + h);


										// Uniform location for filter texture i, which
										// renderForTexture uses to point that sampler at unit 3+i.
										gl_sl_u_texture[i] = program.uniformLocation(GLUniformName[i]);
									}
								} catch (Throwable x) {
									Loggable.GLError("Error loading textures", x);
								}

                        Loggable.GLInfo("GLFilterContext.load completed");
					} else
						Loggable.GLError("Error: gl_program == 0 ");
			} catch (IOException x) {
				Loggable.GLError("Error in GLFilterContext.load",x);
			}
		}
		return this;
	}

	/**
	 * Maps a texture name to an asset path. For the "diana" filter, "filter_grain.png" gives
	 * common/grain.png, while both "diana_map.png" and "map.png" give diana/map.png. Each result
	 * is appended to the filters folder string with no separator added.
	 */
	String pathForTexture(String texture) {
		String folder;
		if (texture.startsWith("filter_")) {
			folder = "common";
		} else {
			folder = filter.name;
		}

		String name;
		if (texture.startsWith("filter_")) {
			name = texture.substring("filter_".length(), texture.length());
		} else if (texture.startsWith(filter.name + "_")) {
			name = texture.substring(filter.name.length()+1, texture.length());
		} else {
			name = texture;
		}

        return AssetsProvider.getFiltersFolder() + folder + "/" + name;
	}

	/**
	 * Renders image using filter
	 * @param inputTexture - must be bound and filled already
	 * @return true if rendered without errors
	 */
	boolean renderForTexture(int inputTexture) {
		// Without a loaded program nothing is drawn and false is returned.
		if (program != null) {
			boolean success = true;
			System.currentTimeMillis();

			//set canvas
			glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
			glClear(GL_COLOR_BUFFER_BIT);

			program.use();

			glActiveTexture(GLFilterInputTextureUnit);
			glBindTexture(GL_TEXTURE_2D, inputTexture);
			glUniform1i(gl_sl_u_input_texture, GLTextureUnitNumber(GLFilterInputTextureUnit));

			// Walks the slots in order and stops at the first empty one, so slot i is bound only
			// if every slot before it holds a texture.
			for (int i = 0; i < GLTexturesMaximum && gl_texture[i] != 0; i++) {
				glActiveTexture(GLFilterTextureUnit[i]);
				glBindTexture(GL_TEXTURE_2D, gl_texture[i]);
				glUniform1i(gl_sl_u_texture[i], GLTextureUnitNumber(GLFilterTextureUnit[i]));
			}

			// Client-side arrays are read at glDrawArrays; they were enabled in
			// GLProgram.loadProgram.
			glVertexAttribPointer(GLAttributePosition, 2, GL_FLOAT, false, 0, asFloatBuffer(PositionCoordinate));
			glVertexAttribPointer(GLAttributeInputTextureCoordinate, 2, GL_FLOAT, false, 0, asFloatBuffer(TextureCoordinate));
			ResourceLoader.checkGlError("renderForTexture");
			glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

			int err = glGetError();

			// Only invalid-framebuffer and invalid-operation errors make the result false; any
			// other error code read here leaves success true.
			if (err == GL_INVALID_FRAMEBUFFER_OPERATION || err == GL_INVALID_OPERATION) {
				Loggable.GLError("Error operating while renderForTexture. Error %d returned", err);
				success = false;
			}

			ResourceLoader.checkGlError("glDrawArrays");
			return success;
		}
		return false;
	}

	/**
	 * Allocates a direct, native-order buffer of 4 bytes per float, as GL client arrays require; a
	 * new buffer is built on every call.
	 */
	private FloatBuffer asFloatBuffer(float[] data) {
		FloatBuffer floatBuffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// put moves the position to the end, so the buffer is rewound to 0 for GL to read from the
		// first float. Casting to Buffer keeps the call binary-compatible with runtimes whose
		// FloatBuffer has no covariant position(int).
		floatBuffer.put(data);
		((Buffer) floatBuffer).position(0);
		return floatBuffer;
	}
}
