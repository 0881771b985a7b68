/*
 * Reads filter assets from the app's assets, as shader source strings or decoded bitmaps, and
 * reports pending OpenGL errors.
 */
package com.syvitix.androidgvnu.mediapicker.gl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.syvitix.androidgvnu.mediapicker.providers.AssetsProvider;
import com.syvitix.androidgvnu.mediapicker.providers.ResourceProvider;
import com.syvitix.androidgvnu.mediapicker.utils.Loggable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class ResourceLoader {

    /**
     * The "\\A" delimiter matches only at the start of input, so Scanner returns the whole stream
     * as one token; an empty stream gives null. The stream is closed here.
     */
    static private String streamToString(InputStream stream) throws IOException {
        Scanner s = new Scanner(stream, "UTF-8").useDelimiter("\\A");
        String result =  s.hasNext() ? s.next() : null;
        stream.close();
        return result;
    }

    static String getCommonShader(String name) throws IOException {
        InputStream stream = ResourceProvider.getApplicationContext().getAssets().open(AssetsProvider.getFiltersFolder() + "common/" + name);
        return streamToString(stream);
    }

    static String getFilterShader(String name) throws IOException {
        // Reads name/name.fsh under the filters folder, except for "normal", whose file lies in
        // the common folder.
        InputStream stream = ResourceProvider.getApplicationContext().getAssets().open(AssetsProvider.getFiltersFolder() + (name.equals("normal") ? "common" : name) + "/" + name + ".fsh");
        return streamToString(stream);
    }

    /**
     * name is a full asset path, not relative to the filters folder.
     */
    static Bitmap getFilterTexture(String name) throws IOException {
        InputStream stream = ResourceProvider.getApplicationContext().getAssets().open(name);
        return BitmapFactory.decodeStream(stream);
    }

    static Bitmap getMutableBitmap(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inMutable makes the decoded bitmap writable.
        options.inMutable = true;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Drains up to 20 queued GL errors, logging each, and returns true if there was at least one.
     */
    static boolean checkGlError(String op) {
        int error;
        int errorsCount = 0;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Loggable.GLError("%s - glError %d %016X", op, errorsCount, error);
            if (++errorsCount >= 20) {
                Loggable.GLError("%s - too much errors", op);
                break;
            }
        }

        if (errorsCount == 0) {
            Loggable.GLVerbose("%s - no errors", op);
        } else {
            Loggable.GLWarn("%s - %s error%s", op, errorsCount == 1 ? "one" : String.valueOf(errorsCount), errorsCount == 1 ? "" : "s");
        }

        return errorsCount > 0;
    }
}
