package com.syvitix.androidgvnu.mediapicker.providers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syvitix.androidgvnu.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * What the app asks of the gallery picker about the images it hands back. An image from the
 * picker comes as "impick://" and the path of the picked file.
 */
public class GalleryPickerProvider {
    private static GalleryPickerProvider instance;

    public static synchronized GalleryPickerProvider instance() {
        if (instance == null)
            instance = new GalleryPickerProvider();
        return instance;
    }

    /**
     * Writes the picked image, at most maxSide px on its longer side, as a JPEG of that quality
     * to outPath and returns outPath; null when it can't be read or written.
     */
    public String getPathForStyledImage(String uri, int maxSide, int quality, String outPath) {
        String path = uri.substring("impick://".length());
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int side = Math.max(opts.outWidth, opts.outHeight);
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        while (side / (opts.inSampleSize * 2) >= maxSide)
            opts.inSampleSize *= 2;
        Bitmap bmp = BitmapFactory.decodeFile(path, opts);
        if (bmp == null)
            return null;
        float scale = (float) maxSide / Math.max(bmp.getWidth(), bmp.getHeight());
        if (scale < 1) {
            Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * scale), Math.round(bmp.getHeight() * scale), true);
            bmp.recycle();
            bmp = scaled;
        }
        try {
            FileOutputStream out = new FileOutputStream(outPath);
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.close();
            return outPath;
        } catch (IOException x) {
            Log.w("vk", x);
            return null;
        } finally {
            bmp.recycle();
        }
    }
}
