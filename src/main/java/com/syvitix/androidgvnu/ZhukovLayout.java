/*
 * Collects the thumbnails in order, then either fits the single one, or computes row sizes and
 * heights in one pass and sets the sizes in a second pass.
 */
package com.syvitix.androidgvnu;

import java.util.ArrayList;

/**
 * Sizes the thumbnails of a post (its attachments that are ThumbAttachments) to fill a box: one
 * thumbnail fits the box keeping its shape; more go in rows of two or three (the later rows take
 * the extra one), each row as wide as the box with its thumbnails as high as each other. When the
 * rows come out higher than the box, they are made lower, and the thumbnails are cropped.
 */
public class ZhukovLayout {
	public static void processThumbs(int maxW, int maxH, ArrayList<Attachment> atts) {
		ArrayList<ThumbAttachment> thumbs = new ArrayList<ThumbAttachment>();
		for (Attachment att : atts)
			if (att instanceof ThumbAttachment)
				thumbs.add((ThumbAttachment) att);
		int n = thumbs.size();
		if (n == 0)
			return;
		if (n == 1) {
			ThumbAttachment t = thumbs.get(0);
			// getRatio is width over height: ratio 2 in a box 300 wide gives 300x150.
			float w = maxW, h = maxW / t.getRatio();
			if (h > maxH) {
				h = maxH;
				w = h * t.getRatio();
			}
			t.setViewSize(w, h, true, false);
			t.setPaddingAfter(true);
			return;
		}
		// The row count is n/3 rounded up: 2 or 3 thumbnails make one row, 4 to 6 make two, and 7
		// make three.
		int rows = (n + 2) / 3, spacing = Global.scale(2);
		int[] rowSizes = new int[rows];
		float[] rowH = new float[rows];
		float total = spacing * (rows - 1);
		for (int r = 0, first = 0; r < rows; r++) {
			// The last n % rows rows take one more: 5 in two rows gives 2 then 3, and 7 in three
			// rows gives 2, 2, 3.
			rowSizes[r] = n / rows + (r >= rows - n % rows ? 1 : 0);
			float ratios = 0;
			for (int i = first; i < first + rowSizes[r]; i++)
				ratios += thumbs.get(i).getRatio();
			// Each thumbnail's width, row height times ratio, then adds up to maxW less the gaps.
			rowH[r] = (maxW - spacing * (rowSizes[r] - 1)) / ratios;
			total += rowH[r];
			first += rowSizes[r];
		}
		// Only heights shrink and the gaps stay. Rows of 100 and 150 with a gap of 2 total 252; in
		// a box 202 high the factor is 200/250 = 0.8, giving heights of 80 and 120 with unchanged
		// widths, so the images are cropped.
		float squeeze = total > maxH ? (maxH - spacing * (rows - 1)) / (total - spacing * (rows - 1)) : 1;
		for (int r = 0, first = 0; r < rows; r++) {
			for (int i = first; i < first + rowSizes[r]; i++) {
				ThumbAttachment t = thumbs.get(i);
				t.setViewSize(rowH[r] * t.getRatio(), rowH[r] * squeeze, i == first + rowSizes[r] - 1, false);
				t.setPaddingAfter(r == rows - 1);
			}
			first += rowSizes[r];
		}
	}
}
