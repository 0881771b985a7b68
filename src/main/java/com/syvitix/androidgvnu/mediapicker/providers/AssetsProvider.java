/*
 * Builds asset-relative paths under one shared root folder: subfolders for filters and previews,
 * the root itself, and a font file name joined directly to that root.
 */
package com.syvitix.androidgvnu.mediapicker.providers;

public class AssetsProvider {
    private static final String BASE_SHORT = "imagepicker/";

    public static String getFiltersFolder() {
        return BASE_SHORT + "filters/";
    }

    public static String getPreviewsFolder() {
        return BASE_SHORT + "previews/";
    }

    public static String getBaseFolder() {
        return BASE_SHORT;
    }

    public static String getFontPath(String fontName) {
        return BASE_SHORT + fontName;
    }
}
