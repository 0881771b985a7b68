/*
 * Describes the edits applied to an image: an enhance flag, crop values, a filter id and overlay
 * text. stylesCount is a running total of enhance, crop and filter; the setters change it only
 * when a flag actually flips, and it is parcelled as stored rather than recomputed. Text is
 * wrapped to a width on demand and cached until the width or the text changes. writeToParcel and
 * createFromParcel must keep the same field order, with a presence byte before each optional
 * field.
 */
package com.syvitix.androidgvnu.mediapicker.entries;

import android.os.Parcel;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.List;

public class StyleEntry {
    private byte isEnhanced;
    private float[] cropData;
    private int filter_id;
    private String text;
    private byte stylesCount;
    private List<String> lines;
    /**
     * Width the cached lines were built for; -1 forces a rebuild.
     */
    private int last_words_width;

    public StyleEntry() {

    }

    public StyleEntry(StyleEntry entry) {
        filter_id = entry.filter_id;
        // Shares the same array, so changing its values affects both entries.
        cropData = entry.cropData;
        text = entry.text;
        isEnhanced = entry.isEnhanced;
        stylesCount = getStyleCount();
    }

    public int getAppliedStylesCount() {
        return stylesCount;
    }

    /**
     * Counts only crop and enhance, e.g. cropped plus enhanced gives 2, and filtered alone gives
     * 0.
     */
    public int getTextureStylesCount() {
        return (getIsCropped() ? 1 : 0) + (getIsEnhanced() ? 1 : 0);
    }

    public boolean getIsStyled() {
        return (getIsFiltered() || getIsCropped() || getIsTexted() || getIsEnhanced());
    }

    /**
     * Text is not counted, although getIsStyled does consider it.
     */
    private byte getStyleCount() {
        byte count = 0;
        if (getIsEnhanced()) count++;
        if (getIsCropped()) count++;
        if (getIsFiltered()) count++;

        return count;
    }

    /**
     * Each setter calls this only when its flag flips, which keeps the count equal to
     * getStyleCount.
     */
    private void updateStylesCount(boolean increment) {
        stylesCount += increment ? 1 : -1;
    }

    public boolean getIsEnhanced() {
        return isEnhanced == 1;
    }

    public void setEnhanced(boolean enhanced) {
        byte val = (byte) (enhanced ? 1 : 0);
        if (isEnhanced != val) {
            isEnhanced = val;
            updateStylesCount(getIsEnhanced());
        }
    }

    public boolean getIsProcessed() {
        return (getIsFiltered() || getIsEnhanced());
    }

    public boolean getIsFiltered() {
        // A filter id of 0 or below means no filter.
        return filter_id > 0;
    }

    public int getFilterId() {
        return filter_id;
    }

    public void setFiltered(int id) {
        if (filter_id != id) {
            boolean wasFiltered = getIsFiltered();
            filter_id = id;
            // Moving between two positive ids leaves the count alone; e.g. 3 to 5 changes nothing,
            // while 0 to 5 adds one.
            if (wasFiltered != getIsFiltered())
                updateStylesCount(getIsFiltered());
        }
    }

    /**
     * Covers only enhance and crop, e.g. enhanced with no crop gives "10", and unenhanced with
     * crop {0.1, 0.5} gives "00.1,0.5".
     */
    public String getTextureKey() {
        String cropKey;
        if (!getIsCropped()) {
            cropKey = "0";
        } else {
            cropKey = "";
            for (float x : cropData) {
                cropKey += (cropKey.length() > 0 ? "," : "") + x;
            }
        }
        return (getIsEnhanced() ? "1" : "0") + cropKey;
    }

    public boolean getIsCropped() {
        return cropData != null;
    }

    public float[] getCropData() {
        return cropData;
    }

    public float[] removeCropData() {
        float[] data;
        if (cropData == null)
            data = null;
        else {
            data = cropData;
            cropData = null;
            // getIsCropped is now false, so this lowers the count.
            updateStylesCount(getIsCropped());
        }
        return data;
    }

