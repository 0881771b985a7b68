package com.syvitix.androidgvnu.mediapicker.providers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextPaint;

import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.mediapicker.entries.ActionCallback;
import com.syvitix.androidgvnu.mediapicker.entries.BitmapEntry;
import com.syvitix.androidgvnu.mediapicker.entries.ImageEntry;
import com.syvitix.androidgvnu.mediapicker.entries.StyleEntry;
import com.syvitix.androidgvnu.mediapicker.gl.ImageProcessor;
import com.syvitix.androidgvnu.mediapicker.utils.LocalImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * What the app asks of the gallery picker about the images it hands back. A styled image comes as
 * "impick://", the path of the picked file, and its style as the query: crop (the cropper's nine
 * numbers, in the pixels of the screen-sized decode), filter (its id), enhance=1 and text (the
 * caption).
 */
public class GalleryPickerProvider {
    private static GalleryPickerProvider instance;

    public static synchronized GalleryPickerProvider instance() {
        if (instance == null)
            instance = new GalleryPickerProvider();
        return instance;
    }

    public static String getStyledUri(String path, StyleEntry style) {
        StringBuilder uri = new StringBuilder("impick://").append(Uri.encode(path, "/"));
        String separator = "?";
        if (style.getIsCropped()) {
            uri.append(separator).append("crop=");
            float[] crop = style.getCropData();
            for (int i = 0; i < crop.length; i++)
                uri.append(i > 0 ? "," : "").append(crop[i]);
            separator = "&";
        }
        if (style.getIsFiltered()) {
            uri.append(separator).append("filter=").append(style.getFilterId());
            separator = "&";
        }
        if (style.getIsEnhanced()) {
            uri.append(separator).append("enhance=1");
            separator = "&";
        }
        if (style.getIsTexted())
            uri.append(separator).append("text=").append(Uri.encode(style.getText()));
        return uri.toString();
    }

    private static StyleEntry getStyle(Uri uri) {
        StyleEntry style = new StyleEntry();
        String crop = uri.getQueryParameter("crop");
        if (crop != null) {
            String[] values = crop.split(",");
            float[] data = new float[values.length];
            for (int i = 0; i < values.length; i++)
                data[i] = Float.parseFloat(values[i]);
            style.setCropped(data);
        }
        String filter = uri.getQueryParameter("filter");
        if (filter != null)
            style.setFiltered(Integer.parseInt(filter));
        style.setEnhanced("1".equals(uri.getQueryParameter("enhance")));
        style.setText(uri.getQueryParameter("text"));
        return style;
    }

    public boolean getNeedUseStyledThumb(String uri) {
        return getStyle(Uri.parse(uri)).getIsStyled();
    }

    /**
     * The styled image, the size of the screen's shorter side, from the cache file; made and
     * saved there when it isn't yet. Null when it can't be made.
     */
    public Bitmap getThumbnail(String uri, String cacheFilePath) {
        File cache = new File(cacheFilePath);
        if (!cache.exists()) {
            cache.getParentFile().mkdirs();
            if (getPathForStyledImage(uri, ActivityClassProvider.getScreenMinSize(), 85, cacheFilePath) == null)
                return null;
        }
        return BitmapFactory.decodeFile(cacheFilePath);
    }

    public static Uri getOriginalUri(String uri) {
        return Uri.fromFile(new File(Uri.parse(uri).getPath()));
    }

    /**
     * Writes the picked image, at most maxSide px on its longer side, with its crop, enhance,
     * filter and caption, as a JPEG of that quality to outPath and returns outPath; null when it
     * can't be read or written.
     */
    public String getPathForStyledImage(String uri, int maxSide, int quality, String outPath) {
        Uri parsed = Uri.parse(uri);
        StyleEntry style = getStyle(parsed);
        BitmapEntry decoded = LocalImageLoader.instance().getBitmapByPath(parsed.getPath(), maxSide, new ImageEntry(parsed.getPath()));
        if (decoded.getFailed())
            return null;
        Bitmap bmp = decoded.get();
        float scale = (float) maxSide / Math.max(bmp.getWidth(), bmp.getHeight());
        if (scale < 1) {
            Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * scale), Math.round(bmp.getHeight() * scale), true);
            bmp.recycle();
            bmp = scaled;
        }
        if (style.getIsCropped()) {
            // from the pixels of the screen-sized decode to these
            float[] crop = style.getCropData().clone();
            float factor = bmp.getWidth() / crop[4];
            for (int i = 0; i < 4; i++)
                crop[i] *= factor;
            crop[4] = bmp.getWidth();
            crop[5] = bmp.getHeight();
            style.setCropped(crop);
        }
        final Bitmap[] styled = new Bitmap[1];
        ImageProcessor.instance().applyStylesForBitmap(bmp, style, new ActionCallback<Bitmap>() {
            @Override
            public void run(Bitmap result) {
                styled[0] = result;
            }
        }, false);
        bmp = styled[0];
        if (bmp == null)
            return null;
        if (style.getIsTexted()) {
            if (!bmp.isMutable()) {
                Bitmap mutable = bmp.copy(Bitmap.Config.ARGB_8888, true);
                bmp.recycle();
                bmp = mutable;
            }
            drawCaption(new Canvas(bmp), style, new RectF(0, 0, bmp.getWidth(), bmp.getHeight()));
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

    /**
     * The caption in white, centred at the bottom of the image's rect, in lines that fit its width.
     */
    public static void drawCaption(Canvas canvas, StyleEntry style, RectF rect) {
        if (style == null || !style.getIsTexted())
            return;
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xffffffff);
        paint.setTypeface(ActivityClassProvider.getDefaultTypeface(true));
        paint.setTextSize(rect.width() / 12);
        paint.setShadowLayer(paint.getTextSize() / 6, 0, 0, 0xcc000000);
        float padding = rect.width() / 20;
        List<String> lines = style.splitLinesByWidth((int) (rect.width() - 2 * padding), paint);
        float lineHeight = paint.getFontSpacing();
        float y = rect.bottom - padding - paint.descent() - (lines.size() - 1) * lineHeight;
        for (String line : lines) {
            canvas.drawText(line, rect.centerX() - paint.measureText(line) / 2, y, paint);
            y += lineHeight;
        }
    }
}
