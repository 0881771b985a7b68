/*
 * Compiles a vertex shader and a fragment shader, links them into one program with caller-chosen
 * attribute locations, and keeps that program's id. A static gl_last_program, shared by every
 * instance, records the program last made current so that use can skip redundant glUseProgram
 * calls; loadProgram and unload both update it. loadProgram may run only once per instance until
 * unload clears gl_program. A gl_program of 0 means nothing is loaded, and use and uniformLocation
 * treat that as a no-op.
 */
package com.syvitix.androidgvnu.mediapicker.gl;

import android.opengl.GLES20;

import java.util.List;

/**
 * Helper class for handling a GL program
 */
public class GLProgram extends GLES20 {

    static int gl_last_program = 0;

    int gl_program;

    /**
     * Formats the step name with its arguments and passes it to checkGlError, so GL errors are
     * reported after each call.
     */
    static void step(String format, Object... args) {
        ResourceLoader.checkGlError(String.format(format, args));
    }

    /**
     * Returns the shader id, or 0 after deleting the shader when compilation fails; null or empty
     * source throws IllegalArgumentException before any GL call is made.
     */
    static int compileShader(int type, String name, String source) {
        if (source == null || source.length() == 0) {
            throw new IllegalArgumentException("Empty shader SRC");
        }

        int shader = glCreateShader(type);
        step("glCreateShader");
        glShaderSource(shader, source);
        step("glShaderSource");

        glCompileShader(shader);
        step("glCompileShader");

        int[] status = new int[1];
        glGetShaderiv(shader, GL_COMPILE_STATUS, status, 0);
        step("glGetShaderiv");

        if (status[0] != GL_TRUE) {
            glDeleteShader(shader);
            ResourceLoader.checkGlError("glDeleteShader");
            shader = 0;
        }

        return shader;
    }

    void loadProgram(String vname, String fname,
                          String vertexSource, String fragmentSource,
                          List<GLAttrib> locations) {

        if (gl_program != 0) {
            throw new IllegalStateException("gl_program is already inited");
        }

        // If either shader fails to compile, no program is created and gl_program stays 0, which
        // GLFilterContext checks after this call.
        int vertextShader   = compileShader(GL_VERTEX_SHADER, vname, vertexSource);
        int fragmentShader = compileShader(GL_FRAGMENT_SHADER, fname, fragmentSource);

        if (vertextShader != 0 && fragmentShader != 0) {
            gl_program = glCreateProgram();
            step("glCreateProgram");

            glAttachShader(gl_program, vertextShader);
            step("glAttachShader");

            glAttachShader(gl_program, fragmentShader);
            step("glAttachShader");

            // Attribute locations must be bound before linking to take effect.
            if (locations != null) {
                for (GLAttrib a : locations) {
                    glBindAttribLocation(gl_program, a.location, a.name);
                    step("glBindAttribLocation %d %d %s", gl_program, a.location, a.name);
                }
            }

            glLinkProgram(gl_program);

            int[] linkStatus = new int[1];
            glGetProgramiv(gl_program, GL_LINK_STATUS, linkStatus, 0);
            // On link failure the program is deleted and gl_program is reset to 0 before
            // IllegalAccessError is thrown to the caller.
            if (linkStatus[0] != GL_TRUE) {
                glDeleteProgram(gl_program);
                gl_program = 0;
                throw new IllegalAccessError("Program link error");
            }

            // The program is left current and recorded, so a later use() from any instance with
            // this id skips glUseProgram.
            glUseProgram(gl_program);
            gl_last_program = gl_program;

            // Vertex attribute array enables are context state, not program state, so they stay on
            // for later draws that supply pointers.
            if (locations != null) {
                for (GLAttrib a : locations) {
                    glEnableVertexAttribArray(a.location);
                    ResourceLoader.checkGlError("glEnableVertexAttribArray, location: " + a.location);
                }
            }
        }

        // Deleting an attached shader only flags it; GL frees it together with the program, which
        // keeps working after this.
        if (vertextShader != 0) {
            glDeleteShader(vertextShader);
        }
        if (fragmentShader != 0) {
            glDeleteShader(fragmentShader);
        }
    }

    void unload() {
        if (gl_program != 0) {
            glDeleteProgram(gl_program);
            ResourceLoader.checkGlError("glDeleteProgram");
            gl_program = 0;
            // Clearing the shared record forces the next use() to call glUseProgram, even if GL
            // hands out this id again.
            gl_last_program = 0;
        }
    }

    void use() {
        if (gl_program != 0) {
            // Skips the call when gl_last_program already holds this id, which holds only while
            // every program switch goes through this class.
            if (gl_last_program != gl_program) {
                gl_last_program = gl_program;

                glUseProgram(gl_program);
                ResourceLoader.checkGlError("glUseProgram");
            }
        }
    }

    /**
     * Returns 0 when nothing is loaded; otherwise glGetUniformLocation returns -1 for a name that
     * is not an active uniform.
     */
    int uniformLocation(String name) {
        return gl_program == 0 ? 0 : glGetUniformLocation(gl_program, name);
    }
}