    public void setCropped(float[] data) {
        // Compares by reference, so a new array with equal values still replaces the stored one.
        if (cropData != data) {
            boolean wasCropped = getIsCropped();
            cropData = data;

            if (wasCropped != getIsCropped())
                updateStylesCount(getIsCropped());
        }
    }

    public boolean getIsTexted() {
        return text != null;
    }

    public List<String> splitLinesByWidth(int width, TextPaint paint) {
        if (!getIsTexted()) {
            return null;
        }
        // The cache is rebuilt only when it is missing or the width differs.
        if (lines == null || last_words_width != width) {
            last_words_width = width;
            lines = new ArrayList<String>();

            // A width of 0 or below turns wrapping off, as does text that fits; the fit check
            // measures the untrimmed text.
            if (width <= 0 || paint.measureText(text) <= width) {
                lines.add(text.trim());
            } else {
                String last = text.trim();
                String cLine = new String(last);
                boolean hasNext = true;
                int index = 0;
                int position = 0;
                // Each pass either emits a line or shortens the candidate; the 5000-pass cap
                // bounds the loop.
                while (index < 5000 && hasNext && position < last.length()) {
                    if (paint.measureText(cLine) <= width) {
                        lines.add(cLine.trim());
                        // position counts the characters of the trimmed text consumed so far,
                        // including stripped leading spaces.
                        position += cLine.length();
                        hasNext = position < last.length();
                        if (hasNext)
                            cLine = last.substring(position, last.length());

                    } else {
                        // Cuts back to the last space when the candidate has an inner space,
                        // otherwise drops one character; e.g. a too-wide "aa bb cc" becomes "aa
                        // bb".
                        cLine = cLine.substring(0, (cLine.contains(" ") && !cLine.startsWith(" ") && !cLine.endsWith(" ") ? cLine.lastIndexOf(" ") : cLine.length() - 1));
                        // Text left over after a break starts with the break's space; dropping it
                        // and advancing position keeps position in line with last.
                        if (cLine.startsWith(" ")) {
                            cLine = cLine.substring(1);
                            position++;
                        }
                    }

                    index++;
                }
            }
        }

        return lines;
    }

    public String getText() {
        return text;
    }

    public void setText(String t) {
        // Compares by reference. Clearing lines and the stored width forces the next split to
        // rebuild.
        if (text != t) {
            text = t;
            lines = null;
            last_words_width = -1;
        }

    }

    public void writeToParcel(Parcel parcel) {
        parcel.writeByte(stylesCount);
        parcel.writeByte(isEnhanced);

        // The filter id and the crop length and values follow only when present.
        parcel.writeByte((byte) (getIsFiltered() ? 1 : 0));
        if (getIsFiltered())
            parcel.writeInt(getFilterId());
        parcel.writeByte((byte) (getIsCropped() ? 1 : 0));
        if (getIsCropped()) {
            parcel.writeInt(cropData.length);
            for (float i : cropData)
                parcel.writeFloat(i);
        }

        parcel.writeByte((byte) (getIsTexted() ? 1 : 0));
        if (getIsTexted()) {
            parcel.writeString(text);
        }
    }

    public static StyleEntry createFromParcel(Parcel parcel) {
        StyleEntry entry = new StyleEntry();
        // Taken as written, not recomputed, so it matches the writer's value.
        entry.stylesCount = parcel.readByte();
        entry.isEnhanced = parcel.readByte();

        byte isFiltered = parcel.readByte();
        // Without the flag, filter_id stays 0, which reads as unfiltered.
        if (isFiltered == 1)
            entry.filter_id = parcel.readInt();

        byte hasCrop = parcel.readByte();
        if (hasCrop == 1) {
            int cropLength = parcel.readInt();
            entry.cropData = new float[cropLength];
            for (int i = 0; i < cropLength; i++) {
                entry.cropData[i] = parcel.readFloat();
            }
        }

        byte hasText = parcel.readByte();
        if (hasText == 1) {
            entry.text = parcel.readString();
        }

        return entry;
    }
}
